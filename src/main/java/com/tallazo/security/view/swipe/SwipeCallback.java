/*
 * Adapts RecyclerView's ItemTouchHelper to a SwipeListener: drags report adapter positions to
 * listener.onMove, and swipes report them to listener.onSwiped. Grids allow drags in four
 * directions and no swipe, while other layouts allow vertical drags and horizontal swipes. Holders
 * that implement SwipeViewHolder are told when a gesture starts and ends, and swiped items fade
 * with distance.
 */
package com.tallazo.security.view.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private final SwipeListener listener;
    /**
     * Both gestures start disabled; the owner turns them on through these fields.
     */
    public boolean longPressDragEnabled = false;
    public boolean swipeEnabled = false;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state (0 is idle) counts as a selection.
        if (actionState != 0 && viewHolder instanceof SwipeViewHolder) {
            SwipeViewHolder holder = (SwipeViewHolder)viewHolder;
            holder.onSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }


    /**
     * Moves between holders with different getItemViewType() values are refused, and the listener is not called.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        } else {
            this.listener.onMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Only the position is passed on; the direction is dropped.
        this.listener.onSwiped(viewHolder.getAdapterPosition());
    }

    /**
     * Alpha goes back to 1 here because the actionState 1 branch in onChildDraw leaves the view faded.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof SwipeViewHolder) {
            SwipeViewHolder holder = (SwipeViewHolder) viewHolder;
            holder.onCleared();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int dragFlags, swipeFlags;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // The flag values are ItemTouchHelper's: 15 is UP | DOWN | LEFT | RIGHT, 3 is UP | DOWN,
        // 48 is START | END.
        if (manager instanceof GridLayoutManager) {
            dragFlags = 15;
            swipeFlags = 0;
        } else {
            dragFlags = 3;
            swipeFlags = 48;
        }
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // fade the item out while it is swiped sideways
        if (actionState == 1) {
            // Alpha falls linearly with distance: a dX of 100 on a 400-wide item gives 0.75, and a
            // full width gives 0. In this state the item is moved here directly instead of through
            // super.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
