// Stand-in for zagum's SwitchIconView (not served): an icon that is on or off; off draws it
// faded. Only the members the app calls.
package com.github.zagum.switchicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchIconView extends ImageView {
    private boolean iconEnabled = true;

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconEnabled(boolean enabled, boolean animate) {
        iconEnabled = enabled;
        // animate is ignored, unlike the library.
        setImageAlpha(enabled ? 255 : 90);
    }

    public void switchState(boolean animate) {
        setIconEnabled(!iconEnabled, animate);
    }
}
