/*
 * Shows one approved loan application and its registration-fee step, first from the launching
 * Intent's extras and saved preferences, then from the server response. onCreate sets up an
 * edge-to-edge window with a blue strip behind the status bar, binds the views, fills in the
 * Intent values and wires the click handlers. It then calls loadApprovedLoanDetails, which shows
 * placeholder values and a first fee state, then starts two server requests whose callbacks
 * overwrite the same views. The fee proof form keeps the picked screenshot as a Base64 JPEG in
 * proofImageBase64, and submitFeeProof sends it with the UTR. The per-application UTR in
 * AppPreferences decides which fee panel shows before the server answers, and the document dialog
 * reads its figures back from the views the fetch has filled in.
 */
package com.example.zoya;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every view field below is assigned once in bindViews. Many later uses check for null, so a
 * layout without that id only leaves its section blank, but the views used without a check must
 * exist or the screen fails.
 */
public class ApprovedLoanActivity extends BaseActivity {

    private static final int APP_BLUE = Color.rgb(11, 67, 154); // #0B439A

    /**
     * Created by createBlueStatusBarOverlay and resized by its insets listener. Nothing else
     * touches it.
     */
    private View statusBarBlueOverlay;
    /**
     * Never null once onCreate has run, because a missing extra becomes "". It is the key for the
     * saved UTR and the id sent with every request.
     */
    private String applicationId = "";
    /**
     * After onCreate it ends in "Months" when an extra was found, for example "12" becomes "12
     * Months". It stays null when none of the three tenure extras is present.
     */
    private String intentTenure  = "";   // tenure saved from intent — used as fallback

    // UI Macros / Headers
    private ImageView btnBack, ivSubmittedStatusIcon, ivSubmittedQrCode;
    private TextView tvHeaderTitle, tvStatusBadge, tvAdminRemarks;
    private TextView tvApprovedAmount, tvDeductions, tvDisbursableAmount, tvRegistrationCharges;
    /**
     * Three sections toggled as a group. cardPaymentId wraps the payment area, and the other two
     * are the fill-in form and the submitted panel. Exactly one of those two should be visible at
     * a time.
     */
    private View cardPaymentId, layoutUnsubmittedQrForm, layoutFeeSubmittedContainer;

    private TextView tvSubmittedStatusMsg, tvSubmittedUtr;
    private ImageView ivQrCode;
    private TextView tvQrInstructions;
    private TextView tvUpiId;
    private ImageView ivUploadIcon;
    private TextView tvUploadStatus;
    private ImageView ivScreenshotPreview;
    private EditText etUtrNumber;
    private Button btnSubmitFeeProof;
    private LinearLayout boxUploadScreenshot;

    // Loan Summary
    private TextView tvAppId, tvRequestedAmount, tvTenure, tvPurpose;
    private TextView tvFatherName, tvAddress, tvPincode;

    // Repayment Schedule
    private TextView tvMonthlyEmi, tvTotalPayable, tvTotalInterest, tvEmiProgress;
    private TextView tvAccountHolder, tvAccountNumber, tvIfscCode, tvInterestRate;
    private TextView tvEmiStartDate, tvPenaltyType, tvPenaltyValue;

    // Letters & Documents
    private View cardLettersDocuments;
    
    private LinearLayout cardSanctionLetter, cardAcceptanceAgreement;
    private TextView tvSanctionDate, tvAcceptanceDate;
    private ImageView ivDocAadhaar, ivDocPan, ivDocPassbook, ivDocSelfie;

    /**
     * Stays empty until a screenshot is picked. submitFeeProof does not require it, so an empty
     * string is sent if the user only types a UTR. It is cleared again after a successful submit.
     */
    private String proofImageBase64 = "";

    /** Scales the bitmap so that its longer side equals maxSize, keeping the aspect ratio */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        if (image == null) return null;
        int width = image.getWidth();
        int height = image.getHeight();

