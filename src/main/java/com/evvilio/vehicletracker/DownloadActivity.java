/*
 * A screen that fetches an update package with the system DownloadManager and then launches the
 * package installer. onCreate checks for external storage and the write permission, asking for the
 * permission if needed. download therefore runs either straight away or from
 * onRequestPermissionsResult. download registers onComplete before it enqueues and keeps the
 * returned id in refid. onComplete matches completion broadcasts against refid, and onDestroy
 * checks it to know whether the receiver was registered.
 */
package com.evvilio.vehicletracker;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.evvilio.vehicletracker.utils.CheckForSDCard;

import java.io.File;

/**
 * Downloads the new version named by download_url from the saved server into
 * download/PeopleTracker/ and offers it for install once the download completes.
 */
public class DownloadActivity extends Activity {
    private DownloadManager downloadManager;
    /**
     * Stays -1 until a download is enqueued. onDestroy unregisters only after that, because only
     * download registers the receiver.
     */
    private long refid = -1;

    private final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so only
            // the one with this id is handled.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == refid) {
                // A failed download completes too, with no file to install.
                Uri apk = downloadManager.getUriForDownloadedFile(refid);
                if (apk != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apk, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the URI that DownloadManager
                    // returned.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                }
                // Finishes whether or not an installer was started. onDestroy then unregisters the
                // receiver.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        if (!CheckForSDCard.isSDCardPresent()) {
            Toast.makeText(this, R.string.no_sd_card, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Writing to shared storage needs the permission granted at run time from Android M on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            download();
        } else {
            // Uses request code 0. The answer comes to onRequestPermissionsResult, which does not
            // check the code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, which Android gives when the request is interrupted, is treated
        // as a denial and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        } else {
            finish();
        }
    }

    private void download() {
        Uri uri = Uri.parse("http://" + PreferenceManager.getDefaultSharedPreferences(this)
                .getString(MainActivity.KEY_ADDRESS, null) + getString(R.string.download_url));
        // The file is named after the URL's last segment. A URL ending in /app.apk is saved as
        // .../download/PeopleTracker/app.apk.
        File file = new File(Environment.getExternalStorageDirectory() + "/download/PeopleTracker/"
                + uri.getLastPathSegment());
        // Registered before enqueue, so a download that completes quickly is not missed.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        refid = downloadManager.enqueue(new DownloadManager.Request(uri)
                .setTitle(getString(R.string.app_name))
                .setDestinationUri(Uri.fromFile(file)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refid != -1) {
            unregisterReceiver(onComplete);
        }
    }
}
