/*
 * Tests filtering, sorting, adding and removing in AppListBaseAdapter through AppListAdapter,
 * reading the visible items in order by title. app makes an AppInfo whose package is org.example
 * plus the lowercase title, the name that remove is later called with.
 */
package com.norronor.apps.share.apkshare.app;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;

import com.norronor.apps.share.apkshare.AppListAdapter;
import com.norronor.apps.share.apkshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListBaseAdapterTest {

    static AppInfo app(String title, long installedAt) {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example." + title.toLowerCase();
        info.versionName = "1";
        return new AppInfo(info, title, null, installedAt, "/data/app/" + title + ".apk", null);
    }

    static AppListBaseAdapter adapter(AppInfo... apps) {
        // The items go in a resizable ArrayList rather than the fixed-size list Arrays.asList
        // returns.
        return new AppListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<AppInfo>(Arrays.asList(apps)),
                R.layout.app_list_item);
    }

    static List<String> titles(AppListBaseAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((AppInfo) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void filterKeepsTitlesContainingTheTextInAnyCase() {
        AppListBaseAdapter adapter = adapter(app("Notes", 1), app("Camera", 2), app("camcorder", 3));
        // CAM keeps Camera and camcorder but not Notes, so the match ignores case.
        adapter.filter("CAM");
        assertEquals(Arrays.asList("Camera", "camcorder"), titles(adapter));
        adapter.filter("");
        // An empty filter brings back every item in its original order.
        assertEquals(Arrays.asList("Notes", "Camera", "camcorder"), titles(adapter));
    }

    @Test
    public void eachSortTypeOrdersByNameOrDate() {
        AppListBaseAdapter adapter = adapter(app("notes", 20), app("Camera", 30), app("Books", 10));
        adapter.sort(AppListBaseAdapter.SORT_BY_NAME_ASC);
        assertEquals(Arrays.asList("Books", "Camera", "notes"), titles(adapter));
        adapter.sort(AppListBaseAdapter.SORT_BY_NAME_DESC);
        assertEquals(Arrays.asList("notes", "Camera", "Books"), titles(adapter));
        adapter.sort(AppListBaseAdapter.SORT_BY_DATE_ASC);
        // Install times 10, 20 and 30 give Books, notes, Camera ascending; descending reverses
        // that.
        assertEquals(Arrays.asList("Books", "notes", "Camera"), titles(adapter));
        adapter.sort(AppListBaseAdapter.SORT_BY_DATE_DESC);
        assertEquals(Arrays.asList("Camera", "notes", "Books"), titles(adapter));
        assertEquals(AppListBaseAdapter.SORT_BY_DATE_DESC, adapter.getCurrentSortType());
    }

    @Test
    public void addAndRemoveKeepTheFilterAndSort() {
        AppListBaseAdapter adapter = adapter(app("Camera", 1), app("Notes", 2));
        adapter.sort(AppListBaseAdapter.SORT_BY_NAME_ASC);
        adapter.filter("cam");
        adapter.add(app("Notepad", 3));
        adapter.add(app("Bcam", 4));
        // Notepad is added but hidden by the cam filter, and Bcam lands before Camera under the
        // name sort already set.
        assertEquals(Arrays.asList("Bcam", "Camera"), titles(adapter));

        adapter.remove("org.example.camera");
        // org.example.notes is hidden by the filter when removed, yet clearing the filter shows it
        // is gone too.
        adapter.remove("org.example.notes");
        assertEquals(Arrays.asList("Bcam"), titles(adapter));
        adapter.filter("");
        // What is left is Bcam and Notepad, still in name order.
        assertEquals(Arrays.asList("Bcam", "Notepad"), titles(adapter));
    }
}
