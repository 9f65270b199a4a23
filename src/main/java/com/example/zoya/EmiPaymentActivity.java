/*
 * Builds the month-by-month EMI schedule for one loan and sends payment for the rows the user
 * ticks. loadSchedule fetches the loan, and showSchedule fills the overview and rebuilds one row
 * per installment from the paid and pending lists. It also records monthlyEmi and the still-due
 * checkboxes, which paySelectedInstallments reads later. After a successful payment the schedule
 * is loaded again, so each row's status follows the server.
 */
package com.example.zoya;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The EMI schedule of one approved loan ("application_id"): one row a month from the EMI start
 * date. The user ticks unpaid installments and pays them; the server verifies each payment.
 */
public class EmiPaymentActivity extends BaseActivity {

    /**
     * An empty id, the default when the extra is missing, makes fetchLoanDetails ask for the
     * user's latest loan.
     */
    private String applicationId = "";
    private TextView tvHeaderLoanId, tvOverviewPrincipal, tvOverviewInterest, tvOverviewTenureEmi,
            tvOverviewTotalPayable, tvDueThisMonthAmount, tvDueDateText, tvPaymentStatusText;
    private LinearLayout layoutInstallmentList;
    /**
     * Holds only the rows still due, and each box's tag is its installment number. It is cleared
     * on every rebuild, so reloading after a payment never leaves stale boxes. Before the first
     * load it is empty, so a tap on the banner only shows the selection toast.
     */
    private final List<CheckBox> installmentBoxes = new ArrayList<>();
    /**
     * Set by showSchedule and multiplied by the number of ticked rows in paySelectedInstallments.
     */
    private double monthlyEmi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emi_payment);

        applicationId = getIntent().getStringExtra("application_id");
        if (applicationId == null) applicationId = "";

        tvHeaderLoanId = findViewById(R.id.tv_header_loan_id);
        tvOverviewPrincipal = findViewById(R.id.tv_overview_principal);
        tvOverviewInterest = findViewById(R.id.tv_overview_interest);
        tvOverviewTenureEmi = findViewById(R.id.tv_overview_tenure_emi);
        tvOverviewTotalPayable = findViewById(R.id.tv_overview_total_payable);
        tvDueThisMonthAmount = findViewById(R.id.tv_due_this_month_amount);
        tvDueDateText = findViewById(R.id.tv_due_date_text);
        tvPaymentStatusText = findViewById(R.id.tv_payment_status_text);
        layoutInstallmentList = findViewById(R.id.layout_installment_list);

        tvHeaderLoanId.setText("Loan ID: " + applicationId);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_payment_status_banner).setOnClickListener(v -> paySelectedInstallments());

        loadSchedule();
    }

    private void loadSchedule() {
        ApiClient.fetchLoanDetails(applicationId, AppPreferences.getUserEmail(this), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                JSONObject summary = json.optJSONObject("loan_summary");
                // Uses "loan_summary" when the answer has one, otherwise the answer itself.
                showSchedule(summary != null ? summary : json);
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(EmiPaymentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The EMI is the server's, else the amortized one at 10.5% a year (as on Pay Now); the total is
     * the server's, else 10.5% compounded yearly over the tenure (as on the approved loan screen).
     */
    private void showSchedule(JSONObject loan) {
        double principal = parseAmount(loan.optString("loan_amount", ""));
        // A tenure of 0 or one that cannot be parsed falls back to 12 months.
        int tenure = (int) parseAmount(loan.optString("tenure_months", ""));
        if (tenure <= 0) tenure = 12;
        monthlyEmi = parseAmount(loan.optString("monthly_emi", ""));
        if (monthlyEmi <= 0) {
            double r = 10.5 / 1200.0;
            // Worked example: 100000 over 12 months with r = 0.00875 gives 1.00875^12 ≈ 1.1102, so
            // the EMI is 100000 × 0.00875 × 1.1102 / 0.1102, about 8815.
            monthlyEmi = principal * r * Math.pow(1 + r, tenure) / (Math.pow(1 + r, tenure) - 1);
        }
        double total = parseAmount(loan.optString("total_payable", ""));
        // 100000 over 12 months gives 100000 × 1.105^1 = 110500, so the interest shown is 10500.
        // This total is not the EMI times the tenure.
        if (total <= 0) total = principal * Math.pow(1.105, tenure / 12.0);

        tvOverviewPrincipal.setText("₹" + formatAmount(principal));
        tvOverviewInterest.setText("₹" + formatAmount(total - principal));
        tvOverviewTenureEmi.setText(tenure + " Months × ₹" + formatAmount(monthlyEmi));
        tvOverviewTotalPayable.setText("₹" + formatAmount(total));

        Set<Integer> paid = toSet(loan.optJSONArray("paid_installments"));
        Set<Integer> pending = toSet(loan.optJSONArray("pending_installments"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Each pass adds one month to this same Calendar, so a start on the 31st becomes the 28th
        // or 29th in February and stays on that day for later rows.
        Calendar due = Calendar.getInstance();
        try {
            due.setTime(sdf.parse(loan.optString("emi_start_date", "")));
        } catch (Exception e) {
            // No start date yet: the 15th of next month.
            due.add(Calendar.MONTH, 1);
            due.set(Calendar.DAY_OF_MONTH, 15);
        }

        layoutInstallmentList.removeAllViews();
        installmentBoxes.clear();
        boolean dueShown = false;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Paid and pending rows keep a disabled box and never join installmentBoxes. If every row
        // is paid or pending, the due-this-month views keep their layout text.
        for (int n = 1; n <= tenure; n++) {
            View row = inflater.inflate(R.layout.item_installment_schedule, layoutInstallmentList, false);
            String dueDate = sdf.format(due.getTime());
            ((TextView) row.findViewById(R.id.tv_item_installment_num)).setText("EMI " + n);
            ((TextView) row.findViewById(R.id.tv_item_due_date)).setText(dueDate);
            ((TextView) row.findViewById(R.id.tv_item_emi_amount)).setText("₹" + formatAmount(monthlyEmi));
            TextView tvStatus = row.findViewById(R.id.tv_item_status);
            CheckBox cbSelect = row.findViewById(R.id.cb_item_select);
            cbSelect.setTag(n);
            if (paid.contains(n)) {
                tvStatus.setText("Paid");
                cbSelect.setEnabled(false);
            } else if (pending.contains(n)) {
                tvStatus.setText("Pending Verification");
                cbSelect.setEnabled(false);
            } else {
                tvStatus.setText("Due");
                installmentBoxes.add(cbSelect);
                if (!dueShown) {
                    // The first unpaid installment is the one due now.
                    tvDueThisMonthAmount.setText("₹" + formatAmount(monthlyEmi));
                    tvDueDateText.setText("Due on " + dueDate);
                    dueShown = true;
                }
            }
            layoutInstallmentList.addView(row);
            due.add(Calendar.MONTH, 1);
        }
        // Any pending installment changes the banner text, but the banner still pays when tapped.
        tvPaymentStatusText.setText(pending.isEmpty() ? "Pay Selected EMIs" : "Payment Pending Verification");
    }

    private void paySelectedInstallments() {
        List<Integer> selected = new ArrayList<>();
        for (CheckBox box : installmentBoxes) {
            if (box.isChecked()) selected.add((Integer) box.getTag());
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "Please select at least one installment", Toast.LENGTH_SHORT).show();
            return;
        }
        // Two ticked rows at 8815 send "17630".
        String amount = formatAmount(monthlyEmi * selected.size());
        ApiClient.payEmi(applicationId, AppPreferences.getUserEmail(this), selected, amount, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String message, JSONObject json) {
                Toast.makeText(EmiPaymentActivity.this, message, Toast.LENGTH_SHORT).show();
                loadSchedule();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(EmiPaymentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static Set<Integer> toSet(JSONArray array) {
        Set<Integer> set = new HashSet<>();
        // A null array, meaning the key is absent, gives an empty set.
        for (int i = 0; array != null && i < array.length(); i++) set.add(array.optInt(i));
        return set;
    }

    private double parseAmount(String str) {
        if (TextUtils.isEmpty(str)) return 0;
        try {
            // Every character except digits and dots is removed, so "₹1,20,000.50" parses as
            // 120000.5. A string with two dots, or nothing left after stripping, gives 0.
            return Double.parseDouble(str.replaceAll("[^0-9.]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private String formatAmount(double amount) {
        // Whole values print without decimals, so 8815.0 becomes "8815". Other values get two
        // decimals in the default locale, so 8814.94 stays "8814.94".
        if (amount == (long) amount) return String.valueOf((long) amount);
        return String.format(Locale.getDefault(), "%.2f", amount);
    }
}
