/*
 * Shows the signed-in user's home dashboard: name and avatar in the header and drawer, a loan
 * summary panel, a card for the most recent loan application, and buttons that open other screens.
 * onCreate makes the window draw edge to edge, paints a green strip behind the status bar, binds
 * the views, then runs three loads. onResume runs all three again, and the refresh button reruns
 * the two server loads. Stored preferences fill the header at once, and the profile, loan details
 * and user loans requests update it later. The two loan requests both write the summary panel and
 * coordinate through loanSummaryShown, which fetchUserLoanHistory clears before sending them.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;

import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * Green for the status-bar strip; applied when the strip is created and again each time insets
     * arrive.
     */
    private static final int APP_GREEN = Color.rgb(15, 136, 67);

    /**
     * Header views, filled by loadLocalUserInfo and again by a successful profile response.
     */
    private TextView tvUsername;
    private ImageView ivUserAvatar;

    /**
     * Summary panel values. Both loan responses write these, so what stays on screen depends on
     * which response arrives last.
     */
    private TextView tvActiveLoansCount, tvPrincipalAmount, tvTotalInterest,
            tvTotalPayable, tvRepaidAmount, tvOutstandingAmount, tvEmisPaid;
    // Set once the loans response of the current refresh has shown the server's loan summary.
    private boolean loanSummaryShown;

    /**
     * Latest-loan card and its empty-state card; each loans response or error shows one and hides
     * the other.
     */
    private CardView cardLatestLoan, cardEmptyLoan;
    private TextView tvLatestAppId, tvLatestStatusBadge, tvLatestAmount, tvLatestDate;
    /**
     * The banner is shown only when the latest loan counts as approved.
     */
    private View layoutApprovedBanner, btnPayRegistrationFee;

    /**
     * Strip added on top of the decor view; its height follows the status-bar inset.
     */
    private View statusBarGreenOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Drawing system bar backgrounds is required for setStatusBarColor and
        // setNavigationBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);

        // Lets content draw under the system bars; the transparent status bar then shows what lies
        // behind it, which createGreenStatusBarOverlay fills with green.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        // False asks for light status-bar icons, readable on the green strip; true asks for dark
        // navigation-bar icons on the white bar.
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(true);
        setContentView(R.layout.activity_home);
        // Must follow setContentView so the strip is added after the content and is drawn on top
        // of it.
        createGreenStatusBarOverlay();

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ImageButton btnMenu = findViewById(R.id.btn_menu);
        ImageButton btnNotification = findViewById(R.id.btn_notification);
        ImageButton btnRefresh = findViewById(R.id.btn_refresh);

        NavigationDrawerHelper.setupDrawer(this, drawerLayout, btnMenu);

        tvUsername = findViewById(R.id.tv_username);
        ivUserAvatar = findViewById(R.id.iv_user_avatar);

        tvActiveLoansCount = findViewById(R.id.tv_active_loans_count);
        tvPrincipalAmount = findViewById(R.id.tv_principal_amount);
        tvTotalInterest = findViewById(R.id.tv_total_interest);
        tvTotalPayable = findViewById(R.id.tv_total_payable);
        tvRepaidAmount = findViewById(R.id.tv_repaid_amount);
        tvOutstandingAmount = findViewById(R.id.tv_outstanding_amount);
        tvEmisPaid = findViewById(R.id.tv_emis_paid);

        cardLatestLoan = findViewById(R.id.card_latest_loan);
        cardEmptyLoan = findViewById(R.id.card_empty_loan);
        tvLatestAppId = findViewById(R.id.tv_latest_app_id);
        tvLatestStatusBadge = findViewById(R.id.tv_latest_status_badge);
        tvLatestAmount = findViewById(R.id.tv_latest_amount);
        tvLatestDate = findViewById(R.id.tv_latest_date);
        layoutApprovedBanner = findViewById(R.id.layout_approved_banner);
        btnPayRegistrationFee = findViewById(R.id.btn_pay_registration_fee);

        CardView actionApplyLoan = findViewById(R.id.action_apply_loan);
        CardView actionBankAccount = findViewById(R.id.action_bank_account);
        CardView actionPayNow = findViewById(R.id.action_pay_now);
        CardView actionProfile = findViewById(R.id.action_profile);
        Button btnPayLoanEmi = findViewById(R.id.btn_pay_loan_emi);

        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMyLoans = findViewById(R.id.nav_my_loans);
        LinearLayout navPayNow = findViewById(R.id.nav_pay_now);
        LinearLayout navProfile = findViewById(R.id.nav_profile);

        // The local read fills the header straight away; the two requests update it when their
        // responses arrive, in no fixed order.
        loadLocalUserInfo(drawerLayout);
        fetchServerUserProfile(drawerLayout);
        fetchUserLoanHistory();

        btnNotification.setOnClickListener(v -> Toast.makeText(this, "Notifications", Toast.LENGTH_SHORT).show());
        // Refresh skips loadLocalUserInfo because a successful profile response calls it itself.
        btnRefresh.setOnClickListener(v -> {
            Toast.makeText(this, "Refreshing status...", Toast.LENGTH_SHORT).show();
            fetchServerUserProfile(drawerLayout);
            fetchUserLoanHistory();
        });

        // The EMI button, the Pay Now action and the Pay Now tab all open the same screen.
        btnPayLoanEmi.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, PayNowActivity.class);
            startActivity(intent);
        });

        actionApplyLoan.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, ApplyLoanActivity.class);
            startActivity(intent);
        });

        actionBankAccount.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, AddBankAccountActivity.class);
            startActivity(intent);
        });

        actionPayNow.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, PayNowActivity.class);
            startActivity(intent);
        });

        actionProfile.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(intent);
        });

        // The Home tab only shows a toast, since this screen is already open.
        navHome.setOnClickListener(v -> Toast.makeText(this, "You are on Home", Toast.LENGTH_SHORT).show());
        navMyLoans.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, MyLoansActivity.class);
            startActivity(intent);
        });
        navPayNow.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, PayNowActivity.class);
            startActivity(intent);
        });
        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is looked up again because onCreate keeps it only in a local variable.
        // Reloading on each resume shows data changed while another screen was in front.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        loadLocalUserInfo(drawerLayout);
        fetchServerUserProfile(drawerLayout);
        fetchUserLoanHistory();
    }

    private void createGreenStatusBarOverlay() {
        View decorView = getWindow().getDecorView();
        // Without a ViewGroup decor there is nowhere to add the strip, so the status bar stays
        // transparent.
        if (!(decorView instanceof ViewGroup)) return;

        ViewGroup decorGroup = (ViewGroup) decorView;

        statusBarGreenOverlay = new View(this);
        statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
        // Not clickable or focusable, so taps and focus go to the content beneath.
        statusBarGreenOverlay.setClickable(false);
        statusBarGreenOverlay.setFocusable(false);

        // Zero height until the first insets arrive, so nothing is painted before the real
        // status-bar height is known.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        overlayParams.gravity = Gravity.TOP;
        decorGroup.addView(statusBarGreenOverlay, overlayParams);

        // Runs on each insets dispatch and resizes the strip to the current status-bar top inset;
        // an inset of 0 collapses the strip.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
            int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams params = statusBarGreenOverlay.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = topInset;
            statusBarGreenOverlay.setLayoutParams(params);
            statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
            // Returned unchanged rather than consumed, so the insets stay available to the rest of
            // the hierarchy.
            return windowInsets;
        });
        // Forces a new dispatch so the listener runs even if insets were applied before it was
        // set.
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Fills the header and drawer from stored preferences. Each value is written only when
     * non-empty, so an empty preference leaves whatever text or image the view already shows. The
     * drawer views are looked up inside drawerLayout, and each one may be absent.
     */
    private void loadLocalUserInfo(DrawerLayout drawerLayout) {
        String name = AppPreferences.getUserName(this);
        if (!TextUtils.isEmpty(name)) {
            tvUsername.setText(name);
        }

        String imageUrl = AppPreferences.getProfileImageUrl(this);
        if (!TextUtils.isEmpty(imageUrl)) {
            ApiClient.loadProfileImageIntoView(imageUrl, ivUserAvatar);
        }

        if (drawerLayout != null) {
            TextView tvDrawerName = drawerLayout.findViewById(R.id.tv_drawer_username);
            TextView tvDrawerPhone = drawerLayout.findViewById(R.id.tv_drawer_phone);
            ImageView ivDrawerAvatar = drawerLayout.findViewById(R.id.iv_drawer_user_avatar);
            if (tvDrawerName != null && !TextUtils.isEmpty(name)) tvDrawerName.setText(name);
            if (tvDrawerPhone != null) {
                String phone = AppPreferences.getUserPhone(this);
                if (!TextUtils.isEmpty(phone)) tvDrawerPhone.setText(phone);
            }
            if (ivDrawerAvatar != null && !TextUtils.isEmpty(imageUrl)) {
                ApiClient.loadProfileImageIntoView(imageUrl, ivDrawerAvatar);
            }
        }
    }

    /**
     * Needs a stored email; without one no request is made. On success the header is first
     * refilled from preferences, then the response's image URL, if any, is made absolute, saved
     * and loaded into both avatars. Errors leave the screen as it is.
     */
    private void fetchServerUserProfile(DrawerLayout drawerLayout) {
        String email = AppPreferences.getUserEmail(this);
        if (TextUtils.isEmpty(email)) return;

        ApiClient.fetchUserProfile(this, email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                // Runs before the response's image is applied, so that image replaces the stored
                // one when present.
                loadLocalUserInfo(drawerLayout);
                if (responseJson != null && responseJson.has("data")) {
                    JSONObject userData = responseJson.optJSONObject("data");
                    if (userData != null) {
                        // The first non-empty value among profile_image_url, profile_image, image
                        // and avatar_url is used.
                        String imageUrl = userData.optString("profile_image_url", "");
                        if (TextUtils.isEmpty(imageUrl)) imageUrl = userData.optString("profile_image", "");
                        if (TextUtils.isEmpty(imageUrl)) imageUrl = userData.optString("image", "");
                        if (TextUtils.isEmpty(imageUrl)) imageUrl = userData.optString("avatar_url", "");

                        if (!TextUtils.isEmpty(imageUrl)) {
                            String fullUrl;
                            // The prefix check ignores case and also matches https. A relative
                            // path is appended to ApiClient.BASE_URL with no slash added or
                            // removed between them.
                            if (imageUrl.toLowerCase().startsWith("http")) {
                                fullUrl = imageUrl;
                            } else {
                                fullUrl = ApiClient.BASE_URL + imageUrl;
                            }

                            // Saved so the next loadLocalUserInfo, on resume or refresh, shows
                            // this image before the server answers.
                            AppPreferences.setProfileImageUrl(HomeActivity.this, fullUrl);
                            if (ivUserAvatar != null) {
                                ApiClient.loadProfileImageIntoView(fullUrl, ivUserAvatar);
                            }
                            if (drawerLayout != null) {
                                // Looked up again here because loadLocalUserInfo's lookup is local
                                // to that call.
                                ImageView ivDrawerAvatar = drawerLayout.findViewById(R.id.iv_drawer_user_avatar);
                                if (ivDrawerAvatar != null) {
                                    ApiClient.loadProfileImageIntoView(fullUrl, ivDrawerAvatar);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onError(String errorMessage) {
                // Silent failure
            }
        });
    }

    /**
     * Reads a display amount as a number by keeping only digits and dots, so "₹1,20,000.50"
     * becomes 120000.5. Signs are dropped, so the result is never negative. Empty input, text with
     * no digits, or text that is still not a number after cleaning, such as "1.2.3", gives 0.0
     * instead of an exception.
     */
    private double parseAmount(String str) {
        if (TextUtils.isEmpty(str)) return 0.0;
        try {
            String clean = str.replaceAll("[^0-9.]", "");
            if (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1);
            return Double.parseDouble(clean);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Whole values print with no decimals, so 110500.0 gives "110500". Others get two decimals in
     * the device locale, so 22102.5 gives "22102.50", or "22102,50" where the locale uses a
     * decimal comma.
     */
    private String formatAmount(double val) {
        if (val == (long) val) {
            return String.valueOf((long) val);
        }
        return String.format(Locale.getDefault(), "%.2f", val);
    }

    /**
     * Sends two independent requests, loan details and the user's loans, whose responses may
     * arrive in either order. Clearing loanSummaryShown first lets the details response fill
     * count, repaid and outstanding only until the loans response has shown the server's own
     * figures in this refresh. Nothing is sent without a stored email.
     */
    private void fetchUserLoanHistory() {
        String email = AppPreferences.getUserEmail(this);
        if (TextUtils.isEmpty(email)) return;
        loanSummaryShown = false;

        // 1. Fetch loan summary from the loan details endpoint
        ApiClient.fetchLoanDetails("", email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                // A null response leaves the panel as it was.
                if (responseJson == null) return;
                
                JSONObject lDetails = responseJson.optJSONObject("loan_summary");
                if (lDetails == null) lDetails = responseJson;  // In case of flat summary responses

                if (lDetails != null) {
                    // Each optString default is another optString, so the first key present wins
                    // even if its value is empty. Tenure falls back to "12" only when all three
                    // keys are missing.
                    String principalStr = lDetails.optString("loan_amount", lDetails.optString("principal_amount", ""));
                    String interestStr = lDetails.optString("total_interest", lDetails.optString("interest", ""));
                    String payableStr = lDetails.optString("total_payable", lDetails.optString("payable", ""));
                    String tenureStr = lDetails.optString("tenure_months", lDetails.optString("tenure", lDetails.optString("months", "12")));

                    // Derive interest and payable at 10.5% yearly when the server omits them
                    double prin = parseAmount(principalStr);
                    // A missing, zero or unreadable principal skips the whole panel update for
                    // this response.
                    if (prin > 0) {
                        double tVal = parseAmount(tenureStr);
                        // Tenure is cut to whole months, so "18.9" gives 18; a missing, zero or
                        // unreadable value falls back to 12.
                        int tenure = tVal > 0 ? (int) tVal : 12;
                        double r = 10.5;
                        double intr = parseAmount(interestStr);
                        double pay = parseAmount(payableStr);
                        if (pay <= 0) {
                            double t = tenure / 12.0;
                            // When the server sends no payable amount, interest is always
                            // recomputed here, even if the server sent one, as yearly compounding
                            // at 10.5% over tenure/12 years. For example, prin 100000 with tenure 12
                            // gives t 1, intr 10500 and pay 110500; with tenure 24, 1.105^2 is
                            // 1.221025, so intr is 22102.5 and pay is 122102.5.
                            intr = prin * (Math.pow(1.0 + (r / 100.0), t) - 1.0);
                            pay = prin + intr;
                        }
                        // Reached when the server sent a payable but no positive interest;
                        // interest then becomes payable minus principal, so prin 50000 and pay
                        // 55000 give intr 5000. When both are positive they are shown as sent,
                        // unchecked against each other.
                        if (intr <= 0) {
                            intr = pay - prin;
                        }

                        String displayPrin = formatAmount(prin);
                        String displayIntr = formatAmount(intr);
                        String displayPay = formatAmount(pay);

                        String emisPaidRaw = lDetails.optString("emis_paid", lDetails.optString("paid_emis", ""));
                        String displayEmis = "";
                        // A bare count gets the tenure appended, so "3" with tenure 12 shows "3 /
                        // 12"; a value that already contains a slash is shown as sent.
                        if (TextUtils.isEmpty(emisPaidRaw)) {
                            displayEmis = "0 / " + tenure;
                        } else {
                            displayEmis = emisPaidRaw.contains("/") ? emisPaidRaw : (emisPaidRaw + " / " + tenure);
                        }

                        // This path shows one active loan, nothing repaid and the whole payable as
                        // outstanding, unless the loans response below has already shown the
                        // server's own count, repaid and outstanding figures.
                        if (tvActiveLoansCount != null && !loanSummaryShown) tvActiveLoansCount.setText("Active Loans: 1");
                        // Principal, interest, payable and EMIs ignore the flag, so if this
                        // response arrives after the loans response, these four replace its
                        // figures.
                        if (tvPrincipalAmount != null) tvPrincipalAmount.setText("₹" + displayPrin);
                        if (tvTotalInterest != null) tvTotalInterest.setText("+ ₹" + displayIntr);
                        if (tvTotalPayable != null) tvTotalPayable.setText("₹" + displayPay);
                        if (tvRepaidAmount != null && !loanSummaryShown) tvRepaidAmount.setText("₹0.00");
                        if (tvOutstandingAmount != null && !loanSummaryShown) tvOutstandingAmount.setText("₹" + displayPay);
                        if (tvEmisPaid != null) tvEmisPaid.setText(displayEmis);
                    }
                }
            }
            // A failed details request leaves the panel unchanged.
            @Override
            public void onError(String errorMessage) {}
        });

        // 2. Fetch the user's loans for statistics and the latest loan card
        ApiClient.fetchUserLoans(email, "all", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                if (responseJson == null) return;

                // Parse statistics if available
                if (responseJson.has("loan_summary")) {
                    // The flag is set only for an actual object; a loan_summary that is not an
                    // object leaves it false and skips the statistics.
                    JSONObject summary = responseJson.optJSONObject("loan_summary");
                    if (summary != null) {
                        loanSummaryShown = true;
                        // Unlike the details path, these values are shown as sent, with no parsing
                        // or formatting.
                        String principal = summary.optString("principal_amount", summary.optString("loan_amount", ""));
                        String interest = summary.optString("total_interest", "");
                        String payable = summary.optString("total_payable", "");
                        // Repaid defaults to "0.00" and outstanding to the payable string; when
                        // both are empty, the outstanding view keeps its old text.
                        String repaid = summary.optString("repaid_amount", "0.00");
                        String outstanding = summary.optString("outstanding", payable);
                        String tenureMonths = summary.optString("tenure_months", summary.optString("tenure", summary.optString("months", "12")));
                        String emisPaidRaw = summary.optString("emis_paid", summary.optString("paid_emis", ""));
                        
                        String emisPaid = "";
                        // tenureMonths is empty only when the first key present holds an empty
                        // string; "0 / 12" is then shown, and a bare count such as "4" is shown
                        // alone, with no total.
                        if (TextUtils.isEmpty(emisPaidRaw)) {
                            emisPaid = !TextUtils.isEmpty(tenureMonths) ? ("0 / " + tenureMonths) : "0 / 12";
                        } else {
                            emisPaid = (emisPaidRaw.contains("/")) ? emisPaidRaw : (emisPaidRaw + (!TextUtils.isEmpty(tenureMonths) ? (" / " + tenureMonths) : ""));
                        }
                        // optInt falls back to 1 when the key is missing or its value is not a
                        // number.
                        int activeCount = summary.optInt("active_loans", 1);

                        if (!TextUtils.isEmpty(principal) && tvPrincipalAmount != null) {
                            tvPrincipalAmount.setText("₹" + principal);
                        }
                        if (!TextUtils.isEmpty(interest) && tvTotalInterest != null) {
                            tvTotalInterest.setText("+ ₹" + interest);
                        }
                        if (!TextUtils.isEmpty(payable) && tvTotalPayable != null) {
                            tvTotalPayable.setText("₹" + payable);
                        }
                        if (tvActiveLoansCount != null) {
                            tvActiveLoansCount.setText("Active Loans: " + activeCount);
                        }
                        if (tvRepaidAmount != null) {
                            tvRepaidAmount.setText("₹" + repaid);
                        }
                        if (!TextUtils.isEmpty(outstanding) && tvOutstandingAmount != null) {
                            tvOutstandingAmount.setText("₹" + outstanding);
                        }
                        if (tvEmisPaid != null) {
                            tvEmisPaid.setText(emisPaid);
                        }
                    }
                }

                // Parse latest loan card details
                if (responseJson.has("latest_loan") && !responseJson.isNull("latest_loan")) {
                    // optJSONObject gives null for a value that is not an object, which falls
                    // through to the empty state below.
                    JSONObject latest = responseJson.optJSONObject("latest_loan");
                    if (latest != null) {
                        String appId = latest.optString("application_id", "");
                        String amount = latest.optString("loan_amount", "0.00");
                        String date = latest.optString("created_date", "");
                        String displayStatus = latest.optString("display_status", "Under Review");

                        // The check ignores case and looks for the word "approved" anywhere in the
                        // status, unless it is a refusal ("Disapproved", "Rejected after approval").
                        // The default "Under Review" counts as not approved.
                        boolean isApproved = !TextUtils.isEmpty(displayStatus) && displayStatus.toLowerCase().contains("approved")
                                && !displayStatus.toLowerCase().contains("disapproved") && !displayStatus.toLowerCase().contains("reject");

                        if (tvLatestAppId != null) tvLatestAppId.setText("Application ID: " + appId);
                        // The rupee sign is added unless the amount already starts with it.
                        if (tvLatestAmount != null) tvLatestAmount.setText(amount.startsWith("₹") ? amount : "₹" + amount);
                        if (tvLatestDate != null) tvLatestDate.setText(date);

                        if (tvLatestStatusBadge != null) {
                            tvLatestStatusBadge.setText(displayStatus);
                            // Approved statuses get green text on the approved background; any
                            // other status gets orange text on the warning background.
                            if (isApproved) {
                                tvLatestStatusBadge.setBackgroundResource(R.drawable.bg_approved_status_banner);
                                tvLatestStatusBadge.setTextColor(Color.parseColor("#15803D"));
                            } else {
                                tvLatestStatusBadge.setBackgroundResource(R.drawable.bg_warning_banner);
                                tvLatestStatusBadge.setTextColor(Color.parseColor("#C2410C"));
                            }
                        }

                        if (layoutApprovedBanner != null) {
                            layoutApprovedBanner.setVisibility(isApproved ? View.VISIBLE : View.GONE);
                        }

                        // Map clicks for detail views
                        // The target screen is fixed when the listener is built. Every successful
                        // load builds a new listener and replaces the old one.
                        View.OnClickListener cardClickListener = v -> {
                            Intent intent;
                            // Approved loans open ApprovedLoanActivity and others
                            // LoanDetailsActivity; both receive the application ID, which may be
                            // empty, under the application_id extra.
                            if (isApproved) {
                                intent = new Intent(HomeActivity.this, ApprovedLoanActivity.class);
                            } else {
                                intent = new Intent(HomeActivity.this, LoanDetailsActivity.class);
                            }
                            intent.putExtra("application_id", appId);
                            startActivity(intent);
                        };

                        if (cardLatestLoan != null) {
                            cardLatestLoan.setVisibility(View.VISIBLE);
                            cardLatestLoan.setOnClickListener(cardClickListener);
                        }
                        // The fee button gets the same listener, so it opens the same screen as
                        // tapping the card.
                        if (btnPayRegistrationFee != null) {
                            btnPayRegistrationFee.setOnClickListener(cardClickListener);
                        }
                        if (cardEmptyLoan != null) {
                            cardEmptyLoan.setVisibility(View.GONE);
                        }
                        // Returning here stops the empty-state lines below from undoing the card
                        // just shown.
                        return;
                    }
                }

                // No latest loan - show the empty view
                if (cardLatestLoan != null) cardLatestLoan.setVisibility(View.GONE);
                if (cardEmptyLoan != null) cardEmptyLoan.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                // A failed loans request shows the empty state but leaves the summary panel as it
                // was.
                if (cardLatestLoan != null) cardLatestLoan.setVisibility(View.GONE);
                if (cardEmptyLoan != null) cardEmptyLoan.setVisibility(View.VISIBLE);
            }
        });
    }
}
