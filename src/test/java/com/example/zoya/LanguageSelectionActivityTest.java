/*
 * Covers the language picker at app start: on first launch it shows English selected, saves the
 * chosen language, marks first launch done and opens email sign-in in that language; on later
 * launches it passes straight through; reopened with force_show for a signed-in user, it returns
 * to home in the newly chosen language. Locale checks build the next screen from the very intent
 * the picker started.
 */
package com.example.zoya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {

    /**
     * Reads the drawable resource Robolectric recorded the image as created from; a selected row
     * shows ic_check_circle, an unselected one ic_circle_outline.
     */
    private static int shownIcon(LanguageSelectionActivity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** Whether a view on the activity's screen shows exactly this text. */
    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches from the window's decor view, so any view on screen can match.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void firstLaunchChoosesHindiAndGoesToSignInInHindi() {
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        // With nothing stored yet, English starts selected.
        assertEquals(R.drawable.ic_check_circle, shownIcon(activity, R.id.iv_english_radio));
        assertEquals(R.drawable.ic_circle_outline, shownIcon(activity, R.id.iv_hindi_radio));

        activity.findViewById(R.id.card_hindi).performClick();
        assertEquals(R.drawable.ic_check_circle, shownIcon(activity, R.id.iv_hindi_radio));
        activity.findViewById(R.id.btn_continue).performClick();

        assertEquals("hi", AppPreferences.getSelectedLanguage(activity));
        assertFalse(AppPreferences.isFirstLaunch(activity));
        // The picker finishes itself, so it does not stay behind the sign-in screen.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginEmailActivity.class.getName(), next.getComponent().getClassName());
        // Building sign-in from the started intent checks the locale the new screen really runs
        // with, not only the stored preference.
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class, next).setup().get();
        assertEquals("hi", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The Hindi sign-in heading being on screen shows resources resolved in Hindi.
        assertTrue(shows(login, "अपने ईमेल से साइन इन करें"));
    }

    @Test
    public void laterLaunchSkipsThePicker() {
        // With first launch already marked done, the picker should never offer its choices.
        AppPreferences.setFirstLaunchCompleted(TestSupport.context());
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // No Hindi card is found, so the picker finished without putting its layout on screen.
        assertNull(activity.findViewById(R.id.card_hindi));
        assertEquals(LoginEmailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedOpenSwitchesASignedInUserBackToEnglishAndReturnsHome() {
        // Picks Hindi the normal way first, so the forced reopening starts from a stored,
        // non-default choice.
        LanguageSelectionActivity first = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        first.findViewById(R.id.card_hindi).performClick();
        first.findViewById(R.id.btn_continue).performClick();
        TestSupport.signedIn(TestSupport.EMAIL, "Asha", "9876543210");
        // force_show brings the picker up even though first launch is already done.
        Intent intent = new Intent(TestSupport.context(), LanguageSelectionActivity.class).putExtra("force_show", true);
        LanguageSelectionActivity activity = Robolectric.buildActivity(LanguageSelectionActivity.class, intent).setup().get();
        // The stored Hindi choice is shown selected instead of the English default.
        assertEquals(R.drawable.ic_check_circle, shownIcon(activity, R.id.iv_hindi_radio));
        activity.findViewById(R.id.card_english).performClick();
        activity.findViewById(R.id.btn_continue).performClick();

        assertEquals("en", AppPreferences.getSelectedLanguage(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // With a user signed in, continuing leads to home rather than to sign-in.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("en", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(home, "My Loan Portfolio"));
    }
}
