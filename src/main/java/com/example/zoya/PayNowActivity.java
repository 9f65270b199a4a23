/*
 * Shows the signed-in user's active loan with an EMI due banner and a card that opens EMI payment,
 * or an empty card when no loan qualifies. On create and on each resume, fetchActiveApprovedLoan
 * asks ApiClient for loan details by email. findActiveLoan scans the reply, and
 * isLoanActiveAndApproved decides from status text and fee flags whether a loan counts. If that
 * finds nothing or fails, fetchFromUserLoansList picks a candidate from the user's loan list and
 * fetches its details by application id, which must then pass the same check.
 * displayActiveLoanData fills the views bound by bindViews, using defaults for a missing amount,
 * tenure or EMI, and showEmptyState hides them again.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields stay null until bindViews runs, and every display method checks them for null
 * before use.
 */
public class PayNowActivity extends BaseActivity {

    /**
     * Fills the status-bar overlay. The status bar itself is transparent, so this colour is what
     * shows behind its light icons.
     */
    private static final int APP_GREEN = Color.rgb(15, 136, 67);

    private LinearLayout layoutEmiDueBanner;
    private TextView tvDueBannerSubtitle;
    private LinearLayout layoutActiveLoansSection;
    private View cardActiveLoan;
    private TextView tvPayAppId;
    private TextView tvPayAmountTenure;
    private TextView tvPayMonthlyEmi;
    private CardView cardEmptyActiveLoan;
    /**
     * Created in code rather than in the layout. The insets listener reads it and resizes it to
     * the status-bar height.
     */
    private View statusBarGreenOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the status and navigation bar colours
        // below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);

