/*
 * Reads and writes the app's session and profile values in one private SharedPreferences file
 * through static helpers, and each getter supplies a default when its key is absent. Every write
 * uses apply(), so the in-memory value changes at once and the disk write happens in the
 * background. setUserEmail and clearSession are the two places that wipe the profile keys
 * together. Fee UTR entries, the language choice and the first-launch flag are outside both wipes
 * and survive a logout or a change of user.
 */
package com.example.zoya;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPreferences {

    /**
     * Changing this name would make every getter fall back to its default, because existing values
     * stay stored under the old name.
     */
    private static final String PREF_NAME = "max_services_fin_prefs";

    private static final String KEY_IS_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_SELECTED_LANGUAGE = "selected_language";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_IS_PROFILE_COMPLETED = "is_profile_completed";

    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHONE = "user_phone";
    
    private static final String KEY_FATHER_NAME = "father_name";
    private static final String KEY_FULL_ADDRESS = "full_address";
    private static final String KEY_PINCODE = "pincode";
    private static final String KEY_PROFILE_IMAGE_URL = "profile_image_url";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Is First Launch
    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstLaunchCompleted stores false.
        return getPrefs(context).getBoolean(KEY_IS_FIRST_LAUNCH, true);
    }

    public static void setFirstLaunchCompleted(Context context) {
        getPrefs(context).edit().putBoolean(KEY_IS_FIRST_LAUNCH, false).apply();
    }

    // Language Selection
    public static String getSelectedLanguage(Context context) {
        return getPrefs(context).getString(KEY_SELECTED_LANGUAGE, "en");
    }

    public static void setSelectedLanguage(Context context, String lang) {
        getPrefs(context).edit().putString(KEY_SELECTED_LANGUAGE, lang).apply();
    }

    // Auth Status
    public static boolean isLoggedIn(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        getPrefs(context).edit().putBoolean(KEY_IS_LOGGED_IN, loggedIn).apply();
    }

    // Profile Completed Status
    public static boolean isProfileCompleted(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_PROFILE_COMPLETED, false);
    }

    public static void setProfileCompleted(Context context, boolean completed) {
        getPrefs(context).edit().putBoolean(KEY_IS_PROFILE_COMPLETED, completed).apply();
    }

    // User Data
    public static String getUserEmail(Context context) {
        // Returns an empty string, never null, when no email is stored; callers such as the bank
        // account screen test it with TextUtils.isEmpty.
        return getPrefs(context).getString(KEY_USER_EMAIL, "");
    }

    public static void setUserEmail(Context context, String email) {
        if (context == null) return;
        String existing = getUserEmail(context);
        // If the user logs in with a different email than last stored,
        // wipe the entire stale session so the new user always starts fresh.
        if (!existing.equalsIgnoreCase(email)) {
            // The comparison ignores case, so an email that differs only in letter case keeps the
            // profile data but stores the new casing. On a first login the stored value is the
            // empty default, which differs from any non-empty email and so triggers the wipe. The
            // logged-in flag is not touched here.
            getPrefs(context).edit()
                    .putString(KEY_USER_EMAIL, email)
                    .putBoolean(KEY_IS_PROFILE_COMPLETED, false)
                    .remove(KEY_USER_NAME)
                    .remove(KEY_USER_PHONE)
                    .remove(KEY_FATHER_NAME)
                    .remove(KEY_FULL_ADDRESS)
                    .remove(KEY_PINCODE)
                    .remove(KEY_PROFILE_IMAGE_URL)
                    .apply();
        } else {
            getPrefs(context).edit().putString(KEY_USER_EMAIL, email).apply();
        }
    }

    public static String getUserName(Context context) {
        return getPrefs(context).getString(KEY_USER_NAME, "");
    }

    public static void setUserName(Context context, String name) {
        getPrefs(context).edit().putString(KEY_USER_NAME, name).apply();
    }

    public static String getUserPhone(Context context) {
        return getPrefs(context).getString(KEY_USER_PHONE, "");
    }

    public static void setUserPhone(Context context, String phone) {
        getPrefs(context).edit().putString(KEY_USER_PHONE, phone).apply();
    }

    public static String getFatherName(Context context) {
        return getPrefs(context).getString(KEY_FATHER_NAME, "");
    }

    public static void setFatherName(Context context, String fatherName) {
        getPrefs(context).edit().putString(KEY_FATHER_NAME, fatherName).apply();
    }

    public static String getFullAddress(Context context) {
        return getPrefs(context).getString(KEY_FULL_ADDRESS, "");
    }

    public static void setFullAddress(Context context, String address) {
        getPrefs(context).edit().putString(KEY_FULL_ADDRESS, address).apply();
    }

    public static String getPincode(Context context) {
        return getPrefs(context).getString(KEY_PINCODE, "");
    }

    public static void setPincode(Context context, String pincode) {
        getPrefs(context).edit().putString(KEY_PINCODE, pincode).apply();
    }

    public static String getProfileImageUrl(Context context) {
        return getPrefs(context).getString(KEY_PROFILE_IMAGE_URL, "");
    }

    public static void setProfileImageUrl(Context context, String imageUrl) {
        if (context == null) return;
        getPrefs(context).edit().putString(KEY_PROFILE_IMAGE_URL, imageUrl).apply();
    }

    // Submitted fee UTR, stored per application id
    public static void setFeeSubmittedUtr(Context context, String appId, String utr) {
        if (context == null || TextUtils.isEmpty(appId)) return;
        // Keys are built per application id; for example, appId 42 is stored under fee_utr_42. A
        // null or empty id makes both methods do nothing, and the getter then returns an empty
        // string.
        getPrefs(context).edit().putString("fee_utr_" + appId, utr).apply();
    }

    public static String getFeeSubmittedUtr(Context context, String appId) {
        if (context == null || TextUtils.isEmpty(appId)) return "";
        return getPrefs(context).getString("fee_utr_" + appId, "");
    }

    // Logout / Clear session
    public static void clearSession(Context context) {
        if (context == null) return;
        // Leaves the language, first-launch and fee UTR keys in place. Both flags are set to false
        // rather than removed, which reads the same as their getter defaults.
        getPrefs(context).edit()
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .putBoolean(KEY_IS_PROFILE_COMPLETED, false)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_PHONE)
                .remove(KEY_FATHER_NAME)
                .remove(KEY_FULL_ADDRESS)
                .remove(KEY_PINCODE)
                .remove(KEY_PROFILE_IMAGE_URL)
                .apply();
    }
}