        // The longer side is set to maxSize and the other side keeps the ratio. For 1200×800 and
        // 600, the ratio is 1.5, giving 600×400. For 800×1200 the ratio is about 0.667, giving
        // 400×600. A square image takes the else branch and becomes 600×600. Smaller images are
        // enlarged the same way, so 300×200 also becomes 600×400.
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

    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * registerForActivityResult requires. openImagePicker launches it, and this callback fills the
     * preview and proofImageBase64.
     */
    private final ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or an empty result leaves the current preview and the Base64
                // value as they were.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    if (imageUri != null) {
                        try {
                            InputStream imageStream = getContentResolver().openInputStream(imageUri);
                            // The full-size image is decoded into memory first and only then
                            // shrunk. decodeStream returns null for data it cannot read, and that
                            // case is skipped silently without a toast.
                            Bitmap originalBitmap = BitmapFactory.decodeStream(imageStream);
                            if (imageStream != null) {
                                imageStream.close();
                            }

                            if (originalBitmap != null) {
                                // Resize to 600px on the longer side to minimize size
                                Bitmap compressedBitmap = getResizedBitmap(originalBitmap, 600);

                                // Display preview
                                ivScreenshotPreview.setImageBitmap(compressedBitmap);
                                ivScreenshotPreview.setVisibility(View.VISIBLE);
                                if (ivUploadIcon != null) ivUploadIcon.setVisibility(View.GONE);
                                if (tvUploadStatus != null) tvUploadStatus.setText("Screenshot Attached (Tap to Change)");

                                // Encode compressed Base64 string
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The preview shows the resized bitmap, while the Base64 value
                                // holds a JPEG at quality 70 of that same bitmap. NO_WRAP keeps
                                // the string on one line with no newline characters.
                                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                                proofImageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                            }
                        } catch (Exception e) {
                            // Any failure to open or decode the image keeps the previous
                            // attachment, since proofImageBase64 is only assigned after a
                            // successful encode.
                            Log.e("ApprovedLoanActivity", "Failed to process screenshot", e);
                            Toast.makeText(this, "Failed to load screenshot", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ✅ Edge-to-Edge setup: draw behind status bar transparently
        Window window = getWindow();
        // The status bar is made transparent and the decor no longer fits system windows, so
        // content draws under the status bar. The overlay added after setContentView paints that
        // area blue.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE); // Bottom nav bar stays white

        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // False asks for light status-bar icons, which stay readable on the blue overlay. The
        // navigation bar stays white with dark icons.
        insetsController.setAppearanceLightStatusBars(false); // White text on Blue layer
        insetsController.setAppearanceLightNavigationBars(true); // Dark icons on bottom bar

        // The layout must be set before the overlay is added to the decor view and before
        // bindViews runs, or findViewById would return null.
        setContentView(R.layout.activity_approved_loan);

        // Add custom blue width layout beneath the status bar
        createBlueStatusBarOverlay();

        // A missing extra gives an empty id. Requests then go out with an empty id, and the header
        // shows only "Loan Details - ".
        applicationId = getIntent().getStringExtra("application_id");
        if (applicationId == null) applicationId = "";

        // Must come before the Intent values are shown below, since those write straight into the
        // bound TextViews.
        bindViews();

        String intentAmount = getIntent().getStringExtra("loan_amount");
        // Three extra names are tried in order, and the first non-empty one is kept.
        intentTenure = getIntent().getStringExtra("tenure_months");
        // Robust fallback for tenure keys
        if (TextUtils.isEmpty(intentTenure)) {
            intentTenure = getIntent().getStringExtra("tenure");
        }
        if (TextUtils.isEmpty(intentTenure)) {
            intentTenure = getIntent().getStringExtra("months");
        }
        String intentPurpose = getIntent().getStringExtra("loan_purpose");

        // Initialize requested amount with intent data for instant display
        if (!TextUtils.isEmpty(intentAmount)) {
            // parseAmount strips everything except digits and dots, so "₹50,000" shows as ₹50000.
            // Values of 0 or below, including unreadable text, leave the amount views as laid out.
            double initialLoanAmount = parseAmount(intentAmount);
            if (initialLoanAmount > 0) {
                tvRequestedAmount.setText("₹" + formatAmount(initialLoanAmount));
                updateFinancialBreakdown(initialLoanAmount);
            }
        }

        // Initialize tenure with intent data for instant display
        if (!TextUtils.isEmpty(intentTenure)) {
            // A tenure of "12" is shown as "12 Months", while "12 months" is kept as it is. The
            // changed value is also the one used later as the server fallback.
            if (!intentTenure.toLowerCase().contains("month")) {
                intentTenure += " Months";
            }
            tvTenure.setText(intentTenure);
        }

        // Initialize purpose with intent data for instant display
        if (!TextUtils.isEmpty(intentPurpose)) {
            tvPurpose.setText(intentPurpose);
        }

        // Back button
        btnBack.setOnClickListener(v -> finish());
        // Built from applicationId, which the server response never changes, unlike tvAppId below.
        String titleStr = "Loan Details - " + applicationId;
        tvHeaderTitle.setText(titleStr);
        tvAppId.setText(applicationId);

        // Image picker & text submitter click listeners
        boxUploadScreenshot.setOnClickListener(v -> openImagePicker());
        btnSubmitFeeProof.setOnClickListener(v -> submitFeeProof());

        // Document dialogs triggers
        cardSanctionLetter.setOnClickListener(v -> showDocumentDialog("LOAN SANCTION LETTER", "OFFICIAL SANCTION & COMPLIANCE LETTER"));
        cardAcceptanceAgreement.setOnClickListener(v -> showDocumentDialog("LOAN ACCEPTANCE AGREEMENT", "LOAN REPAYMENT AGREEMENT & SCHEDULE"));

        // Load all loan info and admin remarks from API
        loadApprovedLoanDetails();
    }

    /**
     * Only looks up views and has no other effect. Ids missing from activity_approved_loan come
     * back as null.
     */
    private void bindViews() {
        btnBack                    = findViewById(R.id.btn_back);
        tvHeaderTitle              = findViewById(R.id.tv_header_title);
        tvStatusBadge              = findViewById(R.id.tv_status_badge);
        tvAdminRemarks             = findViewById(R.id.tv_admin_remarks);

        tvApprovedAmount           = findViewById(R.id.tv_approved_amount);
        tvDeductions               = findViewById(R.id.tv_deductions);
        tvDisbursableAmount        = findViewById(R.id.tv_disbursable_amount);
        tvRegistrationCharges      = findViewById(R.id.tv_registration_charges);
        cardPaymentId              = findViewById(R.id.paymentid);
        layoutUnsubmittedQrForm    = findViewById(R.id.layout_unsubmitted_qr_form);
        layoutFeeSubmittedContainer = findViewById(R.id.layout_fee_submitted_container);
        ivSubmittedStatusIcon      = findViewById(R.id.iv_submitted_status_icon);
        ivSubmittedQrCode          = findViewById(R.id.iv_submitted_qr_code);
        tvSubmittedStatusMsg       = findViewById(R.id.tv_submitted_status_msg);
        tvSubmittedUtr             = findViewById(R.id.tv_submitted_utr);
        tvQrInstructions           = findViewById(R.id.tv_qr_instructions);
        tvUpiId                    = findViewById(R.id.tv_upi_id);
        ivQrCode                   = findViewById(R.id.iv_qr_code);
        boxUploadScreenshot        = findViewById(R.id.box_upload_screenshot);
        ivUploadIcon               = findViewById(R.id.iv_upload_icon);
        tvUploadStatus             = findViewById(R.id.tv_upload_status);
        ivScreenshotPreview        = findViewById(R.id.iv_screenshot_preview);
        etUtrNumber                = findViewById(R.id.et_utr_number);
        btnSubmitFeeProof          = findViewById(R.id.btn_submit_fee_proof);

        tvAppId            = findViewById(R.id.tv_app_id);
        tvRequestedAmount  = findViewById(R.id.tv_requested_amount);
        tvTenure           = findViewById(R.id.tv_tenure);
        tvPurpose          = findViewById(R.id.tv_purpose);
        tvFatherName       = findViewById(R.id.tv_father_name);
        tvAddress          = findViewById(R.id.tv_address);
        tvPincode          = findViewById(R.id.tv_pincode);

        tvMonthlyEmi       = findViewById(R.id.tv_monthly_emi);
        tvTotalPayable     = findViewById(R.id.tv_total_payable);
        tvTotalInterest    = findViewById(R.id.tv_total_interest);
        tvEmiProgress      = findViewById(R.id.tv_emi_progress);

        tvAccountHolder    = findViewById(R.id.tv_account_holder);
        tvAccountNumber    = findViewById(R.id.tv_account_number);
        tvIfscCode         = findViewById(R.id.tv_ifsc_code);
        tvInterestRate     = findViewById(R.id.tv_interest_rate);
        tvEmiStartDate     = findViewById(R.id.tv_emi_start_date);
        tvPenaltyType      = findViewById(R.id.tv_penalty_type);
        tvPenaltyValue     = findViewById(R.id.tv_penalty_value);

        cardLettersDocuments    = findViewById(R.id.card_letters_documents);
        cardSanctionLetter      = findViewById(R.id.card_sanction_letter);
        cardAcceptanceAgreement = findViewById(R.id.card_acceptance_agreement);
        tvSanctionDate          = findViewById(R.id.tv_sanction_date);
        tvAcceptanceDate        = findViewById(R.id.tv_acceptance_date);

        ivDocAadhaar    = findViewById(R.id.iv_doc_aadhaar);
        ivDocPan        = findViewById(R.id.iv_doc_pan);
        ivDocPassbook   = findViewById(R.id.iv_doc_passbook);
        ivDocSelfie     = findViewById(R.id.iv_doc_selfie);
    }

    private void updateFinancialBreakdown(double loanAmount) {
        // Zero or negative amounts, which include every unreadable amount from parseAmount, change
        // nothing, so earlier text stays.
        if (loanAmount <= 0) return;

        double fixedDeduction      = 499.0;
        // The registration charge grows with the loan amount, while only the fixed 499 is taken
        // from the disbursable amount. For 20000 the charge is 20000 × 0.0313, about 626, and the
        // disbursable amount is 19501.
        double registrationCharges = loanAmount * 0.0313; // 3.13% of total credit limit (1565 for ₹50,000)
        double disbursableAmount   = loanAmount - fixedDeduction;

        if (tvApprovedAmount != null) {
            tvApprovedAmount.setText("₹" + formatAmount(loanAmount));
        }
        if (tvDeductions != null) {
            tvDeductions.setText("-₹" + formatAmount(fixedDeduction));
        }
        if (tvDisbursableAmount != null) {
            tvDisbursableAmount.setText("₹" + formatAmount(disbursableAmount));
        }
        if (tvRegistrationCharges != null) {
            tvRegistrationCharges.setText("₹" + formatAmount(registrationCharges));
        }
        // Display Scan QR Code below & pay ₹{registrationCharges} Registration Charges:
        if (tvQrInstructions != null) {
            // The same figure is written here and in tvRegistrationCharges. The server's
            // registration_fee later replaces both together.
            tvQrInstructions.setText("Scan QR Code below & pay ₹" + formatAmount(registrationCharges) + " Registration Charges:");
        }
    }

    /**
     * Covers the status-bar area with a blue view, because the window itself now draws edge to
     * edge with a transparent status bar.
     */
    private void createBlueStatusBarOverlay() {
        View decorView = getWindow().getDecorView();
        // The overlay can only be attached to a ViewGroup decor. Otherwise the method returns
        // before anything is set up, and statusBarBlueOverlay stays null.
        if (!(decorView instanceof ViewGroup)) return;

        ViewGroup decorGroup = (ViewGroup) decorView;
        statusBarBlueOverlay = new View(this);
        statusBarBlueOverlay.setBackgroundColor(APP_BLUE);
        statusBarBlueOverlay.setClickable(false);
        statusBarBlueOverlay.setFocusable(false);

        // It starts at height 0 and is sized by the insets listener. FrameLayout params are used
        // so that Gravity.TOP places it at the top of the decor.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        overlayParams.gravity = Gravity.TOP;
        decorGroup.addView(statusBarBlueOverlay, overlayParams);

        // Called with the current insets and again whenever they change. The overlay's height
        // always follows the top status-bar inset, for example 0 when the status bar is hidden.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
            int statusBarHeight = windowInsets
                    .getInsets(WindowInsetsCompat.Type.statusBars())
                    .top;

            ViewGroup.LayoutParams params = statusBarBlueOverlay.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = statusBarHeight;
            statusBarBlueOverlay.setLayoutParams(params);
            statusBarBlueOverlay.setBackgroundColor(APP_BLUE);

            // The insets are returned unconsumed, so the decor's children still receive them.
            return windowInsets;
        });

