/*
 * Single callback that hands a RecyclerView view holder to its implementor.
 */
package com.evribex.tasksfreemillenium.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemViewHolderListener {
    void onViewHolderChanged(RecyclerView.ViewHolder viewHolder);
}
