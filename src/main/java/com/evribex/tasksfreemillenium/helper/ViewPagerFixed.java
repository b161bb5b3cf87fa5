package com.evribex.tasksfreemillenium.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The sound picker's tab pager (layout sound_picker, R.id.viewpager).
 */
public class ViewPagerFixed extends ViewPager {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
