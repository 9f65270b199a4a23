/*
 * Either sends a returning user past the language step or shows a two-card Hindi/English picker.
 * Unless the force_show extra is true, a finished first launch routes by the AppPreferences login
 * and profile flags and finishes before any layout is set. Otherwise the stored language
 * preselects a card, and card taps change selectedLanguage and restyle both cards. Continue saves
 * the locale, marks first launch done and starts the next screen in a cleared task.
 */
package com.example.zoya;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class LanguageSelectionActivity extends BaseActivity {

    private LinearLayout cardHindi, cardEnglish;
    private TextView tvHindiTitle, tvEnglishTitle;
    private ImageView ivHindiRadio, ivEnglishRadio;
    /**
     * Language code handed to LocaleHelper on Continue; onCreate replaces this "en" default with
     * the stored preference before any tap can read it.
     */
    private String selectedLanguage = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if launched with the force_show flag
        boolean isForceShow = getIntent().getBooleanExtra("force_show", false);

        // Automatic routing: Skip language picking if it's already finished and no force show
        if (!isForceShow && !AppPreferences.isFirstLaunch(this)) {
            // Checked in this order: not logged in goes to login, logged in without a completed
            // profile goes to profile details, otherwise Home.
            if (AppPreferences.isLoggedIn(this)) {
                if (AppPreferences.isProfileCompleted(this)) {
                    startActivity(new Intent(LanguageSelectionActivity.this, HomeActivity.class));
                } else {
                    startActivity(new Intent(LanguageSelectionActivity.this, ProfileDetailsActivity.class));
                }
            } else {
                startActivity(new Intent(LanguageSelectionActivity.this, LoginEmailActivity.class));
            }
            // finish() plus return stops before setContentView, so no view fields are bound and no
            // listeners exist on this path.
            finish();
            return;
        }

        setContentView(R.layout.activity_language_selection);

        cardHindi = findViewById(R.id.card_hindi);
        cardEnglish = findViewById(R.id.card_english);
        tvHindiTitle = findViewById(R.id.tv_hindi_title);
        tvEnglishTitle = findViewById(R.id.tv_english_title);
        ivHindiRadio = findViewById(R.id.iv_hindi_radio);
        ivEnglishRadio = findViewById(R.id.iv_english_radio);
        Button btnContinue = findViewById(R.id.btn_continue);

        // load stored language preference if any
        selectedLanguage = AppPreferences.getSelectedLanguage(this);
        // Only an exact "hi" picks Hindi; any other stored value, null included, falls back to
        // English, so exactly one card is highlighted.
        if ("hi".equals(selectedLanguage)) {
            selectHindi();
        } else {
            selectEnglish();
        }

        // Each tap only updates the selection; nothing is saved until Continue.
        cardHindi.setOnClickListener(v -> selectHindi());
        cardEnglish.setOnClickListener(v -> selectEnglish());

        // The listener reads isForceShow as captured in onCreate, so a forced open routes by the
        // login state seen at tap time, while a first launch always goes to login.
        btnContinue.setOnClickListener(v -> {
            // Save selected language and completed first-launch
            LocaleHelper.setLocale(LanguageSelectionActivity.this, selectedLanguage);
            // Clears the first-launch flag, so the next plain launch takes the automatic routing
            // above instead of showing the picker.
            AppPreferences.setFirstLaunchCompleted(LanguageSelectionActivity.this);

            Intent nextIntent;
            if (isForceShow) {
                // When forced open, return to the authenticated context (Home/Profile) or Login if logged out
                if (AppPreferences.isLoggedIn(LanguageSelectionActivity.this)) {
                    if (AppPreferences.isProfileCompleted(LanguageSelectionActivity.this)) {
                        nextIntent = new Intent(LanguageSelectionActivity.this, HomeActivity.class);
                    } else {
                        nextIntent = new Intent(LanguageSelectionActivity.this, ProfileDetailsActivity.class);
                    }
                } else {
                    nextIntent = new Intent(LanguageSelectionActivity.this, LoginEmailActivity.class);
                }
            } else {
                // First launch flow -> route to Sign in (LoginEmailActivity)
                nextIntent = new Intent(LanguageSelectionActivity.this, LoginEmailActivity.class);
            }

            // NEW_TASK with CLEAR_TASK removes every activity in the task, including a login
            // screen that opened this picker, so Back from the next screen cannot return here.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextIntent);
            finish();
        });
    }

    /**
     * Sets the code and restyles both cards; selectEnglish mirrors it, so adding a language means
     * updating both methods together.
     */
    private void selectHindi() {
        selectedLanguage = "hi";
        cardHindi.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_selected_card));
        tvHindiTitle.setTextColor(ContextCompat.getColor(this, R.color.green_primary));
        ivHindiRadio.setImageResource(R.drawable.ic_check_circle);

        cardEnglish.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_unselected_card));
        tvEnglishTitle.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        ivEnglishRadio.setImageResource(R.drawable.ic_circle_outline);
    }

    private void selectEnglish() {
        selectedLanguage = "en";
        cardEnglish.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_selected_card));
        tvEnglishTitle.setTextColor(ContextCompat.getColor(this, R.color.green_primary));
        ivEnglishRadio.setImageResource(R.drawable.ic_check_circle);

        cardHindi.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_unselected_card));
        tvHindiTitle.setTextColor(ContextCompat.getColor(this, R.color.text_title));
        ivHindiRadio.setImageResource(R.drawable.ic_circle_outline);
    }
}
