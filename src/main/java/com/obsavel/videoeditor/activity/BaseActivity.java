/*
 * Applies the saved language before super.onCreate, so views and resources created during setup
 * already use it; subclasses get this by extending it.
 */
package com.obsavel.videoeditor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obsavel.videoeditor.tool.LanguageHelper;

/**
 * Base of the editor's screens: applies the saved UI language before the screen is built.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageHelper.applySavedLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
