/*
 * Runs a three-step loan application screen: personal details, then KYC document photos, then loan
 * amount, tenure and purpose with a live EMI estimate. A single bottom button and the back
 * controls move between steps through currentStep and updateStepUI, which shows one panel and
 * recolours the step indicators. Each document card sets activeDocTarget before opening a
 * gallery-or-camera chooser, and the result callback downscales, JPEG-encodes and Base64-stores
 * the image for that slot. Tenure buttons, the seek bar and a custom-month field all go through
 * selectTenure, which also recomputes the EMI. Submission sends the fields and all five encoded
 * images through ApiClient and shows a success dialog.
 */
package com.example.zoya;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Keeps all form state in fields and views of this activity; only activeDocTarget is saved across
 * recreation, so the encoded images and current step are not restored after one.
 */
public class ApplyLoanActivity extends BaseActivity {

    private static final String TAG = "ApplyLoanActivity";

    // Views
    private ImageView btnBack;
    /**
     * The step circles and connecting lines are recoloured together in updateStepUI to show
     * pending, active and completed steps.
     */
    private TextView tvScreenTitle, tvStep1Circle, tvStep2Circle, tvStep3Circle;
    private View viewStepLine1, viewStepLine2;
    private LinearLayout layoutStep1, layoutStep2, layoutStep3;
    private Button btnBottomAction;

    // Step 1 Views
    private EditText etFullName, etMobileNumber, etFatherName, etAddress, etPincode;

    // Step 2 Views (KYC Image/Document Upload Containers)
    private CardView cardAadhaarFront, cardAadhaarBack, cardPan, cardPassbook, cardSelfie;
    private TextView tvAadhaarFrontStatus, tvAadhaarBackStatus, tvPanStatus, tvPassbookStatus, tvSelfieStatus;
    private ImageView ivAadhaarFrontIcon, ivAadhaarBackIcon, ivPanIcon, ivPassbookIcon, ivSelfieIcon;

    // Step 3 Views
    private EditText etLoanAmount;
    private TextView tvTenureBadge;
    private Button btnTenure3, btnTenure6, btnTenure9, btnTenure12, btnTenure15, btnTenure18, btnTenure24, btnTenure36, btnTenureCustom;
    private Spinner spinnerLoanPurpose;
    private android.widget.SeekBar seekBarTenure;
    private LinearLayout layoutCustomTenure;
    private EditText etCustomTenure;
    private TextView tvEstimatedEmi, tvEmiTenure;
    private CheckBox cbDeclaration;

    // State Tracking
    private int currentStep = 1; // 1, 2, or 3
    /**
     * Holds 1 to 5 for Aadhaar front, Aadhaar back, PAN, passbook and selfie, matching the card
     * listeners; 0 until a card is tapped.
     */
    private int activeDocTarget = 0; // Identifies which document is being captured

    // Document Image Data Caches (Base64 JPEG Strings)
    private String encodedAadhaarFront = "", encodedAadhaarBack = "", encodedPan = "";
    /**
     * Each slot stays an empty string until a photo is captured for it, and whatever it holds is
     * sent as is on submit.
     */
    private String encodedPassbook = "", encodedSelfie = "";

