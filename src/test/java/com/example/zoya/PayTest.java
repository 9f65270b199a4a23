package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();
    private String id;

    @Before
    public void setUp() throws Exception {
        id = TestSupport.applyForLoan(EMAIL, "50000", 12, "4408");
    }

    /** The back office approves the loan, the user sends the fee proof, the back office approves it. */
    private void approveLoanAndFee() throws Exception {
        TestSupport.post("admin/loan_status", "application_id", id, "status", "Approved");
        TestSupport.post("api/loans/fee_proof", "email", EMAIL, "application_id", id, "utr_number", "UTR1", "screenshot", "");
        TestSupport.post("admin/approve_fee", "application_id", id);
    }

    @Test
    public void payNowShowsTheLoanOnlyOnceItsFeeIsApproved() throws Exception {
        PayNowActivity empty = Robolectric.buildActivity(PayNowActivity.class).setup().get();
        TestSupport.await(() -> empty.findViewById(R.id.card_empty_active_loan).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.layout_emi_due_banner).getVisibility());

        approveLoanAndFee();
        PayNowActivity activity = Robolectric.buildActivity(PayNowActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestSupport.await(() -> activity.findViewById(R.id.layout_active_loans_section).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_emi_due_banner).getVisibility());
        assertTrue(text(root, R.id.tv_due_banner_subtitle).startsWith("EMI of ₹4408 is due on "));
        assertEquals("App ID: " + id, text(root, R.id.tv_pay_app_id));
        assertEquals("Amount: ₹50000 | 12 Months", text(root, R.id.tv_pay_amount_tenure));
        assertEquals("Monthly EMI: ₹4408", text(root, R.id.tv_pay_monthly_emi));
        assertEquals(View.GONE, activity.findViewById(R.id.card_empty_active_loan).getVisibility());

        activity.findViewById(R.id.card_active_loan).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmiPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("application_id"));
    }

    @Test
    public void payNowHoldsAnUnpaidFeeAndDuesARunningLoanNextMonth() throws Exception {
        String[] fee = {"unpaid"};
        String start = LocalDate.now().minusMonths(6).withDayOfMonth(15).toString();
        backend.answering(path -> "{\"loan_summary\": {\"application_id\": \"ZL7\", \"loan_amount\": \"50000\","
                + " \"tenure_months\": \"12\", \"monthly_emi\": \"4408\", \"display_status\": \"Active\","
                + " \"emi_start_date\": \"" + start + "\"}, \"registration_payment\": {\"status\": \"" + fee[0] + "\"}}");
        PayNowActivity unpaid = Robolectric.buildActivity(PayNowActivity.class).setup().get();
        TestSupport.await(() -> unpaid.findViewById(R.id.card_empty_active_loan).getVisibility() == View.VISIBLE
                || unpaid.findViewById(R.id.layout_active_loans_section).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unpaid.findViewById(R.id.layout_active_loans_section).getVisibility());

        fee[0] = "approved";
        PayNowActivity paid = Robolectric.buildActivity(PayNowActivity.class).setup().get();
        TestSupport.await(() -> paid.findViewById(R.id.layout_active_loans_section).getVisibility() == View.VISIBLE);
        assertEquals("EMI of ₹4408 is due on " + LocalDate.now().plusMonths(1).withDayOfMonth(15),
                text(paid, R.id.tv_due_banner_subtitle));
    }

    @Test
    public void tickedInstallmentsArePaidAndCountedOnceVerified() throws Exception {
        approveLoanAndFee();
        String start = TestSupport.post("api/loans/details", "email", EMAIL, "application_id", id)
                .getJSONObject("loan_summary").getString("emi_start_date");
        Intent intent = new Intent(TestSupport.context(), EmiPaymentActivity.class).putExtra("application_id", id);
        EmiPaymentActivity activity = Robolectric.buildActivity(EmiPaymentActivity.class, intent).setup().get();
        LinearLayout rows = activity.findViewById(R.id.layout_installment_list);
        TestSupport.await(() -> rows.getChildCount() == 12);
        View root = activity.getWindow().getDecorView();
        assertEquals("₹50000", text(root, R.id.tv_overview_principal));
        assertEquals(start, text(rows.getChildAt(0), R.id.tv_item_due_date));
        assertEquals("₹4408", text(rows.getChildAt(0), R.id.tv_item_emi_amount));
        assertEquals("Due on " + start, text(root, R.id.tv_due_date_text));

        activity.findViewById(R.id.btn_payment_status_banner).performClick();
        assertEquals("Please select at least one installment", ShadowToast.getTextOfLatestToast());

        ((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_item_select)).setChecked(true);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.cb_item_select)).setChecked(true);
        activity.findViewById(R.id.btn_payment_status_banner).performClick();
        TestSupport.await(() -> text(root, R.id.tv_payment_status_text).equals("Payment Pending Verification"));
        assertEquals("Pending Verification", text(rows.getChildAt(1), R.id.tv_item_status));
        assertFalse(rows.getChildAt(0).findViewById(R.id.cb_item_select).isEnabled());
        assertEquals("Due", text(rows.getChildAt(2), R.id.tv_item_status));
        JSONObject loan = TestSupport.post("api/loans/details", "email", EMAIL, "application_id", id).getJSONObject("loan_summary");
        assertEquals("[1,2]", loan.getJSONArray("pending_installments").toString());

        TestSupport.post("admin/approve_emi", "application_id", id);
        loan = TestSupport.post("api/loans/details", "email", EMAIL, "application_id", id).getJSONObject("loan_summary");
        assertEquals("2", loan.getString("emis_paid"));
        EmiPaymentActivity again = Robolectric.buildActivity(EmiPaymentActivity.class, intent).setup().get();
        LinearLayout paidRows = again.findViewById(R.id.layout_installment_list);
        TestSupport.await(() -> paidRows.getChildCount() == 12);
        assertEquals("Paid", text(paidRows.getChildAt(0), R.id.tv_item_status));
        assertEquals("Paid", text(paidRows.getChildAt(1), R.id.tv_item_status));
    }
}
