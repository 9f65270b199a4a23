/*
 * Checks the home dashboard against the test backend: an empty state that becomes a latest-loan
 * card after an approved application and a refresh, how two loan replies arriving in either order
 * are merged, and the side drawer with its navigation and logout. Every test starts signed in as
 * the same user.
 */
package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();

    @Test
    public void dashboardShowsTheLatestLoanFromTheServer() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.settle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_empty_loan).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.card_latest_loan).getVisibility());
        assertEquals("Asha Verma", text(home, R.id.tv_username));

        String id = TestSupport.applyForLoan(EMAIL, "50000", 12, "4408");
        TestSupport.post("admin/loan_status", "application_id", id, "status", "Approved");
        home.findViewById(R.id.btn_refresh).performClick();
        // Waiting on the application id line ties the checks below to the refreshed reply rather
        // than to the empty state.
        TestSupport.await(() -> text(home, R.id.tv_latest_app_id).equals("Application ID: " + id));
        TestSupport.settle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.card_latest_loan).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.card_empty_loan).getVisibility());
        assertEquals("Approved", text(home, R.id.tv_latest_status_badge));
        assertEquals("₹50000", text(home, R.id.tv_latest_amount));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_approved_banner).getVisibility());
        // 10.5% a year on 50000 over 12 months, as the screen derives it when the server sends no total.
        assertEquals("₹50000", text(home, R.id.tv_principal_amount));
        // 50000 × 0.105 for one year gives 5250, and 50000 + 5250 = 55250; this is not twelve
        // payments of 4408, which would total 52896.
        assertEquals("+ ₹5250.00", text(home, R.id.tv_total_interest));
        assertEquals("₹55250", text(home, R.id.tv_total_payable));
        assertEquals("Active Loans: 1", text(home, R.id.tv_active_loans_count));
        // A newly approved loan has no payments yet, hence 0 of its 12 months.
        assertEquals("0 / 12", text(home, R.id.tv_emis_paid));

        home.findViewById(R.id.card_latest_loan).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ApprovedLoanActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the card passes this loan's id on to the approved-loan screen.
        assertEquals(id, next.getStringExtra("application_id"));
    }

    @Test
    public void loanDetailsArrivingLastKeepTheServersRepaidAndOutstanding() throws Exception {
        // The details answer waits on this future until the test completes it, so the loans
        // summary is certain to be shown first.
        CompletableFuture<String> details = new CompletableFuture<>();
        backend.answering(path -> path.equals("api/loans/details") ? details.join()
                : path.equals("api/loans") ? "{\"loan_summary\": {\"principal_amount\": \"50000\", \"total_payable\": \"55250\","
                        + " \"repaid_amount\": \"9208\", \"outstanding\": \"46042\", \"emis_paid\": \"2\", \"active_loans\": 2}}"
                : "{}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The summary's repaid figure shows that reply is applied while details is still pending.
        TestSupport.await(() -> text(home, R.id.tv_repaid_amount).equals("₹9208"));

        // The late reply carries no repaid, outstanding or active-loan values; the checks below
        // show it does not overwrite those from the summary, while its own emis_paid text replaces
        // the summary's.
        details.complete("{\"loan_summary\": {\"loan_amount\": \"50000\", \"tenure_months\": \"12\", \"emis_paid\": \"2/12\"}}");
        TestSupport.await(() -> text(home, R.id.tv_emis_paid).equals("2/12"));
        assertEquals("₹9208", text(home, R.id.tv_repaid_amount));
        assertEquals("₹46042", text(home, R.id.tv_outstanding_amount));
        assertEquals("Active Loans: 2", text(home, R.id.tv_active_loans_count));
    }

    @Test
    public void drawerShowsTheUserAndLogsOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.btn_menu).performClick();
        // The drawer slides in as frames are drawn; Robolectric draws none, so the test steps the slide.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Name and phone come from the signed-in user, the phone without any country prefix.
        assertEquals("Asha Verma", ((TextView) drawer.findViewById(R.id.tv_drawer_username)).getText().toString());
        assertEquals("9876543210", ((TextView) drawer.findViewById(R.id.tv_drawer_phone)).getText().toString());

        drawer.findViewById(R.id.menu_drawer_bank_account).performClick();
        assertEquals(AddBankAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Logout must clear the stored session and start email sign-in on a cleared task, leaving
        // no dashboard behind it.
        drawer.findViewById(R.id.menu_drawer_logout).performClick();
        assertFalse(AppPreferences.isLoggedIn(home));
        assertEquals("", AppPreferences.getUserEmail(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginEmailActivity.class.getName(), next.getComponent().getClassName());
        // Masking keeps only the clear-task bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
