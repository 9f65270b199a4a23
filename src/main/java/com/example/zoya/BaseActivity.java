/*
 * Wraps every subclass's base context with LocaleHelper.onAttach before the activity attaches it.
 */
package com.example.zoya;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
