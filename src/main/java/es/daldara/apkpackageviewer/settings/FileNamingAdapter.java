/*
 * Drives the reorderable list in the file naming dialog and keeps a sample file name in step with
 * it. Each row is a pair of an index into the naming arrays and a NamingEntry holding its label
 * and checked flag. The order of the list is the order of the name parts. Clicking a row flips its
 * flag and dragging moves it, and both paths end in updateExample, which rebuilds the sample text
 * from the checked rows in their current order.
 */
package es.daldara.apkpackageviewer.settings;

import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import es.daldara.apkpackageviewer.R;

import java.util.ArrayList;

class FileNamingAdapter extends DragItemAdapter<Pair<Long,FileNamingListPreference.NamingEntry>, FileNamingAdapter.NamingViewHolder> {

    private int handleId;
    private final int itemLayout;
    private boolean dragOnLongPress;
    private final TextView exampleView;

    FileNamingAdapter(ArrayList<Pair<Long, FileNamingListPreference.NamingEntry>> list, TextView textView,
                      int layoutId, int grabHandleId, boolean dragOnLongPress) {
        super();
        itemLayout = layoutId;
        handleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        exampleView = textView;
        // Stable ids come from getItemId, which returns each pair's index, so the drag library can
        // follow a row while it moves.
        setHasStableIds(true);
        setItemList(list);
        updateExample();
    }

    public void bindItemHolder(NamingViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String entry = mItemList.get(position).second.label;
        holder.label.setText(entry);
        holder.itemView.setTag(mItemList.get(position));
        holder.checkBox.setChecked(mItemList.get(position).second.selected);
    }

    public NamingViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new NamingViewHolder(itemView);
    }

    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        updateExample();
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's index in the naming arrays, not its place in the list, so it does
        // not change when the row is moved.
        return mItemList.get(position).first;
    }

    @Override
    public void onBindViewHolder(NamingViewHolder holder, int position) {
        bindItemHolder(holder, position);
    }

    @Override
    public NamingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    private void updateExample() {
        String text = "";
        String[] shortNames = exampleView.getContext().getResources().getStringArray(R.array.namingShort);
        for (Pair<Long, FileNamingListPreference.NamingEntry> item : mItemList) {
            // Checked rows are joined in list order, with an underscore after each one.
            text = item.second.selected ? text + shortNames[(int) (long) item.first] + "_" : text;
        }
        // The trailing underscore is cut before the extension is added, and with nothing checked
        // the sample is "<>.apk". For example, checked rows with indices 2 then 0 give
        // shortNames[2] + "_" + shortNames[0] + ".apk".
        String fileName = text.isEmpty() ? "<>.apk" : text.substring(0, text.length() - 1) + ".apk";
        exampleView.setText(fileName);
    }

    class NamingViewHolder extends ViewHolder {

        CheckBox checkBox;
        TextView label;

        NamingViewHolder(View itemView) {
            super(itemView, handleId, dragOnLongPress);
            label = (TextView) itemView.findViewById(R.id.text);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }

        @Override
        public void onItemClicked(View view) {
            int position = getAdapterPosition();
            FileNamingListPreference.NamingEntry entry = mItemList.get(position).second;
            entry.selected = !entry.selected;
            // Every row is rebound so the check boxes show the new flag before the sample text is
            // rebuilt.
            notifyDataSetChanged();
            updateExample();
        }
    }
}