        // Content draws under the system bars, so the transparent status bar shows the green
        // overlay beneath it. Status icons are made light to stand out on green, and navigation
        // icons dark to stand out on the white bar.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                window,
                window.getDecorView()
        );
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_pay_now);
        // The overlay is added to the decor view after the content, so it is drawn on top of the
        // content.
        createGreenStatusBarOverlay();

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ImageButton btnMenu = findViewById(R.id.btn_menu);
        ImageButton btnNotification = findViewById(R.id.btn_notification);

        NavigationDrawerHelper.setupDrawer(this, drawerLayout, btnMenu);

        // Must run before fetchActiveApprovedLoan, because its callbacks write into these fields.
        bindViews();

        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMyLoans = findViewById(R.id.nav_my_loans);
        LinearLayout navPayNow = findViewById(R.id.nav_pay_now);
        LinearLayout navProfile = findViewById(R.id.nav_profile);

        btnNotification.setOnClickListener(v ->
                Toast.makeText(this, R.string.toast_notifications, Toast.LENGTH_SHORT).show());

        // Moving to another tab finishes this activity, so Back does not return to it.
        navHome.setOnClickListener(v -> {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        });

        navMyLoans.setOnClickListener(v -> {
            Intent intent = new Intent(this, MyLoansActivity.class);
            startActivity(intent);
            finish();
        });

        // Tapping the tab for the current screen only shows a toast.
        navPayNow.setOnClickListener(v ->
                Toast.makeText(this, R.string.toast_on_pay_now, Toast.LENGTH_SHORT).show());

        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            finish();
        });

        fetchActiveApprovedLoan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the loan display is refreshed every time the screen
        // comes back to the foreground.
        fetchActiveApprovedLoan();
    }

    private void bindViews() {
        layoutEmiDueBanner = findViewById(R.id.layout_emi_due_banner);
        tvDueBannerSubtitle = findViewById(R.id.tv_due_banner_subtitle);

        layoutActiveLoansSection = findViewById(R.id.layout_active_loans_section);
        cardActiveLoan = findViewById(R.id.card_active_loan);
        tvPayAppId = findViewById(R.id.tv_pay_app_id);
        tvPayAmountTenure = findViewById(R.id.tv_pay_amount_tenure);
        tvPayMonthlyEmi = findViewById(R.id.tv_pay_monthly_emi);
        cardEmptyActiveLoan = findViewById(R.id.card_empty_active_loan);
    }

    private void fetchActiveApprovedLoan() {
        String email = AppPreferences.getUserEmail(this);
        if (TextUtils.isEmpty(email)) {
            showEmptyState();
            return;
        }
        String userEmail = email.trim().toLowerCase(java.util.Locale.ROOT);

        // An empty application id asks for details by email alone. An error response is handled
        // like a reply with no qualifying loan: both go to the loan-list fallback.
        ApiClient.fetchLoanDetails("", userEmail, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                JSONObject activeLoan = findActiveLoan(json);
                if (activeLoan != null) {
                    displayActiveLoanData(activeLoan);
                } else {
                    // Fall back to the user's loan list when no active loan was found in the details
                    fetchFromUserLoansList(userEmail);
                }
            }

            @Override
            public void onError(String err) {
                fetchFromUserLoansList(userEmail);
            }
        });
    }

    /**
     * Verify whether the loan status is active/approved and registration/processing fees have been approved.
     */
    private boolean isLoanActiveAndApproved(JSONObject loan, JSONObject rootJson) {
        // Each status is read from the loan first and from the root when the loan's value is
        // empty. The checks run in order, and the first decisive one returns: a negative display
        // status, then the registration payment status, then the joined fee, payment and UTR
        // statuses, then the boolean flags, and last the display status words. If both arguments
        // are null the result is false.
        if (loan == null && rootJson == null) return false;
        String status = loan != null ? loan.optString("display_status", loan.optString("status", "")) : "";
        if (TextUtils.isEmpty(status) && rootJson != null) {
            status = rootJson.optString("display_status", rootJson.optString("status", ""));
        }
        String statusLower = status.toLowerCase(java.util.Locale.ROOT);

        // Fail if rejected, draft, pending, etc.
        if (statusLower.contains("reject") || statusLower.contains("decline") ||
            statusLower.contains("cancel") || statusLower.contains("closed") ||
            statusLower.contains("delete") || statusLower.contains("remove") ||
            statusLower.contains("draft") || statusLower.contains("inactive") ||
            statusLower.contains("under review") || statusLower.contains("pending")) {
            return false;
        }

        // Check payment/fee proof approval flags/statuses
        JSONObject regPayment = rootJson != null ? rootJson.optJSONObject("registration_payment") : null;
        // The loan's own registration_payment is used only when the root has none.
        if (regPayment == null && loan != null) {
            regPayment = loan.optJSONObject("registration_payment");
        }

        if (regPayment != null) {
            // Refusal words are tested before approval words, so "unpaid" returns false even
            // though it contains "paid". An empty status, or one matching neither list, falls
            // through to the later checks.
            String pStatus = regPayment.optString("status", "").toLowerCase(java.util.Locale.ROOT);
            if (!TextUtils.isEmpty(pStatus)) {
                // "unpaid" and "inactive" are refusals, though they hold "paid" and "active".
                if (pStatus.contains("pending") || pStatus.contains("submitted") || pStatus.contains("unsubmitted") ||
                    pStatus.contains("reject") || pStatus.contains("decline") || pStatus.contains("wait") || pStatus.contains("review") ||
                    pStatus.contains("unpaid") || pStatus.contains("inactive")) {
                    return false;
                }
                if (pStatus.contains("approved") || pStatus.contains("verified") || pStatus.contains("paid") || pStatus.contains("active") || pStatus.contains("success")) {
                    return true;
                }
            }
        }

        // Otherwise check root/loan statuses
        String feeProofStatus = loan != null ? loan.optString("fee_proof_status", "") : "";
        if (TextUtils.isEmpty(feeProofStatus) && rootJson != null) {
            feeProofStatus = rootJson.optString("fee_proof_status", "");
        }

        String feeStatus = loan != null ? loan.optString("fee_status", "") : "";
        if (TextUtils.isEmpty(feeStatus) && rootJson != null) {
            feeStatus = rootJson.optString("fee_status", "");
        }

        String paymentStatus = loan != null ? loan.optString("payment_status", "") : "";
        if (TextUtils.isEmpty(paymentStatus) && rootJson != null) {
            paymentStatus = rootJson.optString("payment_status", "");
        }

        String utrStatus = loan != null ? loan.optString("utr_status", "") : "";
        if (TextUtils.isEmpty(utrStatus) && rootJson != null) {
            utrStatus = rootJson.optString("utr_status", "");
        }

        // Empty fields leave extra spaces, which trim removes before the emptiness test. Example:
        // fee_status "approved" with payment_status "pending" hits a refusal word. approvalStatus
        // still holds "approved", so the first block passes and the second returns true.
        // fee_status "unpaid" alone leaves approvalStatus blank and returns false.
        String combinedStatus = (feeProofStatus + " " + feeStatus + " " + paymentStatus + " " + utrStatus).toLowerCase(java.util.Locale.ROOT);
        // Approval words are looked for without "unpaid" and "inactive", which deny them.
        String approvalStatus = combinedStatus.replace("unpaid", "").replace("inactive", "");
        if (!TextUtils.isEmpty(combinedStatus.trim())) {
            if (combinedStatus.contains("pending") || combinedStatus.contains("submitted") || combinedStatus.contains("unsubmitted") ||
                combinedStatus.contains("reject") || combinedStatus.contains("decline") || combinedStatus.contains("wait") || combinedStatus.contains("review") ||
                combinedStatus.contains("unpaid") || combinedStatus.contains("inactive")) {
                // "active" lets a refused mix through this block, but it is not an approval word
                // in the next test. So "pending active" falls on to the boolean flags.
                if (!approvalStatus.contains("approved") && !approvalStatus.contains("verified") && !approvalStatus.contains("paid") && !approvalStatus.contains("active")) {
                    return false;
                }
            }
            if (approvalStatus.contains("approved") || approvalStatus.contains("verified") || approvalStatus.contains("paid") || approvalStatus.contains("success")) {
                return true;
            }
        }

        // Check fee approval boolean flags
        boolean isFeeApprovedBool = (loan != null && (loan.optBoolean("is_fee_approved", false) || loan.optBoolean("is_payment_approved", false))) ||
                                    (rootJson != null && (rootJson.optBoolean("is_fee_approved", false) || rootJson.optBoolean("is_payment_approved", false)));
        // Any one of the four flags, on the loan or the root, is enough. Absent keys count as
        // false.
        if (isFeeApprovedBool) return true;

        // Finally, check the statuses of display loan
        return statusLower.contains("active") || statusLower.contains("disbursed") ||
               statusLower.contains("fee approved") || statusLower.contains("payment approved") || statusLower.contains("payment verified");
    }

    /**
     * Screens the "all" list with a looser test than isLoanActiveAndApproved: only "approved" or
     * "active" in the status text. latest_loan is preferred, then the first matching entry of
     * data. The chosen loan's id is used to fetch full details, which must pass findActiveLoan
     * before anything is shown. Every other path ends in the empty card.
     */
    private void fetchFromUserLoansList(String email) {
        ApiClient.fetchUserLoans(email, "all", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                if (json == null) {
                    showEmptyState();
                    return;
                }
                JSONObject activeLoan = null;
                if (json.has("latest_loan") && !json.isNull("latest_loan")) {
                    JSONObject latest = json.optJSONObject("latest_loan");
                    if (latest != null) {
                        String st = latest.optString("display_status", latest.optString("status", ""));
                        if (st.toLowerCase(java.util.Locale.ROOT).contains("approved") || 
                            st.toLowerCase(java.util.Locale.ROOT).contains("active")) {
                            activeLoan = latest;
                        }
                    }
                }
                if (activeLoan == null && json.has("data")) {
                    JSONArray dataArr = json.optJSONArray("data");
                    if (dataArr != null) {
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject lObj = dataArr.optJSONObject(i);
                            if (lObj != null) {
                                String st = lObj.optString("display_status", lObj.optString("status", ""));
                                if (st.toLowerCase(java.util.Locale.ROOT).contains("approved") || 
                                    st.toLowerCase(java.util.Locale.ROOT).contains("active")) {
                                    activeLoan = lObj;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (activeLoan != null) {
                    // application_id wins over app_id. A candidate with neither id cannot be
                    // looked up, so it drops to the empty card.
                    String appId = activeLoan.optString("application_id", activeLoan.optString("app_id", ""));
                    if (!TextUtils.isEmpty(appId)) {
                        ApiClient.fetchLoanDetails(appId, email, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String m, JSONObject detailsJson) {
                                // This activeLoan hides the outer one. It holds the result of the
                                // stricter check on the details reply.
                                JSONObject activeLoan = findActiveLoan(detailsJson);
                                if (activeLoan != null) {
                                    displayActiveLoanData(activeLoan);
                                } else {
                                    showEmptyState();
                                }
                            }
                            @Override
                            public void onError(String err) {
                                showEmptyState();
                            }
                        });
                        // Returning here keeps the empty card from showing while the details
                        // request is still in flight.
                        return;
                    }
                }
                showEmptyState();
            }

            @Override
            public void onError(String err) {
                showEmptyState();
            }
        });
    }

    /**
     * Returns the first loan that passes isLoanActiveAndApproved. It tries the single-object keys,
     * then the root itself if it carries an id, then each array element. Nested loans are checked
     * with the root as the fallback source for statuses and registration payment. The root loan is
     * checked on its own. Null input or no match gives null.
     */
    private JSONObject findActiveLoan(JSONObject json) {
        if (json == null) return null;

        // 1. Check single active loan property keys
        String[] singleKeys = {"latest_loan", "loan_summary", "active_loan"};
        for (String key : singleKeys) {
            if (json.has(key) && !json.isNull(key)) {
                JSONObject obj = json.optJSONObject(key);
                if (obj != null && isLoanActiveAndApproved(obj, json)) {
                    return obj;
                }
            }
        }

        // 2. Check if root loan is active
        if ((json.has("application_id") || json.has("app_id")) && isLoanActiveAndApproved(json, null)) {
            return json;
        }

        // 3. Check arrays of loans
        String[] arrayKeys = {"data", "loans", "user_loans"};
        for (String key : arrayKeys) {
            if (json.has(key) && !json.isNull(key)) {
                JSONArray arr = json.optJSONArray(key);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject lObj = arr.optJSONObject(i);
                        if (lObj != null && isLoanActiveAndApproved(lObj, json)) {
                            return lObj;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null loan, or one without a usable id, goes to the empty card, because the id is needed
     * for the payment screen. The literal text "null" counts as no id.
     */
    private void displayActiveLoanData(JSONObject loan) {
        if (loan == null) {
            showEmptyState();
            return;
        }

        String appId = loan.optString("application_id", loan.optString("app_id", ""));
        if (TextUtils.isEmpty(appId) || "null".equalsIgnoreCase(appId)) {
            showEmptyState();
            return;
        }

        // Each value tries its alternative keys in order, so loan_amount wins over amount, which
        // wins over requested_amount.
        String rawLoanAmount = loan.optString("loan_amount", loan.optString("amount", loan.optString("requested_amount", "")));
        String rawTenure = loan.optString("tenure_months", loan.optString("tenure", loan.optString("months", "")));
        String rawMonthlyEmi = loan.optString("monthly_emi", loan.optString("emi", ""));
        String rawDueDate = loan.optString("emi_start_date", loan.optString("due_date", loan.optString("next_due_date", "")));

        // Due date, moved to the 15th of next month unless it lies in a later month
        String nextDueDate = getNextMonthDueDate(rawDueDate);

        // Missing or non-positive values fall back to an amount of 50000 and a tenure of 12
        // months. The tenure is truncated, so "6.9" gives 6.
        double loanAmount = parseDouble(rawLoanAmount);
        if (loanAmount <= 0) {
            loanAmount = 50000; // Fallback sample
        }
        int tenure = (int) parseDouble(rawTenure);
        if (tenure <= 0) {
            tenure = 12;
        }
        double monthlyEmi = parseDouble(rawMonthlyEmi);
        if (monthlyEmi <= 0 && loanAmount > 0) {
            // Amortised EMI formula, with 10.5 as the annual percent rate, so the monthly rate is
            // 10.5/1200 = 0.00875. For 50000 over 12 months: 1.00875^12 ≈ 1.1102, so EMI ≈ 50000 ×
            // 0.00875 × 1.1102 / 0.1102 ≈ 4407.4.
            double monthlyRate = 10.5 / 1200.0;
            monthlyEmi = loanAmount * monthlyRate * Math.pow(1 + monthlyRate, tenure) / (Math.pow(1 + monthlyRate, tenure) - 1);
        }

        // Show Dashboard layouts
        if (layoutEmiDueBanner != null) {
            layoutEmiDueBanner.setVisibility(View.VISIBLE);
            if (tvDueBannerSubtitle != null) {
                // The banner shows the formatted EMI and the adjusted due date.
                tvDueBannerSubtitle.setText(getString(R.string.due_banner_subtitle, formatAmount(monthlyEmi), nextDueDate));
            }
        }

        if (layoutActiveLoansSection != null) {
            layoutActiveLoansSection.setVisibility(View.VISIBLE);
        }

        if (tvPayAppId != null) {
            tvPayAppId.setText(getString(R.string.pay_app_id_format, appId));
        }
        if (tvPayAmountTenure != null) {
            tvPayAmountTenure.setText(getString(R.string.pay_amount_tenure_format, formatAmount(loanAmount), tenure));
        }
        if (tvPayMonthlyEmi != null) {
            tvPayMonthlyEmi.setText(getString(R.string.pay_monthly_emi_format, formatAmount(monthlyEmi)));
        }

        if (cardEmptyActiveLoan != null) {
            cardEmptyActiveLoan.setVisibility(View.GONE);
        }

        if (cardActiveLoan != null) {
            // The listener is set on each display and passes the application id to the payment
            // screen.
            cardActiveLoan.setOnClickListener(v -> {
                Intent intent = new Intent(this, EmiPaymentActivity.class);
                intent.putExtra("application_id", appId);
                startActivity(intent);
            });
        }
    }

    /**
     * Parses a leading yyyy-MM-dd and ignores trailing text such as a time. An empty input keeps
     * today's date. A parse error substitutes a fixed fallback date before the month check. A date
     * in a later month than today is returned as is. Anything else becomes the 15th of the month
     * after today, and add rolls December over into January of the next year.
     */
    private String getNextMonthDueDate(String inputDateStr) {
        Calendar cal = Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        try {
            if (!TextUtils.isEmpty(inputDateStr)) {
                java.util.Date d = sdf.parse(inputDateStr);
                if (d != null) {
                    cal.setTime(d);
                }
            }
        } catch (Exception e) {
            // Fallback date: 15 September 2026
            cal.set(2026, Calendar.SEPTEMBER, 15);
        }

        Calendar now = Calendar.getInstance();
        // Dates in the current month or earlier, and an empty input, move to the 15th of the month
        // after today.
        if (cal.get(Calendar.YEAR) < now.get(Calendar.YEAR) ||
            (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.MONTH) <= now.get(Calendar.MONTH))) {
            cal.setTime(now.getTime());
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, 15);
        }
        return sdf.format(cal.getTime());
    }

    /**
     * Hides the banner and the loan section and shows the empty card, reversing the visibility
     * changes made by displayActiveLoanData. Every failed or empty branch ends here.
     */
    private void showEmptyState() {
        if (layoutEmiDueBanner != null) {
            layoutEmiDueBanner.setVisibility(View.GONE);
        }
        if (layoutActiveLoansSection != null) {
            layoutActiveLoansSection.setVisibility(View.GONE);
        }
        if (cardEmptyActiveLoan != null) {
            cardEmptyActiveLoan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only digits and dots before parsing, so "Rs 1,20,000" gives 120000 and "12 months"
     * gives 12. A minus sign is dropped, so "-5" reads as 5. Text with two dots or no digits
     * throws, and the result is 0.
     */
    private double parseDouble(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            String clean = str.replaceAll("[^0-9.]", "");
            return Double.parseDouble(clean);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Whole numbers print without decimals and others with two, using the device locale. 50000.0
     * gives "50000".
     */
    private String formatAmount(double amount) {
        if (amount == (int) amount) {
            return String.valueOf((int) amount);
        }
        return String.format(java.util.Locale.getDefault(), "%.2f", amount);
    }

    /**
     * The overlay is made only when the decor view is a ViewGroup. It starts at height 0 and takes
     * the status-bar top inset each time insets are applied, so it follows later changes such as
     * rotation.
     */
    private void createGreenStatusBarOverlay() {
        View decorView = getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            return;
        }

        ViewGroup decorGroup = (ViewGroup) decorView;

        statusBarGreenOverlay = new View(this);
        statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
        // It is not clickable or focusable, so touches and focus go to the views below it.
        statusBarGreenOverlay.setClickable(false);
        statusBarGreenOverlay.setFocusable(false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        params.gravity = Gravity.TOP;

        decorGroup.addView(statusBarGreenOverlay, params);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            int statusBarHeight = insets
                    .getInsets(WindowInsetsCompat.Type.statusBars())
                    .top;

            ViewGroup.LayoutParams overlayParams = statusBarGreenOverlay.getLayoutParams();
            overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            overlayParams.height = statusBarHeight;

            statusBarGreenOverlay.setLayoutParams(overlayParams);
            statusBarGreenOverlay.setBackgroundColor(APP_GREEN);

            // The insets are returned unconsumed, so the views inside the decor still receive
            // them.
            return insets;
        });

        // Requests an insets pass now, so the overlay gets its height without waiting for the next
        // layout change.
        ViewCompat.requestApplyInsets(decorView);
    }
}
