// Stand-in for zagum's SwitchIconView (not served): an ImageView whose on/off state is its
// "activated" state, so a state-list drawable (drawable/switch_icon_state) draws on and off
// apart; with animate the change fades in.
package com.github.zagum.switchicon;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SwitchIconView extends AppCompatImageView {

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconEnabled(boolean enabled, boolean animate) {
        setActivated(enabled);
        if (animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }
}
