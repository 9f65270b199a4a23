/*
 * Shows the profile values saved in AppPreferences along with the stored photo, and offers
 * language change, logout and the bottom tabs. Nothing is fetched from the server here except the
 * photo.
 */
package com.example.zoya;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the signed-in user's stored profile, with language change and logout.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        showText(R.id.tv_username, AppPreferences.getUserName(this));
        showText(R.id.tv_user_email, AppPreferences.getUserEmail(this));
        showText(R.id.tv_phone, AppPreferences.getUserPhone(this));
        showText(R.id.tv_father_name, AppPreferences.getFatherName(this));
        showText(R.id.tv_full_address, AppPreferences.getFullAddress(this));
        showText(R.id.tv_pincode, AppPreferences.getPincode(this));
        ImageView ivProfilePhoto = findViewById(R.id.iv_profile_photo);
        // Loads in the background; with no stored URL nothing is requested and the layout's image
        // remains.
        ApiClient.loadProfileImageIntoView(AppPreferences.getProfileImageUrl(this), ivProfilePhoto);

        findViewById(R.id.item_change_lang).setOnClickListener(v -> {
            Intent intent = new Intent(this, LanguageSelectionActivity.class);
            // The extra is set only on this route to the language screen.
            intent.putExtra("force_show", true);
            startActivity(intent);
        });
        findViewById(R.id.btn_logout).setOnClickListener(v -> NavigationDrawerHelper.logout(this));

        findViewById(R.id.nav_home).setOnClickListener(v -> openTab(HomeActivity.class));
        findViewById(R.id.nav_my_loans).setOnClickListener(v -> openTab(MyLoansActivity.class));
        findViewById(R.id.nav_pay_now).setOnClickListener(v -> openTab(PayNowActivity.class));
        findViewById(R.id.nav_profile).setOnClickListener(v ->
                Toast.makeText(this, R.string.toast_on_profile, Toast.LENGTH_SHORT).show());
    }

    /** Empty stored values leave the layout's text in place. */
    private void showText(int viewId, String value) {
        if (!TextUtils.isEmpty(value)) ((TextView) findViewById(viewId)).setText(value);
    }

    private void openTab(Class<?> target) {
        // This screen finishes when another tab opens, so tabs replace each other and do not pile
        // up in the back stack.
        startActivity(new Intent(this, target));
        finish();
    }
}
