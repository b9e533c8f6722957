/*
 * Shows a splash screen built in code and leads to AlbumActivity. A stored is_agreed_policy flag
 * picks the path. When it is set, the gallery opens after a 2-second delay. When it is not, a
 * Start button and an underlined terms line that opens the terms page in a browser are placed at
 * the bottom; pressing Start stores the flag and opens the gallery at once. The delayed start is
 * removed in onStop and posted again in onRestart, so the 2-second wait restarts whenever the
 * screen returns.
 */
package com.obsavel.album.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends ActionBarActivity {
    private SharedPreferences sharedPreferences;
    /**
     * Posts delayedStart on the main thread; onStop removes it.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            // back within the two seconds has left the app: the gallery is not opened
            if (!isFinishing()) {
                startActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout rootLayout = new LinearLayout(this);
        // The background is looked up by name; if the drawable is missing the identifier is 0 and
        // getDrawable throws Resources.NotFoundException.
        rootLayout.setBackgroundDrawable(getResources().getDrawable(getResources().getIdentifier("splashscreen_bg", "drawable", getPackageName())));
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity places the button and the text at the foot of the screen.
        rootLayout.setGravity(Gravity.BOTTOM);

        Button buttonStart = new Button(this);
        // Sizes and margins are raw pixels, not scaled for density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(400, 120);
        params.setMargins(15, 15, 15, 15);
        params.gravity = Gravity.CENTER;
        buttonStart.setLayoutParams(params);
        buttonStart.setTextSize(14f);
        buttonStart.setText("START");
        buttonStart.setTextColor(Color.parseColor("#FFFFFF"));
        buttonStart.setGravity(Gravity.CENTER);
        buttonStart.setBackgroundDrawable(makeSelector());



        TextView textView = new TextView(this);

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParam.setMargins(15, 15, 15, 15);
        textView.setLayoutParams(textLayoutParam);
        textView.setPadding(0, 10, 0, 10);
        textView.setTextColor(Color.parseColor("#04af60"));
        textView.setTextSize(12f);
        textView.setGravity(Gravity.CENTER);
        Spannable wordtoSpan = new SpannableString("By proceeding, you agree to the Terms of Service");
        // The underline covers the whole sentence so it reads as a link.
        wordtoSpan.setSpan(new UnderlineSpan(), 0, wordtoSpan.length(), 0);
        textView.setText(wordtoSpan);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-terms.example/"));
                startActivity(browserIntent);
            }
        });
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity();
            }
        });

        // Users who have agreed never see the button; the layout holds only the background.
        if (sharedPreferences.getBoolean("is_agreed_policy", false)) {
            handler.postDelayed(delayedStart, 2000);
        } else {
            // The indexes keep the button above the terms line.
            rootLayout.addView(buttonStart, 0);
            rootLayout.addView(textView, 1);
        }



        setContentView(rootLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-arms the wait removed in onStop, only for users who have agreed; the button path
        // needs no timer.
        if (sharedPreferences.getBoolean("is_agreed_policy", false)) {
            handler.postDelayed(delayedStart, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // back may only move the task behind (Android 12 on): the wait starts again on return
        handler.removeCallbacks(delayedStart);
    }

    /**
     * Background for the Start button: one color while pressed and another in every other state,
     * fading over 400 ms when a state is left. The empty state set matches everything, so it must
     * stay after the pressed entry.
     */
    public static StateListDrawable makeSelector() {
        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(400);
        res.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#035d33")));
        res.addState(new int[] {}, new ColorDrawable(Color.parseColor("#04af60")));
        return res;
    }

    /**
     * Stores the agreement before opening the gallery so later launches take the delayed path, and
     * finishes so back from the gallery does not return here. The inner call resolves to
     * Activity.startActivity(Intent), not to this no-argument method.
     */
    private void startActivity() {
        sharedPreferences.edit().putBoolean("is_agreed_policy", true).apply();
        startActivity(new Intent(this, AlbumActivity.class));
        finish();
    }
}
