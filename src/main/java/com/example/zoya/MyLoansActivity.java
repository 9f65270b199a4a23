/*
 * Lists the loans of the user whose email is stored in AppPreferences, filtered by a main tab
 * (Applied, Active, Closed) and, under Applied, by a status chip (Pending, Approved, Rejected).
 * onCreate sets up an edge-to-edge window with a green strip behind the status bar, binds the
 * views and listeners, then selects the Applied tab. Every tab or chip choice restyles the
 * controls, sets the empty-state texts and calls fetchUserLoansList. That method asks ApiClient
 * for loans and filters each returned item again with matchesFilter. It fills in missing EMI and
 * total figures with parseAmount and formatAmount, then inflates one card per item into
 * layoutLoansContainer.
 */
package com.example.zoya;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds each loan card in code from JSON rather than through an adapter, so every refresh clears
 * and re-inflates all cards.
 */
public class MyLoansActivity extends BaseActivity {

    /**
     * Colour of the strip drawn behind the status bar; it is set when the strip is created and
     * again on every insets pass.
     */
    private static final int APP_GREEN = Color.rgb(15, 136, 67);

    /**
     * Created by createGreenStatusBarOverlay and left null if the decor view is not a ViewGroup;
     * its height follows the status bar inset.
     */
    private View statusBarGreenOverlay;

    private LinearLayout tabApplied, tabActive, tabClosed;
    private TextView tvAppliedText, tvActiveText, tvClosedText;

    private LinearLayout layoutSubFilters;
    private LinearLayout chipPending, chipApproved, chipRejected;
    private ImageView ivCheckPending, ivCheckApproved, ivCheckRejected;
    private TextView tvTextPending, tvTextApproved, tvTextRejected;

    private View cardEmptyState;
    private TextView tvEmptyTitle, tvEmptySubtitle;

    private LinearLayout layoutLoansContainer;

    /**
     * Set by selectMainTab before anything else, so selectSubChip can tell whether the Applied tab
     * is showing.
     */
    private int selectedMainTabIndex = 0; // 0: Applied, 1: Active, 2: Closed
    /**
     * Kept across tab switches, so returning to Applied restores the last chip and fetches its
     * status again.
     */
    private int selectedSubChipIndex = 0; // 0: Pending, 1: Approved, 2: Rejected
    private String requestedFilter; // the filter of the latest request; older answers are dropped

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -------- STATUS BAR GREEN --------
        Window window = getWindow();
        // This flag lets the window paint its own bar backgrounds, which the two colour calls
        // below need in order to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);

        // With decor fitting turned off, content extends under the transparent status bar, and the
        // green overlay fills that area instead of a bar colour.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // false asks for light status bar icons to contrast with the green strip; the white
        // navigation bar gets dark icons.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);

        setContentView(R.layout.activity_my_loans);

        // Must run after setContentView so the strip is added to the decor view on top of the
        // inflated layout.
        createGreenStatusBarOverlay();

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ImageButton btnMenu = findViewById(R.id.btn_menu);
        ImageButton btnNotification = findViewById(R.id.btn_notification);

        NavigationDrawerHelper.setupDrawer(this, drawerLayout, btnMenu);
        // The header views are looked up through the drawer layout, so they must sit inside it.
        loadDrawerUserInfo(drawerLayout);

        Button btnNewLoan = findViewById(R.id.btn_new_loan);

        // Filter Tabs
        tabApplied = findViewById(R.id.tab_applied);
        tabActive = findViewById(R.id.tab_active);
        tabClosed = findViewById(R.id.tab_closed);

        tvAppliedText = findViewById(R.id.tv_applied_text);
        tvActiveText = findViewById(R.id.tv_active_text);
        tvClosedText = findViewById(R.id.tv_closed_text);

        layoutSubFilters = findViewById(R.id.layout_sub_filters);

        // Sub Filter Chips
        chipPending = findViewById(R.id.chip_pending);
        chipApproved = findViewById(R.id.chip_approved);
        chipRejected = findViewById(R.id.chip_rejected);

        ivCheckPending = findViewById(R.id.iv_check_pending);
        ivCheckApproved = findViewById(R.id.iv_check_approved);
        ivCheckRejected = findViewById(R.id.iv_check_rejected);

        tvTextPending = findViewById(R.id.tv_text_pending);
        tvTextApproved = findViewById(R.id.tv_text_approved);
        tvTextRejected = findViewById(R.id.tv_text_rejected);

