/*
 * Walks the three-step loan application: personal details prefilled from the stored profile, five
 * KYC photo uploads, then amount and tenure, with validation holding each step and a declaration
 * gating submission. The submitted application is then read back from the server to check amount,
 * tenure, EMI, father's name, default purpose and all five document URLs. A second test recreates
 * the screen while a photo picker is open and checks the result still reaches its slot.
 */
package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyLoanActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();

    @Before
    public void setUp() throws Exception {
        // Stored with its country prefix so step 1 can be seen stripping it.
        AppPreferences.setUserPhone(TestSupport.context(), "+91 9876543210");
    }

    private static boolean shown(ApplyLoanActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void applicationGoesThroughThreeStepsToTheServer() throws Exception {
        ApplyLoanActivity activity = Robolectric.buildActivity(ApplyLoanActivity.class).setup().get();
        // Step 1 is prefilled from the stored profile, the +91 taken off the phone.
        assertEquals("9876543210", text(activity, R.id.et_mobile_number));
        EditText name = activity.findViewById(R.id.et_full_name);
        // Clearing the prefilled name makes the next click fail validation and keep step 1 on
        // screen.
        name.setText("");
        activity.findViewById(R.id.btn_bottom_action).performClick();
        assertEquals("Please enter full name", name.getError().toString());
        assertTrue(shown(activity, R.id.layout_step_1));

        name.setText("Asha Verma");
        ((EditText) activity.findViewById(R.id.et_father_name)).setText("Ravi Verma");
        activity.findViewById(R.id.btn_bottom_action).performClick();
        assertTrue(shown(activity, R.id.layout_step_2));
        assertEquals("KYC Documents", text(activity, R.id.tv_screen_title));

        // Each pair is a card to tap and the status view that must read Uploaded once an image is
        // picked for it.
        int[][] cards = {{R.id.card_aadhaar_front, R.id.tv_aadhaar_front_status}, {R.id.card_aadhaar_back, R.id.tv_aadhaar_back_status},
                {R.id.card_pan, R.id.tv_pan_status}, {R.id.card_passbook, R.id.tv_passbook_status}, {R.id.card_selfie, R.id.tv_selfie_status}};
        for (int[] card : cards) {
            activity.findViewById(card[0]).performClick();
            TestSupport.pickImage(activity);
            assertEquals("Uploaded", text(activity, card[1]));
        }
        activity.findViewById(R.id.btn_bottom_action).performClick();
        assertTrue(shown(activity, R.id.layout_step_3));

        ((EditText) activity.findViewById(R.id.et_loan_amount)).setText("100000");
        activity.findViewById(R.id.btn_tenure_24).performClick();
        // The asserted 4638 is the level monthly payment for 100000 over 24 months at 0.875% a
        // month: 100000 × 0.00875 × 1.00875^24 / (1.00875^24 − 1) ≈ 4637.7, rounded up.
        assertEquals("₹4638 / month", text(activity, R.id.tv_estimated_emi));
        assertEquals("24 Months", text(activity, R.id.tv_tenure_badge));

        // Back steps down one step at a time.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(shown(activity, R.id.layout_step_2));
        // Goes forward again, so the following click is the submit action on the last step.
        activity.findViewById(R.id.btn_bottom_action).performClick();

        activity.findViewById(R.id.btn_bottom_action).performClick();
        assertEquals("Please accept the declaration before submitting.", ShadowToast.getTextOfLatestToast());
        // No dialog at all shows the unchecked declaration stopped the submission before any
        // request was made.
        assertNull(ShadowDialog.getLatestDialog());

        ((CheckBox) activity.findViewById(R.id.cb_declaration)).setChecked(true);
        activity.findViewById(R.id.btn_bottom_action).performClick();
        // The dialog appears only once the server has answered; its application id is then used to
        // fetch the stored record.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String id = text(dialog.getWindow().getDecorView(), R.id.tv_dialog_app_id);
        assertEquals("Amount: ₹100000 (24 Months)", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_app_details));

        JSONObject details = TestSupport.post("api/loans/details", "email", EMAIL, "application_id", id);
        JSONObject loan = details.getJSONObject("loan_summary");
        assertEquals("100000", loan.getString("loan_amount"));
        assertEquals("24", loan.getString("tenure_months"));
        assertEquals("4638", loan.getString("monthly_emi"));
        assertEquals("Ravi Verma", loan.getString("father_name"));
        // The test never picks a purpose, so this is the value sent when none is chosen.
        assertEquals("Personal Need", loan.getString("loan_purpose"));
        JSONObject documents = details.getJSONObject("uploaded_documents");
        for (String document : new String[]{"aadhaar_front", "aadhaar_back", "pan_card", "passbook", "selfie"}) {
            assertFalse(documents.getString(document + "_url").isEmpty());
        }
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedLandsInItsSlot() throws Exception {
        ActivityController<ApplyLoanActivity> controller = Robolectric.buildActivity(ApplyLoanActivity.class).setup();
        ApplyLoanActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_father_name)).setText("Ravi Verma");
        // Only the father's name is typed, so the rest of step 1 comes from the signed-in profile
        // and this click moves on to the documents step.
        activity.findViewById(R.id.btn_bottom_action).performClick();
        activity.findViewById(R.id.card_pan).performClick();
        // The request code the screen launched the picker with; the recreated instance must accept
        // a result carrying it.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;

        // The camera or gallery is in front while the screen is rotated.
        ApplyLoanActivity recreated = controller.recreate().get();
        // The result goes to the new instance, not the one that launched the picker, as it does
        // after a rotation.
        shadowOf(recreated).callOnActivityResult(requestCode, Activity.RESULT_OK, TestSupport.image(recreated));
        assertEquals("Uploaded", text(recreated, R.id.tv_pan_status));
    }
}
