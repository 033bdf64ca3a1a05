/*
 * Activity that sets no content view: on creation it calls Utils.viewMoreApps, then finishes at
 * once.
 */
package com.norronor.apps.share.apkshare.utils;

import android.app.Activity;
import android.os.Bundle;

import com.norronor.apps.share.apkshare.Utils;

public class ViewMoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.viewMoreApps(ViewMoreActivity.this);
		finish();
	}
}
