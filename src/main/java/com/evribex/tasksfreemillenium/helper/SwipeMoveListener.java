/*
 * Receives adapter positions for a swiped item and for a dragged item's move.
 */
package com.evribex.tasksfreemillenium.helper;

public interface SwipeMoveListener {
    void onItemSwiped(int position);
    void onItemMoved(int fromPosition,int toPosition);
}
