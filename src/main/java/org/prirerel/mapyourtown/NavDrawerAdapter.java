/*
 * Feeds a list of NavDrawerItem objects to the drawer list. Each drawer_list_item row is inflated
 * by resource name through ResourceLookup and filled with the item's icon and title.
 */
package org.prirerel.mapyourtown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

/** Navigation drawer rows (layout drawer_list_item): icon and title of each NavDrawerItem. */
public class NavDrawerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference, not copied: changes to the caller's list show after notifyDataSetChanged.
     */
    private final ArrayList<NavDrawerItem> items;

    public NavDrawerAdapter(Context context, ArrayList<NavDrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            if (row == null)
                row = LayoutInflater.from(context).inflate(ResourceLookup.layoutId("drawer_list_item"), parent, false);
            NavDrawerItem item = items.get(position);
            ((ImageView) row.findViewById(ResourceLookup.viewId("drawer_icon"))).setImageResource(item.getIcon());
            ((TextView) row.findViewById(ResourceLookup.viewId("drawer_title"))).setText(item.getTitle());
        } catch (ResourceNotFoundException x) {
            // A missing resource is printed, and the row is returned as far as it was filled.
            x.printStackTrace();
        }
        return row;
    }
}
