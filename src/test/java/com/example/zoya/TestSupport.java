package com.example.zoya;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowActivity;

import backend.LoanApiServer;

import com.sun.net.httpserver.HttpServer;

/** Shared test steps: the backend stand-in on a free port, waiting for callbacks, a signed-in user. */
final class TestSupport {

    private TestSupport() {}

    static final String EMAIL = "asha@example.com";

    /**
     * Runs the backend stand-in on a free port for each test and points ApiClient at it; with
     * signedIn(), EMAIL is signed in with a completed profile first.
     */
    static final class Backend extends ExternalResource {
        LoanApiServer server;
        private HttpServer answers;
        private boolean signedIn;

        Backend signedIn() {
            signedIn = true;
            return this;
        }

        @Override
        protected void before() throws Exception {
            server = LoanApiServer.start(0);
            ApiClient.BASE_URL = "http://localhost:" + server.port() + "/";
            if (signedIn) TestSupport.signedIn(EMAIL, "Asha Verma", "9876543210");
        }

        /**
         * Points ApiClient at a server that answers each path (such as "api/loans") with the JSON
         * that answer gives it, for answers the stand-in never sends; each request is answered on
         * its own thread, so one answer may be held back while others go out.
         */
        void answering(Function<String, String> answer) throws Exception {
            answers = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            answers.createContext("/", exchange -> {
                byte[] body = answer.apply(exchange.getRequestURI().getPath().substring(1)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            answers.setExecutor(Executors.newCachedThreadPool());
            answers.start();
            ApiClient.BASE_URL = "http://localhost:" + answers.getAddress().getPort() + "/";
        }

        @Override
        protected void after() {
            server.stop();
            if (answers != null) answers.stop(0);
        }
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    static String text(Activity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (a request's callback has arrived). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** Runs the main looper for a while, for answers that leave no mark until they arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** POSTs a JSON object to the stand-in as the back office or a test would, and returns its answer. */
    static JSONObject post(String path, Object... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.BASE_URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        return new JSONObject(new String(read(code < 400 ? connection.getInputStream() : connection.getErrorStream()),
                StandardCharsets.UTF_8));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A user who has signed in and completed the profile, as the app stores one. */
    static void signedIn(String email, String name, String phone) {
        Context context = context();
        AppPreferences.setFirstLaunchCompleted(context);
        AppPreferences.setUserEmail(context, email);
        AppPreferences.setLoggedIn(context, true);
        AppPreferences.setUserName(context, name);
        AppPreferences.setUserPhone(context, phone);
        AppPreferences.setProfileCompleted(context, true);
    }

    /** Applies through the stand-in as the app does, and returns the server's application id. */
    static String applyForLoan(String email, String amount, int tenure, String emi) throws Exception {
        return post("api/loans/apply", "email", email, "full_name", "Asha Verma", "phone", "9876543210",
                "father_name", "Ravi Verma", "address", "12 MG Road, Pune", "pincode", "411001",
                "loan_amount", amount, "tenure_months", String.valueOf(tenure), "monthly_emi", emi,
                "loan_purpose", "Education").getString("application_id");
    }

    /** Answers the picker that the activity launched last with a content URI of a small PNG. */
    static void pickImage(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, image(activity));
    }

    /** A picker's answer: the content URI of a small PNG that the activity's resolver serves. */
    static Intent image(Activity activity) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return new Intent().setData(uri);
    }
}
