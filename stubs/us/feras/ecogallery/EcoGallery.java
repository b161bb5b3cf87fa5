// Stand-in for EcoGallery of the EcoGallery library (us.feras.ecogallery), which is not served:
// a horizontal gallery that hands its work on to the framework's android.widget.Gallery, which
// it holds as its only child, with the members the app calls.
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

@SuppressWarnings("deprecation")
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    /** Layout parameters of the gallery's item views. */
    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final Gallery gallery;

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        gallery = new Gallery(context);
        addView(gallery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(SpinnerAdapter adapter) {
        gallery.setAdapter(adapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        gallery.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(this, view, position, id));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(EcoGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(EcoGallery.this);
            }
        });
    }

    public void setSelection(int position, boolean animate) {
        gallery.setSelection(position, animate);
    }

    public void setSpacing(int spacing) {
        gallery.setSpacing(spacing);
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        gallery.setUnselectedAlpha(unselectedAlpha);
    }
}
