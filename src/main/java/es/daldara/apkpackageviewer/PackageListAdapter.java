/*
 * Keeps two lists: the full package list passed in at construction, which sortBy reorders in
 * place, and the rows now shown, which only the filter replaces. A filter pass copies the full
 * list and drops system packages unless they are shown. It also drops packages whose name and
 * package name both miss the query, then publishes the rest as the rows. Each view holder maps its
 * row back to a full-list index at click time, so the index stays right after sorting or
 * filtering.
 */
package es.daldara.apkpackageviewer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Rows for EML's package list. The adapter shows the filtered rows, but both callbacks pass the
 * package's index in the full list, which EML reads as apps.get(index).
 */
public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.PackageViewHolder>
        implements Filterable {

    public interface ItemClickListener {
        void onItemClick(int index, View view);

        void onDownloadClick(int position, View view);
    }

    private final List<PackageItem> apps;
    /**
     * Empty until the first filter pass publishes, so the list has no rows before then.
     */
    private List<PackageItem> shown = new ArrayList<>();
    /**
     * Must be set before any row or download button is tapped, because onClick calls it without a
     * null check.
     */
    private ItemClickListener clickListener;
    /**
     * Read by the filter's worker, so a change shows only after the next filter pass.
     */
    private boolean showSystemApps;

    PackageListAdapter(List<PackageItem> apps) {
        this.apps = apps;
    }

    void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setShowSystemApps(boolean showSystemApps) {
        this.showSystemApps = showSystemApps;
    }

    /**
     * Sorts the full list in place by one of R.array.sortOrderValues: "package", "update" (newest
     * first), else by name. The rows change at the next filter pass.
     */
    void sortBy(String order) {
        Comparator<PackageItem> comparator;
        switch (order) {
            case "package":
                comparator = new Comparator<PackageItem>() {
                    @Override
                    public int compare(PackageItem a, PackageItem b) {
                        return a.getPackageName().compareToIgnoreCase(b.getPackageName());
                    }
                };
                break;
            case "update":
                comparator = new Comparator<PackageItem>() {
                    @Override
                    public int compare(PackageItem a, PackageItem b) {
                        // The arguments are reversed to put the newest first: update times 300 and
                        // 100 put the 300 item ahead.
                        return Long.compare(b.getLastUpdateTime(), a.getLastUpdateTime());
                    }
                };
                break;
            default:
                comparator = new Comparator<PackageItem>() {
                    @Override
                    public int compare(PackageItem a, PackageItem b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                };
                break;
        }
        // Collections.sort is stable, so items with equal keys keep their previous relative order.
        Collections.sort(apps, comparator);
    }

    /**
     * One filter for every call, so a newer query supersedes one still running and no older
     * result lands after it.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The query and both fields are lower-cased with Locale.ROOT, so "ZULU" matches the
            // package com.example.zulu. An empty query matches every item the system rule lets
            // through.
            String query = constraint.toString().toLowerCase(Locale.ROOT);
            List<PackageItem> kept = new ArrayList<>();
            // Iterates a copy of the full list rather than the list itself, since performFiltering
            // runs on the Filter's background thread.
            for (PackageItem item : new ArrayList<>(apps)) {
                if ((showSystemApps || !item.isSystem())
                        && (item.getName().toLowerCase(Locale.ROOT).contains(query)
                        || item.getPackageName().toLowerCase(Locale.ROOT).contains(query))) {
                    kept.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = kept;
            results.count = kept.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, so the new rows are in place before the notified list binds
            // again.
            shown = (List<PackageItem>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.package_list_item, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        PackageItem item = shown.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.name.setText(item.getName());
        holder.packageName.setText(item.getPackageName());
        holder.version.setText(item.getVersionName());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView icon;
        final TextView name;
        final TextView packageName;
        final TextView version;

        PackageViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            packageName = (TextView) itemView.findViewById(R.id.package_name);
            version = (TextView) itemView.findViewById(R.id.version);
            itemView.setOnClickListener(this);
            // The holder listens to both the whole row and its download button; onClick tells them
            // apart by view id.
            itemView.findViewById(R.id.download).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // indexOf compares with equals, which PackageItem does not override, so it finds the
            // very object the filter copied. Example: with a hidden Aardvark first in the full
            // list, row 0 (Alpha) gives index 1.
            int index = apps.indexOf(shown.get(getAdapterPosition()));
            if (view.getId() == R.id.download) {
                clickListener.onDownloadClick(index, view);
            } else {
                clickListener.onItemClick(index, view);
            }
        }
    }
}
