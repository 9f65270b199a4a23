/*
 * Connects the shared side drawer's rows to their screens and to logout, and owns the logout
 * sequence that ProfileActivity also calls. Rows missing from the layout are skipped, so one
 * helper serves every screen that includes the drawer.
 */
package com.example.zoya;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Wires the side drawer that Home, My Loans and Pay Now include (nav_drawer_content).
 */
public class NavigationDrawerHelper {

    public static void setupDrawer(Activity activity, DrawerLayout drawerLayout, ImageButton btnMenu) {
        // With no drawer in the layout nothing is wired, not even the menu button.
        if (drawerLayout == null) return;
        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        }
        setRow(activity, drawerLayout, R.id.menu_drawer_home, HomeActivity.class);
        setRow(activity, drawerLayout, R.id.menu_drawer_apply_loan, ApplyLoanActivity.class);
        setRow(activity, drawerLayout, R.id.menu_drawer_bank_account, AddBankAccountActivity.class);
        View logout = drawerLayout.findViewById(R.id.menu_drawer_logout);
        if (logout != null) {
            logout.setOnClickListener(v -> {
                // The drawer closes before leaving, so it is not still open when the user comes
                // back to this screen.
                drawerLayout.closeDrawer(GravityCompat.START);
                logout(activity);
            });
        }
    }

    /** Clears the session and opens the email sign-in as a new task. */
    static void logout(Activity activity) {
        AppPreferences.clearSession(activity);
        Intent intent = new Intent(activity, LoginEmailActivity.class);
        // The two flags empty the back stack, so Back from sign-in cannot return to a signed-in
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void setRow(Activity activity, DrawerLayout drawerLayout, int rowId, Class<?> target) {
        View row = drawerLayout.findViewById(rowId);
        if (row == null) return;
        row.setOnClickListener(v -> {
            // The opened screen goes on top of this one, which stays in the back stack.
            drawerLayout.closeDrawer(GravityCompat.START);
            activity.startActivity(new Intent(activity, target));
        });
    }
}
