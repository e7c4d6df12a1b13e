/*
 * Builds a single-choice dialog with the stored sort order checked; a tap stores the matching
 * value and closes the dialog.
 */
package es.daldara.apkpackageviewer.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import es.daldara.apkpackageviewer.R;

import java.util.Arrays;

/**
 * Single-choice list of the sort orders. The choice is written under "ts", which EML listens to,
 * and the dialog closes.
 */
public class SortOrderDialog extends DialogFragment {

    private static final String KEY_SORT_ORDER = "ts";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String[] values = getResources().getStringArray(R.array.sortOrderValues);
        // Labels come from R.array.sortOrders and values from R.array.sortOrderValues by the same
        // index, so both arrays must list the orders alike. A stored value missing from the array
        // gives -1, which leaves no entry checked.
        int checked = Arrays.asList(values).indexOf(
                prefs.getString(KEY_SORT_ORDER, getString(R.string.default_sort_order)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort_order);
        builder.setSingleChoiceItems(R.array.sortOrders, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply writes to disk later but updates the preferences in memory at once, so
                // listeners see the new order immediately.
                prefs.edit().putString(KEY_SORT_ORDER, values[which]).apply();
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
