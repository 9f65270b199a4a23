/*
 * Shows one loan application, first from intent extras and saved preferences, then from the
 * backend. onCreate sets up edge-to-edge drawing with a blue overlay behind the status bar, binds
 * views, renders the extras and a first status banner, then loadLoanDetailsData fills personal
 * fields from AppPreferences and starts two separate requests: loan details and the user's bank
 * account. A loan response whose status reads as approved hands off to ApprovedLoanActivity and
 * finishes; otherwise it restyles the banner and overwrites fields only with non-empty values.
 * Both responses can set the bank fields, so where both carry a value, whichever callback runs
 * last wins.
 */
package com.example.zoya;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

import org.json.JSONObject;

public class LoanDetailsActivity extends BaseActivity {

    /**
     * Used both as the overlay's first background and again on every insets pass.
     */
    private static final int APP_BLUE = Color.rgb(11, 67, 154);

    private ImageView btnBack;
    private TextView tvHeaderTitle;

    // Loan Status Banner
    private LinearLayout cardStatusBanner;
    private ImageView ivStatusIcon;
    private TextView tvStatusBadge;

    // Loan Overview
    private TextView tvAppId, tvRequestedAmount, tvTenure, tvPurpose;

    // Personal Info
    private TextView tvFatherName, tvAddress, tvPincode;

    // Bank Account
    private TextView tvAccountHolder, tvAccountNumber, tvIfscCode;

    // Document Proof Uploads
    private ImageView ivDocAadhaar, ivDocPan, ivDocPassbook, ivDocSelfie;

    /**
     * Created by createBlueStatusBarOverlay; stays null when the decor view is not a ViewGroup,
     * and then no insets listener is installed either.
     */
    private View statusBarBlueOverlay;
    /**
     * Used for the header, the visible id and the loan request; onCreate guarantees it is
     * non-empty.
     */
    private String applicationId = "";
    /**
     * Kept as a field because the success callback falls back to it when the server sends no
     * status.
     */
    private String intentStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is drawn behind a transparent status bar; the overlay added below paints that
        // strip, and light status bar icons are requested for it.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);

        // With decor fitting turned off the layout extends under the system bars, which is why the
        // overlay must be sized from insets rather than from the layout.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_loan_details);
        createBlueStatusBarOverlay();

        // A missing or empty application_id extra is replaced by a fixed id, so the header and the
        // request never get an empty id.
        applicationId = getIntent().getStringExtra("application_id");
        if (TextUtils.isEmpty(applicationId)) {
            applicationId = "LN20261397";
        }

        bindViews();

        // Read intent extras for immediate render
        String intentAmount = getIntent().getStringExtra("loan_amount");
        String intentTenure = getIntent().getStringExtra("tenure_months");
        String intentPurpose = getIntent().getStringExtra("loan_purpose");
        intentStatus = getIntent().getStringExtra("display_status");

        if (!TextUtils.isEmpty(intentAmount)) {
            // The rupee sign is added once: "5000" becomes "₹5000", while "₹5000" is left as it
            // is.
            String amtFull = intentAmount.startsWith("₹") ? intentAmount : "₹" + intentAmount;
            tvRequestedAmount.setText(amtFull);
        }
        if (!TextUtils.isEmpty(intentTenure)) {
            // The check ignores case: "12" becomes "12 Months", while "12 months" is left as it
            // is.
            String tenFull = intentTenure.toLowerCase(Locale.ROOT).contains("month") ? intentTenure : intentTenure + " Months";
            tvTenure.setText(tenFull);
        }
        if (!TextUtils.isEmpty(intentPurpose)) {
            tvPurpose.setText(intentPurpose);
        }

        // Without a status extra the banner shows "Under Review" until the server answers.
        updateStatusBanner(!TextUtils.isEmpty(intentStatus) ? intentStatus : "Under Review");

        btnBack.setOnClickListener(view -> finish());

        String headerTitle = "Loan Details - " + applicationId;
        tvHeaderTitle.setText(headerTitle);
        tvAppId.setText(applicationId);

