/*
 * Builds a title-less list dialog of six package actions, each row showing a label with an icon at
 * its start. The constructor fixes the item array, wraps it in an adapter and keeps a dialog
 * builder; show() then creates and displays a new dialog from that builder. The caller's click
 * listener receives the tapped row index, so its cases must follow the array order: share, system
 * info, launch, store page, copy, uninstall.
 */
package es.daldara.apkpackageviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

class ActionMenu {

    private AlertDialog.Builder dialogBuilder;
    private ActionItem[] items;

    ActionMenu(Context context, DialogInterface.OnClickListener onClickListener) {
        // The position in this array is the which value passed to the listener, and the switch in
        // EML.onItemClick depends on this exact order.
        items = new ActionItem[]{
                new ActionItem(context.getString(R.string.item_share),
                        R.drawable.share),
                new ActionItem(context.getString(R.string.item_system_info),
                        R.drawable.package_information),
                new ActionItem(context.getString(R.string.item_launch),
                        R.drawable.launch),
                new ActionItem(context.getString(R.string.item_google_play),
                        R.drawable.google_play),
                new ActionItem(context.getString(R.string.item_copy_sd_card),
                        R.drawable.copy),
                new ActionItem(context.getString(R.string.item_uninstall_package),
                        R.drawable.uninstall)
        };

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(null);
        dialogBuilder.setAdapter(createAdapter(context), onClickListener);
    }

    private ListAdapter createAdapter(final Context context) {
        return new ArrayAdapter<ActionItem>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // The label text comes from ActionItem.toString, which ArrayAdapter uses for
                // text1.
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // Sets the row's own icon as the start drawable, with no top, end or bottom
                // drawable.
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
                // Converts 13 dp to pixels with rounding: density 2.0 gives 26.5, cast to 26;
                // density 1.5 gives 20.0, cast to 20.
                textView.setCompoundDrawablePadding(
                        (int) (13 * context.getResources()
                                .getDisplayMetrics().density + 0.5f));
                return view;
            }
        };
    }

    void show() {
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private static class ActionItem {
        final String label;
        final int iconRes;

        ActionItem(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
