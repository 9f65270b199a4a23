package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyLoansActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();

    @Test
    public void appliedTabListsLoansByChip() throws Exception {
        String pending = TestSupport.applyForLoan(EMAIL, "50000", 12, "4408");
        String approved = TestSupport.applyForLoan(EMAIL, "100000", 24, "4638");
        TestSupport.post("admin/loan_status", "application_id", approved, "status", "Approved");

        MyLoansActivity activity = Robolectric.buildActivity(MyLoansActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.layout_loans_container);
        TestSupport.await(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("App ID: " + pending, text(card, R.id.tv_item_app_id));
        assertEquals("Amount: ₹50000 | 12 Months", text(card, R.id.tv_item_amount_tenure));
        assertEquals("Under Review", text(card, R.id.tv_item_status_badge));
        card.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoanDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(pending, details.getStringExtra("application_id"));
        assertEquals("12", details.getStringExtra("tenure_months"));
        assertEquals("Under Review", details.getStringExtra("display_status"));

        activity.findViewById(R.id.chip_approved).performClick();
        TestSupport.await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.tv_approved_item_app_id) != null);
        View approvedCard = list.getChildAt(0);
        assertEquals("Loan ID: " + approved, text(approvedCard, R.id.tv_approved_item_app_id));
        assertEquals("₹4638", text(approvedCard, R.id.tv_approved_item_monthly_emi));
        assertEquals("₹111302.50", text(approvedCard, R.id.tv_approved_item_total_payable));
        approvedCard.findViewById(R.id.btn_approved_item_view_details).performClick();
        Intent approvedDetails = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApprovedLoanActivity.class.getName(), approvedDetails.getComponent().getClassName());
        assertEquals(approved, approvedDetails.getStringExtra("application_id"));
        assertEquals("₹100000", approvedDetails.getStringExtra("loan_amount"));

        activity.findViewById(R.id.chip_rejected).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.card_empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("No rejected applications", text(activity, R.id.tv_empty_title));
    }
}
