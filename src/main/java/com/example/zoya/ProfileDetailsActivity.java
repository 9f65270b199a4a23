/*
 * Collects the first profile after sign-in, optionally with a photo, and saves it with
 * ApiClient.saveProfile. The photo goes from the picker result through attachPhoto, which scales
 * and encodes it into encodedPhoto, and submitProfile sends that string with the form. When the
 * save succeeds, the server's copy of the profile is stored and the profile is marked complete.
 * The task is then replaced by Home.
 */
package com.example.zoya;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * First-time profile form after sign-in. Saving it on the server completes the profile and opens
 * Home.
 */
public class ProfileDetailsActivity extends BaseActivity {

    private EditText etFullName, etMobileNumber, etFatherName, etFullAddress, etPincode;
    private ImageView ivProfilePhoto;
    private Button btnSubmit;

    /** Stays empty when no photo is chosen; the photo is optional. */
    private String encodedPhoto = "";

    private ActivityResultLauncher<Intent> photoPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_details);

        TextView tvVerifiedEmail = findViewById(R.id.tv_verified_email);
        tvVerifiedEmail.setText(AppPreferences.getUserEmail(this));

        etFullName = findViewById(R.id.et_full_name);
        etMobileNumber = findViewById(R.id.et_mobile_number);
        etFatherName = findViewById(R.id.et_father_name);
        etFullAddress = findViewById(R.id.et_full_address);
        etPincode = findViewById(R.id.et_pincode);
        ivProfilePhoto = findViewById(R.id.iv_profile_photo);
        btnSubmit = findViewById(R.id.btn_submit_profile);

        // The launcher is registered in onCreate because AndroidX requires registration before the
        // activity starts.
        photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
            Intent data = result.getData();
            Bitmap bitmap = null;
            // A gallery pick returns a content URI, which is decoded from its stream. A camera
            // capture without an output URI returns only a small bitmap in the "data" extra.
            if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // decodeStream returns null for data that is not an image, so such a pick is
                    // ignored without a message.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // This toast covers only a stream that fails to open or read.
                    Toast.makeText(this, "Failed to load selected photo", Toast.LENGTH_SHORT).show();
                }
            } else if (data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");
            }
            // Only a decoded bitmap replaces an earlier photo; a failed pick keeps the previous
            // one.
            if (bitmap != null) attachPhoto(bitmap);
        });

        findViewById(R.id.btn_photo_picker).setOnClickListener(v -> openPhotoPicker());
        btnSubmit.setOnClickListener(v -> submitProfile());
    }

    /** Gallery with the camera as an extra choice, as on the bank account screen. */
    private void openPhotoPicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Profile Photo");
        // The camera intent is offered inside the gallery chooser, so both results arrive at the
        // same launcher.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        photoPickerLauncher.launch(chooserIntent);
    }

    /** Scales the longer side to 800 px, shows the photo and keeps it as Base64 JPEG. */
    private void attachPhoto(Bitmap original) {
        float ratio = (float) original.getWidth() / original.getHeight();
        // A 4000×3000 image has a ratio of about 1.33 and becomes 800×600. A 3000×4000 image has a
        // ratio of 0.75 and becomes 600×800. A square has a ratio of exactly 1, which is not above
        // 1, so it becomes 800×800.
        int width = ratio > 1 ? 800 : (int) (800 * ratio);
        int height = ratio > 1 ? (int) (800 / ratio) : 800;
        Bitmap resized = Bitmap.createScaledBitmap(original, width, height, true);
        ivProfilePhoto.setImageBitmap(resized);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The JPEG is written at quality 85.
        resized.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        // NO_WRAP leaves out line breaks, so the string goes into the JSON body as one value.
        encodedPhoto = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    private void submitProfile() {
        String name = etFullName.getText().toString().trim();
        String phone = etMobileNumber.getText().toString().trim();
        // Name and mobile number are required, as in step 1 of the loan application.
        if (TextUtils.isEmpty(name)) {
            etFullName.setError("Please enter full name");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            etMobileNumber.setError("Please enter mobile number");
            return;
        }

        btnSubmit.setEnabled(false);
        // Father's name, address and pincode are optional and sent trimmed, even when empty.
        // encodedPhoto is "" when no photo was chosen.
        ApiClient.saveProfile(AppPreferences.getUserEmail(this), name, phone,
                etFatherName.getText().toString().trim(), etFullAddress.getText().toString().trim(),
                etPincode.getText().toString().trim(), encodedPhoto, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String message, JSONObject json) {
                        btnSubmit.setEnabled(true);
                        // The server's "data", not the typed form, is what gets stored. A reply
                        // without it stores nothing, but the profile is still marked complete.
                        ApiClient.storeProfile(ProfileDetailsActivity.this, json.optJSONObject("data"));
                        AppPreferences.setProfileCompleted(ProfileDetailsActivity.this, true);

                        Intent intent = new Intent(ProfileDetailsActivity.this, HomeActivity.class);
                        // Clearing the task removes this form and the sign-in screens, so Back
                        // from Home leaves the app.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The button comes back on so the user can correct the form and try again.
                        btnSubmit.setEnabled(true);
                        Toast.makeText(ProfileDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
