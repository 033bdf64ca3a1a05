/*
 * Base list adapter for app rows; subclasses supply getView. filter rebuilds the visible list from
 * the full copy by case-insensitive title match, then reapplies the current sort and notifies the
 * view. sort(int) records the chosen order so later filter and add calls keep it. remove edits
 * both lists, add goes through filter, and copyBindedAppList hands out a snapshot of the visible
 * rows.
 */
package com.norronor.apps.share.apkshare.app;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * mAppList is the caller's list, shown and edited in place. mFullAppList holds the full unfiltered
 * set that filtering rebuilds from.
 */
public abstract class AppListBaseAdapter extends BaseAdapter{
	/**
	 * Sort type codes; mCurrentSortType starts at -1, meaning no sort has been chosen.
	 */
	public static final int SORT_BY_NAME_ASC = 0;
	public static final int SORT_BY_NAME_DESC = 1;
	public static final int SORT_BY_DATE_ASC = 2;
	public static final int SORT_BY_DATE_DESC = 3;
	
	/**
	 * Static, so it is shared by every adapter instance; only copyBindedAppList locks on it.
	 */
	private static Object mLocker = new Object();
	
	Context mContext;
	List<AppInfo> mAppList = null;
	List<AppInfo> mFullAppList = null;

	public AppListBaseAdapter(Context context, List<AppInfo> list){
		this.mContext = context;
		// The caller's list is kept by reference, so filtering and sorting change the caller's own
		// list.
		this.mAppList = list;
		
		this.mFullAppList = new ArrayList<AppInfo>();
		// The full list is copied once here; afterwards only add and remove change it.
		this.mFullAppList.addAll(list);
	}
	
	/**
	 * The last applied filter; "" matches every title.
	 */
	private String mCurrentFilterStr = "";
	public void filter(String str){
		
		if(mAppList != null){
			mAppList.clear();
			// Resets from the full set first, so a new filter never compounds with the previous
			// one.
			mAppList.addAll(mFullAppList);
		
			// Walks backwards so each removal shifts only items already checked. For example,
			// filter "ma" keeps "Maps" and "Gmail" and drops "Chrome".
			for ( int i = mAppList.size()-1; i >= 0; i--) {
				AppInfo item = mAppList.get(i);
				String title = item.getTitle().toLowerCase();
				if( title.contains( str.toLowerCase() ) == false ){
					mAppList.remove(i);
				}
			}
		
			sort();
			notifyDataSetChanged();
			// Saved so add() can reapply the same filter.
			mCurrentFilterStr = str;
		}
	}
	
	private int mCurrentSortType = -1;
	
	public int getCurrentSortType(){
		return mCurrentSortType;
	}
	
	public void sort(int sortType){
		// Choosing the current type again is a no-op and does not re-sort.
		if( mCurrentSortType != sortType ){
			mCurrentSortType = sortType;
			sort();
			notifyDataSetChanged();
		}
	}
	
	private void sort(){
		// With no type chosen (-1), the list keeps the order it was built in.
		if(mAppList == null || mCurrentSortType <= -1){
			return;
		}
		
		//Simple bubble sort
		for (int i=0; i< mAppList.size()-1; i++) {
			for (int j=mAppList.size()-2; j >=i; j--) {
				if (compare(mAppList.get(j),mAppList.get(j+1))){
					swap(mAppList, j, j+1);
				}
			}
		}
	}
	
    /**
     * True when appInfo1 should come after appInfo2. The descending types negate the ascending
     * test, so equal titles or times also count as out of order there.
     */
    private boolean compare(AppInfo appInfo1, AppInfo appInfo2){
    	if(mCurrentSortType == SORT_BY_NAME_ASC || mCurrentSortType == SORT_BY_NAME_DESC){
    		boolean result = appInfo1.getTitle().compareToIgnoreCase(appInfo2.getTitle())>0;
    		if(mCurrentSortType == SORT_BY_NAME_DESC){
    			result = !result;
    		}
    		return result;
    	}else if(mCurrentSortType == SORT_BY_DATE_ASC || mCurrentSortType == SORT_BY_DATE_DESC){
    		boolean result = appInfo1.getFirstInstalledTime() > appInfo2.getFirstInstalledTime();
    		if(mCurrentSortType == SORT_BY_DATE_DESC){
    			result = !result;
    		}
    		return result;
    	}

		return false;
    }
    
    private void swap(List l, int index1, int index2) {
    	Object temp = l.get(index1);
    	l.set(index1, l.get(index2));
    	l.set(index2, temp);
    }
    
    /**
     * Removes only the first match in each list. No re-sort is needed, since removal keeps the
     * relative order.
     */
    public void remove(String packageName){
    	if(mAppList!=null){
    		for(int i =0; i<mAppList.size(); i++){
    			if(mAppList.get(i).getPackageName().equals(packageName)){
    				mAppList.remove(i);
    				break;
    			}
    		}
    		
    		for(int i =0; i<mFullAppList.size(); i++){
    			if(mFullAppList.get(i).getPackageName().equals(packageName)){
    				mFullAppList.remove(i);
    				break;
    			}
    		}
    	
    		notifyDataSetChanged();
    	}
    }
    
    public void add(AppInfo appInfo){
    	if(mAppList!=null){
    		// Added to the full set only; filter then shows it just if its title matches the
    		// current filter, placed by the current sort.
    		mFullAppList.add(appInfo);
    		filter(mCurrentFilterStr);
    	}
    }

	@Override
	public int getCount() {
		return mAppList==null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList==null ? null : mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change after every filter or sort.
		return position;
	}
	
	/**
	 * Returns a separate list, so callers can iterate while the adapter edits mAppList; returns
	 * null when there is no bound list.
	 */
	public List<AppInfo> copyBindedAppList() {
		if(mAppList == null){
			return null;
		}
		
		synchronized(mLocker){
			List<AppInfo> appInfos =  new ArrayList<AppInfo>();
			appInfos.addAll(mAppList);
			return appInfos;
		}
    }
}
