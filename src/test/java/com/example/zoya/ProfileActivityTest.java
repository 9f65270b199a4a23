package com.example.zoya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsTheStoredProfileChangesLanguageAndLogsOut() {
        TestSupport.signedIn(TestSupport.EMAIL, "Asha Verma", "9876543210");
        AppPreferences.setFatherName(TestSupport.context(), "Ravi Verma");
        AppPreferences.setPincode(TestSupport.context(), "411001");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Asha Verma", ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
        assertEquals(TestSupport.EMAIL, ((TextView) profile.findViewById(R.id.tv_user_email)).getText().toString());
        assertEquals("Ravi Verma", ((TextView) profile.findViewById(R.id.tv_father_name)).getText().toString());
        assertEquals("411001", ((TextView) profile.findViewById(R.id.tv_pincode)).getText().toString());

        profile.findViewById(R.id.item_change_lang).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("force_show", false));

        profile.findViewById(R.id.btn_logout).performClick();
        assertFalse(AppPreferences.isLoggedIn(profile));
        assertFalse(AppPreferences.isProfileCompleted(profile));
        assertEquals(LoginEmailActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
