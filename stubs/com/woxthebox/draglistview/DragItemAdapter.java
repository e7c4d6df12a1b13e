/*
 * Small replacement for the drag-list library's adapter, which no registry here serves: a
 * RecyclerView adapter over a list whose rows are dragged by a handle view (DragListView's
 * ItemTouchHelper does the dragging) and clicked through onItemClicked. Only the members that
 * this app calls.
 */
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    private ItemTouchHelper mTouchHelper;

    /**
     * The list itself is kept, not a copy, so its owner sees every move.
     */
    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public void changeItemPosition(int fromPosition, int toPosition) {
        // There is no bounds check, so a position outside the list throws; the library's
        // changeItemPosition leaves the list unchanged instead.
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    void setTouchHelper(ItemTouchHelper touchHelper) {
        mTouchHelper = touchHelper;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.mTouchHelper = mTouchHelper;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ItemTouchHelper mTouchHelper;

        /**
         * A touch on the handle view starts the drag, or a long press on it when dragOnLongPress
         * is set; a click elsewhere on the row goes to onItemClicked.
         */
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (dragOnLongPress) {
                handle.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return startDrag();
                    }
                });
            } else {
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag();
                    }
                });
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
        }

        private boolean startDrag() {
            if (mTouchHelper == null) {
                return false;
            }
            mTouchHelper.startDrag(this);
            return true;
        }

        public void onItemClicked(View view) {
        }
    }
}