        // Runs after every view is bound and the extras are shown, so server values can overwrite
        // them.
        loadLoanDetailsData();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btn_back);
        tvHeaderTitle = findViewById(R.id.tv_header_title);

        cardStatusBanner = findViewById(R.id.card_status_banner);
        ivStatusIcon = findViewById(R.id.iv_status_icon);
        tvStatusBadge = findViewById(R.id.tv_status_badge);

        tvAppId = findViewById(R.id.tv_app_id);
        tvRequestedAmount = findViewById(R.id.tv_requested_amount);
        tvTenure = findViewById(R.id.tv_tenure);
        tvPurpose = findViewById(R.id.tv_purpose);

        tvFatherName = findViewById(R.id.tv_father_name);
        tvAddress = findViewById(R.id.tv_address);
        tvPincode = findViewById(R.id.tv_pincode);

        tvAccountHolder = findViewById(R.id.tv_account_holder);
        tvAccountNumber = findViewById(R.id.tv_account_number);
        tvIfscCode = findViewById(R.id.tv_ifsc_code);

        ivDocAadhaar = findViewById(R.id.iv_doc_aadhaar);
        ivDocPan = findViewById(R.id.iv_doc_pan);
        ivDocPassbook = findViewById(R.id.iv_doc_passbook);
        ivDocSelfie = findViewById(R.id.iv_doc_selfie);
    }

    private void createBlueStatusBarOverlay() {
        // Without a ViewGroup decor there is nowhere to add the overlay, so the status bar stays
        // transparent.
        if (!(getWindow().getDecorView() instanceof ViewGroup)) {
            return;
        }

        View decorView = getWindow().getDecorView();
        ViewGroup decor = (ViewGroup) decorView;

        statusBarBlueOverlay = new View(this);
        statusBarBlueOverlay.setBackgroundColor(APP_BLUE);
        statusBarBlueOverlay.setClickable(false);
        statusBarBlueOverlay.setFocusable(false);

        // Starts at height 0, so the overlay is invisible until the insets listener sets its real
        // height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        lp.gravity = Gravity.TOP;
        decor.addView(statusBarBlueOverlay, lp);

        // On each insets pass the overlay takes the status bar's top inset as its height at full
        // width; a 63 px inset gives a 63 px strip. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = statusBarBlueOverlay.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = statusTop;
            statusBarBlueOverlay.setLayoutParams(params);
            statusBarBlueOverlay.setBackgroundColor(APP_BLUE);
            return insets;
        });

        // Asks for an insets pass now, so the overlay gets its height even if insets were
        // dispatched before the listener existed.
        ViewCompat.requestApplyInsets(decorView);
    }

    private void updateStatusBanner(String status) {
        // Empty text and the literal "null" both fall back to "Under Review", so the matching
        // below always has text.
        if (TextUtils.isEmpty(status) || "null".equalsIgnoreCase(status)) {
            status = "Under Review";
        }

        // Each view is null-checked before it is styled.
        if (tvStatusBadge != null) {
            tvStatusBadge.setText(status);
        }

        // Examples: "Partially Approved" gets the approved styling, "Disapproved" the rejected
        // one, and "Pending Approval" the pending one, because "approval" does not contain
        // "approved".
        String lowerStatus = status.toLowerCase(Locale.ROOT);
        // Case-insensitive substring match. "reject" and "disapproved" are checked before "approved",
        // so a status containing both gets the rejected styling. Anything else gets the pending styling.
        if (lowerStatus.contains("reject") || lowerStatus.contains("disapproved")) {
            if (cardStatusBanner != null) cardStatusBanner.setBackgroundResource(R.drawable.bg_logout_btn);
            if (tvStatusBadge != null) tvStatusBadge.setTextColor(Color.parseColor("#DC2626"));
            if (ivStatusIcon != null) ivStatusIcon.setImageResource(R.drawable.ic_dot_red);
        } else if (lowerStatus.contains("approved")) {
            if (cardStatusBanner != null) cardStatusBanner.setBackgroundResource(R.drawable.bg_approved_status_banner);
            if (tvStatusBadge != null) tvStatusBadge.setTextColor(Color.parseColor("#15803D"));
            if (ivStatusIcon != null) ivStatusIcon.setImageResource(R.drawable.ic_check_circle);
        } else {
            // Pending / Under Review
            if (cardStatusBanner != null) cardStatusBanner.setBackgroundResource(R.drawable.bg_warning_banner);
            if (tvStatusBadge != null) tvStatusBadge.setTextColor(Color.parseColor("#C2410C"));
            if (ivStatusIcon != null) ivStatusIcon.setImageResource(R.drawable.ic_info_orange);
        }
    }

    /**
     * Personal fields are shown from preferences first; the server response replaces them only
     * with non-empty values.
     */
    private void loadLoanDetailsData() {
        String userEmail = AppPreferences.getUserEmail(this);

        // Load local fallbacks from AppPreferences instantly
        String localFatherName = AppPreferences.getFatherName(this);
        String localAddress = AppPreferences.getFullAddress(this);
        String localPincode = AppPreferences.getPincode(this);

        if (!TextUtils.isEmpty(localFatherName)) tvFatherName.setText(localFatherName);
        if (!TextUtils.isEmpty(localAddress)) tvAddress.setText(localAddress);
        if (!TextUtils.isEmpty(localPincode)) tvPincode.setText(localPincode);

        // Fetch loan details from backend
        ApiClient.fetchLoanDetails(applicationId, userEmail, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                // A null body leaves every view as the extras and preferences set it.
                if (json == null) return;

                // Accepts the fields either nested under loan_summary or at the top level of the
                // response.
                JSONObject loanSummary = json.optJSONObject("loan_summary");
                if (loanSummary == null) {
                    loanSummary = json;
                }

                // Each field tries its keys in order, since the inner optString is the outer
                // default. {"amount":"5000"} with no loan_amount gives "5000". A key present as
                // JSON null reads as "null" and stops the chain.
                String appIdStr = loanSummary.optString("application_id", loanSummary.optString("app_id", applicationId));
                String amtStr = loanSummary.optString("loan_amount", loanSummary.optString("amount", loanSummary.optString("requested_amount", "")));
                String tenStr = loanSummary.optString("tenure_months", loanSummary.optString("tenure", loanSummary.optString("months", "")));
                // Purpose defaults to "Personal Need" when no key is present, so the purpose view
                // is normally overwritten.
                String purStr = loanSummary.optString("loan_purpose", loanSummary.optString("purpose", "Personal Need"));
                String stsStr = loanSummary.optString("display_status", loanSummary.optString("status", ""));

                // Status falls back first to the intent's display_status, then to "Under Review".
                if (TextUtils.isEmpty(stsStr) || "null".equalsIgnoreCase(stsStr)) {
                    stsStr = !TextUtils.isEmpty(intentStatus) ? intentStatus : "Under Review";
                }

                // ROUTING DECISION: If loan is approved, open ApprovedLoanActivity. As in the banner, a
                // refusal that mentions approval ("Disapproved", "Rejected after approval") stays here.
                String lowerSts = stsStr.toLowerCase(Locale.ROOT);
                if (!TextUtils.isEmpty(stsStr) && lowerSts.contains("approved")
                        && !lowerSts.contains("disapproved") && !lowerSts.contains("reject")) {
                    // The extras passed on are the server values after their key fallbacks, not
                    // the formatted text on screen.
                    Intent approvedIntent = new Intent(LoanDetailsActivity.this, ApprovedLoanActivity.class);
                    approvedIntent.putExtra("application_id", appIdStr);
                    approvedIntent.putExtra("loan_amount", amtStr);
                    approvedIntent.putExtra("tenure_months", tenStr);
                    approvedIntent.putExtra("loan_purpose", purStr);
                    startActivity(approvedIntent);
                    // finish() keeps Back on the approved screen from returning here, and return
                    // skips the banner and field updates below.
                    finish();
                    return;
                }

                // Otherwise, update banner and details
                updateStatusBanner(stsStr);

                // A missing key falls back to the preference value already shown, so the view
                // keeps the same text.
                String fatherNameStr = loanSummary.optString("father_name", loanSummary.optString("father", localFatherName));
                String addrStr = loanSummary.optString("address", loanSummary.optString("full_address", localAddress));
                String pincodeStr = loanSummary.optString("pincode", loanSummary.optString("pin", localPincode));

                // A JSON null, read as the text "null", leaves the view as it is, like an empty value.
                if (!TextUtils.isEmpty(appIdStr) && !"null".equals(appIdStr)) tvAppId.setText(appIdStr);
                // Same rupee formatting as in onCreate, applied to the server value.
                if (!TextUtils.isEmpty(amtStr) && !"null".equals(amtStr)) {
                    String amtDisp = amtStr.startsWith("₹") ? amtStr : "₹" + amtStr;
                    tvRequestedAmount.setText(amtDisp);
                }
                if (!TextUtils.isEmpty(tenStr) && !"null".equals(tenStr)) {
                    String tenDisp = tenStr.toLowerCase(Locale.ROOT).contains("month") ? tenStr : tenStr + " Months";
                    tvTenure.setText(tenDisp);
                }
                if (!TextUtils.isEmpty(purStr) && !"null".equals(purStr)) tvPurpose.setText(purStr);

                if (!TextUtils.isEmpty(fatherNameStr) && !"null".equals(fatherNameStr)) tvFatherName.setText(fatherNameStr);
                if (!TextUtils.isEmpty(addrStr) && !"null".equals(addrStr)) tvAddress.setText(addrStr);
                if (!TextUtils.isEmpty(pincodeStr) && !"null".equals(pincodeStr)) tvPincode.setText(pincodeStr);

                // Parse bank details from response
                if (json.has("bank_details")) {
                    // Used only when bank_details is an object; the holder name is read from
                    // either of two keys, and each view is set only for a non-empty value.
                    JSONObject bankJson = json.optJSONObject("bank_details");
                    if (bankJson != null) {
                        String holder = bankJson.optString("account_holder", bankJson.optString("account_holder_name", ""));
                        String number = bankJson.optString("account_number", "");
                        String ifsc = bankJson.optString("ifsc_code", "");

                        if (!TextUtils.isEmpty(holder) && tvAccountHolder != null) tvAccountHolder.setText(holder);
                        if (!TextUtils.isEmpty(number) && tvAccountNumber != null) tvAccountNumber.setText(number);
                        if (!TextUtils.isEmpty(ifsc) && tvIfscCode != null) tvIfscCode.setText(ifsc);
                    }
                }

                // Load document images
                if (json.has("uploaded_documents")) {
                    // Relative paths and full URLs are both accepted; loadImage skips empty
                    // values, so a document without a URL keeps its layout image.
                    JSONObject docsJson = json.optJSONObject("uploaded_documents");
                    if (docsJson != null) {
                        String aadUrl = docsJson.optString("aadhaar_front_url", "");
                        String panUrl = docsJson.optString("pan_card_url", "");
                        String pasUrl = docsJson.optString("passbook_url", "");
                        String selUrl = docsJson.optString("selfie_url", "");

                        // Each document view gets its own load; one missing URL does not block the
                        // others.
                        loadImage(aadUrl, ivDocAadhaar);
                        loadImage(panUrl, ivDocPan);
                        loadImage(pasUrl, ivDocPassbook);
                        loadImage(selUrl, ivDocSelfie);
                    }
                }
            }

            // On failure the extras and preference values stay on screen.
            @Override
            public void onError(String err) {
                // Remains using fallbacks and intent extras
            }
        });

        // Also fetch the bank account separately
        fetchUserBankDetails();
    }

    /**
     * Started right after the loan request without waiting for it; its bank values can overwrite
     * those from bank_details or be overwritten by them.
     */
    private void fetchUserBankDetails() {
        String email = AppPreferences.getUserEmail(this);
        // Without a stored email no bank request is made, and the bank fields keep what the layout
        // or the loan response gave them.
        if (TextUtils.isEmpty(email)) return;

        ApiClient.fetchBankAccount(email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                if (json != null) {
                    // This response is read only under account_holder_name, while the loan
                    // response's bank_details also accepts account_holder.
                    String holder = json.optString("account_holder_name", "");
                    String number = json.optString("account_number", "");
                    String ifsc = json.optString("ifsc_code", "");

                    if (!TextUtils.isEmpty(holder)) tvAccountHolder.setText(holder);
                    if (!TextUtils.isEmpty(number)) tvAccountNumber.setText(number);
                    if (!TextUtils.isEmpty(ifsc)) tvIfscCode.setText(ifsc);
                }
            }

            @Override
            public void onError(String err) {
                // Silently fail and keep fallback values
            }
        });
    }

    /**
     * Values starting with "http" are used as they are; anything else is joined directly to
     * ApiClient.BASE_URL with no separator added, so "uploads/a.jpg" becomes BASE_URL +
     * "uploads/a.jpg".
     */
    private void loadImage(String pathOrUrl, ImageView imageView) {
        if (TextUtils.isEmpty(pathOrUrl) || imageView == null) return;
        String fullUrl = pathOrUrl.startsWith("http") ? pathOrUrl : ApiClient.BASE_URL + pathOrUrl;
        ApiClient.loadProfileImageIntoView(fullUrl, imageView);
    }
}
