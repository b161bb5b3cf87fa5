/*
 * Static helpers for theming and window handling. They map preference indices to fonts and item
 * background styles, show or hide system bars, read screen size, rotation and locale, check
 * notification state, add and remove a RemoteViews-based overlay window, and tint a NumberPicker.
 * Most methods branch on Build.VERSION.SDK_INT, using WindowInsetsController and WindowMetrics
 * from R onward and older flags or Display calls before that. Many wrap their work in catch-all
 * blocks, so failures are swallowed and the method returns normally or with a fallback value. The
 * class keeps no state of its own; showOverlay and removeOverlay act as a pair on the same
 * ViewGroup.
 */
package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Objects;

class ThemeUtils {

    //returns check / uncheck color states
    static ColorStateList createCheckedColorStateList(int checkedColor, int uncheckedColor) {
        // The first state matches unchecked and the second checked, and colors are listed in the
        // same order, so uncheckedColor is shown when unchecked; swapping either array changes which
        // color appears.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked }  // checked
        };

        int[] colors = new int[] {
                uncheckedColor,
                checkedColor
        };
        return new ColorStateList(states, colors);
    }

    //load user fonts
    public static Typeface loadFont(int itemFont, Context context, String[] arrayUserFonts) {
        Typeface font;
        String currentFont;

        // Index 0 gives serif and 1 gives sans-serif. Any other index is a position in
        // arrayUserFonts whose entry is resolved as a font resource name in this package; for
        // example, index 3 loads the font named by arrayUserFonts[3].
        switch (itemFont) {

            case 0:
                font = Typeface.SERIF;
                break;

            case 1:
                font = Typeface.SANS_SERIF;
                break;

            default:
                try {
                    currentFont = arrayUserFonts[itemFont];
                } catch (Exception e) {
                    // An out-of-range index or a null array leaves the name null here, instead of
                    // throwing out of the method.
                    currentFont = null;
                }

                try {
                    // getIdentifier returns 0 when no font of that name exists. Any exception from
                    // the lookup or the load, such as a missing resource, drops to the sans-serif
                    // fallback below.
                    return ResourcesCompat.getFont(context, context.getResources()
                            .getIdentifier(currentFont, "font", context.getPackageName()));
                } catch (Exception e) {
                    font = Typeface.SANS_SERIF;
                }
        }
        return font;
    }

    //show system bars
    static void showSystemBars(Window window) {
        try {
            // From R the insets controller shows both status and navigation bars. Earlier, only
            // FLAG_FULLSCREEN is cleared, which undoes the status-bar hiding done by
            // hideSystemBars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Throwable e) { /* ignore */ }
    }

    //get locale
    static String getLocaleName() {
        String locale;
        // Reads the system-wide configuration, not the app context's, so a locale applied through
        // LocaleContextWrapper is not reflected here.
        final Configuration sys = Resources.getSystem().getConfiguration();
        final Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = sys.getLocales().get(0);
        } else {
            currentLocale = sys.locale;
        }

        locale = currentLocale.getLanguage();
        String country = currentLocale.getCountry();
        // The country is appended only when present; for example, "en" with "US" gives "en_US",
        // while "de" with no country stays "de".
        if (country.length() > 0) locale = locale + '_' + country;

        return locale;
    }

    //item background style
    static int getItemBackgroundStyle(int itemDrawable) {
        int newStyle;

        // Indices 1 to 21 map to the style with the same number, except 11, which has no case.
        // Index 11, 0, negatives and anything above 21 all get ItemBackground11 through the
        // default branch.
        switch (itemDrawable) {

            case 1:
                newStyle = R.style.ItemBackground1;
                break;

            case 2:
                newStyle = R.style.ItemBackground2;
                break;

            case 3:
                newStyle = R.style.ItemBackground3;
                break;

            case 4:
                newStyle = R.style.ItemBackground4;
                break;

            case 5:
                newStyle = R.style.ItemBackground5;
                break;

            case 6:
                newStyle = R.style.ItemBackground6;
                break;

            case 7:
                newStyle = R.style.ItemBackground7;
                break;

            case 8:
                newStyle = R.style.ItemBackground8;
                break;

            case 9:
                newStyle = R.style.ItemBackground9;
                break;

            case 10:
                newStyle = R.style.ItemBackground10;
                break;

            case 12:
                newStyle = R.style.ItemBackground12;
                break;

            case 13:
                newStyle = R.style.ItemBackground13;
                break;

            case 14:
                newStyle = R.style.ItemBackground14;
                break;

            case 15:
                newStyle = R.style.ItemBackground15;
                break;

            case 16:
                newStyle = R.style.ItemBackground16;
                break;

            case 17:
                newStyle = R.style.ItemBackground17;
                break;

            case 18:
                newStyle = R.style.ItemBackground18;
                break;

            case 19:
                newStyle = R.style.ItemBackground19;
                break;

            case 20:
                newStyle = R.style.ItemBackground20;
                break;

            case 21:
                newStyle = R.style.ItemBackground21;
                break;

            default:
                newStyle = R.style.ItemBackground11;
        }
        return newStyle;
    }


    //device rotation
    static int getDisplayRotation(WindowManager wm, Activity activity) {
        Display display = null;
        try {
            // From R the Activity's own display is used; earlier, the WindowManager's default
            // display. A failure on either path leaves display null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = activity.getDisplay();
            } else {
                try {display = wm.getDefaultDisplay();}
                catch (Exception ignored) {}
            }
        } catch (Throwable ignored) { }
        // A null display throws NullPointerException here, so callers get an exception instead of
        // a rotation value.
        Objects.requireNonNull(display);
        return display.getRotation();
    }

    //screen size
    public static int getScreenSize(Activity activity, boolean mWidth) {

        // From R, the result is the window bounds minus system-bar insets, counted whether or not
        // the bars are visible. For example, a bounds height of 2400 with top inset 80 and bottom
        // inset 48 gives 2272.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            Rect bounds = metrics.getBounds();
            return mWidth ? bounds.width() - insets.left - insets.right
                    : bounds.height() - insets.top - insets.bottom;

        } else {

            // Before R, the default display's metrics are returned as reported; this branch
            // subtracts no insets.
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;
            int screenHeight = outMetrics.heightPixels;
            return mWidth ? screenWidth : screenHeight;
        }
    }


    static int getOverlayWindowType() {
        int overlayType;
        // From O, overlay windows must use TYPE_APPLICATION_OVERLAY; TYPE_SYSTEM_ALERT serves
        // older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return overlayType;
    }

    //check if night mode activities are running
    static boolean isNightModeEnabled() {
        boolean night = false;
        try {
            // The two activities' static flags are ORed, so the result is true while either flag
            // is set.
            night |= NightModeActivity.resumed;
            night |= MainActivity.AppState.active;
        } catch (Exception e) { /* ignored */ }
        return night;
    }

    @SuppressLint("ObsoleteSdkInt")
    static boolean areNotificationsEnabled(final Context context, final String channelId) {
        try {
            // From O, the app-wide switch is checked first. If it is on, a channel with importance
            // NONE makes the result false, while an unknown channel id (null channel) keeps the
            // app-wide answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                @SuppressLint("InlinedApi")
                boolean areEnabled = manager.areNotificationsEnabled();
                if (areEnabled) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel(channelId);
                    if (mChannel != null) {
                        areEnabled = mChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    }
                }
                return areEnabled;
            } else {
                final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                return manager.areNotificationsEnabled();
            }
        } catch (final Throwable t) {
            // Any failure reports notifications as enabled, so callers do not prompt or skip work
            // because of an error.
            return true;
        }
    }


    //show overlay view
    @TargetApi(Build.VERSION_CODES.M)
    static boolean showOverlay(Context context, ViewGroup mView, RemoteViews views, boolean hidden) {
        // The overlay is added only on M or later, with overlay permission granted and the
        // keyguard not locked. Otherwise nothing is added and hidden is returned as passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(context)
                && !((KeyguardManager) (context).getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {

            int overlayType = ThemeUtils.getOverlayWindowType();

            // Not focusable and not touch-modal, so key input and touches outside the overlay
            // reach the windows beneath it. KEEP_SCREEN_ON holds the display on while the overlay
            // is attached.
            WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );

            params1.gravity = Gravity.TOP;
            // Reset so the method returns false once the view has been added.
            hidden = false;
            final WindowManager     wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            views.apply(context, mView);
            mView.addView(views.apply(context, mView));

            // mView must not already be attached; WindowManager throws IllegalStateException when
            // the same view is added twice, so removeOverlay has to run between shows.
            wm.addView(mView, params1);

        }
        return hidden;
    }

    //remove overlay view
    static void removeOverlay(Context context, ViewGroup mView) {
        try {
            if (mView != null) {
                final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Only a shown view is removed, so a repeated call after removal does nothing.
                // removeViewImmediate detaches the view synchronously rather than on a later pass.
                if (mView.isShown()) wm.removeViewImmediate(mView);
            }
        } catch (Throwable ignored) {}
    }

    //hide system bars
    static void hideSystemBars(Window window) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowInsetsController insetsController = window.getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    // This behavior lets a swipe reveal the bars briefly while they stay hidden by
                    // default.
                    insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                // Before R, FLAG_FULLSCREEN hides only the status bar; the navigation bar stays
                // visible.
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
        }
        catch (Throwable ignored) {}
    }

    //set fullscreen or stable layout system UI flags
    static void setLightStatusBar(Window window, boolean darkThemeSelected) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // Takes effect only from API 19 up to, but not including, R; on R and later the call
            // does nothing. A dark theme gets a fullscreen layout that also hides the status bar,
            // while a light theme gets only a stable layout.
            if (sdk >= Build.VERSION_CODES.KITKAT) {
                if (sdk < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(darkThemeSelected ?
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN :
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        } catch (Exception ignored) {}
    }

    //set immersive mode
    static void setImmersiveMode(Window window) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.KITKAT) {
                // Same API range as setLightStatusBar. The flags lay content out under both bars
                // and hide them. IMMERSIVE keeps them hidden until the user swipes from an edge,
                // which clears these flags, so the method must be called again to re-hide the
                // bars.
                if (sdk < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            }
        } catch (Throwable ignored) { }
    }



    //tint numpicker
    static void tintNumberPicker(NumberPicker np, final int colour) {
        final int count = np.getChildCount();

        // Each EditText child gets the colour; the reflective steps inside the same try then
        // recolour the wheel paint and replace the divider.
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    ((EditText) child).setTextColor(colour);
                    np.invalidate();
                    final String tag = "mSelectorWheelPaint";
                    // getDeclaredField searches only the runtime class. For a NumberPicker
                    // subclass, or if the field is absent, the lookup throws, and only the text
                    // colour set above remains for that child.
                    final Field selectorWheelPaintField = np.getClass()
                            .getDeclaredField(tag);
                    final boolean paintAccessible = selectorWheelPaintField.isAccessible();
                    selectorWheelPaintField.setAccessible(true);
                    final Object paintObj = selectorWheelPaintField.get(np);
                    Objects.requireNonNull(paintObj);
                    ((Paint) paintObj).setColor(colour);
                    // Restores the field's previous accessibility after the paint is recoloured.
                    selectorWheelPaintField.setAccessible(paintAccessible);
                    np.invalidate();

                    // Divider
                    final String tag2 = "mSelectionDivider";
                    final Field dividerField = np.getClass().getDeclaredField(tag2);
                    final boolean dividerAccessible = dividerField.isAccessible();
                    dividerField.setAccessible(true);
                    // The divider gets this fixed colour, not the colour argument.
                    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#1AFFFFFF"));
                    dividerField.set(np, colorDrawable);
                    dividerField.setAccessible(dividerAccessible);
                    np.invalidate();

                } catch (final Exception ignored) {
                }
            }
        }
    }


}
