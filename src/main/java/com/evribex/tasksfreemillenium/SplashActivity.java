/*
 * Shows a splash screen, then opens MainActivity. On creation it stores default text-size
 * preferences once, sets up the window, and applies the stored background and icon tint. It then
 * opens MainActivity at once when "StartAnimCheckState" is set; otherwise a Handler delivers a
 * delayed message whose callback opens it. A tap on the layout or the back key opens MainActivity
 * early through onBackPressed, which cancels the pending message so only one launch happens.
 */
package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds 0 until onBackPressed has launched MainActivity and 1 afterwards, so repeated taps or
     * back presses start it only once.
     */
    private int navigationState;
    private boolean startAnimCheck;
    /**
     * Created only on the delayed path of onCreate, so it stays null when the activity leaves
     * earlier.
     */
    private Handler handler;

    public SplashActivity() {
        navigationState = 0;
    }

    // Maps the smaller screen side in dp to a text size offset
    private int computeScreenSizeLevel() {
        // Reads the physical pixel size of the display and divides the smaller side by density to
        // get dp, independent of orientation.
        DisplayMetrics displaymetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;
        int smallestWidth = Math.min(screenWidth, screenHeight);
        int k = 0;
        int screenSizeLevel = (int) (smallestWidth / displaymetrics.density);
        // A zero dp size returns offset 0. Otherwise the thresholds add up, for example 320 dp
        // gives -1, 370 gives 0, 411 gives 1 and 900 gives 6.
        if (screenSizeLevel != 0) {
            int i;
            if (screenSizeLevel < 360) {
                i = -1;
            } else {
                i = 0;
            }
            if (screenSizeLevel > 380) {
                i++;
            }
            if (screenSizeLevel > 480) {
                i++;
            }
            if (screenSizeLevel > 580) {
                i++;
            }
            if (screenSizeLevel > 680) {
                i++;
            }
            // Above 880 dp the offset climbs by two at once, so sizes 681 to 880 give 4 and larger
            // ones give 6.
            if (screenSizeLevel > 880) {
                i++;
                i++;
            }
            k = i;
        }
        return k;
    }

    private void saveDefaultSettings(Context context) {
        int i = computeScreenSizeLevel();
        // Both sizes share the offset, so a 411 dp screen (offset 1) stores TitlesSize 7 and
        // TextSize 4.
        PreferenceStore.putInt2(context, "TitlesSize", i + 6);
        PreferenceStore.putInt2(context, "TextSize", i + 3);
        // Stores 3 so the check in onCreate stops reseeding these defaults on later launches.
        PreferenceStore.putInt2(context, "Updated", 3);
    }

    private void onSplashClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        if (navigationState == 0) {
            navigationState = 1;
            if (handler != null) {
                // Removes the delayed message so DelayedStartCallback cannot start MainActivity a
                // second time.
                handler.removeCallbacksAndMessages(null);
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            // The fade transition is only applied when "StartAnimCheckState" is false.
            startAnimCheck = PreferenceStore.getBoolean2(getApplicationContext(), "StartAnimCheckState", false);
            if(!startAnimCheck) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Defaults are written only when the stored "Updated" value is below 3, which includes
            // a first run where it falls back to 0. Any failure is swallowed so the splash still
            // shows.
            int check1 = PreferenceStore.getInt2(getApplicationContext(), "Updated", 0);
            if (check1 < 3) {
                try {
                    saveDefaultSettings(getApplicationContext());
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        Window window;
        window = getWindow();
        // Window feature requests must happen before content is set, so they run ahead of
        // super.onCreate and setContentView. The platform call is tried when the support call
        // throws.
        if (window.getContainer() == null) {
            try {
                supportRequestWindowFeature(1);
            } catch (Exception ignored) {
                try {
                    window.requestFeature(1);
                } catch (Exception ignored2) {
                }
            }
        }
        boolean fullScreenState;
        fullScreenState = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        if(fullScreenState) {
            try {
                ThemeUtils.setLightStatusBar(getWindow(), true);
            } catch (Exception ignored) {
            }
        }
        // Called only after the window feature and status bar changes above have been applied.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.splashscreen);
            if(fullScreenState) {
                ThemeUtils.hideSystemBars(window);
            }
        } catch(Throwable ignored) {
            // If the layout cannot be inflated, the splash is skipped and MainActivity opens at
            // once.
            onBackPressed();
            return;
        }
        TypedArray colors;
        colors = getResources().obtainTypedArray(R.array.BackgroundColor);
        LinearLayout myLayout;
        try {
            myLayout = findViewById(R.id.LayoutSplash);
            myLayout.setOnClickListener(view -> onSplashClick(view));
        } catch(Throwable ignored) {
            onBackPressed();
            return;
        }
        boolean soundMuteCheck;
        soundMuteCheck = PreferenceStore.getBoolean2(getApplicationContext(), "SoundMute", false);
        ImageView header;
        header = null;
        try {
            header = findViewById(R.id.MyHeader);
            // The header image is made visible only when sound is not muted. It stays null if the
            // lookup throws.
            if (!soundMuteCheck) {
                header.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) { }
        int tmpIndex1;
        tmpIndex1 = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        // The last index of the BackgroundColor array selects the wallpaper drawable. Any other
        // stored index, default 13, is looked up in the array and falls back to background_1.
        int backgroundColor = tmpIndex1 == (colors.length() - 1)? R.drawable.background_wallpaper : colors.getResourceId(tmpIndex1, R.drawable.background_1);
        // The typed array is recycled once the resource id has been read. Nothing reads it
        // afterwards.
        colors.recycle();
        myLayout.setBackgroundResource(backgroundColor);
        startAnimCheck = PreferenceStore.getBoolean2(getApplicationContext(), "StartAnimCheckState", false);
        int check;
        check = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);
        // Index 0 leaves the icons untinted. A positive index picks a colour resource from
        // TextColors, falling back to TitlesColors.
        if(check > 0) {
            try {
                TypedArray arr;
                arr = getResources().obtainTypedArray(R.array.TextColors);
                int id = arr.getResourceId(check, R.color.TitlesColors);
                int textColor = androidx.core.content.ContextCompat.getColor(getApplicationContext(), id);
                arr.recycle();
                ImageView changeBackground;
                changeBackground = findViewById(R.id.AppParameters);
                ImageView nightMode;
                nightMode = findViewById(R.id.NightMode);
                ImageView worldClock;
                worldClock = findViewById(R.id.WorldClock);
                ImageView sharedTasks;
                sharedTasks = findViewById(R.id.AppMenu);
                changeBackground.setColorFilter(textColor);
                nightMode.setColorFilter(textColor);
                worldClock.setColorFilter(textColor);
                sharedTasks.setColorFilter(textColor);
                // A null header throws here into the catch. The four icons above have already been
                // tinted, so only the header loses its tint.
                Objects.requireNonNull(header);
                header.setColorFilter(textColor);
            } catch(Throwable ignored) {
            }
        }
        if(startAnimCheck) {
            // With "StartAnimCheckState" set, MainActivity opens at once without a fade and no
            // handler is created.
            onBackPressed();
            return;
        }
        Message msg;
        msg = new Message();
        msg.what = 0;
        Looper looper = Looper.myLooper();
        Objects.requireNonNull(looper);
        Looper looper2 = looper;
        DelayedStartCallback callback = new DelayedStartCallback();
        // Handler on the calling thread's looper, so the callback runs on the same thread as
        // onCreate.
        handler = new Handler(looper2, callback);
        // After 200 ms the callback opens MainActivity with a fade, unless onBackPressed has
        // removed the message first.
        handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onDestroy() {
        // Exceptions from the superclass lifecycle calls here and below are swallowed.
        try {
            super.onDestroy();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception ignored) { }
    }

    private class DelayedStartCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Only messages with what equal to 0 launch MainActivity. Any message is reported as
            // handled.
            if (msg.what == 0) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
            return true;
        }
    }
}
