/*
 * Reads the six OTP boxes, checks the code with the server, and on success records the session.
 * The server's "profile_completed" flag then decides between Home and the profile form. The resend
 * button asks for a fresh code for the same address. The verify button stays disabled while a
 * check is pending.
 */
package com.example.zoya;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Takes the six-digit code that was sent to "user_email" and signs the user in. A user whose
 * profile the server already holds goes to Home; anyone else fills in the profile first.
 */
public class OtpVerifyActivity extends BaseActivity {

    private String email;
    private EditText[] otpBoxes;
    private Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verify);

        email = getIntent().getStringExtra("user_email");
        // Without the extra, the address saved in AppPreferences is used.
        if (TextUtils.isEmpty(email)) email = AppPreferences.getUserEmail(this);

        TextView tvUserEmail = findViewById(R.id.tv_user_email);
        tvUserEmail.setText(email);

        otpBoxes = new EditText[]{findViewById(R.id.et_otp_1), findViewById(R.id.et_otp_2),
                findViewById(R.id.et_otp_3), findViewById(R.id.et_otp_4), findViewById(R.id.et_otp_5),
                findViewById(R.id.et_otp_6)};
        // A typed digit moves the focus on to the next box.
        for (int i = 0; i < otpBoxes.length - 1; i++) {
            EditText next = otpBoxes[i + 1];
            otpBoxes[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Focus moves only when a box holds exactly one character, and deleting never
                    // moves it back.
                    if (s.length() == 1) next.requestFocus();
                }
            });
        }

        btnVerify = findViewById(R.id.btn_verify_proceed);
        btnVerify.setOnClickListener(v -> verifyOtp());

        Button btnResend = findViewById(R.id.btn_resend_otp);
        btnResend.setOnClickListener(v -> ApiClient.sendOtp(email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                Toast.makeText(OtpVerifyActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(OtpVerifyActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void verifyOtp() {
        StringBuilder code = new StringBuilder();
        for (EditText box : otpBoxes) {
            // Each box is trimmed and the boxes are joined in order, so an empty box makes the
            // code shorter than six.
            code.append(box.getText().toString().trim());
        }
        // Both the length and the digits are checked: five digits, or six characters that include
        // a letter, are rejected before any request.
        if (code.length() != otpBoxes.length || !TextUtils.isDigitsOnly(code)) {
            Toast.makeText(this, "Please enter the 6-digit OTP", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button prevents a second request while one is pending. Both callbacks turn
        // it back on.
        btnVerify.setEnabled(false);
        ApiClient.verifyOtp(email, code.toString(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                btnVerify.setEnabled(true);
                // The email and the signed-in flag are saved before leaving, so the next screen
                // finds them.
                AppPreferences.setUserEmail(OtpVerifyActivity.this, email);
                AppPreferences.setLoggedIn(OtpVerifyActivity.this, true);

                Intent next;
                // A user the server already knows gets their profile stored and marked complete
                // here, so Home can show it at once. Anyone else goes to ProfileDetailsActivity.
                if (json.optBoolean("profile_completed", false)) {
                    ApiClient.storeProfile(OtpVerifyActivity.this, json.optJSONObject("data"));
                    AppPreferences.setProfileCompleted(OtpVerifyActivity.this, true);
                    next = new Intent(OtpVerifyActivity.this, HomeActivity.class);
                } else {
                    next = new Intent(OtpVerifyActivity.this, ProfileDetailsActivity.class);
                }
                // Clearing the task removes the sign-in screens, so Back cannot return to the OTP
                // form.
                next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(next);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                btnVerify.setEnabled(true);
                Toast.makeText(OtpVerifyActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