        // Rows layout representing dynamic loans
        layoutLoansContainer = findViewById(R.id.layout_loans_container);

        // Empty State
        cardEmptyState = findViewById(R.id.card_empty_state);
        tvEmptyTitle = findViewById(R.id.tv_empty_title);
        tvEmptySubtitle = findViewById(R.id.tv_empty_subtitle);

        // Bottom Navigation
        LinearLayout navHome = findViewById(R.id.nav_home);
        LinearLayout navMyLoans = findViewById(R.id.nav_my_loans);
        LinearLayout navPayNow = findViewById(R.id.nav_pay_now);
        LinearLayout navProfile = findViewById(R.id.nav_profile);

        btnNotification.setOnClickListener(v ->
                Toast.makeText(this, R.string.toast_notifications, Toast.LENGTH_SHORT).show());

        // New Loan keeps this activity on the back stack, unlike the Home, Pay Now and Profile
        // handlers below, which finish it.
        btnNewLoan.setOnClickListener(v -> {
            Intent intent = new Intent(MyLoansActivity.this, ApplyLoanActivity.class);
            startActivity(intent);
        });

        // Main tabs click event listeners
        tabApplied.setOnClickListener(v -> selectMainTab(0));
        tabActive.setOnClickListener(v -> selectMainTab(1));
        tabClosed.setOnClickListener(v -> selectMainTab(2));

        // Sub-filter chips click event listeners
        chipPending.setOnClickListener(v -> selectSubChip(0));
        chipApproved.setOnClickListener(v -> selectSubChip(1));
        chipRejected.setOnClickListener(v -> selectSubChip(2));

        // Bottom navigation click event handlers
        navHome.setOnClickListener(v -> {
            // Home, Pay Now and Profile each finish this screen after starting the target,
            // removing it from the back stack; My Loans only shows a toast.
            Intent intent = new Intent(MyLoansActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        });

        navMyLoans.setOnClickListener(v ->
                Toast.makeText(this, "You are on My Loans", Toast.LENGTH_SHORT).show());

        navPayNow.setOnClickListener(v -> {
            Intent intent = new Intent(MyLoansActivity.this, PayNowActivity.class);
            startActivity(intent);
            finish();
        });

        navProfile.setOnClickListener(v -> {
            Intent intent = new Intent(MyLoansActivity.this, ProfileActivity.class);
            startActivity(intent);
            finish();
        });

        // Initial state default selection
        selectMainTab(0);
    }

