/*
 * GridLayoutManager whose layout pass catches IndexOutOfBoundsException and prints the stack trace
 * rather than letting it propagate.
 */
package com.evribex.tasksfreemillenium.helper;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapGridLayoutManager extends GridLayoutManager {

    public WrapGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch ( IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
