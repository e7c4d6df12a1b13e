/*
 * Lets the user pick and order the parts of an .apk file name, and shows the resulting name as the
 * preference summary. The choice is stored under the key "n" as comma-separated indices into the
 * entries and short-name arrays, in the chosen order. When nothing is stored, "0,2" is read
 * instead. Opening the dialog builds mItems from that string and passes it to FileNamingAdapter
 * inside a drag list. Pressing OK runs saveSelection, which writes mItems back and refreshes the
 * summary view that onBindView picked up, so the view must be bound before saveSelection runs.
 */
package es.daldara.apkpackageviewer.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import es.daldara.apkpackageviewer.R;

import java.util.ArrayList;

public class FileNamingListPreference extends MultiSelectListPreference {

    /**
     * Built again each time the dialog is prepared, and null until then, which saveSelection
     * checks for.
     */
    private ArrayList<Pair<Long, NamingEntry>> mItems;
    private final Resources mResources;
    private final SharedPreferences mSharedPreferences;
    private TextView mSummaryView;

    public FileNamingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResources = context.getResources();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void saveSelection() {
        if (mItems == null) {
            return;
        }
        String keys = "";
        for (Pair<Long, NamingEntry> item : mItems) {
            keys = item.second.selected ? keys + item.first + "," : keys;
        }
        // With nothing checked, the default "0,2" is saved instead, so the stored string is never
        // empty. Otherwise the trailing comma is cut, so checked indices 3 then 1 give "3,1".
        keys = keys.isEmpty() ? "0,2" : keys.substring(0, keys.length() -1);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("n", keys);
        editor.apply();
        String[] shortNames = mResources.getStringArray(R.array.namingShort);
        // The summary is built from the value read back from the preferences, the same way
        // onBindView builds it, so both show the same name.
        String[] storedKeys = mSharedPreferences.getString("n", "0,2").split(",");
        String fileName = "";
        for (String item : storedKeys) {
            fileName += shortNames[Integer.valueOf(item)] + "_";
        }
        fileName = fileName.substring(0, fileName.length() - 1) + ".apk";
        mSummaryView.setText(fileName);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        String[] shortNames = mResources.getStringArray(R.array.namingShort);
        String[] storedKeys = mSharedPreferences.getString("n", "0,2").split(",");
        String fileName = "";
        for (String item : storedKeys) {
            fileName += shortNames[Integer.valueOf(item)] + "_";
        }
        // Each stored index picks a short name; "2,0" gives shortNames[2] + "_" + shortNames[0] +
        // ".apk".
        fileName = fileName.substring(0, fileName.length() - 1) + ".apk";
        mSummaryView = (TextView) view.findViewById(android.R.id.summary);
        mSummaryView.setText(fileName);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The positive button's own listener also calls saveSelection. Running it twice writes
            // the same value, because mItems does not change between the two calls.
            saveSelection();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNegativeButton(getContext().getString(R.string.cancel), null);
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                saveSelection();
            }
        });
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Stored indices are used directly against entries, so both arrays must be present and of
        // the same length.
        if (entries == null || entries.length == 0
                || entryValues == null || entryValues.length != entries.length) {
            throw new IllegalStateException(
                    "MultiSelectListPreference requires an entries array with at least one element, " +
                            "and/or a value array with exactly the same amount of elements");
        }
        mItems = new ArrayList<>();
        // Checked entries come first, in stored order, followed by every other entry in array
        // order. With four entries and "2,0" stored, the list is 2, 0, 1, 3, with only the first
        // two checked.
        String[] selectedKeys = mSharedPreferences.getString("n", "0,2").split(",");
        for (String key : selectedKeys) {
            // Empty pieces, such as those from a leading or trailing comma, are skipped.
            if (key.isEmpty()) {
                continue;
            }
            int valor = Integer.valueOf(key);
            NamingEntry entry = new NamingEntry(entries[valor].toString(), true);
            mItems.add(new Pair<>((long) valor, entry));
        }
        for (int i = 0; i < entries.length; i++) {
            boolean found = false;
            for (String key : selectedKeys) {
                if (key.isEmpty()) {
                    continue;
                }
                if (Integer.valueOf(key) == i) {
                    found = true;
                    break;
                }
            }
            if (found) continue;
            NamingEntry entry = new NamingEntry(entries[i].toString(), false);
            mItems.add(new Pair<>((long) i, entry));
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View custom = inflater.inflate(R.layout.file_naming_list_layout, null);
        TextView exampleView = (TextView) custom.findViewById(R.id.example);
        DragListView dragListView = (DragListView) custom.findViewById(R.id.drag_list_view);
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        FileNamingAdapter listAdapter =
                new FileNamingAdapter(mItems, exampleView, R.layout.file_naming_list_item, R.id.image, false);
        dragListView.setAdapter(listAdapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setDisableReorderWhenDragging(false);
        View customTitle = inflater.inflate(R.layout.file_naming_dialog_title, null);
        builder.setCustomTitle(customTitle);
        builder.setView(custom);
    }

    /**
     * Label and checked state of one naming part; the adapter flips selected in place on each row
     * click.
     */
    class NamingEntry {

        boolean selected;
        String label;

        NamingEntry(String text, boolean selected) {
            this.label = text;
            this.selected = selected;
        }
    }
}