    /**
     * Adds a zero-height green view at the top of the decor view and resizes it to the status bar
     * inset whenever insets are applied. Because the bar itself is transparent, this strip is what
     * gives the status bar area its colour.
     */
    private void createGreenStatusBarOverlay() {
        View decorView = getWindow().getDecorView();
        // Adding a child needs a ViewGroup; otherwise the screen runs without the strip.
        if (!(decorView instanceof ViewGroup)) {
            return;
        }

        ViewGroup decorGroup = (ViewGroup) decorView;
        statusBarGreenOverlay = new View(this);
        statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
        // Not clickable or focusable, so touches and focus reach the layout underneath.
        statusBarGreenOverlay.setClickable(false);
        statusBarGreenOverlay.setFocusable(false);

        // The height starts at 0 because the inset is not known until the first insets pass.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0
        );
        params.gravity = Gravity.TOP;
        decorGroup.addView(statusBarGreenOverlay, params);

        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            // Only the top inset of the status bars is used; for example, a 72-pixel status bar
            // yields a 72-pixel green strip, and a hidden bar yields 0.
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams overlayParams = statusBarGreenOverlay.getLayoutParams();
            overlayParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            overlayParams.height = statusBarHeight;
            statusBarGreenOverlay.setLayoutParams(overlayParams);
            statusBarGreenOverlay.setBackgroundColor(APP_GREEN);
            // The insets are returned as given, not consumed, so the decor view's children still
            // receive them.
            return insets;
        });

        // Asks for an insets pass now, so the strip gets its height without waiting for a later
        // layout change.
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Highlights the chosen main tab, then routes the request. Applied hands off to selectSubChip,
     * which picks the status. Active and Closed hide the chips and fetch directly with a fixed
     * filter.
     */
    private void selectMainTab(int index) {
        // Must be stored before selectSubChip runs below, because that method only fetches when
        // this index is 0.
        selectedMainTabIndex = index;

        // Reset backgrounds & text colors
        tabApplied.setBackgroundResource(index == 0 ? R.drawable.bg_filter_active_green : 0);
        // A resource id of 0 clears the background, so only the chosen tab keeps the green
        // drawable.
        tabActive.setBackgroundResource(index == 1 ? R.drawable.bg_filter_active_green : 0);
        tabClosed.setBackgroundResource(index == 2 ? R.drawable.bg_filter_active_green : 0);

        int activeColor = ContextCompat.getColor(this, R.color.white);
        int inactiveColor = 0xFF4B5563;

        tvAppliedText.setTextColor(index == 0 ? activeColor : inactiveColor);
        tvActiveText.setTextColor(index == 1 ? activeColor : inactiveColor);
        tvClosedText.setTextColor(index == 2 ? activeColor : inactiveColor);

        // An index outside 0–2 only updates styling and fetches nothing.
        switch (index) {
            case 0: // Applied
                if (layoutSubFilters != null) layoutSubFilters.setVisibility(View.VISIBLE);
                // Reapplies the stored chip, which both restyles the chips and starts the fetch
                // for Applied.
                selectSubChip(selectedSubChipIndex);
                break;
            case 1: // Active
                if (layoutSubFilters != null) layoutSubFilters.setVisibility(View.GONE);
                if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.empty_active_loans_title);
                // All three tabs share the pending subtitle string; only the title differs.
                if (tvEmptySubtitle != null) tvEmptySubtitle.setText(R.string.empty_pending_subtitle);
                fetchUserLoansList("active");
                break;
            case 2: // Closed
                if (layoutSubFilters != null) layoutSubFilters.setVisibility(View.GONE);
                if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.empty_closed_loans_title);
                if (tvEmptySubtitle != null) tvEmptySubtitle.setText(R.string.empty_pending_subtitle);
                fetchUserLoansList("closed");
                break;
        }
    }

    /**
     * Restyles the three chips, sets the empty-state title and maps the chip to the status filter
     * string passed to fetchUserLoansList.
     */
    private void selectSubChip(int index) {
        selectedSubChipIndex = index;

        // 1. Update Backgrounds & Borders
        chipPending.setBackgroundResource(index == 0 ? R.drawable.bg_chip_active_green : R.drawable.bg_chip_outline);
        chipApproved.setBackgroundResource(index == 1 ? R.drawable.bg_chip_active_green : R.drawable.bg_chip_outline);
        chipRejected.setBackgroundResource(index == 2 ? R.drawable.bg_chip_active_green : R.drawable.bg_chip_outline);

        // 2. Update Checkmarks
        if (ivCheckPending != null) ivCheckPending.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        if (ivCheckApproved != null) ivCheckApproved.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        if (ivCheckRejected != null) ivCheckRejected.setVisibility(index == 2 ? View.VISIBLE : View.GONE);

        // 3. Update Text Colors
        int activeTextColor = ContextCompat.getColor(this, R.color.white);
        int inactiveTextColor = 0xFF374151;

        tvTextPending.setTextColor(index == 0 ? activeTextColor : inactiveTextColor);
        tvTextApproved.setTextColor(index == 1 ? activeTextColor : inactiveTextColor);
        tvTextRejected.setTextColor(index == 2 ? activeTextColor : inactiveTextColor);

        // 4. Update Empty State Titles and fetch backend
        String statusFilter = "pending";
        // "pending" stays the filter for any index outside 0–2.
        switch (index) {
            case 0:
                if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.empty_pending_title);
                statusFilter = "pending";
                break;
            case 1:
                if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.empty_approved_title);
                statusFilter = "approved";
                break;
            case 2:
                if (tvEmptyTitle != null) tvEmptyTitle.setText(R.string.empty_rejected_title);
                statusFilter = "rejected";
                break;
        }
        if (tvEmptySubtitle != null) tvEmptySubtitle.setText(R.string.empty_pending_subtitle);

        // The fetch is tied to the Applied tab; on Active or Closed the tab's own fetch stands.
        if (selectedMainTabIndex == 0) {
            fetchUserLoansList(statusFilter);
        }
    }

    /**
     * Turns a money or rate string into a number by dropping every character except digits and
     * dots, so "₹1,00,000" gives 100000 and "10.5%" gives 10.5. Null or empty input, or a result
     * that still fails to parse such as "" or "1.2.3", gives 0, which callers treat as missing.
     */
    private double parseAmount(String amountStr) {
        if (TextUtils.isEmpty(amountStr)) return 0;
        try {
            String numeric = amountStr.replaceAll("[^0-9.]", "");
            // A trailing dot left by text such as "500." is removed before parsing.
            if (numeric.endsWith(".")) numeric = numeric.substring(0, numeric.length() - 1);
            return Double.parseDouble(numeric);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Whole numbers print with no decimals, so 100000.0 becomes "100000". Other values get two
     * decimals using the default locale's separator, so 8815.2 becomes "8815.20" in an English
     * locale.
     */
    private String formatAmount(double val) {
        if (val == (long) val) return String.valueOf((long) val);
        return String.format(Locale.getDefault(), "%.2f", val);
    }

    /**
     * Compares a status and a filter as lowercase substrings, so "Under Review" and "Applied" both
     * pass "pending", and "Loan Active" passes "active". An empty or unknown filter passes
     * everything, and a missing status counts as Pending.
     */
    private boolean matchesFilter(String status, String filter) {
        if (TextUtils.isEmpty(filter)) return true;
        if (TextUtils.isEmpty(status)) status = "Pending";

        status = status.trim().toLowerCase();
        String target = filter.trim().toLowerCase();

        if ("pending".equals(target)) {
            return status.contains("pending") || status.contains("review") || status.contains("applied");
        } else if ("approved".equals(target)) {
            return status.contains("approved");
        } else if ("rejected".equals(target)) {
            return status.contains("rejected");
        } else if ("active".equals(target)) {
            return status.contains("active");
        } else if ("closed".equals(target)) {
            return status.contains("closed");
        }
        return true;
    }

    /**
     * Sends the filter to the server and also checks each returned item with matchesFilter, so
     * items whose status does not fit are skipped even if the server returns them.
     */
    private void fetchUserLoansList(String filter) {
        String email = AppPreferences.getUserEmail(this);
        // Without a stored email no request is made, requestedFilter keeps its old value and the
        // current cards stay on screen.
        if (TextUtils.isEmpty(email)) return;
        // Stored before the request so each callback can compare its own captured filter with the
        // latest one. Two requests with the same filter string both pass that check.
        requestedFilter = filter;

        ApiClient.fetchUserLoans(email, filter, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject responseJson) {
                if (!filter.equals(requestedFilter)) return;
                if (layoutLoansContainer != null) {
                    // Old cards are cleared before rendering, so an empty reply leaves none
                    // behind.
                    layoutLoansContainer.removeAllViews();
                }

                // A reply with no data array, or an empty one, falls through to the empty-state
                // code after the loop.
                if (responseJson != null && responseJson.has("data")) {
                    JSONArray dataArray = responseJson.optJSONArray("data");
                    if (dataArray != null && dataArray.length() > 0) {
                        LayoutInflater inflater = LayoutInflater.from(MyLoansActivity.this);
                        int validItemsCount = 0;

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.optJSONObject(i);
                            if (item != null) {
                                String displayStatus = item.optString("display_status", "");
                                // org.json's optString returns "null" for a JSON null, so that
                                // text counts as absent. The lookup order is display_status, then
                                // status, then "Under Review".
                                if (TextUtils.isEmpty(displayStatus) || "null".equalsIgnoreCase(displayStatus)) {
                                    displayStatus = item.optString("status", "Under Review");
                                }
                                if (TextUtils.isEmpty(displayStatus) || "null".equalsIgnoreCase(displayStatus)) {
                                    displayStatus = "Under Review";
                                }

                                // Items failing the filter are skipped before counting, so a reply
                                // made only of non-matching items still ends in the empty state.
                                if (!matchesFilter(displayStatus, filter)) continue;
                                validItemsCount++;

                                // Approved items use a different card layout and open
                                // ApprovedLoanActivity. All other statuses open
                                // LoanDetailsActivity. A refusal that mentions approval ("Disapproved",
                                // "Rejected after approval") is not approved.
                                boolean isApproved = !TextUtils.isEmpty(displayStatus) && displayStatus.toLowerCase().contains("approved")
                                        && !displayStatus.toLowerCase().contains("disapproved") && !displayStatus.toLowerCase().contains("reject");

                                // Each field tries its main key, then its alternate keys, then a
                                // default, so replies using either naming are read alike.
                                String appId = item.optString("application_id", "");
                                String amount = item.optString("loan_amount", item.optString("amount", ""));
                                int tenure = item.optInt("tenure_months", item.optInt("tenure", item.optInt("months", 12)));
                                // A tenure of zero or less is reset to 12; with 0, powTerm would
                                // be 1 and the EMI formula below would divide by zero.
                                if (tenure <= 0) tenure = 12;
                                String purpose = item.optString("loan_purpose", item.optString("purpose", "Personal Need"));
                                String monthlyEmi = item.optString("monthly_emi", item.optString("emi", ""));
                                String totalPayable = item.optString("total_payable", item.optString("payable", ""));
                                String interestRate = item.optString("interest_rate", "10.5%");

                                double principal = parseAmount(amount);
                                double emi = parseAmount(monthlyEmi);
                                double total = parseAmount(totalPayable);

                                // When no principal can be parsed, the raw amount, EMI and total
                                // strings are shown unformatted.
                                if (principal > 0) {
                                    // Fall back to a standard EMI at the loan's yearly rate (10.5% unless the
                                    // server sends its own) when the server omits the figures
                                    if (emi <= 0 || total <= 0) {
                                        // Standard EMI formula, with r as the monthly rate. Example:
                                        // principal 100000 over 12 months at 10.5% gives
                                        // r = 0.00875, powTerm ≈ 1.1102, EMI ≈ 8815 and total ≈ 105779.
                                        double yearlyRate = parseAmount(interestRate);
                                        // Dividing by 1200 turns a yearly percentage into a
                                        // monthly fraction; an unparsable or zero rate falls back
                                        // to 10.5.
                                        double r = (yearlyRate > 0 ? yearlyRate : 10.5) / 1200.0;
                                        double powTerm = Math.pow(1.0 + r, tenure);
                                        double emiVal = (principal * r * powTerm) / (powTerm - 1.0);
                                        double totalVal = emiVal * tenure;
                                        // Only a missing figure is replaced; a server value above
                                        // 0 is kept.
                                        if (emi <= 0) emi = emiVal;
                                        if (total <= 0) total = totalVal;
                                    }
                                    // The figures are reformatted even when the server sent them,
                                    // so "₹1,00,000" displays as "100000" before a ₹ prefix is
                                    // added back.
                                    amount = formatAmount(principal);
                                    monthlyEmi = formatAmount(emi);
                                    totalPayable = formatAmount(total);
                                }

                                View cardView;
                                if (isApproved) {
                                    cardView = inflater.inflate(R.layout.item_approved_loan_card, layoutLoansContainer, false);

                                    TextView tvId = cardView.findViewById(R.id.tv_approved_item_app_id);
                                    TextView tvAmt = cardView.findViewById(R.id.tv_approved_item_amount);
                                    TextView tvTen = cardView.findViewById(R.id.tv_approved_item_tenure);
                                    TextView tvRate = cardView.findViewById(R.id.tv_approved_item_interest_rate);
                                    TextView tvEmi = cardView.findViewById(R.id.tv_approved_item_monthly_emi);
                                    TextView tvTot = cardView.findViewById(R.id.tv_approved_item_total_payable);
                                    Button btnView = cardView.findViewById(R.id.btn_approved_item_view_details);

                                    if (tvId != null) tvId.setText("Loan ID: " + appId);
                                    // The prefix is added only when missing, so the amount passed
                                    // to ApprovedLoanActivity carries ₹, while the one passed to
                                    // LoanDetailsActivity does not.
                                    if (!amount.startsWith("₹")) amount = "₹" + amount;
                                    if (tvAmt != null) tvAmt.setText(amount);
                                    if (tvTen != null) tvTen.setText(tenure + " Months");
                                    // The rate string is shown as received, with % appended if
                                    // absent.
                                    if (tvRate != null) tvRate.setText(interestRate.contains("%") ? interestRate : interestRate + "%");
                                    if (tvEmi != null) tvEmi.setText(monthlyEmi.startsWith("₹") ? monthlyEmi : "₹" + monthlyEmi);
                                    if (tvTot != null) tvTot.setText(totalPayable.startsWith("₹") ? totalPayable : "₹" + totalPayable);

                                    // Copies are needed because displayStatus, amount and tenure
                                    // are reassigned above, and lambdas may only capture
                                    // effectively final locals; appId and purpose are never
                                    // reassigned.
                                    String finalDisplayStatus = displayStatus;
                                    String finalAmount = amount;
                                    int finalTenure = tenure;

                                    View.OnClickListener clickAction = v -> {
                                        Intent detailIntent = new Intent(MyLoansActivity.this, ApprovedLoanActivity.class);
                                        detailIntent.putExtra("application_id", appId);
                                        detailIntent.putExtra("loan_amount", finalAmount);
                                        // Tenure travels as a String extra, like the other extras.
                                        detailIntent.putExtra("tenure_months", String.valueOf(finalTenure));
                                        detailIntent.putExtra("loan_purpose", purpose);
                                        detailIntent.putExtra("display_status", finalDisplayStatus);
                                        startActivity(detailIntent);
                                    };

                                    // The card and its button share one listener, so either one
                                    // opens the same details screen.
                                    cardView.setOnClickListener(clickAction);
                                    if (btnView != null) {
                                        btnView.setOnClickListener(clickAction);
                                    }
                                } else {
                                    cardView = inflater.inflate(R.layout.item_loan_card, layoutLoansContainer, false);

                                    TextView tvAppId = cardView.findViewById(R.id.tv_item_app_id);
                                    TextView tvAmountTenure = cardView.findViewById(R.id.tv_item_amount_tenure);
                                    TextView tvPurpose = cardView.findViewById(R.id.tv_item_purpose);
                                    TextView tvStatus = cardView.findViewById(R.id.tv_item_status_badge);

                                    if (tvAppId != null) tvAppId.setText("App ID: " + appId);
                                    // This card always adds ₹ in front of the amount, unlike the
                                    // approved card, which checks for an existing prefix.
                                    if (tvAmountTenure != null) tvAmountTenure.setText("Amount: ₹" + amount + " | " + tenure + " Months");
                                    if (tvPurpose != null) tvPurpose.setText("Purpose: " + purpose);
                                    if (tvStatus != null) tvStatus.setText(displayStatus);

                                    // Details click handler for non-approved loans
                                    String finalDisplayStatus = displayStatus;
                                    String finalAmount = amount;
                                    int finalTenure = tenure;

                                    cardView.setOnClickListener(v -> {
                                        Intent detailIntent = new Intent(MyLoansActivity.this, LoanDetailsActivity.class);
                                        detailIntent.putExtra("application_id", appId);
                                        detailIntent.putExtra("loan_amount", finalAmount);
                                        detailIntent.putExtra("tenure_months", String.valueOf(finalTenure));
                                        detailIntent.putExtra("loan_purpose", purpose);
                                        detailIntent.putExtra("display_status", finalDisplayStatus);
                                        startActivity(detailIntent);
                                    });
                                }

                                if (layoutLoansContainer != null) {
                                    layoutLoansContainer.addView(cardView);
                                }
                            }
                        }

                        // Only a count above 0 shows the list and returns; otherwise control
                        // reaches the empty-state code below.
                        if (validItemsCount > 0) {
                            if (layoutLoansContainer != null) {
                                layoutLoansContainer.setVisibility(View.VISIBLE);
                            }
                            if (cardEmptyState != null) {
                                cardEmptyState.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                }

                // No loans record found case
                if (layoutLoansContainer != null) {
                    layoutLoansContainer.setVisibility(View.GONE);
                }
                if (cardEmptyState != null) {
                    cardEmptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A failed request shows the empty state with the title set by the current tab or
                // chip; old cards are hidden, not removed.
                if (!filter.equals(requestedFilter)) return;
                if (layoutLoansContainer != null) {
                    layoutLoansContainer.setVisibility(View.GONE);
                }
                if (cardEmptyState != null) {
                    cardEmptyState.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fills the drawer header from stored profile values. Each view is overwritten only when its
     * value is non-empty; otherwise the layout's own text or image stays.
     */
    private void loadDrawerUserInfo(DrawerLayout drawerLayout) {
        if (drawerLayout == null) return;

        TextView tvDrawerName = drawerLayout.findViewById(R.id.tv_drawer_username);
        TextView tvDrawerPhone = drawerLayout.findViewById(R.id.tv_drawer_phone);
        ImageView ivFullProfile = drawerLayout.findViewById(R.id.iv_drawer_user_avatar);

        String name = AppPreferences.getUserName(this);
        String phone = AppPreferences.getUserPhone(this);
        String profileImageUrl = AppPreferences.getProfileImageUrl(this);

        if (tvDrawerName != null && !TextUtils.isEmpty(name)) {
            tvDrawerName.setText(name);
        }
        if (tvDrawerPhone != null && !TextUtils.isEmpty(phone)) {
            tvDrawerPhone.setText(phone);
        }
        if (ivFullProfile != null && !TextUtils.isEmpty(profileImageUrl)) {
            // ApiClient loads the image from the stored URL into the avatar view.
            ApiClient.loadProfileImageIntoView(profileImageUrl, ivFullProfile);
        }
    }
}
