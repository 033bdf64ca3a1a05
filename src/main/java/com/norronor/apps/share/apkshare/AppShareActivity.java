/*
 * Lists the installed apps on a screen and shares their package files, one at a time through a
 * system chooser or several at once through BluetoothShare. An AsyncTask fetches the list and
 * binds it to an AppListAdapter. A low-priority thread then fills in each app's details and
 * reports back through onAppInfoChanged, which goes through mHandler so every adapter change runs
 * on the handler's thread. Package install and removal broadcasts, the sort dialog and the
 * update-check results also reach the UI as messages to mHandler. In-app billing results decide
 * whether ads are treated as removed, and a loaded interstitial ad is shown before the settings
 * screen opens.
 */
package com.norronor.apps.share.apkshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norronor.apps.share.apkshare.app.AppInfo;
import com.norronor.apps.share.apkshare.app.AppManager;
import com.norronor.apps.share.apkshare.billing.IabHelper;
import com.norronor.apps.share.apkshare.billing.IabResult;
import com.norronor.apps.share.apkshare.billing.Inventory;
import com.norronor.apps.share.apkshare.billing.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppShareActivity extends Activity implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, AppManager.OnAppInfoChangedListener {
    /**
     * 处理应用列表变化message
     **/
    public static final int PACKAGE_ADDED_MSG_ID = 0x00100005;
    /**
     * The message IDs follow on from PACKAGE_ADDED_MSG_ID, so the four handler cases get distinct
     * consecutive values: 0x00100005 through 0x00100008.
     */
    public static final int PACKAGE_REMOVED_MSG_ID = PACKAGE_ADDED_MSG_ID + 1;
    public static final int SORT_MSG_ID = PACKAGE_ADDED_MSG_ID + 2;
    public static final int NOTIFY_DATASET_CHANGED = PACKAGE_ADDED_MSG_ID + 3;
    public static final String PACKAGE_NAME = "PackageName";
    public static final int SUBMENU_ID = 0x01;
    public static final int FEATURE_ID = 0x02;
    public static final int SEARCH_ID = 0x03;
    public static final int SETTING_ID = 0x04;
    public static final int SORT_ID = 0x05;
    public static final int FEEDBACK_ID = 0x06;
    public static final int HELP_ID = 0x07;
    /**
     * REFRESH_APP_LIST is sent by the list task itself when loading returns null, so a retry
     * reruns startTask from the handler instead of from inside onPostExecute.
     */
    private static final int REFRESH_APP_LIST = 0x00010009;
    public static final String KEYWORDS = "app share";
    Context mContext;
    private Menu mMenu;
    private SubMenu mSubMenu;
    private TextView mStorageAvailLabel;
    private TextView mStorageTotalLabel;
    private TextView mAppsLabel;
    private TextView mAppsSelectedLabel;
    private LinearLayout mControllLinearlayout;
    private LinearLayout mLoadingErrorLayout;
    private ImageButton mSelectAllButton;
    private ImageButton mRefreshButton;
    private ProgressBar progressBar;
    private EditText mSearchEditText;
    private LinearLayout mSearchlayout;
    private ListView mAppsListView;
    private AppListAdapter mAppListAdapter;
    private AppListAdapter mAppListAdapter1;
    RecyclerView mAppRecyclerView;
    private AppInfo mCurrentSelectedAppInfo;
    /**
     * Counts failed listing attempts; onPostExecute compares it against 5 before deciding to retry
     * or show the error layout.
     */
    private int mAppListingRetryTime = 0;
    /**
     * Rebuilt on every batch share from the adapter's selected items; it holds the apps passed to
     * shareApp or BluetoothShare.share.
     */
    private ArrayList<AppInfo> mChooseList = new ArrayList<AppInfo>();
    /**
     * Cached copy of the batch-share setting; onStart compares it with the stored setting to
     * notice changes made in SettingActivity.
     */
    private boolean enableBatchShare;
    private ActionBrodcastListener mActionBroadcastReceiver;
    /**
     * True after a batch share and false when settings is chosen from the menu; onAdClosed reads
     * it to decide whether closing the interstitial should go on to open settings.
     */
    private boolean isInterstetialForShare = false;
    private InterstitialAd interstitial;
    /**
     * Upper bound on interstitial reloads after load failures; mLocalInterstitalTryCount counts up
     * toward it.
     */
    private int INTERSTITIAL_TRY_COUNT = 3;
    private int mLocalInterstitalTryCount;
    /**
     * Created during activity construction with no looper argument, so it runs messages on the
     * thread that built the activity; worker threads and receivers post here to touch views and
     * the adapter safely.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SORT_MSG_ID: {
                    // The index chosen in the sort dialog arrives as SORT_TYPE and is passed to
                    // the adapter unchanged as the sort type.
                    int type = msg.getData().getInt("SORT_TYPE");
                    // The chosen type is stored as the default only when the setting allows it, so
                    // bindAppListToView sorts by it on the next load.
                    if (SettingActivity.enableSaveDefaultSortType(AppShareActivity.this)) {
                        SettingActivity.setDefaultSortType(AppShareActivity.this, type);
                    }
                    // Sort requests that arrive before the first list has been bound are dropped,
                    // because the adapter does not exist yet.
                    if (mAppListAdapter == null)
                        break;
                    mAppListAdapter.sort(type);
                }
                break;
                case PACKAGE_ADDED_MSG_ID: {
                    String pkgName = msg.getData().getString(PACKAGE_NAME);
                    if (mAppListAdapter == null)
                        break;
                    try {
                        AppInfo info = AppManager.createAppInfoCompletely(AppShareActivity.this,
                                getPackageManager().getPackageInfo(pkgName, 0), AppShareActivity.this);
                        if (info != null)
                            mAppListAdapter.add(info);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case PACKAGE_REMOVED_MSG_ID: {
                    String pkgName = msg.getData().getString(PACKAGE_NAME);
                    if (mAppListAdapter == null)
                        break;
                    // Removes the uninstalled package from the adapter by package name, with no
                    // full reload of the list.
                    mAppListAdapter.remove(pkgName);
                }
                break;
                case NOTIFY_DATASET_CHANGED:
                    // This returns instead of breaking, which has the same effect here because
                    // nothing follows the switch.
                    if (mAppListAdapter == null)
                        return;
                    mAppListAdapter.notifyDataSetChanged();
                    break;
                case REFRESH_APP_LIST:
                    startTask();
                    break;
                // update available
                case 257:
                    // The dialog text is the title alone, or the title, a prefix line and the
                    // server's update_info text, with blank lines in between when that text is
                    // present.
                    String title = getString(R.string.update_msg_title);
                    String message = "";
                    if (msg.obj != null) {
                        JSONObject info = (JSONObject) msg.obj;
                        try {
                            // A message object without update_info leaves the message empty, so
                            // only the title is shown.
                            if (info.has("update_info"))
                                message = info.getString("update_info");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    StringBuilder msgString = new StringBuilder();
                    msgString.append(title);
                    if (!message.equals("")) {
                        msgString.append("\n\n");
                        msgString.append(getString(R.string.update_msg_context_prefix));
                        msgString.append("\n\n");
                        msgString.append(message);
                    }
                    new AlertDialog.Builder(AppShareActivity.this).setMessage(msgString
                            .toString()).setPositiveButton(R.string.update_now_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Opens the store listing for this app's own package so the
                                    // user can install the update.
                                    Utils.gotoMarket(AppShareActivity.this, getPackageName());
                                }
                            }).setNegativeButton(R.string.ask_me_later_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            }).show();
                    break;
                // app turbo setting
                case 258:
                    if (msg.obj == null)
                        return;
                    // Only an integer 1 under appturbo turns the turbo setting on; any other
                    // integer turns it off, and a missing key leaves the setting unchanged.
                    JSONObject turboInfo = (JSONObject) msg.obj;
                    if (!turboInfo.has("appturbo"))
                        return;
                    try {
                        if (turboInfo.getInt("appturbo") == 1)
                            SettingActivity.setAppTurboEnabled(AppShareActivity.this, true);
                        else
                            SettingActivity.setAppTurboEnabled(AppShareActivity.this, false);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
                // update check failed
                case 259:
                    String alertTitle = AppShareActivity.this
                            .getString(R.string.update_check_failed_title);
                    new AlertDialog.Builder(AppShareActivity.this).setTitle(alertTitle)
                            .setPositiveButton(R.string.ok, null).show();
                    break;
                // recommended apps available
                case 260: {
                    if (msg.obj == null)
                        return;
                    // Nothing further happens for this message; the two checks only return early
                    // when there is no payload or ads are marked removed.
                    if (mIAPAdRemoved)
                        return;
                }
                break;
                default:
                    break;
            }
        }

    };
    /**
     * Relays package install and removal events to mHandler rather than changing the adapter on
     * the receiver callback.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_PACKAGE_ADDED)) {
                // The intent data is a package URI, so the scheme-specific part is the bare
                // package name; for example "package:com.example" yields "com.example".
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                Message msg = mHandler.obtainMessage(PACKAGE_ADDED_MSG_ID);
                Bundle bundle = new Bundle();
                bundle.putString(PACKAGE_NAME, pkgName);
                msg.setData(bundle);
                msg.sendToTarget();
            } else if (intent.getAction().equals(
                    Intent.ACTION_PACKAGE_REMOVED)) {
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                Message msg = mHandler.obtainMessage(PACKAGE_REMOVED_MSG_ID);
                Bundle bundle = new Bundle();
                bundle.putString(PACKAGE_NAME, pkgName);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    };
    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Filters on every keystroke; the adapter is null until the first list arrives, and
        // onPostExecute reapplies any typed keyword after a new adapter is bound.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mAppListAdapter == null)
                return;
            mAppListAdapter.filter(s.toString());
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext has to be set before initInteristitialAds, which skips ad setup entirely when
        // mContext is null.
        mContext=this;
        super.onCreate(savedInstanceState);
        // Views must be bound before startTask, because the task's onPreExecute immediately
        // changes the refresh button, progress bar and list view.
        initView();
        initInteristitialAds();
        startTask();
        registerPackageBroadcast();
        registerBroadcast();
        checkIABStatus();
        setupVersionChecker();
    }

    private void initAds() {
    }

    private void initView() {
        // Keeps the soft keyboard closed on launch even though the search field is in the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.main);
        // A missing title view or failed string lookup is only logged, so the screen still opens
        // without a title.
        try {
            TextView titleLayout = (TextView) findViewById(R.id.txt_title);
            titleLayout.setText(Html.fromHtml("<font color='#ffffff'>"+getString(R.string.app_name)+" </font>"));
        }catch (Exception e)
        {
            Log.d("ExceptionError",e.getMessage());
        }

        if(SettingActivity.enableNotification(this)){
            Utils.enableNotification(this);
        }
        // Read before init() because init hides the selection control bar when batch sharing is
        // off.
        enableBatchShare = SettingActivity.enableBatchShare(this);
        init();
        // This anonymous listener replaces the activity's own onItemClick as the list's click
        // handler; the two branches behave the same way.
        mAppsListView.setOnItemLongClickListener(this);
        mAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Batch mode toggles the row's checkbox and copies its state into the AppInfo, so
                // the selection lives in the data and is kept when rows are recycled.
                if (SettingActivity.enableBatchShare(mContext)) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.app_select_checkbox);
                    checkBox.toggle();
                    AppInfo info = (AppInfo) mAppListAdapter.getItem(position);
                    info.setSelected(checkBox.isChecked());
                    mAppListAdapter.notifyDataSetChanged();
                    mCurrentSelectedAppInfo = (AppInfo) mAppListAdapter.getItem(position);
                    updateSelectedAppsCount();
                } else {
                    mCurrentSelectedAppInfo = (AppInfo) mAppListAdapter.getItem(position);
                    // Single mode shares the tapped app's package file immediately.
                    shareApp(mCurrentSelectedAppInfo.getSource());
                }
            }
        });
    }

    private void registerPackageBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, so the filter needs this data scheme to match
        // them.
        filter.addDataScheme("package");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Only looks up views and hooks the search watcher; the list adapter is attached later in
     * bindAppListToView.
     */
    private void init() {

        mStorageAvailLabel = (TextView) findViewById(R.id.storage_avail_label);
        mStorageTotalLabel = (TextView) findViewById(R.id.storage_total_label);
        mAppsLabel = (TextView) findViewById(R.id.apps_label);
        mAppsSelectedLabel = (TextView) findViewById(R.id.apps_selected_label);
        mSelectAllButton = (ImageButton) findViewById(R.id.select_all_button);
        mRefreshButton = (ImageButton) findViewById(R.id.refresh_button);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        mSearchEditText = (EditText) findViewById(R.id.search_keyword);
        mAppsListView = (ListView) findViewById(R.id.shared_apps_listview);

        mSearchEditText.addTextChangedListener(mFilterTextWatcher);
        mControllLinearlayout = (LinearLayout) findViewById(R.id.controll_linearlayout);
        mSearchlayout = (LinearLayout) findViewById(R.id.search_layout);
        mLoadingErrorLayout = (LinearLayout) findViewById(R.id.loading_error);
        // The select-all and share controls are hidden when batch sharing is off; onStart shows or
        // hides them again if the setting changes.
        if (!enableBatchShare) mControllLinearlayout.setVisibility(View.GONE);
    }

    /**
     * The list parameter is unused; the worker thread works through mAppListAdapter and reports
     * progress to this activity as the OnAppInfoChangedListener.
     */
    private void loadAppListDetailsInThread(final List<AppInfo> list) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppManager.loadAppListInfoCompletely(getApplicationContext(), mAppListAdapter, AppShareActivity.this);
            }
        });
        // Minimum priority keeps the detail loading from competing with the UI thread while the
        // list is shown.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // Refreshes the list once right away with the basic entries; later changes come in through
        // onAppInfoChanged.
        mAppListAdapter.notifyDataSetChanged();
    }

    private void setupVersionChecker() {
        // Update checks run only after the billing status has been stored at least once.
        if (!SettingActivity.isRemoveADIABStatusSetted(this)){
            return;
        }
        if (SettingActivity.enableAutoUpdate(this)) {
            Utils.market.shouldCheckUpdate();
        }
        if (Utils.market.shouldShowRecommendApps()) {
        }
    }

    private void shareApp(String filePath) {
        // The file is exposed through the app's FileProvider authority so the receiving app can
        // read it without direct file access; the authority must match the provider declared for
        // the app.
        Uri uri = FileProvider.getUriForFile(this, "com.norronor.apps.share.apkshare.fileprovider", new File(filePath));
        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setStream(uri)
                .getIntent()
                .setAction(Intent.ACTION_SEND)
                .setDataAndType(uri, "application/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no activity can handle the intent, nothing is shown and no error is raised.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_via)));
        }
    }

    /**
     * Rebuilds mChooseList from the adapter's selected items; with none selected it shows a toast
     * and stops before anything is shared.
     */
    private void shareSelectedApps() {
        if (mChooseList != null)
            mChooseList.clear();
        if (mChooseList == null)
            mChooseList = new ArrayList<AppInfo>();
        if (mAppListAdapter == null)
            return;
        StringBuilder builder = new StringBuilder();
        int sum = 0;

        final int itemCount = mAppListAdapter.getCount();
        for (int j = 0; j < itemCount; j++) {
            AppInfo info = (AppInfo) mAppListAdapter.getItem(j);
            if (info.isSelected()) {
                sum++;
                this.mChooseList.add(info);
            }
        }

        if (sum == 0) {
            Toast.makeText(this, R.string.select_item, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mChooseList != null && mChooseList.size() > 0) {
            // A single selection goes through the regular chooser; two or more go through
            // BluetoothShare.share with the whole list.
            if(mChooseList.size() == 1)
                shareApp(mChooseList.get(0).getSource());
            else
                BluetoothShare.share(this, this.mChooseList);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.select_item), Toast.LENGTH_SHORT).show();
        }
        // Marks the share flow so that closing an interstitial afterwards does not open the
        // settings screen.
        isInterstetialForShare = true;
    }



    public void onBtnSetting(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Each call flips the search bar between visible and gone.
     */
    private void showSearchBar() {
        if (mSearchlayout.getVisibility() == View.GONE)
            mSearchlayout.setVisibility(View.VISIBLE);
        else
            mSearchlayout.setVisibility(View.GONE);

    }

    /**
     * Resets the selected count to 0 because a newly bound adapter starts from fresh AppInfo
     * objects.
     */
    private void showStatus() {
        if (mAppListAdapter == null)
            return;
        mStorageAvailLabel.setText(Utils.formatSize(Utils
                .getAvailPhoneStorageSize(this)));
        mStorageTotalLabel.setText(Utils.formatSize(Utils
                .getTotalPhoneStorageSize(this)));
        mAppsSelectedLabel.setText("0");
        mAppsLabel.setText(String.valueOf(mAppListAdapter.getCount()));
    }

    private void startShare(String title, String msg) {
        Intent intent = new Intent(this, SendShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * If any app is selected, every app is cleared; only when none is selected is every app
     * selected. For example, with 3 apps and 1 selected all 3 become unselected, and pressing
     * again selects all 3.
     */
    private void toogleAllSelect() {
        if (mAppListAdapter == null)
            return;
        final int itemCount = mAppListAdapter.getCount();
        boolean hasSelected = false;
        for (int i = 0; i < itemCount; i++) {
            AppInfo info = (AppInfo) mAppListAdapter.getItem(i);
            if (info.isSelected()) {
                hasSelected = true;
                break;
            }
        }
        for (int i = 0; i < itemCount; i++) {
            AppInfo info = (AppInfo) mAppListAdapter.getItem(i);
            if (hasSelected) {
                info.setSelected(false);
            } else {
                info.setSelected(true);
            }
        }
        mAppListAdapter.notifyDataSetChanged();
        updateSelectedAppsCount();
    }

    /**
     * The select-all button shows as selected only when the selected count equals the total; an
     * empty list gives 0 equal to 0, so it shows as selected.
     */
    private void updateSelectedAppsCount() {
        if (mAppListAdapter == null)
            return;
        int selectedAppCount = mAppListAdapter.getSelectedAppsCount();
        mAppsSelectedLabel.setText(String.valueOf(selectedAppCount));
        if (selectedAppCount == mAppListAdapter.getCount())
            mSelectAllButton.setSelected(true);
        else
            mSelectAllButton.setSelected(false);
    }

    /**
     * Every load replaces the adapter, which drops the earlier sort, filter and selection; the
     * default sort is then applied and background detail loading starts.
     */
    public void bindAppListToView(List<AppInfo> list) {
        mAppListAdapter = new AppListAdapter(this, list, R.layout.app_list_item);
        attachAppListAdapter();
        mAppListAdapter.sort(SettingActivity.getDefaultSortType(this));
        showStatus();
        loadAppListDetailsInThread(list);
    }

    private void attachAppListAdapter() {
        mAppsListView.setAdapter(mAppListAdapter);
    }

    /**
     * Loads the installed apps off the UI thread; a null result counts as a failure and leads to a
     * retry or the error layout.
     */
    class ListInstalledAppsAsyncTask extends
            AsyncTask<Void, Void, List<AppInfo>> {

        @Override
        protected List<AppInfo> doInBackground(Void... arg0) {
            return AppManager.getInstalledAppList(AppShareActivity.this);
        }

        @Override
        protected void onPostExecute(List<AppInfo> mAppList) {
            // The current search text is applied to the new adapter so a refresh keeps the visible
            // filter.
            if (mAppList != null) {
                bindAppListToView(mAppList);
                String keyword = mSearchEditText.getText().toString();
                if (!keyword.equals(""))
                    mAppListAdapter.filter(keyword);
                mAppsListView.setVisibility(View.VISIBLE);
            }
            // The progress bar is hidden and refresh re-enabled whether the load succeeded or not.
            progressBar.setVisibility(View.GONE);
            mRefreshButton.setEnabled(true);
            if (mAppList != null)
                return;
            // Retries are posted through the handler while the counter is 0 to 5, so six retries
            // run after the first failure and the seventh failure shows the error layout; the
            // counter is not reset on success.
            if (mAppListingRetryTime > 5) {
                mLoadingErrorLayout.setVisibility(View.VISIBLE);
            } else {
                mAppListingRetryTime++;
                mHandler.obtainMessage(REFRESH_APP_LIST).sendToTarget();
            }
        }

        @Override
        protected void onPreExecute() {
            mRefreshButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            mAppsListView.setVisibility(View.GONE);
        }

    }

    /**
     * Select-all does nothing while batch sharing is off in settings.
     */
    public void checkAll(View view) {

        if (SettingActivity.enableBatchShare(this))
            toogleAllSelect();
    }


    public void checkIABStatus() {
        // If no billing status has been stored yet, ads are treated as removed until the inventory
        // query reports otherwise.
        mIAPAdRemoved = SettingActivity.isRemoveADIABStatusSetted(mContext) ?
                SettingActivity.isIABStatusADRemoved(mContext) : true;
        try{
            // Any exception during helper creation or setup start is handled like a failed setup:
            // the status falls back to not removed.
            mIabHelper = new IabHelper(this, "");
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.

            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        Log.d("TEST","success: "+result);

                        // Inventory is queried only after setup succeeds; the result arrives in
                        // mGotInventoryListener.
                        mIabHelper.queryInventoryAsync(mGotInventoryListener);
                    } else {
                        Log.d("TEST","Problem setting up In-app Billing: " + result);
                        showAdOnFirstIAPCheckFailed();
                    }
                }
            });
        }catch(Exception e){
            showAdOnFirstIAPCheckFailed();
        }

    }


    /**
     * The first press clears the typed text; a press on an empty field hides the search bar.
     */
    public void clearKeyword(View view) {
        if (mSearchEditText.getText().toString().equals(""))
            mSearchlayout.setVisibility(View.GONE);
        else
            mSearchEditText.setText("");

    }

    IabHelper mIabHelper = null;
    boolean mIAPAdRemoved = false;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("TEST", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                showAdOnFirstIAPCheckFailed();
                return;
            }

            Log.d("TEST", "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase purchase = inventory.getPurchase("com.norronor.apps.share.apkshare.removeads");
            // Only a purchase with state 0 counts as owned; a missing purchase or any other state
            // stores the status as not removed.
            if (purchase != null && purchase.getPurchaseState() == 0) {
                Log.d("TEST", "User already paid for removead:"+purchase.getPurchaseState());
                SettingActivity.setRemoveADIABStatus(mContext, true);
                SettingsPreferences.setRemoveAds(mContext, true);
                // This broadcast also reaches this activity's own ActionBrodcastListener, which
                // reloads the app list.
                sendBroadcast(new Intent("android.intent.action.ACTION_REMOVE_ADS_PURCHASED"));
                updateAd(true);
            } else {
                Log.d("TEST","no purchase removead yet.");
                SettingActivity.setRemoveADIABStatus(mContext, false);
                updateAd(false);

            }
        }
    };

    public void showAdOnFirstIAPCheckFailed(){
        // Stores false only when no status has been stored yet, so a status recorded earlier
        // survives a failed check.
        SettingActivity.setRemoveADIABStatusFalseIfNotSetted(mContext);
        updateAd(false);
    }

    /**
     * Releases the billing helper and clears the field so a second call does nothing.
     */
    void destroyIAB() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }
    /**
     * May be called from the detail-loading thread, so it posts to mHandler instead of notifying
     * the adapter directly.
     */
    @Override
    public void onAppInfoChanged() {
        mHandler.obtainMessage(NOTIFY_DATASET_CHANGED).sendToTarget();
    }

    public void refreshList(View view) {
        startTask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        // The four options sit in a submenu that is always shown in the action bar; search is a
        // separate top-level action.
        mSubMenu = mMenu.addSubMenu(Menu.NONE, SUBMENU_ID, 20, "Menu");

        mSubMenu.add(Menu.NONE, SETTING_ID, 4, getString(R.string.menu_settings));
        mSubMenu.add(Menu.NONE, SORT_ID, 5, getString(R.string.menu_sort));
        mSubMenu.add(Menu.NONE, FEEDBACK_ID, 6, getString(R.string.menu_feedback));
        mSubMenu.add(Menu.NONE, HELP_ID, 7, getString(R.string.menu_help));
        MenuItem subMenuItem = mSubMenu.getItem();
        subMenuItem.setIcon(android.R.drawable.ic_menu_more);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem mi = mMenu.add(Menu.NONE, SEARCH_ID, 3, "Search");
        mi.setIcon(R.drawable.ab_ic_search);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        unRegisterBroadcast();
        destroyIAB();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAppListAdapter == null)
            return;
        // Batch mode toggles the tapped row's selection; otherwise the app in
        // mCurrentSelectedAppInfo is shared, which is the one set by the last long press or batch
        // toggle, not necessarily the tapped row.
        if (SettingActivity.enableBatchShare(this)) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.app_select_checkbox);
            checkBox.toggle();
            AppInfo info = (AppInfo) mAppListAdapter.getItem(position);
            info.setSelected(checkBox.isChecked());
            mAppListAdapter.notifyDataSetChanged();
            mCurrentSelectedAppInfo = (AppInfo) mAppListAdapter.getItem(position);
            updateSelectedAppsCount();
        } else {
            shareApp(mCurrentSelectedAppInfo.getSource());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long arg3) {

        if (mAppListAdapter != null) {
            mCurrentSelectedAppInfo = (AppInfo) mAppListAdapter.getItem(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(mCurrentSelectedAppInfo.getIcon());
            builder.setTitle(mCurrentSelectedAppInfo.getTitle()
                    + mCurrentSelectedAppInfo.getVersion());
            builder.setItems(mContext.getResources().getStringArray(
                    R.array.long_click_menu_item_list),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The dialog acts on whatever mCurrentSelectedAppInfo holds when an
                            // item is tapped.
                            if (mCurrentSelectedAppInfo == null)
                                return;
                            switch (item) {
                                case 0:
                                    shareApp(mCurrentSelectedAppInfo.getSource());
                                    break;
                                case 1:
                                    AppManager.launchApp(AppShareActivity.this,
                                            mCurrentSelectedAppInfo.getPackageName());
                                    break;
                                case 2:

                                    AppManager.showApplicationInfo(AppShareActivity.this,
                                            mCurrentSelectedAppInfo.getPackageName());
                                    break;
                                case 3:
                                    Utils.gotoMarket(AppShareActivity.this,
                                            mCurrentSelectedAppInfo.getPackageName());
                                    break;

                            }
                        }

                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Returning true consumes the long press so a normal click is not delivered as well.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow submenu, since the options live in a submenu
        // rather than the standard options menu.
        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU){
            if(mMenu != null && mSubMenu != null)
                mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // assign interistitial ad to instance
    private void initInteristitialAds() {

        if(mContext !=null){
            interstitial = new InterstitialAd(mContext);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // request AdRequest
            if(!AppUtils.isInsterstialAdsNeedToShow(mContext)){
                return;
            }
            if (!AppUtils.isInternetConnected(mContext)){
                return;
            }
            final AdRequest adRequest = AppUtils.getAdsRequest();
            interstitial.loadAd(adRequest);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.d("TEST", "onAdFailedToLoad");
                    // After a failure, reloads are attempted until mLocalInterstitalTryCount
                    // reaches INTERSTITIAL_TRY_COUNT: with 3, the counter goes 0, 1, 2, 3, giving
                    // three reloads before it stops.
                    if(mContext == null || INTERSTITIAL_TRY_COUNT == mLocalInterstitalTryCount){
                        return;
                    }
                    initInteristitialAds();
                    mLocalInterstitalTryCount++;
                    Log.d("TEST","onAdFailedToLoad try->"+mLocalInterstitalTryCount);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A successful load sets the counter to its limit, so later load failures are
                    // not retried.
                    mLocalInterstitalTryCount = INTERSTITIAL_TRY_COUNT;
                    Log.d("TEST","onAdLoaded ->");
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad preloads the next one; when the ad came from the settings
                    // menu, settings opens after the ad closes.
                    if(mContext != null) {
                        initInteristitialAds();
                        if(!isInterstetialForShare){
                            launchSettings();
                        }
                    }
                }
            });
        }
    }

    private void registerBroadcast() {
        mActionBroadcastReceiver = new ActionBrodcastListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_REMOVE_ADS_PURCHASED");
        registerReceiver(mActionBroadcastReceiver, filter);
    }

    private void unRegisterBroadcast(){
        if(mActionBroadcastReceiver!=null){
            mContext.unregisterReceiver(mActionBroadcastReceiver);
            mActionBroadcastReceiver=null;
        }
    }

    private void showIntestialOnShareButton(){
        if(mContext == null)return;
        if(!AppUtils.isInsterstialAdsNeedToShow(mContext)) return;
        if(interstitial == null) return;
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * With ads not needed, settings opens at once; with a loaded ad, settings opens from
     * onAdClosed; otherwise a new load starts and settings opens without an ad.
     */
    private void showIntestial(){
        if(mContext == null || !AppUtils.isInsterstialAdsNeedToShow(mContext)) {
            launchSettings();
            return;
        }
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }else {
            initInteristitialAds();
            launchSettings();
        }
    }

    private void launchSettings(){
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case AppShareActivity.SETTING_ID:
                // Clearing the share flag makes onAdClosed continue to settings after this
                // interstitial.
                isInterstetialForShare = false;
                showIntestial();
                break;
            case AppShareActivity.SORT_ID:
                // -1 leaves no item checked in the sort dialog when no list has been loaded yet.
                int currentSortType = -1;
                if (mAppListAdapter != null)
                    currentSortType = mAppListAdapter.getCurrentSortType();
                new AlertDialog.Builder(this).setSingleChoiceItems(R.array.sort_list,
                        currentSortType, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                // The choice goes through mHandler, which saves it as the default
                                // when enabled and sorts the adapter.
                                Message msg = mHandler
                                        .obtainMessage(AppShareActivity.SORT_MSG_ID);
                                Bundle bundle = new Bundle();
                                bundle.putInt("SORT_TYPE", item);
                                msg.setData(bundle);
                                msg.sendToTarget();
                                dialog.dismiss();
                            }

                        }).show();
                break;
            case AppShareActivity.SEARCH_ID:
                showSearchBar();
                break;
            case AppShareActivity.HELP_ID:
                new AlertDialog.Builder(this).setTitle(R.string.menu_help)
                        .setMessage(R.string.help_content)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
            case AppShareActivity.FEEDBACK_ID:
                Utils.sendFeedback(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void sharedSelectedApps(View view) {
        shareSelectedApps();
    }

    public void startTask() {
        new ListInstalledAppsAsyncTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies a batch-share setting changed while the activity was in the background: the
        // control bar is hidden when the setting turned off and shown when it turned on, and the
        // cached value is updated.
        if (enableBatchShare != SettingActivity.enableBatchShare(this)) {
            if (enableBatchShare)
                mControllLinearlayout.setVisibility(View.GONE);
            else
                mControllLinearlayout.setVisibility(View.VISIBLE);
            enableBatchShare = SettingActivity.enableBatchShare(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void retry(View view) {
        startTask();
    }

    /**
     * Stores the new ad-removed state and logs only when it differs from the current one.
     */
    public void updateAd(boolean iabSatatus){
        if(mIAPAdRemoved == iabSatatus)return;
        Log.d("IAP", "updateAd: "+iabSatatus);
        mIAPAdRemoved = iabSatatus;
    }
    /**
     * Reloads the app list when a remove-ads purchase is broadcast, as long as mContext is set.
     */
    public class ActionBrodcastListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TEST", "onReceive");
            if(mContext !=null && action.equals("android.intent.action.ACTION_REMOVE_ADS_PURCHASED")){
                startTask();
            }
        }
    }
}
