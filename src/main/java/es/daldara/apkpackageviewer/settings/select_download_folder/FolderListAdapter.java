/*
 * Turns a list of FolderEntry rows into the folder picker's list views, choosing the icon and
 * transparency of each from its type. The adapter works on the list it was given, and getEntries
 * returns that same list so the picker can clear it, refill it and call notifyDataSetChanged.
 * Views are reused through a holder stored in each row's tag.
 */
package es.daldara.apkpackageviewer.settings.select_download_folder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.daldara.apkpackageviewer.R;

import java.util.ArrayList;

class FolderListAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList<FolderEntry> entries;
    private int itemLayout;

    FolderListAdapter(Context context, int resource, ArrayList<FolderEntry> objects) {
        super(context, resource, objects);
        this.entries = objects;
        this.context = context;
        this.itemLayout = resource;
    }

    /**
     * Any failure to read the index, such as a position past the end or a null list, yields null
     * instead of an exception. The picker's click handler relies on this when it checks for null.
     */
    public FolderEntry getEntry(int index) {
        FolderEntry entry;
        try {
            entry = entries.get(index);
        } catch (Exception e) {
            entry = null;
        }
        return entry;
    }

    ArrayList<FolderEntry> getEntries() {
        // When no list was given, a new empty list is returned, so changes made to it are not seen
        // by the adapter.
        return entries == null ? new ArrayList<FolderEntry>() : entries;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to 2 if the lookup fails. Each returned value must lie from 0 to 7, since
        // getViewTypeCount reports 8 types.
        int result = 2;
        try {
            result = entries.get(position).getType();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View resultView;
        FolderViewHolder holder;
        FolderEntry listItem = entries.get(position);
        if (view == null) {
            // The context must be an Activity, because its inflater is reached through a cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            holder = new FolderViewHolder();
            resultView = inflater.inflate(itemLayout, parent, false);
            holder.nameView = (TextView) resultView.findViewById(R.id.directoryName);
            holder.iconView = (ImageView) resultView.findViewById(R.id.image);
            resultView.setTag(holder);
        } else {
            resultView = view;
            holder = (FolderViewHolder) view.getTag();
        }
        // Types 1 to 4 show a folder icon, the rest a file icon; hidden ones are faded
        switch (listItem.getType()) {
            case 1:
            case 4:
                holder.iconView.setImageResource(R.drawable.normal_folder);
                holder.iconView.setAlpha(1.0f);
                holder.nameView.setAlpha(1.0f);
                break;
            case 2:
                holder.iconView.setAlpha(0.4f);
                holder.iconView.setImageResource(R.drawable.normal_folder);
                holder.nameView.setAlpha(0.6f);
                break;
            case 3:
                holder.iconView.setImageResource(R.drawable.normal_folder);
                holder.iconView.setAlpha(1.0f);
                holder.nameView.setAlpha(1.0f);
                break;
            case 6:
            case 7:
                holder.iconView.setAlpha(0.4f);
                holder.iconView.setImageResource(R.drawable.ic_file);
                holder.nameView.setAlpha(0.6f);
                break;
            default:
                holder.iconView.setAlpha(1.0f);
                holder.iconView.setImageResource(R.drawable.ic_file);
                holder.nameView.setAlpha(1.0f);
                break;
        }
        holder.nameView.setText(listItem.getName());
        return resultView;
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public boolean isEmpty() {
        return (entries == null || entries.isEmpty());
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row, including "..", can be clicked.
        return true;
    }

    private static class FolderViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