    // Picker & Tenure Data
    private ActivityResultLauncher<Intent> docPickerLauncher;
    /**
     * Always at least 1 once selectTenure has run, because selectTenure clamps it; the EMI and the
     * submitted tenure both read it.
     */
    private int selectedTenureMonths = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status and navigation bar colours are set before the content view; the light status bar
        // appearance is turned off so icons draw light over the green bar.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.green_primary));
        window.setNavigationBarColor(Color.parseColor("#F8FAF6"));

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_apply_loan);

        // Handle Back Navigation / Step back
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });

        // Order matters: views must be bound before prefill and tenure setup touch them, and the
        // result launcher must be registered here in onCreate, before the activity starts.
        bindViews();
        setupDocPickerLauncher();
        // A picker or camera result that arrives after a rotation or process death still goes to
        // the slot that was tapped.
        if (savedInstanceState != null) activeDocTarget = savedInstanceState.getInt("active_doc_target");
        populateStep1LocalData();
        // Ends with selectTenure(12), so the tenure badge and EMI text are filled before the first
        // frame.
        setupStep3TenureAndCalculations();

        // Initialize Default UI
        updateStepUI(1);

        // Event Listeners
        btnBack.setOnClickListener(v -> handleBackNavigation());
        // Forward navigation and all validation go through this one button, whose label changes
        // per step.
        btnBottomAction.setOnClickListener(v -> handleBottomActionClick());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pending document slot is kept; without it a result delivered to a recreated
        // activity would go to slot 0, which no switch case handles.
        outState.putInt("active_doc_target", activeDocTarget);
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btn_back);
        tvScreenTitle = findViewById(R.id.tv_screen_title);

        tvStep1Circle = findViewById(R.id.tv_step1_circle);
        tvStep2Circle = findViewById(R.id.tv_step2_circle);
        tvStep3Circle = findViewById(R.id.tv_step3_circle);
        viewStepLine1 = findViewById(R.id.view_step_line1);
        viewStepLine2 = findViewById(R.id.view_step_line2);

        layoutStep1 = findViewById(R.id.layout_step_1);
        layoutStep2 = findViewById(R.id.layout_step_2);
        layoutStep3 = findViewById(R.id.layout_step_3);

        btnBottomAction = findViewById(R.id.btn_bottom_action);

        // Step 1
        etFullName = findViewById(R.id.et_full_name);
        etMobileNumber = findViewById(R.id.et_mobile_number);
        etFatherName = findViewById(R.id.et_father_name);
        etAddress = findViewById(R.id.et_address);
        etPincode = findViewById(R.id.et_pincode);

        // Step 2
        cardAadhaarFront = findViewById(R.id.card_aadhaar_front);
        cardAadhaarBack = findViewById(R.id.card_aadhaar_back);
        cardPan = findViewById(R.id.card_pan);
        cardPassbook = findViewById(R.id.card_passbook);
        cardSelfie = findViewById(R.id.card_selfie);

        tvAadhaarFrontStatus = findViewById(R.id.tv_aadhaar_front_status);
        tvAadhaarBackStatus = findViewById(R.id.tv_aadhaar_back_status);
        tvPanStatus = findViewById(R.id.tv_pan_status);
        tvPassbookStatus = findViewById(R.id.tv_passbook_status);
        tvSelfieStatus = findViewById(R.id.tv_selfie_status);

        ivAadhaarFrontIcon = findViewById(R.id.iv_aadhaar_front_icon);
        ivAadhaarBackIcon = findViewById(R.id.iv_aadhaar_back_icon);
        ivPanIcon = findViewById(R.id.iv_pan_icon);
        ivPassbookIcon = findViewById(R.id.iv_passbook_icon);
        ivSelfieIcon = findViewById(R.id.iv_selfie_icon);

        // The numbers passed here are the same slot ids that processAndSaveDocBitmap and
        // markDocUploaded switch on; changing one set means changing all three.
        cardAadhaarFront.setOnClickListener(v -> openImagePickerForDoc(1));
        cardAadhaarBack.setOnClickListener(v -> openImagePickerForDoc(2));
        cardPan.setOnClickListener(v -> openImagePickerForDoc(3));
        cardPassbook.setOnClickListener(v -> openImagePickerForDoc(4));
        cardSelfie.setOnClickListener(v -> openImagePickerForDoc(5));

        // Step 3
        etLoanAmount = findViewById(R.id.et_loan_amount);
        tvTenureBadge = findViewById(R.id.tv_tenure_badge);
        btnTenure3 = findViewById(R.id.btn_tenure_3);
        btnTenure6 = findViewById(R.id.btn_tenure_6);
        btnTenure9 = findViewById(R.id.btn_tenure_9);
        btnTenure12 = findViewById(R.id.btn_tenure_12);
        btnTenure15 = findViewById(R.id.btn_tenure_15);
        btnTenure18 = findViewById(R.id.btn_tenure_18);
        btnTenure24 = findViewById(R.id.btn_tenure_24);
        btnTenure36 = findViewById(R.id.btn_tenure_36);
        btnTenureCustom = findViewById(R.id.btn_tenure_custom);
        seekBarTenure = findViewById(R.id.seekBarTenure);
        layoutCustomTenure = findViewById(R.id.layout_custom_tenure);
        etCustomTenure = findViewById(R.id.et_custom_tenure);

        tvEstimatedEmi = findViewById(R.id.tv_estimated_emi);
        tvEmiTenure = findViewById(R.id.tv_emi_tenure);

        spinnerLoanPurpose = findViewById(R.id.spinner_loan_purpose);
        cbDeclaration = findViewById(R.id.cb_declaration);

        // Setup Loan Purpose Spinner Adapter
        String[] purposes = {"Personal Need", "Business", "Education", "Medical"};
        // The first entry is what the spinner shows by default, and submit falls back to the same
        // "Personal Need" text when nothing is selected.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, purposes);
        spinnerLoanPurpose.setAdapter(adapter);
    }

    /**
     * Step 1 Data Auto-Prefill from Local Preferences
     */
    private void populateStep1LocalData() {
        // Read stored user profile details
        String name = AppPreferences.getUserName(this);
        // Each value is only written to its field when non-empty, so an empty preference leaves
        // any layout default in place.
        String phone = AppPreferences.getUserPhone(this);
        
        // Strip +91 prefix
        if (!TextUtils.isEmpty(phone) && phone.startsWith("+91")) {
            // replace removes every "+91" in the string, not only the leading one, and then trims
            // spaces left by a "+91 " prefix.
            phone = phone.replace("+91", "").trim();
        }

        String father = AppPreferences.getFatherName(this);
        String address = AppPreferences.getFullAddress(this);
        String pincode = AppPreferences.getPincode(this);

        if (!TextUtils.isEmpty(name)) etFullName.setText(name);
        if (!TextUtils.isEmpty(phone)) etMobileNumber.setText(phone);
        if (!TextUtils.isEmpty(father)) etFatherName.setText(father);
        if (!TextUtils.isEmpty(address)) etAddress.setText(address);
        if (!TextUtils.isEmpty(pincode)) etPincode.setText(pincode);
    }

    /**
     * Media Capture/Pick Launcher
     */
    private void setupDocPickerLauncher() {
        // Registered once and reused for every card; the callback reads activeDocTarget at result
        // time, so the slot is whichever card was tapped last.
        docPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or camera returns a non-OK code or null data, and nothing
                    // changes for the slot.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Bitmap imageBitmap = null;

                        // Gallery picks return a content URI that is decoded from a stream; a
                        // decode or open failure is logged and leaves imageBitmap null.
                        if (data.getData() != null) {
                            Uri uri = data.getData();
                            try (InputStream is = getContentResolver().openInputStream(uri)) {
                                imageBitmap = BitmapFactory.decodeStream(is);
                            } catch (Exception e) {
                                Log.e(TAG, "Error loading image uri", e);
                            }
                        } else if (data.getExtras() != null) {
                            // A camera capture started without an output URI returns a small
                            // thumbnail Bitmap in the "data" extra, which is what this branch
                            // reads.
                            imageBitmap = (Bitmap) data.getExtras().get("data");
                        }

                        // Only a successfully decoded image marks the slot as uploaded; failures
                        // give no toast or status change.
                        if (imageBitmap != null) {
                            processAndSaveDocBitmap(activeDocTarget, imageBitmap);
                        }
                    }
                }
        );
    }

    /**
     * Scales the image so its longer side is exactly 800 px, encodes it as JPEG at quality 85 and
     * Base64 without line breaks, then stores it in the matching slot and updates that card.
     */
    private void processAndSaveDocBitmap(int docTarget, Bitmap original) {
        // Scale so the longer side is 800px
        int maxDim = 800;
        int width = original.getWidth();
        int height = original.getHeight();
        // Example: 4000x3000 gives ratio 1.333, so width 800 and height 600; 3000x4000 gives ratio
        // 0.75, so height 800 and width 600; a square goes to the else branch and becomes 800x800.
        float ratio = (float) width / height;

        // Images smaller than 800 px on their longer side are enlarged by the same rule, not left
        // as they are.
        if (ratio > 1) {
            width = maxDim;
            height = (int) (width / ratio);
        } else {
            height = maxDim;
            width = (int) (height * ratio);
        }

        Bitmap resized = Bitmap.createScaledBitmap(original, width, height, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        byte[] bytes = baos.toByteArray();
        // NO_WRAP keeps the Base64 text on a single line with no inserted newlines.
        String base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP);

        // Save depending on target
        switch (docTarget) {
            case 1: encodedAadhaarFront = base64Str; break;
            case 2: encodedAadhaarBack = base64Str; break;
            case 3: encodedPan = base64Str; break;
            case 4: encodedPassbook = base64Str; break;
            case 5: encodedSelfie = base64Str; break;
        }

        // Runs for any docTarget; a value outside 1 to 5 stores nothing but still reaches
        // markDocUploaded.
        markDocUploaded(docTarget);
    }

    private void openImagePickerForDoc(int targetDoc) {
        // Must be set before launching, because the result callback has no other way to know which
        // card started the chooser.
        activeDocTarget = targetDoc;

        // Allow both Gallery & Camera choices
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooserIntent = Intent.createChooser(pickIntent, "Select Document Photo");
        // The gallery pick intent is the chooser's main target and the camera capture is offered
        // as an extra initial choice, so one sheet shows both sources.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

        docPickerLauncher.launch(chooserIntent);
    }

    /**
     * Turns the tapped card's status text green with the uploaded string and swaps its icon to a
     * check mark; the null checks let a layout without a given view still work.
     */
    private void markDocUploaded(int docTarget) {
        switch (docTarget) {
            case 1:
                if (tvAadhaarFrontStatus != null) tvAadhaarFrontStatus.setText(R.string.status_uploaded);
                if (tvAadhaarFrontStatus != null) tvAadhaarFrontStatus.setTextColor(0xFF18863A); // Green success color
                if (ivAadhaarFrontIcon != null) ivAadhaarFrontIcon.setImageResource(R.drawable.ic_check_circle);
                break;
            case 2:
                if (tvAadhaarBackStatus != null) tvAadhaarBackStatus.setText(R.string.status_uploaded);
                if (tvAadhaarBackStatus != null) tvAadhaarBackStatus.setTextColor(0xFF18863A);
                if (ivAadhaarBackIcon != null) ivAadhaarBackIcon.setImageResource(R.drawable.ic_check_circle);
                break;
            case 3:
                if (tvPanStatus != null) tvPanStatus.setText(R.string.status_uploaded);
                if (tvPanStatus != null) tvPanStatus.setTextColor(0xFF18863A);
                if (ivPanIcon != null) ivPanIcon.setImageResource(R.drawable.ic_check_circle);
                break;
            case 4:
                if (tvPassbookStatus != null) tvPassbookStatus.setText(R.string.status_uploaded);
                if (tvPassbookStatus != null) tvPassbookStatus.setTextColor(0xFF18863A);
                if (ivPassbookIcon != null) ivPassbookIcon.setImageResource(R.drawable.ic_check_circle);
                break;
            case 5:
                if (tvSelfieStatus != null) tvSelfieStatus.setText(R.string.status_uploaded);
                if (tvSelfieStatus != null) tvSelfieStatus.setTextColor(0xFF18863A);
                if (ivSelfieIcon != null) ivSelfieIcon.setImageResource(R.drawable.ic_check_circle);
                break;
        }
        // Shown for every call, after the card update.
        Toast.makeText(this, "Document Uploaded ✓", Toast.LENGTH_SHORT).show();
    }

    /**
     * Tenure Range Listeners & Dynamic EMI Recalculation
     */
    private void setupStep3TenureAndCalculations() {
        // Each preset button passes its own month count, which selectTenure also uses to decide
        // which button is highlighted.
        btnTenure3.setOnClickListener(v -> selectTenure(3));
        btnTenure6.setOnClickListener(v -> selectTenure(6));
        btnTenure9.setOnClickListener(v -> selectTenure(9));
        btnTenure12.setOnClickListener(v -> selectTenure(12));
        btnTenure15.setOnClickListener(v -> selectTenure(15));
        btnTenure18.setOnClickListener(v -> selectTenure(18));
        btnTenure24.setOnClickListener(v -> selectTenure(24));
        btnTenure36.setOnClickListener(v -> selectTenure(36));

        // Custom Tenure Button Listener
        btnTenureCustom.setOnClickListener(v -> {
            // Tapping Custom only reveals the field when it is empty; a value already typed is
            // applied again, and a value that fails to parse, such as one too large for an int,
            // falls back to 12 months.
            layoutCustomTenure.setVisibility(View.VISIBLE);
            String customVal = etCustomTenure.getText().toString().trim();
            if (!TextUtils.isEmpty(customVal)) {
                try {
                    int months = Integer.parseInt(customVal);
                    selectTenure(months);
                } catch (Exception e) {
                    selectTenure(12); // Default
                }
            }
        });

        // Slider Listener
        seekBarTenure.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; selectTenure's own setProgress calls arrive with
                // fromUser false, which prevents a feedback loop.
                if (fromUser) {
                    // Minimum tenure of 3 months
                    int actualProgress = Math.max(3, progress);
                    selectTenure(actualProgress);
                }
            }
            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
        });

        // Custom Edit Text Listener
        etCustomTenure.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Empty text, zero, negative and unparseable values are ignored, so the previous
                // tenure stays in effect while the user edits.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        int months = Integer.parseInt(s.toString());
                        if (months > 0) {
                            selectTenure(months);
                        }
                    } catch (Exception ignored) {}
                }
            }
        });

        // Loan Amount Watcher
        etLoanAmount.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Recomputes on every edit, using whatever tenure is currently selected.
                calculateAndDisplayEmi();
            }
        });

        // Selected Default
        selectTenure(12);
    }

    private void selectTenure(int months) {
        // Keeps the stored tenure at 1 or more so the EMI formula never gets zero months, while
        // the raw months value drives the highlighting below.
        selectedTenureMonths = Math.max(1, months);

        // Highlight selected dynamic months but dull unselected
        btnTenure3.setBackgroundResource(months == 3 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        // A custom value such as 10 matches no preset, so every preset button shows as unselected.
        btnTenure6.setBackgroundResource(months == 6 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure9.setBackgroundResource(months == 9 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure12.setBackgroundResource(months == 12 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure15.setBackgroundResource(months == 15 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure18.setBackgroundResource(months == 18 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure24.setBackgroundResource(months == 24 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);
        btnTenure36.setBackgroundResource(months == 36 ? R.drawable.bg_tenure_selected : R.drawable.bg_tenure_unselected);

        int colorWhite = ContextCompat.getColor(this, R.color.white);
        int colorTextDark = 0xFF111827;

        btnTenure3.setTextColor(months == 3 ? colorWhite : colorTextDark);
        btnTenure6.setTextColor(months == 6 ? colorWhite : colorTextDark);
        btnTenure9.setTextColor(months == 9 ? colorWhite : colorTextDark);
        btnTenure12.setTextColor(months == 12 ? colorWhite : colorTextDark);
        btnTenure15.setTextColor(months == 15 ? colorWhite : colorTextDark);
        btnTenure18.setTextColor(months == 18 ? colorWhite : colorTextDark);
        btnTenure24.setTextColor(months == 24 ? colorWhite : colorTextDark);
        btnTenure36.setTextColor(months == 36 ? colorWhite : colorTextDark);

        // The same label, for example "24 Months", goes to both the tenure badge and the EMI card.
        String label = selectedTenureMonths + " Months";
        tvTenureBadge.setText(label);
        tvEmiTenure.setText(label);

        // Sync custom selectors
        if (seekBarTenure.getProgress() != selectedTenureMonths) {
            // Tenures above 36 are passed to the seek bar as 36; because the stored tenure then
            // differs from the progress, this setProgress runs again on the next call.
            seekBarTenure.setProgress(Math.min(36, selectedTenureMonths));
        }

        // Every tenure change, from any of the three inputs, ends here so the EMI text is never
        // stale.
        calculateAndDisplayEmi();
    }

    /**
     * Compute standard monthly installment based on 10.5% annual interest rate
     */
    private long calculateStandardEmi(double principalAmount, int tenureMonths) {
        // A non-positive principal is replaced by 50000, so an empty or zero amount still shows an
        // EMI.
        if (principalAmount <= 0) principalAmount = 50000;
        double interestAnnual = 10.5;
        // 10.5 percent a year becomes a monthly rate of 0.105 / 12 = 0.00875.
        double r = interestAnnual / 100.0 / 12.0;
        // The fallback to 12 months only applies to zero or negative input, which selectTenure
        // already prevents.
        int n = tenureMonths <= 0 ? 12 : tenureMonths;

        // Standard annuity formula P * r * (1+r)^n / ((1+r)^n - 1); for 50000 over 12 months,
        // (1.00875)^12 is about 1.1102, giving about 437.5 * 10.074 = 4407.4.
        double emi = principalAmount * r * Math.pow(1 + r, n) / (Math.pow(1 + r, n) - 1);
        // Rounds to the nearest whole rupee, so the 12-month example returns 4407; a 1-month
        // tenure returns 50000 * 1.00875 = 50437.5, rounded to 50438.
        return Math.max(1, Math.round(emi));
    }

    private void calculateAndDisplayEmi() {
        // The field's digits are kept and everything else removed, so "50,000" becomes "50000" and
        // "1.5" becomes "15".
        String amountStr = "50000";
        if (etLoanAmount.getText() != null) {
            amountStr = etLoanAmount.getText().toString().replaceAll("[^0-9]", "").trim();
        }
        
        double principal = 50000;
        // An empty result keeps the 50000 default; a digit string too long for a double to parse
        // also keeps it, because the exception is swallowed.
        if (!TextUtils.isEmpty(amountStr)) {
            try {
                principal = Double.parseDouble(amountStr);
            } catch (Exception ignored) {}
        }

        long monthlyEmi = calculateStandardEmi(principal, selectedTenureMonths);
        // Shown as, for example, "₹4407 / month" for the default amount and 12 months.
        tvEstimatedEmi.setText("₹" + monthlyEmi + " / month");
    }

    /**
     * Update Step States (Stepper Progression UI Indicators)
     */
    private void updateStepUI(int step) {
        // Stored before the switch so the bottom button and back handler act on the new step; a
        // step outside 1 to 3 changes only this field.
        currentStep = step;

        int colorGreen = 0xFF18863A;
        int colorGrey = Color.LTGRAY;

        // Each case sets every circle, line, panel and button label, so the result does not depend
        // on which step was shown before.
        switch (step) {
            case 1:
                tvScreenTitle.setText(R.string.title_apply_for_loan);

                // Step 1 Active
                tvStep1Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep1Circle.setTextColor(Color.WHITE);
                viewStepLine1.setBackgroundColor(colorGrey);

                // Step 2 Pending
                tvStep2Circle.setBackgroundResource(R.drawable.circle_grey_outline);
                tvStep2Circle.setTextColor(0xFF666666);
                viewStepLine2.setBackgroundColor(colorGrey);

                // Step 3 Pending
                tvStep3Circle.setBackgroundResource(R.drawable.circle_grey_outline);
                tvStep3Circle.setTextColor(0xFF666666);

                // Panels visibility
                layoutStep1.setVisibility(View.VISIBLE);
                layoutStep2.setVisibility(View.GONE);
                layoutStep3.setVisibility(View.GONE);
                btnBottomAction.setText(R.string.btn_continue);
                break;

            case 2:
                tvScreenTitle.setText(R.string.title_kyc_upload);

                // Step 1 Completed
                tvStep1Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep1Circle.setTextColor(Color.WHITE);
                viewStepLine1.setBackgroundColor(colorGreen);

                // Step 2 Active
                tvStep2Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep2Circle.setTextColor(Color.WHITE);
                viewStepLine2.setBackgroundColor(colorGrey);

                // Step 3 Pending
                tvStep3Circle.setBackgroundResource(R.drawable.circle_grey_outline);
                tvStep3Circle.setTextColor(0xFF666666);

                // Panels visibility
                layoutStep1.setVisibility(View.GONE);
                layoutStep2.setVisibility(View.VISIBLE);
                layoutStep3.setVisibility(View.GONE);
                btnBottomAction.setText(R.string.btn_continue);
                break;

            case 3:
                tvScreenTitle.setText(R.string.title_loan_details);

                // Step 1 Completed
                tvStep1Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep1Circle.setTextColor(Color.WHITE);
                viewStepLine1.setBackgroundColor(colorGreen);

                // Step 2 Completed
                tvStep2Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep2Circle.setTextColor(Color.WHITE);
                viewStepLine2.setBackgroundColor(colorGreen);

                // Step 3 Active
                tvStep3Circle.setBackgroundResource(R.drawable.circle_green);
                tvStep3Circle.setTextColor(Color.WHITE);

                // Panels visibility
                layoutStep1.setVisibility(View.GONE);
                layoutStep2.setVisibility(View.GONE);
                layoutStep3.setVisibility(View.VISIBLE);
                btnBottomAction.setText(R.string.btn_submit_application);
                break;
        }
    }

    private void handleBottomActionClick() {
        // Step 1 requires a non-empty name and mobile number; the error is shown on the first
        // empty field and the step does not change.
        if (currentStep == 1) {
            String name = etFullName.getText().toString().trim();
            String phone = etMobileNumber.getText().toString().trim();

            if (TextUtils.isEmpty(name)) {
                etFullName.setError("Please enter full name");
                return;
            }
            if (TextUtils.isEmpty(phone)) {
                etMobileNumber.setError("Please enter mobile number");
                return;
            }

            updateStepUI(2);

        } else if (currentStep == 2) {
            // Moving on from step 2 has no check, so any slot not captured is later sent as an
            // empty string.
            updateStepUI(3);

        } else if (currentStep == 3) {
            // Validate declaration checkmark
            if (!cbDeclaration.isChecked()) {
                Toast.makeText(this, "Please accept the declaration before submitting.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Construct Final Payload Parameters & Hit API!
            submitLoanApplicationToServer();
        }
    }

    private void submitLoanApplicationToServer() {
        // Email comes from stored preferences and has no field on this screen; the other text
        // values are read fresh from the form at submit time.
        String email = AppPreferences.getUserEmail(this);
        String fullName = etFullName.getText().toString().trim();
        String phone = etMobileNumber.getText().toString().trim();
        String fatherName = etFatherName.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String pincode = etPincode.getText().toString().trim();

        String amountStr = "50000";
        if (etLoanAmount.getText() != null) {
            // Uses the same digit-only cleanup as the EMI display, and an empty result is replaced
            // by "50000" so parseDouble below gets a value.
            amountStr = etLoanAmount.getText().toString().replaceAll("[^0-9]", "").trim();
        }
        if (TextUtils.isEmpty(amountStr)) amountStr = "50000";
        
        // getSelectedItem is null only when the spinner has no selection; the fallback uses the
        // adapter's first entry text.
        String loanPurpose = spinnerLoanPurpose.getSelectedItem() != null ? spinnerLoanPurpose.getSelectedItem().toString() : "Personal Need";
        
        // Fallback application ID, used if the server returns none
        String appId = "LN" + (new java.util.Random().nextInt(99999) + 20260000);
        // nextInt(99999) yields 0 to 99998, so the local id runs from LN20260000 to LN20359998;
        // the EMI is recomputed here with the same formula the screen shows.
        long emiLong = calculateStandardEmi(Double.parseDouble(amountStr), selectedTenureMonths);
        String emiMonthly = String.valueOf(emiLong);
        
        // Disabling the button stops repeat taps from sending a second application while this
        // request is pending; both callbacks enable it again.
        btnBottomAction.setEnabled(false);
        // A separate copy is needed because amountStr is assigned more than once, so it is not
        // effectively final and cannot be read inside the callback.
        String finalAmountStr = amountStr;
        // All five Base64 image strings are sent in the same call as the form fields.
        ApiClient.applyForLoan(
                email, fullName, phone, fatherName, address, pincode,
                encodedAadhaarFront, encodedAadhaarBack, encodedPan, encodedPassbook, encodedSelfie,
                amountStr, selectedTenureMonths, emiMonthly, loanPurpose, appId,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String message, JSONObject response) {
                        btnBottomAction.setEnabled(true);
                        String finalAppId = appId;
                        // An application_id from the server replaces the local id; if the key is
                        // absent or the response is null, the local id is shown.
                        if (response != null && response.has("application_id")) {
                            finalAppId = response.optString("application_id", appId);
                        }
                        showSuccessDialog(finalAppId, finalAmountStr);
                    }

                    @Override
                    public void onError(String error) {
                        // The server or network error text is shown as is, and the user stays on
                        // step 3 with the form intact.
                        btnBottomAction.setEnabled(true);
                        Toast.makeText(ApplyLoanActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    private void handleBackNavigation() {
        // Both the toolbar arrow and system back go one step back, and only leave the screen from
        // step 1.
        if (currentStep > 1) {
            updateStepUI(currentStep - 1);
        } else {
            finish();
        }
    }

    private void showSuccessDialog(String appId, String amount) {
        // The window background is made transparent so only the dialog layout's own shapes show.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_loan_success);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvAppId = dialog.findViewById(R.id.tv_dialog_app_id);
        TextView tvAppDetails = dialog.findViewById(R.id.tv_dialog_app_details);
        Button btnGoDashboard = dialog.findViewById(R.id.btn_dialog_dashboard);

        if (tvAppId != null) tvAppId.setText(appId);
        
        // amount is digits only in this flow, so the rupee sign is always added, giving for
        // example "Amount: ₹75000 (24 Months)".
        String detailsStr = "Amount: " + (amount.startsWith("₹") ? amount : "₹" + amount) + " (" + selectedTenureMonths + " Months)";
        if (tvAppDetails != null) tvAppDetails.setText(detailsStr);

        btnGoDashboard.setOnClickListener(v -> {
            dialog.dismiss();
            // Return to Home as a fresh task
            Intent intent = new Intent(ApplyLoanActivity.this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so back from
            // Home does not return to the submitted form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        dialog.show();
    }
}
