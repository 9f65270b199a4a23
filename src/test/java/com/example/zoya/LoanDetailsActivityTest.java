package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoanDetailsActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();

    @Test
    public void reviewedLoanShowsItsFiguresAndAnApprovedOneForwards() throws Exception {
        String id = TestSupport.applyForLoan(EMAIL, "50000", 12, "4408");
        TestSupport.post("api/bank_account/save", "email", EMAIL, "account_holder_name", "Asha Verma",
                "account_number", "123456789012", "ifsc_code", "SBIN0001234");
        Intent intent = new Intent(TestSupport.context(), LoanDetailsActivity.class).putExtra("application_id", id);

        LoanDetailsActivity activity = Robolectric.buildActivity(LoanDetailsActivity.class, intent).setup().get();
        TestSupport.await(() -> text(activity, R.id.tv_requested_amount).equals("₹50000")
                && text(activity, R.id.tv_account_number).equals("123456789012"));
        assertEquals("Loan Details - " + id, text(activity, R.id.tv_header_title));
        assertEquals("12 Months", text(activity, R.id.tv_tenure));
        assertEquals("Education", text(activity, R.id.tv_purpose));
        assertEquals("Ravi Verma", text(activity, R.id.tv_father_name));
        assertEquals("Under Review", text(activity, R.id.tv_status_badge));
        assertEquals(R.drawable.ic_info_orange,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_status_icon)).getDrawable()).getCreatedFromResId());

        TestSupport.post("admin/loan_status", "application_id", id, "status", "Approved");
        LoanDetailsActivity again = Robolectric.buildActivity(LoanDetailsActivity.class, intent).setup().get();
        TestSupport.await(again::isFinishing);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(ApprovedLoanActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("application_id"));
        assertTrue(next.getStringExtra("loan_amount").contains("50000"));
    }

    @Test
    public void aRefusalThatMentionsApprovalStaysOnTheDetailsScreen() throws Exception {
        String[] status = new String[1];
        backend.answering(path -> path.equals("api/loans/details")
                ? "{\"loan_summary\": {\"application_id\": \"ZL7\", \"loan_amount\": \"50000\", \"display_status\": \"" + status[0] + "\"}}"
                : "{}");
        Intent intent = new Intent(TestSupport.context(), LoanDetailsActivity.class).putExtra("application_id", "ZL7");
        for (String refusal : new String[]{"Disapproved", "Rejected after approval"}) {
            status[0] = refusal;
            LoanDetailsActivity activity = Robolectric.buildActivity(LoanDetailsActivity.class, intent).setup().get();
            TestSupport.await(() -> activity.isFinishing() || text(activity, R.id.tv_status_badge).equals(refusal));
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(R.drawable.ic_dot_red,
                    shadowOf(((ImageView) activity.findViewById(R.id.iv_status_icon)).getDrawable()).getCreatedFromResId());
        }
    }
}
