/*
 * Small replacement for the drag-list library's list view, which no registry here serves: a
 * RecyclerView whose rows are reordered by dragging them by their handle, through recyclerview's
 * ItemTouchHelper and the adapter's changeItemPosition. Only the members that this app calls.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

/**
 * Is itself the RecyclerView; the library's DragListView is a FrameLayout holding one, reached
 * through getRecyclerView.
 */
public class DragListView extends RecyclerView {

    private DragItemAdapter<?, ?> mAdapter;
    private boolean mCanDragHorizontally = true;
    private boolean mDisableReorderWhenDragging;
    /**
     * Dragging goes through ItemTouchHelper and moves the row itself; the library drags a floating
     * copy of the row instead.
     */
    private final ItemTouchHelper mTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (mCanDragHorizontally) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
            if (mDisableReorderWhenDragging) {
                return false;
            }
            mAdapter.changeItemPosition(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start from the rows' handles.
            return false;
        }
    });

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchHelper.attachToRecyclerView(this);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        mAdapter = adapter;
        adapter.setTouchHelper(mTouchHelper);
        setHasFixedSize(hasFixedItemSize);
        setAdapter(adapter);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        mCanDragHorizontally = canDragHorizontally;
    }

    public void setDisableReorderWhenDragging(boolean disableReorderWhenDragging) {
        mDisableReorderWhenDragging = disableReorderWhenDragging;
    }
}
