/*
 * Lets the signed-in user enter or update a bank account (holder name, account number typed twice,
 * IFSC code) with an optional passbook photo, and sends it through ApiClient.saveBankAccount.
 * onCreate styles the window, wires the views, registers the image launcher and starts a server
 * fetch that prefills the form. A picked or captured image flows through processSelectedImageUri
 * or processBitmapImage and becomes a resized JPEG stored as Base64 in encodedPassbookImage, which
 * the save path reads later. Saving runs its field checks in a fixed order and disables the save
 * button until the server answers.
 */
package com.example.zoya;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONObject;

public class AddBankAccountActivity extends BaseActivity {

    private static final String TAG = "AddBankAccountActivity";
    private static final int APP_GREEN = Color.rgb(15, 136, 67);

    private EditText etHolderName;
    private EditText etAccountNumber;
    private EditText etConfirmAccountNumber;
    private EditText etIfscCode;
    private ImageView ivPassbookPreview;
    private TextView tvPassbookLabel;
    private Button btnSave;

    /**
     * Holds the last attached photo as a Base64 JPEG. It stays empty unless a photo is picked on
     * this screen, because a passbook image loaded from the server is only shown in the preview.
     * Whatever it holds is sent on save.
     */
    private String encodedPassbookImage = "";

    /**
     * Stays null when the decor view is not a ViewGroup, and in that case no overlay or insets
     * listener is installed.
     */
    private View statusBarGreenOverlay;
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Modern Edge-to-Edge Status Bar styling
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        // With decor fitting off, layouts draw under the transparent status bar. The green overlay
        // supplies the bar colour, and the non-light status bar appearance keeps the icons
        // readable on it.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_add_bank_account);

        // The overlay is added to the decor view itself, not to the inflated layout, so it covers
        // the status bar area whatever this screen's layout contains.
        createGreenStatusBarOverlay();

        ImageButton btnBack = findViewById(R.id.btn_back);
        etHolderName = findViewById(R.id.et_account_holder_name);
        etAccountNumber = findViewById(R.id.et_account_number);
        etConfirmAccountNumber = findViewById(R.id.et_confirm_account_number);
        etIfscCode = findViewById(R.id.et_ifsc_code);
        LinearLayout btnPassbookPhoto = findViewById(R.id.btn_upload_passbook);
        ivPassbookPreview = findViewById(R.id.iv_passbook_preview);
        tvPassbookLabel = findViewById(R.id.tv_passbook_label);
        btnSave = findViewById(R.id.btn_save_bank);

        // Registration has to happen here in onCreate, because registerForActivityResult throws
        // once the activity has reached STARTED. The launcher also has to exist before the
        // passbook button can fire.
        setupImagePickerLauncher();

        btnBack.setOnClickListener(v -> finish());

        btnPassbookPhoto.setOnClickListener(v -> openCameraForPassbook());

        btnSave.setOnClickListener(v -> validateAndSaveBankAccount());

