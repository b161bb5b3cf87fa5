/*
 * Shows the user's guide screen and restyles it from stored preferences. onCreate reads each
 * setting through PreferenceStore and turns the stored indices into background, size and colour
 * resources. It then styles the page title and the headings Text24 and Text36 through
 * applyTitleStyle, and the seventeen body texts through applyTextSize, applyTextColor and
 * applyTypeface. Those helpers read the view fields and textColorRes, so they work only after
 * onCreate has set them. The locale is applied in attachBaseContext before onCreate, and both exit
 * routes share one animation.
 */
package com.evribex.tasksfreemillenium;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.splitcompat.SplitCompat;

public class UsersGuideActivity extends AppCompatActivity {

    /**
     * Page title; only its typeface and shadow are changed here, never its colour or size.
     */
    private TextView guideTitleView;
    /**
     * Text24 and Text36 are headings styled by applyTitleStyle; the other textNN fields are body
     * text handled by the three apply helpers.
     */
    private TextView text24View;
    private TextView text25View;
    private TextView text26View;
    private TextView text27View;
    private TextView text28View;
    private TextView text29View;
    private TextView text30View;
    private TextView text31View;
    private TextView text32View;
    private TextView text33View;
    private TextView text34View;
    private TextView text36View;
    private TextView text37View;
    private TextView text38View;
    private TextView text39View;
    private TextView text40View;
    private TextView text41View;
    private TextView text42View;
    private TextView text43View;
    /**
     * Holds a colour resource id, not a resolved colour, so applyTextColor resolves it for each
     * view.
     */
    private int textColorRes;
    

    /**
     * Text24 and Text36 are left out because they take the title colour instead.
     */
    private void applyTextColor() {
        text25View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text26View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text27View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text28View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text29View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text30View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text31View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text32View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text33View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text34View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text37View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text38View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text39View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text40View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text41View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text42View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
        text43View.setTextColor(ContextCompat.getColor(getApplicationContext(), textColorRes));
    }

    /**
     * Covers the same seventeen body views; the headings get the titles font in applyTitleStyle.
     */
    private void applyTypeface(Typeface typeface) {
        text25View.setTypeface(typeface);
        text26View.setTypeface(typeface);
        text27View.setTypeface(typeface);
        text28View.setTypeface(typeface);
        text29View.setTypeface(typeface);
        text30View.setTypeface(typeface);
        text31View.setTypeface(typeface);
        text32View.setTypeface(typeface);
        text33View.setTypeface(typeface);
        text34View.setTypeface(typeface);
        text37View.setTypeface(typeface);
        text38View.setTypeface(typeface);
        text39View.setTypeface(typeface);
        text40View.setTypeface(typeface);
        text41View.setTypeface(typeface);
        text42View.setTypeface(typeface);
        text43View.setTypeface(typeface);
    }

    /**
     * Callers pass sizes already converted to pixels by Resources.getDimension, so COMPLEX_UNIT_PX
     * keeps them from being scaled again.
     */
    private void applyTextSize(float textSize) {
        text25View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text26View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text27View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text28View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text29View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text30View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text31View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text32View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text33View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text34View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text37View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text38View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text39View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text40View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text41View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text42View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        text43View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * textColor is an already resolved colour value, while titlesColorIndex is the raw preference
     * index and is used only to decide on the shadow.
     */
    private void applyTitleStyle(int textColor, int titlesColorIndex, Typeface typeface, float titleSize) {
        text24View.setTextColor(textColor);
        text36View.setTextColor(textColor);

        guideTitleView.setTypeface(typeface);
        text24View.setTypeface(typeface);
        text36View.setTypeface(typeface);

        text24View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleSize);
        text36View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleSize);

