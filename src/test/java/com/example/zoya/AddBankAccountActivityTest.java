/*
 * Drives the bank-account screen against a signed-in test backend: two saves are refused by field
 * validation, a third with a passbook photo finishes the screen, the stored record is read back
 * from the server, and a new screen must open prefilled from it. Each step relies on the one
 * before, since the prefill only exists because the save reached the server.
 */
package com.example.zoya;

import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddBankAccountActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();

    private static EditText field(AddBankAccountActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void validAccountIsSavedAndPrefilledNextTime() throws Exception {
        AddBankAccountActivity activity = Robolectric.buildActivity(AddBankAccountActivity.class).setup().get();
        TestSupport.settle();
        field(activity, R.id.et_account_holder_name).setText("Asha Verma");
        field(activity, R.id.et_account_number).setText("123456789012");
        // Differs from the account number only in its last digit, so the first save must stop on
        // the mismatch error.
        field(activity, R.id.et_confirm_account_number).setText("123456789013");
        field(activity, R.id.et_ifsc_code).setText("SBIN0001234");
        activity.findViewById(R.id.btn_save_bank).performClick();
        assertEquals("Account numbers do not match", field(activity, R.id.et_confirm_account_number).getError().toString());

        field(activity, R.id.et_confirm_account_number).setText("123456789012");
        // Now the numbers match, and a seven-character code fails the eleven-character IFSC check;
        // the screen staying open shows nothing was saved.
        field(activity, R.id.et_ifsc_code).setText("SBIN001");
        activity.findViewById(R.id.btn_save_bank).performClick();
        assertEquals("Please enter valid 11-character IFSC code", field(activity, R.id.et_ifsc_code).getError().toString());
        assertFalse(activity.isFinishing());

        field(activity, R.id.et_ifsc_code).setText("SBIN0001234");
        activity.findViewById(R.id.btn_upload_passbook).performClick();
        TestSupport.pickImage(activity);
        assertEquals("Passbook photo attached", ((TextView) activity.findViewById(R.id.tv_passbook_label)).getText().toString());
        activity.findViewById(R.id.btn_save_bank).performClick();
        // The screen finishes only after saving, so waiting on isFinishing waits for the server
        // round trip.
        TestSupport.await(activity::isFinishing);

        JSONObject saved = TestSupport.post("api/bank_account", "email", EMAIL).getJSONObject("data");
        assertEquals("123456789012", saved.getString("account_number"));
        assertTrue(saved.getString("passbook_image_url").startsWith("uploads/"));

        // A new instance has no typed state, so whatever it shows came from the saved record;
        // waiting on the holder name lets that load finish before the other fields are read.
        AddBankAccountActivity again = Robolectric.buildActivity(AddBankAccountActivity.class).setup().get();
        TestSupport.await(() -> field(again, R.id.et_account_holder_name).getText().toString().equals("Asha Verma"));
        assertEquals("123456789012", field(again, R.id.et_confirm_account_number).getText().toString());
        assertEquals("SBIN0001234", field(again, R.id.et_ifsc_code).getText().toString());
        assertEquals("Saved passbook photo", ((TextView) again.findViewById(R.id.tv_passbook_label)).getText().toString());
    }
}
