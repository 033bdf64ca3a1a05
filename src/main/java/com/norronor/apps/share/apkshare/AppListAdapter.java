/*
 * Feeds the list view from the AppInfo items kept by the base adapter. getView fills a row from
 * the item at that position. It shows the selection checkbox only while the batch-share setting is
 * on. getSelectedAppsCount walks the same items through getCount and getItem, so the count and the
 * checkboxes shown both come from each item's isSelected flag.
 */
package com.norronor.apps.share.apkshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norronor.apps.share.apkshare.app.AppInfo;
import com.norronor.apps.share.apkshare.app.AppListBaseAdapter;

import java.util.List;

/**
 * Binds each AppInfo to a row of the given layout: icon, title, version and install date, and a
 * checkbox that shows the app's selection while batch sharing is on.
 */
public class AppListAdapter extends AppListBaseAdapter {

    private LayoutInflater mInflater;
    private int mLayout;

    public AppListAdapter(Context context, List<AppInfo> list, int layout) {
        super(context, list);
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous item's values, so every field below is rewritten
        // on each bind, including the checkbox's visibility and checked state.
        View view = convertView != null ? convertView : mInflater.inflate(mLayout, parent, false);
        AppInfo info = (AppInfo) getItem(position);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(info.getIcon());
        ((TextView) view.findViewById(R.id.app_title)).setText(info.getTitle());
        ((TextView) view.findViewById(R.id.app_version)).setText(info.getVersion());
        ((TextView) view.findViewById(R.id.app_install_date)).setText(info.getFormattedFirstInstalledTime());
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.app_select_checkbox);
        // The setting is read on every bind, so turning it on or off shows or hides the checkboxes
        // on the next redraw, with no new adapter.
        checkBox.setVisibility(SettingActivity.enableBatchShare(mInflater.getContext()) ? View.VISIBLE : View.GONE);
        checkBox.setChecked(info.isSelected());
        return view;
    }

    /**
     * Counts by a full pass over getCount items, so it costs one isSelected call per row and
     * returns 0 for an empty list.
     */
    public int getSelectedAppsCount() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (((AppInfo) getItem(i)).isSelected())
                count++;
        }
        return count;
    }
}
