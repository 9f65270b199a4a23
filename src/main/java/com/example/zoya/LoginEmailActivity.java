/*
 * First login step, asking for an email address. Logged-in users skip straight to Home or profile
 * details before any layout is set. Otherwise a stored email is pre-filled, Back reopens the
 * language picker with force_show, and Send OTP validates the trimmed address and asks ApiClient
 * to send a code. On success the email is saved and OtpVerifyActivity starts with it, while this
 * screen stays in the back stack.
 */
package com.example.zoya;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginEmailActivity extends BaseActivity {

    private EditText etEmail;
    private Button btnSendOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same routing as LanguageSelectionActivity, done before setContentView so a logged-in
        // user never sees this layout.
        if (AppPreferences.isLoggedIn(this)) {
            if (AppPreferences.isProfileCompleted(this)) {
                startActivity(new Intent(LoginEmailActivity.this, HomeActivity.class));
            } else {
                startActivity(new Intent(LoginEmailActivity.this, ProfileDetailsActivity.class));
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_login_email);

        ImageButton btnBack = findViewById(R.id.btn_back);
        etEmail = findViewById(R.id.et_email);
        btnSendOtp = findViewById(R.id.btn_send_otp);

        // Pre-fill email if stored
        String storedEmail = AppPreferences.getUserEmail(this);
        if (!TextUtils.isEmpty(storedEmail)) {
            etEmail.setText(storedEmail);
        }

        // Back Button returns to Language Selection (force show selector)
        btnBack.setOnClickListener(view -> {
            Intent intent = new Intent(LoginEmailActivity.this, LanguageSelectionActivity.class);
            // force_show makes the picker show its cards instead of routing straight back here;
            // finish() drops this screen from the stack.
            intent.putExtra("force_show", true);
            startActivity(intent);
            finish();
        });

        btnSendOtp.setOnClickListener(view -> validateAndSendOtp());
    }

    private void validateAndSendOtp() {
        String emailStr = etEmail.getText() != null ? etEmail.getText().toString().trim() : "";

        if (TextUtils.isEmpty(emailStr)) {
            etEmail.setError("Please enter your email address");
            etEmail.requestFocus();
            Toast.makeText(this, "Please enter your email address", Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-empty address that fails Android's email pattern is rejected here, with the same
        // message shown both on the field and in a toast.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
            etEmail.setError("Please enter a valid email address");
            etEmail.requestFocus();
            Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disable button while loading
        btnSendOtp.setEnabled(false);
        Toast.makeText(this, "Sending OTP to " + emailStr + "...", Toast.LENGTH_SHORT).show();

        ApiClient.sendOtp(emailStr, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                // The button stays disabled for the whole request so repeated taps cannot start
                // more OTP requests; both callbacks enable it again.
                btnSendOtp.setEnabled(true);
                // The address is stored only after the server accepts it, so a failed attempt does
                // not replace the pre-filled email.
                AppPreferences.setUserEmail(LoginEmailActivity.this, emailStr);
                Toast.makeText(LoginEmailActivity.this, message, Toast.LENGTH_LONG).show();

                Intent intent = new Intent(LoginEmailActivity.this, OtpVerifyActivity.class);
                intent.putExtra("user_email", emailStr);
                // This activity is not finished, so Back from OTP entry returns here with the
                // address still in the field.
                startActivity(intent);
            }

            @Override
            public void onError(String errorMessage) {
                // The server's error text is shown and the field is kept, so the user can retry.
                btnSendOtp.setEnabled(true);
                Toast.makeText(LoginEmailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
