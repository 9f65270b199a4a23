package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    @Before
    public void setUp() throws Exception {
        AppPreferences.setFirstLaunchCompleted(TestSupport.context());
    }

    private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Types the code into the six boxes and taps Verify; answers the screen. */
    private static OtpVerifyActivity enterCode(Intent otpIntent, String code) {
        OtpVerifyActivity otp = Robolectric.buildActivity(OtpVerifyActivity.class, otpIntent).setup().get();
        int[] boxes = {R.id.et_otp_1, R.id.et_otp_2, R.id.et_otp_3, R.id.et_otp_4, R.id.et_otp_5, R.id.et_otp_6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) otp.findViewById(boxes[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        otp.findViewById(R.id.btn_verify_proceed).performClick();
        return otp;
    }

    /** From the email screen to the OTP screen; answers the OTP screen's intent. */
    private Intent requestCode() throws InterruptedException {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(EMAIL);
        login.findViewById(R.id.btn_send_otp).performClick();
        Intent otpIntent = awaitNextActivity(login);
        assertEquals(OtpVerifyActivity.class.getName(), otpIntent.getComponent().getClassName());
        return otpIntent;
    }

    @Test
    public void signInWithTheMailedCodeLeadsToTheProfileForm() throws Exception {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        login.findViewById(R.id.btn_send_otp).performClick();
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        Intent otpIntent = requestCode();
        assertEquals(EMAIL, otpIntent.getStringExtra("user_email"));
        String code = backend.server.otpFor(EMAIL);

        enterCode(otpIntent, code.substring(0, 5));
        assertEquals("Please enter the 6-digit OTP", ShadowToast.getTextOfLatestToast());

        OtpVerifyActivity wrong = enterCode(otpIntent, code.equals("000000") ? "111111" : "000000");
        TestSupport.await(() -> "Invalid OTP. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppPreferences.isLoggedIn(wrong));

        OtpVerifyActivity otp = enterCode(otpIntent, code);
        assertEquals(EMAIL, ((TextView) otp.findViewById(R.id.tv_user_email)).getText().toString());
        assertEquals(ProfileDetailsActivity.class.getName(), awaitNextActivity(otp).getComponent().getClassName());
        assertTrue(AppPreferences.isLoggedIn(otp));
        assertFalse(AppPreferences.isProfileCompleted(otp));
        assertEquals(EMAIL, AppPreferences.getUserEmail(otp));
    }

    @Test
    public void savedProfileCompletesSignInAndIsRestoredOnTheNextSignIn() throws Exception {
        AppPreferences.setUserEmail(TestSupport.context(), EMAIL);
        AppPreferences.setLoggedIn(TestSupport.context(), true);
        ProfileDetailsActivity form = Robolectric.buildActivity(ProfileDetailsActivity.class).setup().get();
        form.findViewById(R.id.btn_submit_profile).performClick();
        assertEquals("Please enter full name", ((EditText) form.findViewById(R.id.et_full_name)).getError().toString());

        ((EditText) form.findViewById(R.id.et_full_name)).setText("Asha Verma");
        ((EditText) form.findViewById(R.id.et_mobile_number)).setText("9876543210");
        ((EditText) form.findViewById(R.id.et_father_name)).setText("Ravi Verma");
        ((EditText) form.findViewById(R.id.et_full_address)).setText("12 MG Road, Pune");
        ((EditText) form.findViewById(R.id.et_pincode)).setText("411001");
        form.findViewById(R.id.btn_photo_picker).performClick();
        TestSupport.pickImage(form);
        form.findViewById(R.id.btn_submit_profile).performClick();
        assertEquals(HomeActivity.class.getName(), awaitNextActivity(form).getComponent().getClassName());

        assertTrue(AppPreferences.isProfileCompleted(form));
        assertEquals("Asha Verma", AppPreferences.getUserName(form));
        assertEquals("411001", AppPreferences.getPincode(form));
        JSONObject saved = TestSupport.post("api/profile", "email", EMAIL).getJSONObject("data");
        assertEquals("Ravi Verma", saved.getString("father_name"));
        String photoUrl = AppPreferences.getProfileImageUrl(form);
        assertEquals(ApiClient.BASE_URL + saved.getString("profile_image_url"), photoUrl);
        assertNotNull(TestSupport.read(new java.net.URL(photoUrl).openStream()));

        // Signed out, the same user signs in again and goes straight Home with the profile restored.
        AppPreferences.clearSession(form);
        OtpVerifyActivity otp = enterCode(requestCode(), backend.server.otpFor(EMAIL));
        assertEquals(HomeActivity.class.getName(), awaitNextActivity(otp).getComponent().getClassName());
        assertTrue(AppPreferences.isProfileCompleted(otp));
        assertEquals("Asha Verma", AppPreferences.getUserName(otp));
    }
}