        // Prefills from the server only when an email is stored. A failed fetch leaves the form
        // blank.
        fetchExistingBankAccountDetails();
    }

    private void createGreenStatusBarOverlay() {
        View decorView = getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) return;
        ViewGroup rootGroup = (ViewGroup) decorView;
        statusBarGreenOverlay = new View(this);
        statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
        statusBarGreenOverlay.setClickable(false);
        statusBarGreenOverlay.setFocusable(false);
        // Height starts at 0 and is set from the status bar inset by the listener below; for
        // example, a 72 px top inset gives a 72 px green strip.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        p.gravity = Gravity.TOP;
        rootGroup.addView(statusBarGreenOverlay, p);
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams lp = statusBarGreenOverlay.getLayoutParams();
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = sb.top;
            statusBarGreenOverlay.setLayoutParams(lp);
            statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
            // Insets are returned unchanged rather than consumed, so they still reach the rest of
            // the hierarchy.
            return insets;
        });
        // Forces a fresh insets pass so the listener runs even if insets were dispatched before it
        // was attached.
        ViewCompat.requestApplyInsets(decorView);
    }

    private void setupImagePickerLauncher() {
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Two result shapes are handled. A gallery pick returns a content Uri in
                    // getData, while ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns only a
                    // small thumbnail Bitmap under the extra "data". Cancelled or empty results
                    // are ignored.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Uri imageUri = data.getData();
                        if (imageUri != null) {
                            processSelectedImageUri(imageUri);
                        } else if (data.getExtras() != null) {
                            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                            if (bitmap != null) {
                                processBitmapImage(bitmap);
                            }
                        }
                    }
                }
        );
    }

    private void openCameraForPassbook() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent takeCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Passbook Photo");
        // The chooser shows the gallery picker plus the camera as an extra initial option, so one
        // launcher covers both sources.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takeCameraIntent});
        imagePickerLauncher.launch(chooserIntent);
    }

    private void processSelectedImageUri(Uri uri) {
        // try-with-resources closes the stream. A file that cannot be decoded yields a null bitmap
        // and is skipped without a message, while exceptions from opening or reading it are logged
        // and shown as a toast.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap != null) {
                processBitmapImage(bitmap);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error decoding passbook image", e);
            Toast.makeText(this, "Failed to load selected passbook image", Toast.LENGTH_SHORT).show();
        }
    }

    private void processBitmapImage(Bitmap bitmap) {
        Bitmap resizedBitmap = getResizedBitmap(bitmap);
        ivPassbookPreview.setImageBitmap(resizedBitmap);
        // Clears any padding the preview had so the photo fills the view.
        ivPassbookPreview.setPadding(0, 0, 0, 0);
        if (tvPassbookLabel != null) {
            tvPassbookLabel.setText(R.string.passbook_attached);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes the resized image as a quality-85 JPEG. NO_WRAP keeps the Base64 on one line,
        // and each new pick replaces the previous encoding.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        byte[] imageBytes = baos.toByteArray();
        encodedPassbookImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        Toast.makeText(this, "Passbook photo attached successfully!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Scales the image so its longer side becomes exactly 800 px, keeping the aspect ratio and
     * truncating the other side; smaller images are enlarged too. For example, 4000x3000 gives
     * ratio 1.333 and becomes 800x600, 1080x1920 gives ratio 0.5625 and becomes 450x800, and a
     * square image takes the else branch and becomes 800x800.
     */
    private Bitmap getResizedBitmap(Bitmap image) {
        int maxSize = 800;
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    private void fetchExistingBankAccountDetails() {
        String email = AppPreferences.getUserEmail(this);
        if (TextUtils.isEmpty(email)) return;

        ApiClient.fetchBankAccount(email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject data) {
                // Only non-empty server values overwrite fields. The account number fills both
                // number fields, so the match check passes if the user saves without editing.
                if (data != null) {
                    String name = data.optString("account_holder_name", "");
                    String accNum = data.optString("account_number", "");
                    String ifsc = data.optString("ifsc_code", "");
                    String imageUrl = data.optString("passbook_image_url", "");

                    if (!TextUtils.isEmpty(name)) etHolderName.setText(name);
                    if (!TextUtils.isEmpty(accNum)) {
                        etAccountNumber.setText(accNum);
                        etConfirmAccountNumber.setText(accNum);
                    }
                    if (!TextUtils.isEmpty(ifsc)) etIfscCode.setText(ifsc);

                    if (!TextUtils.isEmpty(imageUrl)) {
                        // Values starting with "http" (which includes https) are used as they are;
                        // anything else is treated as a path and prefixed with ApiClient.BASE_URL.
                        String fullUrl = imageUrl.startsWith("http") ? imageUrl : ApiClient.BASE_URL + imageUrl;
                        ApiClient.loadProfileImageIntoView(fullUrl, ivPassbookPreview);
                        if (tvPassbookLabel != null) {
                            tvPassbookLabel.setText(R.string.passbook_saved);
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                // Silently ignore
            }
        });
    }

    /**
     * Values are trimmed first, then checked in the order name, number, confirmation, IFSC. The
     * first failure marks its field, focuses it, shows a toast and returns without sending
     * anything.
     */
    private void validateAndSaveBankAccount() {
        String userEmail = AppPreferences.getUserEmail(this);
        String holderName = etHolderName.getText() != null ? etHolderName.getText().toString().trim() : "";
        String accountNum = etAccountNumber.getText() != null ? etAccountNumber.getText().toString().trim() : "";
        String confirmAccountNum = etConfirmAccountNumber.getText() != null ? etConfirmAccountNumber.getText().toString().trim() : "";
        String ifscCode = etIfscCode.getText() != null ? etIfscCode.getText().toString().trim() : "";

        if (TextUtils.isEmpty(holderName)) {
            etHolderName.setError("Please enter account holder name");
            etHolderName.requestFocus();
            Toast.makeText(this, "Please enter account holder name", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(accountNum)) {
            etAccountNumber.setError("Please enter account number");
            etAccountNumber.requestFocus();
            Toast.makeText(this, "Please enter account number", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compares the trimmed values exactly and case-sensitively.
        if (!Objects.equals(accountNum, confirmAccountNum)) {
            etConfirmAccountNumber.setError("Account numbers do not match");
            etConfirmAccountNumber.requestFocus();
            Toast.makeText(this, "Account numbers do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a minimum length is enforced: a 10-character code is rejected, while 11 or more
        // characters pass.
        if (TextUtils.isEmpty(ifscCode) || ifscCode.length() < 11) {
            etIfscCode.setError("Please enter valid 11-character IFSC code");
            etIfscCode.requestFocus();
            Toast.makeText(this, "Please enter valid 11-character IFSC code", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled while the request is in flight, so repeated taps cannot send
        // duplicate saves. Both callbacks re-enable it, and success also closes the screen.
        btnSave.setEnabled(false);
        Toast.makeText(this, "Saving Bank Account Details to Server...", Toast.LENGTH_SHORT).show();

        ApiClient.saveBankAccount(userEmail, holderName, accountNum, ifscCode, encodedPassbookImage, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject data) {
                btnSave.setEnabled(true);
                Toast.makeText(AddBankAccountActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(String errorMsg) {
                btnSave.setEnabled(true);
                Toast.makeText(AddBankAccountActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
