/*
 * Collects the static helpers the app's screens call directly. These cover the feedback and about
 * dialogs, the email and share intents, store links, an ongoing status-bar notification, storage
 * size queries, size and date formatting, icon resizing and SDK-level checks. The only mutable
 * state is NotificationEnabled: enableNotification sets it after posting notification id 0, and
 * disableNotification clears it after cancelling that id. So a second enable before a disable
 * posts nothing. Store behaviour comes from the constant market, whose methods decide whether
 * sendFeedback offers a store option and build the link that gotoMarket opens.
 */
package com.norronor.apps.share.apkshare;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	/**
	 * Gates log(); while false, log() writes nothing.
	 */
	public static final boolean isDebug = false;
	public static final boolean isAmazonVersion = false;

	/**
	 * Store rules used by sendFeedback (whether to offer the store) and gotoMarket (how the link
	 * is built).
	 */
	public static final Markets market = Markets.google;
	public static final String sPromotionCode = "appoftheday";
	public static final String sPublisher = "Norronor";

	/**
	 * When the market allows store search, shows a dialog: positive opens this app's own store
	 * page through gotoMarket, negative falls back to email. Otherwise it goes straight to email.
	 */
	public static void sendFeedback(final Context context){
		if(!market.enableSearchGoogleMarket()){
    		sendFeedbackByEmail(context);
    		return;
    	}
		Context mContext = context;
		// Wraps the caller's context in a dialog theme: Holo light on API 11 and up, plain light
		// without a title bar below. Texts are still read from the unwrapped context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        }else{
        	mContext = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }
		
    	AlertDialog.Builder mSettingsDialog =  new AlertDialog.Builder(mContext);
    	mSettingsDialog.setTitle(context.getString(R.string.feedback_confirm));
    	mSettingsDialog.setPositiveButton(context.getString(R.string.feedback_confirm_positive), new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.gotoMarket(context, context.getPackageName());
			}
    	});
    	mSettingsDialog.setNegativeButton(context.getString(R.string.feedback_confirm_negative), new DialogInterface.OnClickListener(){
    		@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.sendFeedbackByEmail(context);
			}
    	});
    	
    	mSettingsDialog.show();
    }
    
    /**
     * The body carries device model, SDK level and version name, so feedback arrives with basic
     * device details.
     */
    public static void sendFeedbackByEmail(final Context context){
    	Intent email = new Intent(Intent.ACTION_SENDTO);
    	email.setData(Uri.parse("mailto:support@apkshare.example"));
    	email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " Feedback");
    	email.putExtra(Intent.EXTRA_TEXT, "\n\n--Feedback info--\n" + "Phone model: " + Build.MODEL+ "\n Android Version: " + Build.VERSION.SDK+"\nApp Version: " + Utils.getCurrentVersionName(context));

    	// Any failure, such as no app handling mailto, is swallowed, so the call then does nothing
    	// visible.
    	try{
    		context.startActivity(email);
    	}catch(Exception e){
    	}
    }
    
    public static String getCurrentVersionName(Context context){
        // Returned unchanged when the package lookup throws.
        String versionName = "Beta";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e1) {
		}
        return versionName;
    }
	
	public static String getMarketLink(String packageName) {
		// The package name is appended as is, without URL encoding, followed by a fixed referrer
		// query.
		return "http://market.android.com/details?id=" + packageName + "&referrer=" + "utm_source%3Dgoogle%26utm_medium%3Drecommend%26utm_term%3Dinfolife%26utm_campaign%3Dappshare";
	}
	
	public static void shareInfo(Context context, String subject, String content){
		Intent shareInfoIntent = new Intent(Intent.ACTION_SEND);
		shareInfoIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareInfoIntent.putExtra(Intent.EXTRA_TEXT,  content);
		shareInfoIntent.setType("text/plain");
		// No chooser and no catch: if no app handles text/plain, the exception reaches the caller.
		context.startActivity(shareInfoIntent); 
	}
	
	/**
	 * Process-wide guard against reposting; it starts false again in a new process even if the
	 * notification is still showing.
	 */
	public static boolean NotificationEnabled=false;
	
	public static void enableNotification(Context context){
		// Proceeds only when the settings check returns true and this process has not already
		// posted the notification.
		if(SettingActivity.enableNotification(context)){
			if(NotificationEnabled==false)
				try {
					NotificationManager	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Tapping the notification opens AppShareActivity.
					Notification.Builder builder = new Notification.Builder(context).setContentTitle(context.getString(R.string.app_name))
							.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, AppShareActivity.class), PendingIntent.FLAG_IMMUTABLE));
					// Android 8 and later show a notification only on a channel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						notificationManager.createNotificationChannel(new NotificationChannel("app_share", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
						builder.setChannelId("app_share");
					}
					Notification notification = builder.build();
					// Icon, time and flags are set on the built Notification's fields rather than
					// through the builder.
					notification.icon = R.mipmap.ic_launcher;
					notification.when = System.currentTimeMillis();
					// NO_CLEAR plus ONGOING keep the entry from being cleared by the user, so only
					// disableNotification removes it.
					notification.flags |= Notification.FLAG_NO_CLEAR;	
					notification.flags |= Notification.FLAG_ONGOING_EVENT;	
					// Id 0 is the same id disableNotification cancels.
					notificationManager.notify(0, notification);
					// Set only after notify succeeds, so a failure leaves the flag false and the
					// next call tries again.
					NotificationEnabled = true;
				} catch (Exception e) {
					Log.d("Exception_error", e.getMessage());
				}
		}
	}
	
	public static void disableNotification(Context context){
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
			// Cleared so the next enableNotification posts again.
			NotificationEnabled = false;
		} catch (Exception e) {
			Log.d("Exception_error", e.getMessage());
		}
	}
	
	public static void gotoMarket(Context context, String packageName){
		// The link is built from the target package and this app's package. There is no catch, so
		// a missing handler throws to the caller.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market.getAppMarketLink(packageName, context.getPackageName()))));
	}
	
	public static long getTotalPhoneStorageSize(Context context) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Total bytes on the data partition: for example, 1,000,000 blocks × 4096 bytes =
		// 4,096,000,000.
		return totalBlocks * blockSize;
	}
	
	public static long getAvailPhoneStorageSize(Context context) {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Counts only blocks available to applications, so this is at most the total from
		// getTotalPhoneStorageSize.
		return availableBlocks * blockSize;
	}
	
	/**
	 * Uses binary units with one decimal. For example, 1,572,864 is 1.5 × 1M and gives "1.5M".
	 * Anything under 1M, including 0, takes the K branch: 512 gives "0.5K" and 0 gives "0.0K". So
	 * the result is never left empty.
	 */
	public static String formatSize(long size) {
		
		long _1K = 1024;
		long _1M = _1K * 1024;
		long _1G = _1M * 1024;
		String result = "";
		
		if(size >= _1G){
			result = formatDecimal((double)size/_1G, 1) + "G";
		}else if(size >= _1M){
			result = formatDecimal((double)size/_1M, 1) + "M";
		}else if(size < _1M){
			result = formatDecimal((double)size/_1K, 1) + "K";
		}
		
		return result;
	}
	
	public static String formatDecimal(double d, int pos){
		// BigDecimal(double) keeps the exact binary value, so HALF_DOWN acts on that value. 0.25
		// is exact and rounds down to "0.2", while 0.35 is stored just below 0.35 and also gives
		// "0.3".
		BigDecimal bd = new BigDecimal(d);
		return bd.setScale(pos,BigDecimal.ROUND_HALF_DOWN).toString();
	}
	
	public static String formatDate(long time) {
		// Uses the default time zone and locale, with a new formatter per call.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}
	
	/**
	 * Draws the drawable into a new bitmap of the given size; null when there is nothing to draw.
	 */
	public static Drawable resizeDrawable(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		// width and height must be positive or createBitmap throws. setBounds also changes the
		// bounds of the drawable that was passed in.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}
	
	/**
	 * Opens the store's list of this maker's apps.
	 */
	public static void viewMoreApps(Context context) {
		launchUrl(context, "http://market.android.com/search?q=pub:" + sPublisher);
	}
	
	public static void launchUrl(Context context, String url){
		try{
			// Failures are printed, not thrown, unlike gotoMarket and shareInfo.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getMarketURLPrefix() {
		// Callers append a package name to this prefix.
		return "http://market.android.com/search?q=pname:";
	}
	
	public static void showAbout(Context context){
		// Message layout: name and version, a blank line, the about text, a blank line, then the
		// contact address.
		String mMessage = context.getString(R.string.app_name) + " " +getCurrentVersionName(context) + "\n\n" + context.getString(R.string.about_content) +"\n\n" + "support@apkshare.example";
    	
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(R.string.menu_about)
		.setMessage(mMessage)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	public static int getAndroidVersion(){
		// Parses the string SDK field into the API level number.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	public static boolean isGEAndroidV22(){ 
		int v = getAndroidVersion();
		// FROYO is API 8, so this is true on API 8 and later.
		if(v>=Build.VERSION_CODES.FROYO){
			return true;
		}
		return false;
	}
	
	public static boolean isAndroidV22(){ 
		int v = getAndroidVersion();
		if(v==Build.VERSION_CODES.FROYO){
			return true;
		}
		return false;
	}
	
	public static boolean isGEAndroidV16(){
		int v = getAndroidVersion();
		// Strictly above CUPCAKE (API 3), that is, API 4 and later.
		if(v>Build.VERSION_CODES.CUPCAKE){
			return true;
		}
		return false;
	}
	
	public static boolean isAndroidV23(){
		int v = getAndroidVersion();
		// Matches API 9 or 10 only.
		if(v==Build.VERSION_CODES.GINGERBREAD || v==Build.VERSION_CODES.GINGERBREAD_MR1){ //Android v2.3.x
			return true; 
		}
		return false;
	}
	
	public static boolean isGEAndroidV23(){
		int v = getAndroidVersion();
		// GINGERBREAD is API 9.
		if(v>=Build.VERSION_CODES.GINGERBREAD){ //Android v2.3 and later
			return true; 
		}
		return false;
	}
	
	public static void showDialog(Context context, int titleRes, int contentRes){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(titleRes));
		dialog.setMessage(context.getString(contentRes));
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
		
	}
	
	public static void log(String text){
		if(isDebug){
			// The tag is fixed, so every debug line shares it.
			Log.i("smartbattery", text);
		}
	}
}