        // Only title colour indices 1 and 3 get a glow, a 2-pixel-radius shadow with no offset in
        // the TitlesColors colour, on the page title and both headings. Any other index leaves
        // whatever shadow the layout set.
        if (titlesColorIndex == 1 || titlesColorIndex == 3) {
            float shadowRadius = 2.0f;
            int shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.TitlesColors);
            guideTitleView.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            text24View.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            text36View.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        }
    }

    /**
     * Target of the back button's method-reference listener; the View is unused, and it calls
     * onBackPressed so the button gets the same exit animation.
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // If wrapping the base context with the stored locale throws, the plain context is
        // attached so the activity can still start.
        try {
            super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
        } catch (Throwable throwable) {
            super.attachBaseContext(newBase);
        }

        try {
            // SplitCompat is installed only when PrefLanguage is above 0, so the default value
            // skips it; any error is swallowed.
            if (PreferenceStore.getInt2(newBase, "PrefLanguage", 0) > 0) {
                SplitCompat.install(this);
            }
        } catch (Throwable ignored) {
        }

    }

    @Override
    public void onBackPressed() {
        // If the default back handling throws, finish() closes the activity instead; either way
        // the enter_anim2/leave_anim2 transition is set afterwards.
        try {
            super.onBackPressed();
        } catch (Exception err) {
            finish();
        }
        overridePendingTransition(R.anim.enter_anim2, R.anim.leave_anim2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The status-bar call runs before super.onCreate, and its exceptions are ignored so a
        // failure there does not stop the screen from opening.
        boolean isFullScreen = PreferenceStore.getBoolean2(getApplicationContext(), "FullScreenState", false);
        if (isFullScreen) {
            try {
                ThemeUtils.setLightStatusBar(getWindow(), true);
            } catch (Exception ignored) {
            }
        }

        super.onCreate(savedInstanceState);

        LocaleContextWrapper.updateLocaleConfig(this);

        overridePendingTransition(R.anim.enter_anim, R.anim.leave_anim);

        setContentView(R.layout.users_guide);

        if (isFullScreen)
            ThemeUtils.hideSystemBars(getWindow());

        TypedArray bgColorArray_temp1 = getResources().obtainTypedArray(R.array.BackgroundColor2);
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.TitleUsersGuide);
        // BackGround indexes BackgroundColor2 with a default of 13; if that entry holds no
        // resource, background_1 is used. The id is read before recycle() because a recycled
        // TypedArray must not be used.
        int bgIndex = PreferenceStore.getInt2(getApplicationContext(), "BackGround", 13);
        int bgDrawableId = bgColorArray_temp1.getResourceId(bgIndex, R.drawable.background_1);
        bgColorArray_temp1.recycle();
        titleLayout.setBackgroundResource(bgDrawableId);

        guideTitleView = (TextView) findViewById(R.id.UsersGuiTitle);
        text24View = (TextView) findViewById(R.id.Text24);
        text36View = (TextView) findViewById(R.id.Text36);

        // Both fonts default to index 1 in TextFontArray; a body font index of 0 later means the
        // layout's own font is kept.
        int titlesFontIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesFont", 1);
        int fontIndex = PreferenceStore.getInt2(getApplicationContext(), "TextFont", 1);
        String[] fontArray = getResources().getStringArray(R.array.TextFontArray);
        Typeface titlesFont = ThemeUtils.loadFont(titlesFontIndex, getApplicationContext(), fontArray);
        Typeface textFont = ThemeUtils.loadFont(fontIndex, getApplicationContext(), fontArray);

        // TitlesColor (default 20) and BtnTextColor (default 0) are indices into TextColors, which
        // are resolved further down.
        int titlesColor = PreferenceStore.getInt2(getApplicationContext(), "TitlesColor", 20);
        int btnTextColorIndex = PreferenceStore.getInt2(getApplicationContext(), "BtnTextColor", 0);

        // The two size indices pick entries from the TextSizes dimension array. With the defaults,
        // TextSize 3 and TitlesSize 6 read entries 3 and 6, falling back to text_size5 and
        // text_size6 when an entry holds no resource. getDimension returns pixels.
        int titlesSizeIndex = PreferenceStore.getInt2(getApplicationContext(), "TitlesSize", 6);
        int textSize = PreferenceStore.getInt2(getApplicationContext(), "TextSize", 3);
        TypedArray textSizeArray = getResources().obtainTypedArray(R.array.TextSizes);
        int textSizeDrawableId = textSizeArray.getResourceId(textSize, R.dimen.text_size5);
        float textSizePx = getResources().getDimension(textSizeDrawableId);
        int titleSizeDrawableId = textSizeArray.getResourceId(titlesSizeIndex, R.dimen.text_size6);
        float titleSizePx = getResources().getDimension(titleSizeDrawableId);
        textSizeArray.recycle();

        // textColorRes keeps only the resource id for applyTextColor, while the title and button
        // colours are resolved to colour values here, before the array is recycled.
        int textColor = PreferenceStore.getInt2(getApplicationContext(), "TextColor", 0);
        TypedArray colorArray = getResources().obtainTypedArray(R.array.TextColors);
        int textColorDrawableId = colorArray.getResourceId(textColor, R.color.TitlesColors);
        textColorRes = textColorDrawableId;
        int titlesColorDrawableId = colorArray.getResourceId(titlesColor, R.color.TitlesColors);
        int btnTextColorDrawableId = colorArray.getResourceId(btnTextColorIndex, R.color.TitlesColors);
        int btnColorRes = btnTextColorDrawableId;

        int titlesPrimaryColor = ContextCompat.getColor(getApplicationContext(), titlesColorDrawableId);
        int btnColor = ContextCompat.getColor(getApplicationContext(), btnColorRes);

        colorArray.recycle();

        applyTitleStyle(titlesPrimaryColor, titlesColor, titlesFont, titleSizePx);

        text25View = (TextView) findViewById(R.id.Text25);
        text26View = (TextView) findViewById(R.id.Text26);
        text27View = (TextView) findViewById(R.id.Text27);
        text28View = (TextView) findViewById(R.id.Text28);
        text29View = (TextView) findViewById(R.id.Text29);
        text30View = (TextView) findViewById(R.id.Text30);
        text31View = (TextView) findViewById(R.id.Text31);
        text32View = (TextView) findViewById(R.id.Text32);
        text33View = (TextView) findViewById(R.id.Text33);
        text34View = (TextView) findViewById(R.id.Text34);

        text37View = (TextView) findViewById(R.id.Text37);
        text38View = (TextView) findViewById(R.id.Text38);
        text39View = (TextView) findViewById(R.id.Text39);
        text40View = (TextView) findViewById(R.id.Text40);
        text41View = (TextView) findViewById(R.id.Text41);
        text42View = (TextView) findViewById(R.id.Text42);
        text43View = (TextView) findViewById(R.id.Text43);

        // Items 1 and 9 are numbered at runtime, e.g. "1- " + TaskModifTitle + ".". The builder is
        // cleared in between so item 9 does not carry item 1's text.
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("1- ").append(getString(R.string.TaskModifTitle)).append(".");
        text26View.setText(stringbuilder.toString());
        stringbuilder.delete(0, stringbuilder.length());
        stringbuilder.append("9- ").append(getString(R.string.ActivationTitle)).append(".");
        text34View.setText(stringbuilder.toString());

        // Body text is drawn 10% larger than the chosen size, e.g. a 20px entry becomes 22px.
        applyTextSize(textSizePx * 1.1f);

        // Index 0 for colour or font keeps the layout's own value; any other index overrides it.
        if (textColor != 0)
            applyTextColor();

        if (fontIndex != 0)
            applyTypeface(textFont);

        ImageView backButton = (ImageView) findViewById(R.id.btnBack);
        // The icon is tinted only for a non-zero button colour index, so index 0 keeps its own
        // colours.
        if (btnTextColorIndex > 0) {
            backButton.setColorFilter(btnColor);
        }
        // Taps go through onBackClicked, so the button shares the system back key's exit path and
        // animation.
        backButton.setOnClickListener(this::onBackClicked);

    }

}
