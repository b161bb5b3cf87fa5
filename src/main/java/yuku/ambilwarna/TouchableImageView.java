/*
 * A View subclass that adds no drawing or touch behavior of its own.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class TouchableImageView extends View{

    /**
     * Inflating the view from layout XML calls this constructor.
     */
    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
