package com.norronor.apps.share.apkshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norronor.apps.share.apkshare.app.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the package files of several apps at once to the system's Bluetooth app.
 */
public class BluetoothShare {
    public static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";

    public static void share(Context context, List<AppInfo> apps) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (AppInfo info : apps) {
            uris.add(FileProvider.getUriForFile(context, "com.norronor.apps.share.apkshare.fileprovider", new File(info.getSource())));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage(BLUETOOTH_PACKAGE);
        // As with a single share, nothing starts when no app takes the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
