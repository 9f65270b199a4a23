package com.example.zoya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {

    private static int shownIcon(LanguageSelectionActivity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstLaunchChoosesHindiAndGoesToSignInInHindi() {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        assertEquals(R.drawable.ic_check_circle, shownIcon(activity, R.id.iv_english_radio));
        assertEquals(R.drawable.ic_circle_outline, shownIcon(activity, R.id.iv_hindi_radio));

        activity.findViewById(R.id.card_hindi).performClick();
        assertEquals(R.drawable.ic_check_circle, shownIcon(activity, R.id.iv_hindi_radio));
        activity.findViewById(R.id.btn_continue).performClick();

        assertEquals("hi", AppPreferences.getSelectedLanguage(activity));
        assertFalse(AppPreferences.isFirstLaunch(activity));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginEmailActivity.class.getName(), next.getComponent().getClassName());
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class, next).setup().get();
        assertEquals("hi", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void laterLaunchSkipsThePicker() {
        AppPreferences.setFirstLaunchCompleted(TestSupport.context());
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.card_hindi));
        assertEquals(LoginEmailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedOpenReturnsASignedInUserHome() {
        TestSupport.signedIn(TestSupport.EMAIL, "Asha", "9876543210");
        Intent intent = new Intent(TestSupport.context(), LanguageSelectionActivity.class).putExtra("force_show", true);
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