        // Asks for an insets pass now, so the overlay gets a real height without waiting for the
        // next system change.
        ViewCompat.requestApplyInsets(decorView);
    }

    /** A missing or unparsable amount gives 0, which every caller treats as "no amount". */
    private double parseAmount(String amountStr) {
        if (TextUtils.isEmpty(amountStr)) return 0;
        try {
            // Removes currency signs, commas, letters and spaces. "₹1,500.50" becomes 1500.5, "12
            // Months" becomes 12, and "10.5%" becomes 10.5. Text with two dots such as "1.2.3", or
            // with no digits at all, throws inside the try and gives 0.
            String clean = amountStr.replaceAll("[^0-9.]", "");
            return Double.parseDouble(clean);
        } catch (Exception e) {
            return 0;
        }
    }

    private String formatAmount(double amount) {
        // Whole numbers print without decimals, so 1500.0 gives "1500". Anything else prints with
        // two decimals in the device locale, so 1565.5 gives "1565.50", or "1565,50" where a comma
        // is the decimal separator.
        if (amount == (int) amount) {
            return String.valueOf((int) amount);
        } else {
            return String.format(Locale.getDefault(), "%.2f", amount);
        }
    }

    private void openImagePicker() {
        // ACTION_PICK on the external images collection. The chosen image's content Uri comes back
        // to imagePickerLauncher's callback.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imagePickerLauncher.launch(intent);
    }

    /**
     * Shows the submitted panel and the letters card and hides the form. It never touches
     * cardPaymentId, the icon or the status message, so the approval styling is left to the
     * caller.
     */
    private void showFeeSubmittedState(String utrNumber) {
        // Hide upload / form container
        if (layoutUnsubmittedQrForm != null) {
            layoutUnsubmittedQrForm.setVisibility(View.GONE);
        }
        // Show green approved / submitted container (includes subtitle + UTR details)
        if (layoutFeeSubmittedContainer != null) {
            layoutFeeSubmittedContainer.setVisibility(View.VISIBLE);
        }
        // Show sanction letters & acceptance deed
        if (cardLettersDocuments != null) {
            cardLettersDocuments.setVisibility(View.VISIBLE);
        }
        // Set UTR text
        if (tvSubmittedUtr != null) {
            // An empty UTR still counts as submitted, as when the server only reports a status,
            // and shows the word "Submitted" in place of a number.
            if (!TextUtils.isEmpty(utrNumber)) {
                tvSubmittedUtr.setText("UTR Number: " + utrNumber);
                tvSubmittedUtr.setVisibility(View.VISIBLE);
            } else {
                tvSubmittedUtr.setText("UTR Number: Submitted");
                tvSubmittedUtr.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a UTR is required. The screenshot is optional here and proofImageBase64 is sent as it
     * stands.
     */
    private void submitFeeProof() {
        String utr = etUtrNumber.getText().toString().trim();
        // The UTR is trimmed first, so input of only spaces counts as empty and nothing is saved
        // or sent.
        if (TextUtils.isEmpty(utr)) {
            etUtrNumber.setError("Please enter UTR / Reference No.");
            etUtrNumber.requestFocus();
            return;
        }

        // The email may be empty, and it is passed on to the request unchecked.
        String email = AppPreferences.getUserEmail(this);
        // Stored before the request so that reopening the screen shows the submitted state even if
        // the network call is still pending.
        AppPreferences.setFeeSubmittedUtr(this, applicationId, utr);

        // Instantly switch to submitted state
        showFeeSubmittedState(utr);
        // The UI switches to submitted before the server replies. The two callbacks either clear
        // the hidden form on success or undo the switch on error.
        Toast.makeText(this, "Fee Proof & UTR Submitted Successfully!", Toast.LENGTH_LONG).show();

        // Background sync with the backend server
        ApiClient.submitRegistrationFeeProof(applicationId, email, utr, proofImageBase64, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                // The form is cleared only after the server accepts the proof, so a failed send
                // keeps the typed UTR and the picked screenshot.
                clearFeeProofForm();
            }

            @Override
            public void onError(String errorMessage) {
                // The proof never reached the server: the saved UTR is dropped and the form comes
                // back as it was filled in, so it can be sent again.
                AppPreferences.setFeeSubmittedUtr(ApprovedLoanActivity.this, applicationId, "");
                // The stored UTR is cleared above because loadApprovedLoanDetails treats any
                // non-empty stored UTR as submitted on the next open.
                if (layoutFeeSubmittedContainer != null) layoutFeeSubmittedContainer.setVisibility(View.GONE);
                if (cardLettersDocuments != null) cardLettersDocuments.setVisibility(View.GONE);
                if (layoutUnsubmittedQrForm != null) layoutUnsubmittedQrForm.setVisibility(View.VISIBLE);
                Toast.makeText(ApprovedLoanActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Puts the form back as laid out and drops the encoded screenshot. It does not change which
     * panel is visible.
     */
    private void clearFeeProofForm() {
        if (etUtrNumber != null) {
            etUtrNumber.setText("");
            etUtrNumber.setError(null);
        }
        proofImageBase64 = "";
        if (ivScreenshotPreview != null) {
            ivScreenshotPreview.setImageDrawable(null);
            ivScreenshotPreview.setVisibility(View.GONE);
        }
        if (ivUploadIcon != null) {
            ivUploadIcon.setVisibility(View.VISIBLE);
        }
        if (tvUploadStatus != null) {
            tvUploadStatus.setText("Tap to upload payment screenshot");
        }
    }

    /** Returns next month's 15th date string in yyyy-MM-dd format */
    private String getNextMonth15thDate() {
        // Adding a month before setting the day means a start on the 31st clamps into the next
        // month instead of skipping over it. Setting day 15 then gives the 15th of the following
        // month from any day of the current one.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 15);
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Fills what is known locally first, including the stored profile fields, fixed rate and
     * penalty texts, and the first fee panel choice. It then starts the loan-details request and
     * the bank-account request. Both callbacks write into the same views, so their values replace
     * these.
     */
    private void loadApprovedLoanDetails() {
        String email = AppPreferences.getUserEmail(this);
        String father = AppPreferences.getFatherName(this);
        String address = AppPreferences.getFullAddress(this);
        String pincode = AppPreferences.getPincode(this);

        // Empty preference values leave the layout's own text in place.
        if (!TextUtils.isEmpty(father)) tvFatherName.setText(father);
        if (!TextUtils.isEmpty(address)) tvAddress.setText(address);
        if (!TextUtils.isEmpty(pincode)) tvPincode.setText(pincode);

        // Static rates
        tvInterestRate.setText("10.5%");

        // Set EMI start date = next month's 15th (fallback; overridden by live server data)
        if (tvEmiStartDate != null) tvEmiStartDate.setText(getNextMonth15thDate());

        // Penalty details
        tvPenaltyType.setText("Fixed Fine");
        // Fixed texts that no server field overrides in this class.
        tvPenaltyValue.setText("₹590.00");

        // Determine dynamic state
        boolean showQrForm = getIntent().getBooleanExtra("show_qr_form", false);
        // A non-empty stored UTR makes the submitted panel show right away, before the server
        // answers.
        String savedUtr = AppPreferences.getFeeSubmittedUtr(this, applicationId);

        // The show_qr_form extra wins over a stored UTR. With neither one, both panels keep their
        // layout visibility until the response arrives.
        if (showQrForm) {
            // Force show upload form
            if (layoutUnsubmittedQrForm != null) layoutUnsubmittedQrForm.setVisibility(View.VISIBLE);
            if (layoutFeeSubmittedContainer != null) layoutFeeSubmittedContainer.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(savedUtr)) {
            // Immediately show submitted state while loading from server
            showFeeSubmittedState(savedUtr);
        }

        // 1. Fetch dynamic loan details from the server
        ApiClient.fetchLoanDetails(applicationId, email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                // A null body changes nothing. The fixed and stored values shown before the
                // request stay on screen.
                if (responseJson == null) return;

                // Check for dynamic QR & UPI settings from the API
                String remoteQrImage = "";
                String remoteUpiId = "";
                String remoteRegFee = "";
                boolean isFeeSubmitted = false;

                if (responseJson.has("payment_settings")) {
                    JSONObject paySet = responseJson.optJSONObject("payment_settings");
                    if (paySet != null) {
                        // Each optString falls back to the next name only when the key is absent.
                        // A key that is present but holds "" returns "" and ends the chain, so a
                        // later name is not tried.
                        remoteQrImage = paySet.optString("qr_code_image", paySet.optString("qr_code_url", paySet.optString("qr_code", "")));
                        remoteUpiId = paySet.optString("upi_id", paySet.optString("company_upi", ""));
                        remoteRegFee = paySet.optString("registration_fee", "");
                    }
                }

                // Nested loan summary fallback fields
                JSONObject summary = responseJson.optJSONObject("loan_summary");
                // Without a loan_summary object the root is read in its place, so the same key
                // names work at either level.
                if (summary == null) summary = responseJson;

                // Falls back to the current applicationId. tvAppId changes, but the field and the
                // header keep the value from the Intent.
                String appId = summary.optString("application_id", summary.optString("app_id", applicationId));
                
                // Accept several alternative key names for each field
                String amountStr = summary.optString("loan_amount", summary.optString("amount", summary.optString("requested_amount", summary.optString("principal_amount", ""))));
                // May hold text such as "24 months". Only the number survives parseAmount further
                // down.
                String tenure = summary.optString("tenure_months", summary.optString("tenure", summary.optString("months", summary.optString("loan_tenure", ""))));
                
                // If backend tenure is missing or 0, fallback to saved intent tenure
                if (TextUtils.isEmpty(tenure) || "0".equalsIgnoreCase(tenure)) {
                    // An Intent value of "12" was turned into "12 Months" in onCreate, and
                    // parseAmount still reads it as 12.
                    tenure = !TextUtils.isEmpty(intentTenure) ? intentTenure : "";
                }
                
                String purpose = summary.optString("loan_purpose", summary.optString("purpose", ""));
                
                // The stored preference value is the last fallback, so a response without these
                // keys re-shows the same values.
                String fName = summary.optString("father_name", summary.optString("father", father));
                String addr = summary.optString("address", summary.optString("full_address", address));
                String pin = summary.optString("pincode", summary.optString("pin", pincode));
                
                // Retrieve actual EMI starting date & fee paid status from server
                String emiStartDate = summary.optString("emi_start_date", summary.optString("due_date", ""));
                String serverUtr = summary.optString("utr_number", summary.optString("utr", summary.optString("transaction_id", "")));
                String feeStatus = summary.optString("fee_proof_status", summary.optString("fee_status", ""));
                // Any one signal marks the fee as submitted: a UTR, a status of "submitted" in any
                // letter case, or is_fee_submitted. Root-level signals are checked again further
                // down.
                if (!TextUtils.isEmpty(serverUtr) || "submitted".equalsIgnoreCase(feeStatus) || summary.optBoolean("is_fee_submitted", false)) {
                    isFeeSubmitted = true;
                }

                // Priority for QR, UPI and fee is payment_settings first, then the summary, then
                // the root object further down.
                if (TextUtils.isEmpty(remoteQrImage)) {
                    remoteQrImage = summary.optString("qr_code_image", summary.optString("qr_code_url", summary.optString("qr_code", "")));
                }
                if (TextUtils.isEmpty(remoteUpiId)) {
                    remoteUpiId = summary.optString("upi_id", summary.optString("company_upi", ""));
                }
                if (TextUtils.isEmpty(remoteRegFee)) {
                    remoteRegFee = summary.optString("registration_fee", "");
                }

                // Assign / update UI values if backend provides them
                if (!TextUtils.isEmpty(appId)) {
                    // Only the visible id changes. Requests and the stored UTR still use
                    // applicationId.
                    tvAppId.setText(appId);
                }

                // When the amount is missing or reads as 0, this whole block is skipped. Tenure,
                // EMI, totals and progress then keep their earlier values, and the breakdown from
                // the Intent amount stays on screen.
                double loanNum = parseAmount(amountStr);
                if (loanNum > 0) {
                    // Missing values count as 0 so that the defaults below apply
                    double tenureVal = TextUtils.isEmpty(tenure) ? 0 : parseAmount(tenure);
                    // Fractions are cut, so "18.5" gives 18, and a missing or zero tenure gives
                    // 12. It is never 0, so the EMI division below cannot divide by zero.
                    int tenureMonths = tenureVal > 0 ? (int) tenureVal : 12;

                    // Dynamic interest/funds parsers
                    String emiStr = summary.optString("monthly_emi", summary.optString("emi", ""));
                    String totalInterestStr = summary.optString("total_interest", summary.optString("interest", ""));
                    String totalPayableStr = summary.optString("total_payable", summary.optString("payable", ""));

                    double monthlyEmiNum = TextUtils.isEmpty(emiStr) ? 0 : parseAmount(emiStr);
                    double totalInterestNum = TextUtils.isEmpty(totalInterestStr) ? 0 : parseAmount(totalInterestStr);
                    double totalPayableNum = TextUtils.isEmpty(totalPayableStr) ? 0 : parseAmount(totalPayableStr);

                    // Fail-safe calculation if API doesn't yield values directly
                    if (totalPayableNum <= 0) {
                        // Used only when the server gives no positive total. A fixed 10.5% a year
                        // is compounded over tenure/12 years.
                        double r = 10.5;
                        double t = tenureMonths / 12.0;
                        // For 50000 over 12 months, t is 1 and interest is 50000 × 0.105 = 5250,
                        // so the total is 55250. Over 24 months the factor is 1.105² − 1 =
                        // 0.221025, giving 11051.25 interest and 61051.25 in total.
                        totalInterestNum = loanNum * (Math.pow(1.0 + r / 100.0, t) - 1.0);
                        totalPayableNum = loanNum + totalInterestNum;
                    }

                    if (monthlyEmiNum <= 0) {
                        // A flat split of the total with no amortisation: 55250 / 12 ≈ 4604.17,
                        // and 61051.25 / 24 ≈ 2543.80.
                        monthlyEmiNum = totalPayableNum / tenureMonths;
                    }
                    if (totalInterestNum <= 0) {
                        // Only fills interest when it is still zero, as when the server sends a
                        // total but no interest. For a total of 55250 on 50000 it gives 5250.
                        totalInterestNum = totalPayableNum - loanNum;
                    }

                    // Run again with the server amount, so the breakdown, QR instructions and
                    // registration charge follow it. A positive registration_fee later overrides
                    // the charge.
                    updateFinancialBreakdown(loanNum);
                    tvRequestedAmount.setText("₹" + formatAmount(loanNum));
                    // Always written in this form from the parsed number, replacing the text made
                    // from the Intent tenure.
                    tvTenure.setText(tenureMonths + " Months");

                    // Populate loan purpose from API
                    if (!TextUtils.isEmpty(purpose)) {
                        tvPurpose.setText(purpose);
                    }

                    tvMonthlyEmi.setText("₹" + formatAmount(monthlyEmiNum));
                    tvTotalPayable.setText("₹" + formatAmount(totalPayableNum));
                    if (tvTotalInterest != null) {
                        tvTotalInterest.setText("₹" + formatAmount(totalInterestNum));
                    }

                    // Populate EMI progress from API if available (e.g. "0/12" or "0")
                    String emisPaidStr = summary.optString("emis_paid", summary.optString("paid_emis", "0"));
                    if (tvEmiProgress != null) {
                        // A value that already contains "/" is shown as it is. A bare count gets
                        // the tenure added, so "3" with 12 months shows "3/12". A missing key
                        // gives "0/12".
                        if (emisPaidStr.contains("/")) {
                            tvEmiProgress.setText(emisPaidStr);
                        } else {
                            tvEmiProgress.setText(emisPaidStr + "/" + tenureMonths);
                        }
                    }
                }
                // EMI start date: use server value if present, otherwise keep next-month-15th
                if (tvEmiStartDate != null) {
                    // Written again even without a server date, which keeps the next-month-15th
                    // value set before the request.
                    if (!TextUtils.isEmpty(emiStartDate)) {
                        tvEmiStartDate.setText(emiStartDate);
                    } else {
                        tvEmiStartDate.setText(getNextMonth15thDate());
                    }
                }

                // fName, addr and pin already fall back to the stored values, so these are empty
                // only when both the response and the preferences lack them.
                if (!TextUtils.isEmpty(fName)) tvFatherName.setText(fName);
                if (!TextUtils.isEmpty(addr))  tvAddress.setText(addr);
                if (!TextUtils.isEmpty(pin))   tvPincode.setText(pin);

                // Check root JSON also for server-side values
                if (TextUtils.isEmpty(remoteQrImage)) remoteQrImage = responseJson.optString("qr_code_image", responseJson.optString("qr_code_url", responseJson.optString("qr_code", "")));
                // The root object is the last source for QR, UPI and fee. When summary is the root
                // object, these reads repeat the ones above.
                if (TextUtils.isEmpty(remoteUpiId)) remoteUpiId = responseJson.optString("upi_id", responseJson.optString("company_upi", ""));
                if (TextUtils.isEmpty(remoteRegFee)) remoteRegFee = responseJson.optString("registration_fee", "");
                
                // Fallback for root-level UTR if applicable
                if (TextUtils.isEmpty(serverUtr)) {
                    serverUtr = responseJson.optString("utr_number", responseJson.optString("utr", responseJson.optString("transaction_id", "")));
                }
                // The root-level status only adds to isFeeSubmitted. It does not replace
                // feeStatus, which the approval check below uses.
                String rootFeeStatus = responseJson.optString("fee_proof_status", responseJson.optString("fee_status", ""));
                if (!isFeeSubmitted && (!TextUtils.isEmpty(serverUtr) || "submitted".equalsIgnoreCase(rootFeeStatus) || responseJson.optBoolean("is_fee_submitted", false))) {
                    isFeeSubmitted = true;
                }

                // Fetch admin remarks robustly
                String adminRemarks = responseJson.optString("admin_remarks", responseJson.optString("remarks", responseJson.optString("admin_message", responseJson.optString("note", ""))));
                // The root object is searched first for remarks, then the summary.
                if (TextUtils.isEmpty(adminRemarks) && summary != null) {
                    adminRemarks = summary.optString("admin_remarks", summary.optString("remarks", summary.optString("admin_message", "")));
                }

                // Fetch registration payment info from responseJson["registration_payment"]
                JSONObject regPayment = responseJson.optJSONObject("registration_payment");
                // registration_payment only fills what the earlier sources left empty, so a UTR or
                // status from the summary or root takes priority.
                if (regPayment != null) {
                    if (TextUtils.isEmpty(serverUtr)) serverUtr = regPayment.optString("utr_number", "");
                    if (TextUtils.isEmpty(feeStatus)) feeStatus = regPayment.optString("status", "");
                    if (TextUtils.isEmpty(adminRemarks)) adminRemarks = regPayment.optString("admin_remarks", "");
                }
                // payment_status is read only here, for the approval check, and never counts
                // toward isFeeSubmitted.
                if (TextUtils.isEmpty(feeStatus) && summary != null) {
                    feeStatus = summary.optString("fee_proof_status", summary.optString("fee_status", summary.optString("payment_status", "")));
                }

                // Check if payment is approved or verified ("unpaid" and "inactive" are not)
                boolean isPaymentApproved = false;
                // The test is on lowercase substrings. "unpaid" contains "paid" and "inactive"
                // contains "active", so those two are ruled out first. "Verified" and "PAID" pass,
                // while "pending" and "submitted" fail and fall through to the is_fee_approved
                // flags.
                if (!TextUtils.isEmpty(feeStatus) && !feeStatus.toLowerCase(Locale.ROOT).contains("unpaid")
                        && !feeStatus.toLowerCase(Locale.ROOT).contains("inactive") && (feeStatus.toLowerCase(Locale.ROOT).contains("approved") ||
                        feeStatus.toLowerCase(Locale.ROOT).contains("verified") ||
                        feeStatus.toLowerCase(Locale.ROOT).contains("paid") ||
                        feeStatus.toLowerCase(Locale.ROOT).contains("active") ||
                        feeStatus.toLowerCase(Locale.ROOT).contains("success"))) {
                    isPaymentApproved = true;
                } else if (responseJson.optBoolean("is_fee_approved", false) || (summary != null && summary.optBoolean("is_fee_approved", false))) {
                    // Either flag, on the root or the summary, counts as approval even when the
                    // status text says otherwise.
                    isPaymentApproved = true;
                }

                // Read again in the callback, with the same result as before the request.
                boolean showQrForm = getIntent().getBooleanExtra("show_qr_form", false);
                
                // Final resolve of UTR to display (server takes precedence, local is backup)
                String displayUtr = !TextUtils.isEmpty(serverUtr) ? serverUtr : savedUtr;

                // Set visibility of Registration Payment section (cardPaymentId)
                if (cardPaymentId != null) {
                    // A forced form always shows the payment card. Otherwise approval hides it,
                    // and an unapproved fee, including one that is only submitted, keeps it
                    // visible.
                    if (showQrForm) {
                        cardPaymentId.setVisibility(View.VISIBLE);
                    } else if (isPaymentApproved) {
                        cardPaymentId.setVisibility(View.GONE); // Hide on approval
                    } else {
                        cardPaymentId.setVisibility(View.VISIBLE); // Visible by default
                    }
                }

                // Display admin remarks in cardview if available or if the payment is approved by admin
                if (tvAdminRemarks != null) {
                    // Server remarks are shown whenever present. The fixed approval sentence is
                    // used only when there are none and the fee is approved.
                    if (!TextUtils.isEmpty(adminRemarks)) {
                        tvAdminRemarks.setText("Admin Remarks: " + adminRemarks);
                        tvAdminRemarks.setVisibility(View.VISIBLE);
                    } else if (isPaymentApproved) {
                        tvAdminRemarks.setText("Admin Remarks: Registration fee payment verified & approved by admin.");
                        tvAdminRemarks.setVisibility(View.VISIBLE);
                    } else {
                        tvAdminRemarks.setVisibility(View.GONE);
                    }
                }

                // With the form forced, the submitted panel is hidden even if the server reports a
                // UTR, and nothing is stored.
                if (showQrForm) {
                    if (cardPaymentId != null) {
                        cardPaymentId.setVisibility(View.VISIBLE);
                    }
                    if (layoutUnsubmittedQrForm != null) {
                        layoutUnsubmittedQrForm.setVisibility(View.VISIBLE);
                    }
                    if (layoutFeeSubmittedContainer != null) {
                        layoutFeeSubmittedContainer.setVisibility(View.GONE);
                    }
                    // Auto focus input for smoother UX
                    if (etUtrNumber != null) {
                        etUtrNumber.requestFocus();
                    }
                    // Scroll screen down so the paymentid section card is in view
                    if (cardPaymentId != null) {
                        // Posted so the scroll runs after layout, when getTop has a value. The
                        // loop climbs parents until it finds a ScrollView and does nothing if
                        // there is none.
                        cardPaymentId.post(() -> {
                            View parent = (View) cardPaymentId.getParent();
                            while (parent != null && !(parent instanceof ScrollView)) {
                                parent = (View) parent.getParent();
                            }
                            if (parent != null) {
                                ((ScrollView) parent).smoothScrollTo(0, cardPaymentId.getTop());
                            }
                        });
                    }
                } else {
                    // Any of the three signals shows the submitted panel. With none of them, the
                    // panels keep what was set before the request, which may still be a stored-UTR
                    // submitted panel.
                    if (isFeeSubmitted || !TextUtils.isEmpty(displayUtr) || isPaymentApproved) {
                        // Save server UTR permanently to local storage for offline display
                        if (!TextUtils.isEmpty(displayUtr)) {
                            // The shown UTR, taken from the server first and the stored value
                            // second, is saved for the next open of this application. An empty one
                            // leaves the stored value as it was.
                            AppPreferences.setFeeSubmittedUtr(ApprovedLoanActivity.this, applicationId, displayUtr);
                        }
                        showFeeSubmittedState(displayUtr);

                        // Highlight green approval template in UI on status approval
                        if (isPaymentApproved) {
                            // The submitted panel's icon and message take the approval look only
                            // when approved, and the message includes the admin remarks when there
                            // are any.
                            if (ivSubmittedStatusIcon != null) {
                                ivSubmittedStatusIcon.setImageResource(R.drawable.ic_check_circle);
                                ivSubmittedStatusIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#15803D"))); // Solid Green check
                            }
                            if (tvSubmittedStatusMsg != null) {
                                if (!TextUtils.isEmpty(adminRemarks)) {
                                    tvSubmittedStatusMsg.setText("Registration Fee Payment Approved!\n" + adminRemarks);
                                } else {
                                    tvSubmittedStatusMsg.setText("Registration Fee Payment Approved! Admin verification completed.");
                                }
                                tvSubmittedStatusMsg.setTextColor(Color.parseColor("#15803D"));
                            }
                        }
                    }
                }

                // Load dynamic QR value
                if (!TextUtils.isEmpty(remoteQrImage)) {
                    // The same QR source is shown in both the form and the submitted panel.
                    // loadImage adds ApiClient.BASE_URL to relative paths.
                    if (ivQrCode != null) {
                        loadImage(remoteQrImage, ivQrCode);
                    }
                    if (ivSubmittedQrCode != null) {
                        loadImage(remoteQrImage, ivSubmittedQrCode);
                    }
                } else {
                    // With no QR from any source, both views get the bundled placeholder.
                    if (ivQrCode != null) ivQrCode.setImageResource(R.drawable.ic_qr_code);
                    if (ivSubmittedQrCode != null) ivSubmittedQrCode.setImageResource(R.drawable.ic_qr_code);
                }

                // Load dynamic UPI ID
                if (!TextUtils.isEmpty(remoteUpiId) && tvUpiId != null) {
                    // Without a UPI id from any source, the view keeps its layout visibility and
                    // text.
                    tvUpiId.setText("UPI ID: " + remoteUpiId);
                    tvUpiId.setVisibility(View.VISIBLE);
                }

                // Load dynamic Registration Fees
                if (!TextUtils.isEmpty(remoteRegFee)) {
                    // Only a positive fee replaces the 3.13% figure from updateFinancialBreakdown.
                    // It updates the charge and the instruction text together.
                    double regFeeNum = parseAmount(remoteRegFee);
                    if (regFeeNum > 0 && tvRegistrationCharges != null) {
                        tvRegistrationCharges.setText("₹" + formatAmount(regFeeNum));
                        // Sync the instruction text too
                        if (tvQrInstructions != null) {
                            tvQrInstructions.setText("Scan QR Code below & pay ₹" + formatAmount(regFeeNum) + " Registration Charges:");
                        }
                    }
                }

                // Parse and display company banking details dynamically from API response
                if (responseJson.has("bank_details")) {
                    // These write the same three views as fetchUserBankDetails. Whichever callback
                    // runs later decides what is shown.
                    JSONObject bank = responseJson.optJSONObject("bank_details");
                    if (bank != null) {
                        String holder = bank.optString("account_holder", bank.optString("account_holder_name", ""));
                        String accNum = bank.optString("account_number", "");
                        String ifsc = bank.optString("ifsc_code", "");
                        if (!TextUtils.isEmpty(holder) && tvAccountHolder != null) {
                            tvAccountHolder.setText(holder);
                        }
                        if (!TextUtils.isEmpty(accNum) && tvAccountNumber != null) {
                            tvAccountNumber.setText(accNum);
                        }
                        if (!TextUtils.isEmpty(ifsc) && tvIfscCode != null) {
                            tvIfscCode.setText(ifsc);
                        }
                    }
                }

                // Parse and display the user's uploaded document images
                if (responseJson.has("uploaded_documents")) {
                    // Each key is read separately, so a missing one is empty and loadImage leaves
                    // that view as it was.
                    JSONObject docs = responseJson.optJSONObject("uploaded_documents");
                    if (docs != null) {
                        String aadhaarUrl = docs.optString("aadhaar_front_url", "");
                        String panUrl     = docs.optString("pan_card_url", "");
                        String passbookUrl = docs.optString("passbook_url", "");
                        String selfieUrl  = docs.optString("selfie_url", "");

                        // The four document views may be null, and loadImage returns early for
                        // them.
                        loadImage(aadhaarUrl, ivDocAadhaar);
                        loadImage(panUrl, ivDocPan);
                        loadImage(passbookUrl, ivDocPassbook);
                        loadImage(selfieUrl, ivDocSelfie);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Only a toast appears, and every value shown before the request stays on screen.
                Toast.makeText(ApprovedLoanActivity.this, "Error fetching loan details: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });

        // 2. Fetch the user's bank details using their email
        fetchUserBankDetails();
    }

    /**
     * Separate from the loan request, and skipped entirely when no email is stored, unlike
     * fetchLoanDetails, which is sent with an empty email.
     */
    private void fetchUserBankDetails() {
        String email = AppPreferences.getUserEmail(this);
        if (TextUtils.isEmpty(email)) return;

        ApiClient.fetchBankAccount(email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                if (responseJson != null) {
                    String holder = responseJson.optString("account_holder_name", "");
                    String accNum = responseJson.optString("account_number", "");
                    String ifsc   = responseJson.optString("ifsc_code", "");

                    // No null checks here, so the three bank views must exist in the layout. Empty
                    // values leave the current text.
                    if (!TextUtils.isEmpty(holder)) tvAccountHolder.setText(holder);
                    if (!TextUtils.isEmpty(accNum)) tvAccountNumber.setText(accNum);
                    if (!TextUtils.isEmpty(ifsc))   tvIfscCode.setText(ifsc);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(ApprovedLoanActivity.this, "Error fetching bank details: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does nothing for a null view. A non-empty url is handed to
     * ApiClient.loadProfileImageIntoView, and an empty one only resets the two QR views.
     */
    private void loadImage(String url, ImageView imageView) {
        if (imageView == null) return;
        if (!TextUtils.isEmpty(url)) {
            String fullUrl;
            // Any url starting with "http", which includes https, is used as it is. Anything else
            // is treated as a path on ApiClient.BASE_URL.
            if (url.startsWith("http")) {
                fullUrl = url;
            } else {
                fullUrl = ApiClient.BASE_URL + url;
            }
            ApiClient.loadProfileImageIntoView(fullUrl, imageView);
        } else {
            // Fallback placeholder if no image valid
            if (imageView.getId() == R.id.iv_qr_code || imageView.getId() == R.id.iv_submitted_qr_code) {
                // The four document views have no fallback, so an empty url keeps whatever they
                // showed before.
                imageView.setImageResource(R.drawable.ic_qr_code);
            }
        }
    }

    /**
     * Builds the letter from the text currently on screen, so it reflects whatever the server
     * callback has filled in by the time it opens. The fixed strings below are used only when a
     * view is null.
     */
    private void showDocumentDialog(String title, String subTitle) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_official_document);

        // Constrain the dialog width to the screen width minus side margins
        if (dialog.getWindow() != null) {
            int marginInDp = 32;
            // 32 dp on each side, turned into pixels. At density 3.0 that is 96 px a side, so a
            // 1080 px wide screen gives an 888 px dialog.
            int marginInPx = (int) (marginInDp * getResources().getDisplayMetrics().density);
            int width = getResources().getDisplayMetrics().widthPixels - (marginInPx * 2);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView btnClose = dialog.findViewById(R.id.btn_close_dialog);
        TextView tvDialogHeaderSub = dialog.findViewById(R.id.tv_dialog_header_sub);
        TextView tvDialogAppId = dialog.findViewById(R.id.tv_dialog_app_id);
        TextView tvDialogContent = dialog.findViewById(R.id.tv_dialog_content);
        Button btnDownloadPdf = dialog.findViewById(R.id.btn_download_pdf);

        if (tvDialogHeaderSub != null) {
            tvDialogHeaderSub.setText(subTitle);
        }
        if (tvDialogAppId != null) {
            tvDialogAppId.setText("Application ID: " + applicationId);
        }

        // Values are copied as displayed, including the rupee sign and formatting, for example
        // "₹50000".
        String amount = tvApprovedAmount != null ? tvApprovedAmount.getText().toString() : "₹50000";
        String emi = tvMonthlyEmi != null ? tvMonthlyEmi.getText().toString() : "₹4708.33";
        String rate = tvInterestRate != null ? tvInterestRate.getText().toString() : "10.5%";
        String startDate = tvEmiStartDate != null ? tvEmiStartDate.getText().toString() : "2026-10-15";
        String total = tvTotalPayable != null ? tvTotalPayable.getText().toString() : "₹56500.00";
        String disbursable = tvDisbursableAmount != null ? tvDisbursableAmount.getText().toString() : "₹49000";

        String docMessage = "We are pleased to inform you that your loan application " + applicationId + " for " + amount + " has been officially sanctioned and approved under microfinance credit compliance. Disbursable payout of " + disbursable + " will be credited to your verified bank account.";

        // Only the exact acceptance title switches to the repayment message. Every other title
        // gets the sanction wording.
        if ("LOAN ACCEPTANCE AGREEMENT".equals(title)) {
            docMessage = "Your loan application " + applicationId + " for " + amount + " has been approved at " + rate + " annual interest rate. Monthly EMI of " + emi + " starting from " + startDate + ". Total payable: " + total + ". By accepting, you agree to the repayment terms and schedule.";
        }

        if (tvDialogContent != null) {
            tvDialogContent.setText(docMessage);
        }

        // btnClose and btnDownloadPdf are used without null checks, so dialog_official_document
        // must contain both ids.
        btnClose.setOnClickListener(v -> dialog.dismiss());
        // The PDF gets the display strings captured when the dialog opened, plus the user name and
        // phone from preferences read at click time. The title selects the document type, and an
        // empty string is passed in the eleventh position.
        btnDownloadPdf.setOnClickListener(v -> {
            String userName = AppPreferences.getUserName(this);
            String userPhone = AppPreferences.getUserPhone(this);
            String pdfPurpose = tvPurpose != null ? tvPurpose.getText().toString() : "Personal Requirement";
            String pdfInterestRate = tvInterestRate != null ? tvInterestRate.getText().toString() : "10.5%";
            String pdfTenure = tvTenure != null ? tvTenure.getText().toString() : "12 Months";
            SanctionPdfGenerator.generateAndSavePdf(
                    this,
                    applicationId,
                    userName,
                    userPhone,
                    amount,
                    pdfPurpose,
                    pdfInterestRate,
                    pdfTenure,
                    emi,
                    total,
                    "",
                    title
            );
            // The dialog closes right after generateAndSavePdf returns, whatever that call did.
            dialog.dismiss();
        });
        dialog.show();
    }
}
