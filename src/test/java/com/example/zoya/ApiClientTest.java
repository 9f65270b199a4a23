/*
 * Checks the API client's callback contract against the test backend: a full email sign-in round
 * trip with a wrong, a right and a reused code, and a request to a port where nothing listens.
 * Every call goes through one recorder callback, and each test reads the newest answer it
 * produced.
 */
package com.example.zoya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    /** Records what each call answered: "ok:" with the message, or "error:" with the error. */
    private final List<String> answers = new ArrayList<>();
    /**
     * Only successful calls add a body, so this list can be shorter than the answers and is read
     * from its end, not by matching index.
     */
    private final List<JSONObject> bodies = new ArrayList<>();

    private final ApiClient.ApiCallback recorder = new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(String message, JSONObject json) {
            answers.add("ok:" + message);
            bodies.add(json);
        }

        @Override
        public void onError(String errorMessage) {
            answers.add("error:" + errorMessage);
        }
    };

    /**
     * Notes how many answers exist, starts the request and waits for one more to arrive, so it
     * works whether the callback fires at once or later on another thread.
     */
    private String call(Runnable request) throws InterruptedException {
        int before = answers.size();
        request.run();
        TestSupport.await(() -> answers.size() > before);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void signInRoundTripTakesOnlyTheServersCode() throws Exception {
        // The address goes out in mixed case, but the reply and the server's stored code both use
        // the lower-case form.
        assertEquals("ok:OTP sent to asha@example.com", call(() -> ApiClient.sendOtp("Asha@Example.com", recorder)));
        String code = backend.server.otpFor("asha@example.com");
        assertEquals(6, code.length());

        // The wrong code must differ from the real one; if the server happened to issue 000000,
        // 111111 is used instead.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("error:Invalid OTP. Please try again.", call(() -> ApiClient.verifyOtp("asha@example.com", wrong, recorder)));
        assertTrue(call(() -> ApiClient.verifyOtp("asha@example.com", code, recorder)).startsWith("ok:"));
        assertFalse(bodies.get(bodies.size() - 1).getBoolean("profile_completed"));
        // A code is used once.
        assertTrue(call(() -> ApiClient.verifyOtp("asha@example.com", code, recorder)).startsWith("error:"));
    }

    @Test
    public void aCallToNothingListeningReachesOnError() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; closing the socket straight away leaves that
        // port with no listener, so the request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The base URL is static, so every later call in this test goes to the dead port.
        ApiClient.BASE_URL = "http://localhost:" + port + "/";
        assertTrue(call(() -> ApiClient.sendOtp("asha@example.com", recorder)).startsWith("error:Network error"));
    }
}
