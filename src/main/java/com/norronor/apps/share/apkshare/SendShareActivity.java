/*
 * Shows a grid of installed apps that accept a plain-text ACTION_SEND intent. When the user picks
 * one, a dialog lets them edit the message, then that app is started with the title and message
 * taken from the launching intent. onCreate sizes the grid and calls loadShareTargets, which fills
 * three parallel lists (pkgList, shownResInfo, gridItems); binder then attaches the adapter and
 * click handler that read those lists. getPkgNames caches the query result in resInfo, which
 * getResInfo later searches. Touching the surrounding layout closes the activity.
 */
package com.norronor.apps.share.apkshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norronor.apps.share.apkshare.app.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SendShareActivity extends Activity
{
  /**
   * Created in binder over gridItems itself, so the adapter sees that list as it stands when
   * attached.
   */
  private GridAdapter adapter;
  private GridView gridView;
  /**
   * One map per grid cell, with keys "title" (label String) and "img" (icon Drawable), read back
   * by GridAdapter.getView.
   */
  private ArrayList<HashMap<String, Object>> gridItems = new ArrayList<>();
  /**
   * Layout whose touch listener, set in onCreate, closes the activity.
   */
  private LinearLayout overLinearLayout;
  public Handler mHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
    }
  };
  /**
   * Package names in display order: preferred apps first, then the rest sorted by name.
   */
  private List<String> pkgList = new ArrayList<>();
  /**
   * Raw result of the ACTION_SEND query, kept so getResInfo can find an activity for each package.
   */
  private List<ResolveInfo> resInfo;
  /**
   * One ResolveInfo per shown package, trimmed in step with lookup failures in loadShareTargets.
   */
  private List<ResolveInfo> shownResInfo = new ArrayList<>();
  /**
   * Filled, together with sendTitle, from the intent extras by getMsg on each grid click.
   */
  private String sendMsg;
  private String sendTitle;
  
  /**
   * Attaches the adapter to gridView and wires the click handler. Each click rereads the extras
   * and prefills the dialog with the message. Confirming launches the chosen activity and
   * finishes; cancelling only finishes.
   */
  private void binder()
  {
    this.adapter = new GridAdapter(this.gridItems, this);
    this.gridView.setAdapter(this.adapter);
    this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id)
      {
        // Reread on every click, so the dialog always shows the current extras of the launching
        // intent.
        SendShareActivity.this.getMsg();
        View view = SendShareActivity.this.getLayoutInflater().inflate(R.layout.step2dialog, (ViewGroup)SendShareActivity.this.findViewById(R.id.stpe2linearlayout));
        final EditText editText = (EditText)view.findViewById(R.id.step2et);
        editText.setText(SendShareActivity.this.sendMsg);
        new AlertDialog.Builder(SendShareActivity.this).setTitle(R.string.step2title).setView(view).setPositiveButton(R.string.share_selected_apps, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            String message = editText.getText().toString();
            // shownResInfo is filled in the same order as pkgList, and gridItems comes from
            // pkgList, so a grid position indexes shownResInfo directly. A package whose label or
            // icon lookup fails leaves both lists.
            ResolveInfo resolveInfo = SendShareActivity.this.shownResInfo.get(position);
            // The component is built from the package and activity class of the stored
            // ResolveInfo, naming the exact activity the query found.
            AppManager.launchApp(SendShareActivity.this.getApplicationContext(), new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name), SendShareActivity.this.sendTitle, message);
            editText.clearComposingText();
            // The picker closes once the target app has been handed the message.
            SendShareActivity.this.finish();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            SendShareActivity.this.finish();
          }
        }).show();
      }
    });
  }
  
  // Orders share targets: preferred apps from the resource list first, then the rest.
  private void loadShareTargets()
  {
    List<String> preferredApps = getPreferredApps();
    Set<String> pkgNames = getPkgNames();
    HashMap<String, Object> map;
    Iterator<String> nameIterator;
    Iterator<String> pkgIterator;
    // Walks the resource list in its own order. An entry that is not among the installed targets
    // is skipped. Removing each match from pkgNames keeps a duplicate resource entry from being
    // added twice.
    Iterator<String> arrIterator = preferredApps.iterator();
    while (arrIterator.hasNext())
    {
      String preferredPkg = arrIterator.next();
      if (pkgNames.contains(preferredPkg))
      {
        this.pkgList.add(preferredPkg);
        this.shownResInfo.add(getResInfo(preferredPkg));
        pkgNames.remove(preferredPkg);
      }
    }
    // What remains of pkgNames comes out in TreeSet order. Example: preferred [b.app], installed
    // {a.app, b.app, c.app} gives pkgList [b.app, a.app, c.app].
    pkgIterator = pkgNames.iterator();
    while (pkgIterator.hasNext())
    {
      String otherPkg = pkgIterator.next();
      this.pkgList.add(otherPkg);
      this.shownResInfo.add(getResInfo(otherPkg));
    }
    nameIterator = this.pkgList.iterator();
    while (nameIterator.hasNext())
    {
      String pkgName = nameIterator.next();
      try
      {
        String name = getNameByPkgName(pkgName);
        Drawable icon = getIconByPkgName(pkgName);
        map = new HashMap<>();
        map.put("title", name);
        map.put("img", icon);
        this.gridItems.add(map);
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
        // gridItems.size() counts the packages that already succeeded, which is the index of the
        // failing package in shownResInfo after earlier removals. Example: pkgList [a, b, c] with
        // b failing: gridItems holds 1 entry, so index 1 (b) is removed, leaving [a, c] aligned
        // with the two cells.
        this.shownResInfo.remove(this.gridItems.size());
      }
    }
  }
  
  /**
   * Same lookup path as getNameByPkgName, returning the app icon instead of its label.
   */
  private Drawable getIconByPkgName(String pkgName)
    throws PackageManager.NameNotFoundException
  {
    PackageManager packageManager = getPackageManager();
    // The call throws NameNotFoundException if the package has been removed since the intent
    // query.
    return packageManager.getApplicationIcon(packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS).applicationInfo);
  }
  
  /**
   * Copies the app_share_list string array into a list in resource order; an empty array gives an
   * empty list.
   */
  private List<String> getPreferredApps()
  {
    String[] stringArray = getResources().getStringArray(R.array.app_share_list);
    ArrayList<String> list = new ArrayList<>();
    int count = stringArray.length;
    int index = 0;
    while (index < count)
    {
      list.add(stringArray[index]);
      index++;
    }
    return list;
  }
  
  /**
   * Returns the application label as a String, or throws NameNotFoundException, which
   * loadShareTargets catches and handles by dropping the package.
   */
  private String getNameByPkgName(String pkgName)
    throws PackageManager.NameNotFoundException
  {
    PackageManager packageManager = getPackageManager();
    return packageManager.getApplicationLabel(packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS).applicationInfo).toString();
  }
  
  /**
   * Queries activities that accept text/plain ACTION_SEND and stores the full list in resInfo as a
   * side effect. The TreeSet sorts package names and collapses repeats when one app has several
   * such activities.
   */
  private Set<String> getPkgNames()
  {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    this.resInfo = getPackageManager().queryIntentActivities(intent, 0);
    TreeSet<String> set = new TreeSet<>();
    if (!this.resInfo.isEmpty())
    {
      Iterator<ResolveInfo> iterator = this.resInfo.iterator();
      while (iterator.hasNext()) {
        set.add(iterator.next().activityInfo.packageName);
      }
    }
    return set;
  }
  
  /**
   * Linear scan that returns the first ResolveInfo for the package, or null when resInfo is unset
   * or has no match. Callers pass names taken from resInfo itself, so a match exists for them.
   */
  private ResolveInfo getResInfo(String pkgName)
  {
    if (this.resInfo != null)
    {
      Iterator<ResolveInfo> iterator = this.resInfo.iterator();
      while (iterator.hasNext())
      {
        ResolveInfo info = iterator.next();
        if (pkgName.equals(info.activityInfo.packageName)) {
          return info;
        }
      }
    }
    return null;
  }
  
  /**
   * Fits as many fixed-width columns as the display width allows after a gap on each side; integer
   * division drops the remainder. Example: width 1080 px, gap 20 px, item 200 px gives (1080 - 40)
   * / 200 = 5 columns.
   */
  private void setGridColumns()
  {
    int width = getWindowManager().getDefaultDisplay().getWidth();
    int itemWidth = getResources().getDimensionPixelSize(R.dimen.grid_item_width);
    this.gridView.setNumColumns((width - 2 * getResources().getDimensionPixelSize(R.dimen.send_activity_gap)) / itemWidth);
  }
  
  /**
   * Reads the "title" and "msg" string extras of the intent that started this activity.
   */
  private void getMsg()
  {
    Bundle extras = getIntent().getExtras();
    this.sendTitle = extras.getString("title");
    this.sendMsg = extras.getString("msg");
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Hiding the title bar has to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_send_share);
    this.gridView = ((GridView)findViewById(R.id.gv1));
    this.overLinearLayout = ((LinearLayout)findViewById(R.id.overLinearLayout));
    this.overLinearLayout.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        SendShareActivity.this.finish();
        // Returning false leaves the touch unconsumed; the activity is already finishing.
        return false;
      }
    });
    // Order matters here. The list must be built before binder(), because the adapter wraps
    // gridItems and the click handler reads shownResInfo.
    setGridColumns();
    loadShareTargets();
    binder();
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  /**
   * Caches a cell's image and title views in the view's tag, so recycled cells skip findViewById.
   */
  class Holder
  {
    ImageView img;
    TextView title;
  }
  
  /**
   * Exposes the gridItems maps to the GridView. It keeps the list reference it was given, so the
   * grid reflects that list.
   */
  public class GridAdapter
    extends BaseAdapter
  {
    private LayoutInflater mInflater = null;
    private ArrayList<HashMap<String, Object>> list;
    
    public GridAdapter(ArrayList<HashMap<String, Object>> list, Context context)
    {
      this.list = list;
      this.mInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }
    
    public final int getCount()
    {
      return this.list.size();
    }
    
    public final Object getItem(int position)
    {
      return this.list.get(position);
    }
    
    public final long getItemId(int position)
    {
      // The position doubles as the item id.
      return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view;
      Holder holder;
      // A new cell is inflated without a parent and tagged with its Holder; a recycled cell reuses
      // the views held in its tag.
      if (convertView == null)
      {
        holder = new Holder();
        view = this.mInflater.inflate(R.layout.app_grid_item, null);
        holder.img = ((ImageView)view.findViewById(R.id.send_img));
        holder.title = ((TextView)view.findViewById(R.id.send_title));
        view.setTag(holder);
      }
      else
      {
        holder = (Holder)convertView.getTag();
        view = convertView;
      }
      // Casts are needed because the maps store Object values.
      holder.img.setImageDrawable((Drawable)this.list.get(position).get("img"));
      holder.title.setText(this.list.get(position).get("title").toString());
      return view;
    }
  }
}
