/*
 * Runs a preference screen that registers the device with a tracking server, turns location
 * tracking on and off, and queues field messages for upload. Setup is a chain of asynchronous
 * callbacks. Location-settings and permission checks lead to host resolution in GetIPFromURL, then
 * isValidURL, getDefaults, phone-number selection, registerDevice,
 * getUserDetailsWithMobileDeviceID and getReportParameters. Each step stores its result in the
 * default SharedPreferences for the next one. Switching tracking on starts fused location updates
 * through GoogleApiClient, and the first fix starts TrackingService and schedules the
 * AlarmReceiver alarm. Messages are written to DatabaseHelper and sent one at a time by read,
 * sendMessage and delete, with a wake lock held during each database step.
 */
package com.evvilio.vehicletracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.evvilio.vehicletracker.interfaces.AlertDialogCallback2;
import com.evvilio.vehicletracker.model.Message;
import com.evvilio.vehicletracker.model.ReportParameters;
import com.evvilio.vehicletracker.model.ResultResponse;
import com.evvilio.vehicletracker.model.UserDetails;
import com.evvilio.vehicletracker.retrofit.PeopleTrackerService;
import com.evvilio.vehicletracker.utils.DialogUtils;
import com.evvilio.vehicletracker.utils.LiveNetworkMonitor;
import com.evvilio.vehicletracker.utils.MyApplication;
import com.evvilio.vehicletracker.utils.Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings screen that registers the device with the server, controls location tracking
 * and queues messages and reports to be sent to the server.
 */
public class MainActivity1 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        ServiceCallbacks, AlertDialogCallback, AlertDialogCallback2, NetworkManager.NetworkHandler
{
    /**
     * Built by buildGoogleApiClient when the location permission is granted or from
     * start/stopLocationUpdates. Once it connects, onConnected reads KEY_STATUS to decide whether
     * to request or remove updates.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Both intervals are in milliseconds: 10 * 1000 = 10000. The fused provider is asked for a fix
     * about every ten seconds and no more often than that.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL = 10 * 1000; /* 10 sec */
    /**
     * Shares the value 100 with LOCATION_REQUEST_PERMISSIONS_REQUEST_CODE, so
     * onRequestPermissionsResult handles any answer carrying 100 as the location request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 100;
    private static final int LOCATION_REQUEST_PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Differs from the location code so onRequestPermissionsResult can send the READ_PHONE_STATE
     * answer either to getTelephonyInfo or to the denial dialog.
     */
    private static final int PHONE_REQUEST_PERMISSIONS_REQUEST_CODE = 101;
    /**
     * Set by sendReport before it refreshes user details online. getUserDetailsWithMobileDeviceID
     * then tells getReportParameters to open the report dialog. The flag is cleared once that
     * dialog opens or once no parameters are found.
     */
    boolean isSendReport = false;
    String TAG = "MainActivity1";
    /**
     * Keys into the default SharedPreferences. KEY_ADDRESS, KEY_DEVICE, KEY_STATUS and
     * KEY_PROVIDER also name preferences on the screen, so the screen and this code read and write
     * the same stored values.
     */
    public static final String KEY_ADDRESS = "address";
    /**
     * True once the server has accepted a validation or defaults call. initLocationParameters and
     * onActivityResult skip the address dialog only while it is true.
     */
    public static final String KEY_VALID_URL = "validurl";
    public static final String KEY_PORT = "port";
    /**
     * Seconds between alarms, stored as text. It is written trimmed from RefreshTimeInterval and
     * multiplied by 1000 in startAlaram.
     */
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_DEVICE = "id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PROVIDER = "provider";
    /**
     * Set after the typed address resolves from the dialog, or after report parameters load. While
     * it is set, switching tracking on skips host resolution and goes straight to user details.
     */
    public static final String KEY_URL_FETCHED = "fetched";
    /**
     * Guard read by onLocationChanged. False means the next fix must still start TrackingService
     * and schedule the alarm.
     */
    public static final String KEY_IS_LOCATION_NEW = "isLocationNew";
    public static final String KEY_API_SERVICE_URL = "serviceUrl";
    public static final String KEY_API_BASE_URL = "baseUrl";
    /**
     * Registered mobile number. Whether it is present decides between fetching user details and
     * opening the phone-number dialog.
     */
    public static final String KEY_DEVICE_NO = "DeviceNo";
    public static final String KEY_VERSION_NAME = "version";
    /**
     * Request code passed to startResolutionForResult. onActivityResult acts only on this code.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    PreferenceScreen preferenceScreen;
    ListPreference locationProvider;
    SwitchPreference switchStatus;
    Dialog dialogIP;
    public Dialog dialogRegister;
    /**
     * Static, so it is shared across instances. Holds the last user parsed from the stored JSON,
     * and the dialog builders also receive it as a parameter.
     */
    public static UserDetails user = null;
    /**
     * Static, shared across instances. ipAddress is read as the summary fallback when getDefaults
     * fails. Inside GetIPFromURL the task's own ip field shadows ip.
     */
    static String ip = null, ipAddress = null;
    private SharedPreferences sharedPreferences;
    /**
     * Static handle to the most recently created instance, set in onCreate and used as the Toast
     * context in the menu and report paths.
     */
    static MainActivity1 activityInstance;
    private Uri Download_Uri;
    private DownloadManager downloadManager;
    private AlertDialog customDialog;
    public AlertDialog alertDialog;
    AlertDialogCallback alertDialogCallback;
    AlertDialogCallback2 alertDialogCallback2;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    Location location;
    double latitude, longitude;
    protected LocationManager locationManager;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * 1000 * 60 * 1 = 60000 ms. Together with the 10-unit distance above, these are thresholds for
     * LocationManager updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute
    EditTextPreference etID, etserverName;
    private long refid;

    private Context context;
    private String fileName;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private MyApplication myApplication;
    private PeopleTrackerService service;
    private Intent alarmIntent;
    private PendingIntent pendingIntent;
    private ClearFromRecentsService myService;
    private String filepath;

    private boolean isLocationNew = false;
    private LiveNetworkMonitor nwMonitor;
    private DatabaseHelper databaseHelper;
    /**
     * Upper bound for each wake-lock hold on releases after GINGERBREAD_MR1: 1 * 60 * 1000 = 60000
     * ms. A database callback that never arrives therefore cannot keep the CPU awake for more than
     * a minute there.
     */
    private static final int WAKE_LOCK_TIMEOUT = 1 * 60 * 1000;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    /**
     * Delay before retry runs read again after a database failure: 30 * 1000 = 30000 ms.
     */
    private static final int RETRY_DELAY = 30 * 1000;
    /**
     * Last connectivity state reported by NetworkManager. onNetworkUpdate compares it with each
     * new state to detect the move from offline to online.
     */
    private boolean isOnline;
    /**
     * True when read found the queue empty. write restarts sending only while this is true, so a
     * new message does not start a second send chain while one is already running.
     */
    private boolean isWaiting;
    private NetworkManager networkManager;
    /**
     * Message type sent to the server and read back as sendMessage's type: "0" for a daily message
     * and "1" for a report. It is set before the matching dialog opens.
     */
    private String DR;
    private FusedLocationProviderClient mFusedLocationClient;
    Task<LocationSettingsResponse> result;
    private String url;
    private GpsStatus mStatus;
    MenuItem item_send_report_message, item_send_daily_message;

    /**
     * Download ids still pending. The completion receiver acts only on an id from this list, once
     * the list is empty.
     */
    ArrayList<Long> list = new ArrayList<>();
    /**
     * Starts false. Each lookup overwrites it from the worker thread, and onPostExecute reads it
     * on the main thread.
     */
    boolean isHostResolved = false;

    /**
     * Order matters here. sharedPreferences must exist before saveAppVersion and initPreferences
     * read it, and initPreferences must set preferenceScreen before the switch and provider are
     * looked up. The listener is registered last, so the writes made earlier in setup do not reach
     * onSharedPreferenceChanged.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // saveAppVersion reads the package manager through context, so context is assigned before
        // that call.
        context = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        saveAppVersion();
        // nwMonitor answers one-off connectivity checks, while networkManager reports connectivity
        // changes once it is started in onStart.
        nwMonitor = new LiveNetworkMonitor(this);
        addPreferencesFromResource(R.xml.preferences);
        initPreferences();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Download_Uri = Uri.parse(getString(R.string.download_url));
        activityInstance = this;
        this.alertDialogCallback = this;
        myApplication = ((MyApplication) getApplicationContext());
        databaseHelper = new DatabaseHelper(this);
        handler = new Handler();
        networkManager = new NetworkManager(this, this);
        // Initial connectivity state. Later changes arrive through onNetworkUpdate.
        isOnline = networkManager.isOnline();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock taken by lock and released by unlock around each database step, so the
        // CPU keeps running while the screen is off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        switchStatus = (SwitchPreference) preferenceScreen.findPreference(KEY_STATUS);
        locationProvider = (ListPreference) preferenceScreen.findPreference(KEY_PROVIDER);
        // The provider list is removed from the visible screen, but the field still refers to it.
        preferenceScreen.removePreference(locationProvider);
        alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 together with alarmIntent gives this PendingIntent the same identity that
        // cancelAlarm recreates, which is how a scheduled alarm can be cancelled later.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each call replaces mGoogleApiClient with a new, unconnected client bound to this activity's
     * callbacks. Callers connect it, and onConnected then requests or removes updates depending on
     * KEY_STATUS.
     */
    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    public void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Runs on every return to the foreground. It registers the download receiver, starts
     * connectivity callbacks, flushes queued messages through read, starts ClearFromRecentsService
     * and reruns the location-settings check that drives setup.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Logs the Android ID, which the server calls below also send to identify this device.
        Log.i("UDID", Utils.getAndroidID(this));
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        networkManager.start();
        read();
        Intent serviceIntent = new Intent(this, ClearFromRecentsService.class);
        startService(serviceIntent);
        initLocationParameters();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the high-accuracy request used by every later requestLocationUpdates call, then asks
     * the settings client whether the device can satisfy it. The answer arrives in the listener,
     * so setup continues asynchronously from there.
     */
    private void initLocationParameters() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        result = LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // getResult throws ApiException when the current settings cannot satisfy the
                    // request, and the catch below handles that case.
                    LocationSettingsResponse result = task.getResult(ApiException.class);
                    // Settings are satisfied, so the next gate is the coarse-location permission.
                    // Its answer comes back in onRequestPermissionsResult, which repeats the setup
                    // branch below once the permission is granted.
                    if (!checkPermissions()) {
                        requestPermissions();

                    } else {
                        // A validated server lets setup skip the address dialog. A stored device
                        // number additionally skips registration.
                        if (sharedPreferences.contains(KEY_VALID_URL) && sharedPreferences.getBoolean(KEY_VALID_URL, false)) {
                            service = Utils.createService();
                            if (service == null) {
                                Toast.makeText(MainActivity1.this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
                            }
                            if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                                // Shows the saved number and address, and disables both fields
                                // while the device is registered.
                                findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "Not set"));
                                findPreference(KEY_ADDRESS).setSummary(sharedPreferences.getString(KEY_ADDRESS, "Null"));
                                preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                                preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                            } else {
                                // Not registered yet. Reading the phone's numbers needs
                                // READ_PHONE_STATE before the number dialog can open.
                                if (!checkPhonePermission()) {
                                    requestPhonePermission();
                                } else {
                                    getTelephonyInfo();
                                }
                            }
                        } else {
                            // No validated server yet, so the summaries are reset and the address
                            // dialog opens.
                            findPreference(KEY_DEVICE).setSummary("Not set");
                            findPreference(KEY_ADDRESS).setSummary("Domain name or IP address");
                            dgIPAddress();
                        }
                    }
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // RESOLUTION_REQUIRED means the user can fix the settings through a system
                        // dialog. Its answer arrives in onActivityResult with
                        // REQUEST_CHECK_SETTINGS. Any other status code leaves setup stopped at
                        // this point.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(MainActivity1.this, REQUEST_CHECK_SETTINGS);

                            } catch (IntentSender.SendIntentException e) {
                            } catch (ClassCastException e) {
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Both location permissions are requested together under code 100, although checkPermissions
     * tests only the coarse one.
     */
    private void startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void startPhonePermissionRequest() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private boolean checkPermissions() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPhonePermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        // Both branches lead to the same system prompt. The rationale case differs only in its log
        // line.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            startLocationPermissionRequest();
        } else {
            Log.i(TAG, "Requesting permission");
            startLocationPermissionRequest();
        }
    }

    /**
     * When the system reports that a rationale should be shown, an uncancellable dialog offers OK
     * to ask again, or Cancel to stop tracking and close the screen. Otherwise the system prompt
     * appears directly.
     */
    private void requestPhonePermission() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.settings_location_required));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // alertDialog is the field assigned just below, so it refers to this dialog by
                    // the time the button is pressed.
                    alertDialog.dismiss();
                    startPhonePermissionRequest();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    stopTracker();
                    finish();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            Log.i(TAG, "Requesting permission");
            startPhonePermissionRequest();
        }
    }

    /**
     * Handles the reply to the location-settings resolution started in initLocationParameters. OK
     * repeats that method's permission and registration branch. Cancel shows a dialog whose OK
     * reruns the whole settings check and whose Cancel stops tracking and finishes the screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LocationSettingsStates.fromIntent(data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (!checkPermissions()) {
                            requestPermissions();
                        } else {
                            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                            if (sharedPreferences.contains(KEY_VALID_URL) && sharedPreferences.getBoolean(KEY_VALID_URL, false)) {
                                service = Utils.createService();
                                if (service == null) {
                                    Toast.makeText(this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
                                }
                                if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                                    findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "Not set"));
                                    findPreference(KEY_ADDRESS).setSummary(sharedPreferences.getString(KEY_ADDRESS, "Null"));
                                    preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                                    preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                                } else {
                                    if (!checkPhonePermission()) {
                                        requestPhonePermission();
                                    } else {
                                        getTelephonyInfo();
                                    }
                                }
                            } else {
                                findPreference(KEY_DEVICE).setSummary("Not set");
                                findPreference(KEY_ADDRESS).setSummary("Domain name or IP address");
                                dgIPAddress();
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.settings_location_required));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                // Restarting from initLocationParameters repeats the settings
                                // check, so the system resolution dialog can be offered again.
                                initLocationParameters();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                stopTracker();
                                finish();
                            }
                        });
                        alertDialog = builder.create();
                        if (alertDialog == null || !alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Routes permission answers by request code. A granted location permission builds and connects
     * the API client, then continues the setup branch. A granted phone permission goes straight to
     * reading the numbers. Any denial shows a dialog that leads either to this app's system
     * settings page or to closing the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == LOCATION_REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty grant array means the request was interrupted. Nothing else happens, and
            // setup waits until onStart reruns the settings check.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Connecting here triggers onConnected, which requests updates only if KEY_STATUS
                // is already true.
                buildGoogleApiClient();
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                if (sharedPreferences.contains(KEY_VALID_URL) && sharedPreferences.getBoolean(KEY_VALID_URL, false)) {
                    service = Utils.createService();
                    if (service == null) {
                        Toast.makeText(this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
                    }
                    if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                        findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "Not set"));
                        findPreference(KEY_ADDRESS).setSummary(sharedPreferences.getString(KEY_ADDRESS, "Null"));
                        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                    } else {
                        if (!checkPhonePermission()) {
                            requestPhonePermission();
                        } else {
                            getTelephonyInfo();
                        }
                    }
                } else {
                    findPreference(KEY_DEVICE).setSummary("Not set");
                    findPreference(KEY_ADDRESS).setSummary("Domain name or IP address");
                    dgIPAddress();
                }
            } else {
                // Permission denied.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.location_permission_denied_explanation));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Points ACTION_APPLICATION_DETAILS_SETTINGS at this package, so the user
                        // can grant the denied permission from the system settings page.
                        Uri uri = Uri.fromParts("package", "com.evvilio.vehicletracker", null);
                        i.setData(uri);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        finish();
                    }
                });
                alertDialog = builder.create();
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        } else {
            if (requestCode == PHONE_REQUEST_PERMISSIONS_REQUEST_CODE) {
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    getTelephonyInfo();
                } else {
                    // Permission denied.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.phone_permission_denied_explanation));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", "com.evvilio.vehicletracker", null);
                            i.setData(uri);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            finish();
                        }
                    });
                    alertDialog = builder.create();
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Dismisses every dialog this screen may hold, so none stays attached to a window that is
     * going away. The address and registration dialogs are opened again by the setup chain that
     * onStart reruns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialogRegister != null && dialogRegister.isShowing()) {
            dialogRegister.dismiss();
        }
        if (dialogIP != null && dialogIP.isShowing()) {
            dialogIP.dismiss();
        }
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
    }

    /**
     * Stops the connectivity callbacks started in onStart, so onNetworkUpdate does not trigger
     * sends while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        networkManager.stop();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Unregisters the receiver registered in onStart and the listener registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onComplete);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the installed versionName under KEY_VERSION_NAME on every creation. A failed lookup
     * only prints the stack trace and keeps any earlier stored value.
     */
    public void saveAppVersion() {//Save App Version in SharedPreferences
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sharedPreferences.edit().putString(KEY_VERSION_NAME, versionName).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables editing of the device number and the address together.
     */
    private void setPreferencesEnabled(boolean enabled) {
        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(enabled);
        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(enabled);

    }

    /**
     * Reacts to changes in the stored preferences. KEY_STATUS turns tracking on and off and
     * KEY_DEVICE refreshes its summary. Any other key, including KEY_ADDRESS, has no effect here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_STATUS)) {
            // Clearing the flag on every toggle makes the first fix after the next start hand its
            // location to TrackingService again.
            sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false).apply();
            if (switchStatus.isChecked()) {
                String ipAddress = sharedPreferences.getString(KEY_ADDRESS, null);
                if (ipAddress != null && !ipAddress.isEmpty()) {
                    // The address is already resolved. Online, user details are refreshed, and
                    // that success path calls startTrackingService while the switch is on.
                    // Offline, tracking starts at once with the stored settings.
                    if (sharedPreferences.getBoolean(KEY_URL_FETCHED, false)) {

                        if (nwMonitor.isConnected()) {
                            getUserDetailsWithMobileDeviceID(sharedPreferences.getString(KEY_DEVICE_NO, null), null);
                        } else {
                            startTrackingService(true, false);
                        }

                    } else {
                        // The address has never been resolved. It is resolved with isTracking
                        // true, which validates the server without marking it fetched.
                        getIPFromURL(ipAddress.trim(), true);
                    }
                } else {
                    // Unchecking stores false, which calls this method again and runs the stop
                    // branch below.
                    switchStatus.setChecked(false);
                    Toast.makeText(this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Stops location updates, then the alarm, then the service, and finally logs the
                // change to the server.
                stopLocationUpdates();
                cancelAlarm();
                stopTrackingService();
                sendLogUpdates("Tracker stopped");
            }
        } else if (key.equals(KEY_DEVICE)) {
            findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, null));

        } else {
            if (key.equals(KEY_ADDRESS)) {

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Keeps references to the two send items of the inflated menu.
        item_send_report_message = menu.findItem(R.id.item_send_report_message);
        item_send_daily_message = menu.findItem(R.id.item_send_daily_message);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The report and daily-message items require the switch to be on. Sending while offline still
     * goes ahead, because messages are queued and flushed when the connection returns. Reset
     * requires the switch to be off.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Gson JSON stored by getUserDetailsWithMobileDeviceID. It is null until registration
        // has completed.
        final String userDetails = sharedPreferences.getString("userDetails", null);
        switch (item.getItemId()) {
            case R.id.item_recent_reports:
                startActivity(new Intent(this, RecentReports.class).putExtra("deviceNo", sharedPreferences.getString(KEY_DEVICE_NO, null)));
                return true;
            case R.id.item_send_report_message:
                if (switchStatus.isChecked()) {
                    if (!isOnline) {
                        Toast.makeText(activityInstance, getResources().getString(R.string.msg_send_message_offline), Toast.LENGTH_LONG).show();
                    }
                    sendReport(userDetails);
                } else {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_start_tracker));
                }
                return true;

            case R.id.item_send_daily_message:
                if (switchStatus.isChecked()) {
                    if (!isOnline) {
                        Toast.makeText(activityInstance, getResources().getString(R.string.msg_send_message_offline), Toast.LENGTH_LONG).show();
                    }
                    sendDailyMessage(userDetails);
                } else {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_start_tracker));
                }
                return true;
            case R.id.item_reset:
                if (switchStatus.isChecked()) {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_stop_tracker));
                } else {
                    reset(true);
                }
                return true;
            case R.id.status:
                startActivity(new Intent(this, StatusActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Needs both stored user details and a current location. Online, it first refreshes user
     * details with isSendReport set, which leads getReportParameters to open the report dialog.
     * Offline, it opens the dialog at once from the cached parameter list.
     */
    public void sendReport(String userDetails) {
        if ((userDetails == null) || (getUserDetailsfromPreferences(userDetails) == null)) {
            Toast.makeText(this, "User Details are empty", Toast.LENGTH_SHORT).show();
        } else {
            if (myApplication.getCurrentLocation() != null) {
                isSendReport = true;
                user = getUserDetailsfromPreferences(userDetails);
                if (isOnline) {
                    getUserDetailsWithMobileDeviceID(sharedPreferences.getString(KEY_DEVICE_NO, null), null);
                } else {
                    dgSendMessage(user, getReportParametersList());
                    isSendReport = false;
                }
            } else {
                Utils.noLocationDialog(this);
            }
        }
    }

    /**
     * Sets DR to "0" before the dialog opens, because dgDailyMessage builds its Message from the
     * current DR field.
     */
    public void sendDailyMessage(String userDetails) {
        if ((userDetails == null) || (getUserDetailsfromPreferences(userDetails) == null)) {
            Toast.makeText(this, "User Details are empty", Toast.LENGTH_SHORT).show();
        } else {
            if (myApplication.getCurrentLocation() != null) {
                user = getUserDetailsfromPreferences(userDetails);
                DR = "0";
                dgDailyMessage(user);
            } else {
                Utils.noLocationDialog(this);
            }
        }
    }

    /**
     * Rebuilds the list from the JSON array cached by getReportParameters. Returns null when
     * nothing is cached. On a parse error it returns the entries read before the error.
     * dgSendMessage treats null and empty lists the same way.
     */
    public List<ReportParameters> getReportParametersList() {
        String reportParameters = sharedPreferences.getString("reportParameters", null);
        List<ReportParameters> rpList = null;
        if (reportParameters != null) {
            try {
                JSONArray catArray = new JSONArray(reportParameters);
                rpList = new ArrayList<ReportParameters>(catArray.length());
                for (int i = 0; i < catArray.length(); i++) {
                    JSONObject obj = (JSONObject) catArray.get(i);
                    ReportParameters rp = new ReportParameters();
                    rp.CategoryID = Utils.getIgnoreCase(obj, "CategoryID");
                    rp.Category = Utils.getIgnoreCase(obj, "Category");
                    rp.ReportingParameterID = Utils.getIgnoreCase(obj, "ReportingParameterID");
                    rp.ParameterDescription = Utils.getIgnoreCase(obj, "ParameterDescription");
                    // IsActive is parsed from text, so anything other than "true" (case ignored),
                    // including a missing value, becomes false.
                    rp.IsActive = Boolean.parseBoolean(Utils.getIgnoreCase(obj, "IsActive"));

                    rpList.add(rp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rpList;
    }

    public Location getCurrLocation() {
        return location;
    }

    /**
     * Parses the JSON written by getUserDetailsWithMobileDeviceID back into a UserDetails.
     */
    public UserDetails getUserDetailsfromPreferences(String userDetails) {
        Gson gson = new Gson();
        return gson.fromJson(userDetails, UserDetails.class);

    }

    /**
     * Loads the XML defaults without overwriting values already stored. Putting null removes a
     * key, so the contains check stays false until a number is stored, and the summary then falls
     * back to the default string passed to getString.
     */
    private void initPreferences() {
        preferenceScreen = getPreferenceScreen();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        if (!sharedPreferences.contains(KEY_DEVICE)) {
            sharedPreferences.edit().putString(KEY_DEVICE, null).apply();
            ((EditTextPreference) findPreference(KEY_DEVICE)).setText("Not Set");
        }

        findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "YOUR_API_TOKEN"));


    }

    /**
     * Every call in this class passes checkPermission as true, which sets permission to true. The
     * path taken therefore disables editing, clears KEY_IS_LOCATION_NEW and starts location
     * updates. The other branch stores false and unchecks the switch. It uses TwoStatePreference
     * from Ice Cream Sandwich onward and CheckBoxPreference before that.
     */
    private void startTrackingService(boolean checkPermission, boolean permission) {
        if (checkPermission) {
            final Set<String> missingPermissions = new HashSet<String>();

            if (!missingPermissions.isEmpty()) {
                return;
            }
            permission = true;
        }
        if (permission) {
            setPreferencesEnabled(false);
            sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false).apply();
            startLocationUpdates();
        } else {
            sharedPreferences.edit().putBoolean(KEY_STATUS, false).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TwoStatePreference preference = (TwoStatePreference) findPreference(KEY_STATUS);
                preference.setChecked(false);
            } else {
                CheckBoxPreference preference = (CheckBoxPreference) findPreference(KEY_STATUS);
                preference.setChecked(false);
            }
        }
    }

    /**
     * Stops TrackingService and disables the address and device preferences. Callers stop the
     * alarm and the location updates separately.
     */
    private void stopTrackingService() {
        stopService(new Intent(this, TrackingService.class));
        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
    }

    /**
     * Checks only the GPS provider. If the check throws, the previous canGetLocation value is
     * returned.
     */
    public boolean canGetLocation() {
        try {
            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGPSEnabled) {
                canGetLocation = false;
            } else {
                canGetLocation = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return canGetLocation;
    }


    /**
     * Builds a dialog pointing to the system location settings, and its Cancel finishes the
     * screen. With isNetwork true the dialog is created and dismissed without ever being shown.
     * Otherwise it is shown unless the activity is finishing.
     */
    public void showSettingsAlert(final boolean isNetwork) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.location_permission_title));
        builder.setIcon(android.R.drawable.ic_menu_mylocation);
        builder.setMessage(getString(R.string.location_permission_message));

        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

        alertDialog = builder.create();
        if (!isNetwork) {
            if (!MainActivity1.this.isFinishing()) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        } else {
            alertDialog.dismiss();
        }

    }

    //IP Address Dialog
    public void dgIPAddress() {
        // Opens a full-screen, uncancellable dialog asking for the server address. Connect passes
        // the trimmed text to getIPFromURL with isTracking false, and Close finishes the activity.
        // The dialog is kept in dialogIP so isValidURL can close it once validation succeeds.
        dialogIP = new Dialog(this);
        dialogIP.setTitle("Connect");
        dialogIP.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogIP.setCancelable(false);
        dialogIP.setContentView(R.layout.activity_home);

        final EditText etIP = (EditText) dialogIP.findViewById(R.id.etIP);
        etIP.setSingleLine(false);
        etIP.setLines(1);

        Button btnConnect = (Button) dialogIP.findViewById(R.id.btnConnect);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String ip = etIP.getText().toString();
                // Input that is empty or only whitespace is rejected. Any other text is passed on
                // trimmed.
                if (ip.isEmpty() || ip.trim().length() == 0) {
                    etIP.setError(getString(R.string.empty_ip_address));
                } else {
                    etIP.setError(null);
                    getIPFromURL(ip.trim(), false);
                }
            }
        });
        Button btnClose = (Button) dialogIP.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogIP.dismiss();
                finish();
            }
        });
        if (!MainActivity1.this.isFinishing()) {
            dialogIP.show();
        }
    }

    //Send Daily Message
    public void dgDailyMessage(final UserDetails user) {
        // Opens a full-screen dialog for a free-text daily message. Send rejects only an empty
        // text, so whitespace alone passes. It builds a Message from the application's current
        // location, the geocoded address, the current date and DR, and queues it through write.
        // The actual upload happens later in read.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.title_send_daily_message);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dg_send_daily_message);

        final EditText etMessage = (EditText) dialog.findViewById(R.id.etMessage);
        etMessage.setSingleLine(false);
        etMessage.setLines(4);
        etMessage.setMaxLines(5);
        etMessage.setGravity(Gravity.LEFT | Gravity.TOP);
        etMessage.setHorizontalScrollBarEnabled(false);
        Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = etMessage.getText().toString();
                if (message.isEmpty()) {
                    Toast.makeText(MainActivity1.this, getString(R.string.empty_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // Uses the location at the moment Send is pressed, not when the dialog opened.
                    // sendDailyMessage only checked that some location existed.
                    location = myApplication.getCurrentLocation();
                    Message _msg = new Message("YOUR_API_TOKEN", user.DeviceID, message, location.getLatitude(), location.getLongitude(), Utils.latLongtoAddress(MainActivity1.this, location.getLatitude(), location.getLongitude()), Utils.getCurrentDate(), DR);
                    write(_msg);
                    dialog.dismiss();
                }
            }
        });
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!MainActivity1.this.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Builds one bold, numbered label and one input per report parameter, in list order, then a
     * row holding Send and Close with equal weight. A null or empty list only shows a toast.
     */
    public void dgSendMessage(final UserDetails user, final List<ReportParameters> rpList) {
        if (rpList == null || rpList.size() == 0) {
            Toast.makeText(activityInstance, getResources().getString(R.string.no_report_params), Toast.LENGTH_SHORT).show();
        } else {
            int len = rpList.size();
            final TextView[] tvArray = new TextView[len];
            final EditText[] etArray = new EditText[len];
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.title_send_message);
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dg_send_report);

            LinearLayout llMain = (LinearLayout) dialog.findViewById(R.id.llMain);

            llMain.setPadding(10, 10, 10, 10);
            for (int i = 0; i < len; i++) {
                tvArray[i] = new TextView(this);
                tvArray[i].setText((i + 1) + ". " + rpList.get(i).ParameterDescription);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvArray[i].setLayoutParams(p);
                tvArray[i].setTypeface(tvArray[i].getTypeface(), Typeface.BOLD);
                llMain.addView(tvArray[i]);
                etArray[i] = new EditText(this);
                etArray[i].setLayoutParams(p);
                etArray[i].setBackgroundResource(R.drawable.bg_edit_text);
                llMain.addView(etArray[i]);
            }
            LinearLayout llButtons = new LinearLayout(this);
            llButtons.setOrientation(LinearLayout.HORIZONTAL);
            llButtons.setPadding(10, 10, 10, 10);
            llMain.addView(llButtons);
            Button btnSend = new Button(this);
            btnSend.setText(getString(R.string.send));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.weight = 1;
            btnSend.setLayoutParams(p);
            llButtons.addView(btnSend);
            Button btnClose = new Button(this);
            btnClose.setText(getString(R.string.close));
            btnClose.setLayoutParams(p);
            llButtons.addView(btnClose);

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joins each label with its answer. For example, parameters "Tyres" and
                    // "Lights" answered "ok" and "dim" give "1. Tyres<br/>Obs. ok<br/><br/>2.
                    // Lights<br/>Obs. dim". The last entry has no trailing separator.
                    String formattedMessage = "";
                    for (int i = 0; i < len; i++) {
                        formattedMessage += tvArray[i].getText().toString() + "<br/>Obs. " + etArray[i].getText().toString();
                        if (i != len - 1) {
                            formattedMessage += "<br/><br/>";
                        }
                    }
                    Log.d("formattedMessage", formattedMessage);
                    location = myApplication.getCurrentLocation();
                    // Reports are always queued with DR "1", which sendMessage later reads as a
                    // report type.
                    Message _msg = new Message("YOUR_API_TOKEN", user.DeviceID, formattedMessage, location.getLatitude(), location.getLongitude(), Utils.latLongtoAddress(MainActivity1.this, location.getLatitude(), location.getLongitude()), Utils.getCurrentDate(), "1");
                    write(_msg);
                    dialog.dismiss();
                }
            });
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            if (!MainActivity1.this.isFinishing()) {
                dialog.show();
            }
        }
    }

    /*Get Defaults API Call*/
    public void getDefaults(final boolean isFetched) {
        // Fetches server defaults after validation. Success stores KEY_VALID_URL, puts ServerName
        // in the address summary, and continues with user details when a number is stored, or with
        // phone-number registration otherwise. A parse error stops tracking and shows the
        // finishing dialog. A transport failure stops tracking.
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Getting defaults");
        service = getTrackerService();
        Call<String> call = service.getDefaults("YOUR_API_TOKEN");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("Defaults", obj.toString());
                        if (obj instanceof JSONObject) {
                            JSONArray defaultsArray = obj.getJSONArray("Message");
                            // Only the first entry of the Message array is read.
                            obj = (JSONObject) defaultsArray.get(0);
                            String serverName = Utils.getIgnoreCase(obj, "ServerName");
                            Utils.getIgnoreCase(obj, "RefreshTimeInterval");
                            sharedPreferences.edit().putBoolean(KEY_VALID_URL, true).apply();
                            setAddressETP(serverName);
                            if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                                getUserDetailsWithMobileDeviceID(sharedPreferences.getString(KEY_DEVICE_NO, null), null);
                            } else {
                                if (!checkPhonePermission()) {
                                    requestPhonePermission();
                                } else {
                                    getTelephonyInfo();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity1.this, getResources().getString(R.string.msg_app_update), alertDialogCallback);
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(MainActivity1.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                setAddressETP(ipAddress);
                stopTracker();
                Utils.showToast(MainActivity1.this, t);
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Asks the server for the user bound to deviceNo. It sends the stored DeviceID, or "-1" while
     * none is stored, together with the Android ID. The progress text reads Registering when a
     * registration dialog is passed in.
     */
    public void getUserDetailsWithMobileDeviceID(final String deviceNo, final Dialog dialog) {
        String msg;
        if (dialog != null) {
            msg = "Registering";
        } else {
            msg = "Getting User Details";
        }
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, msg);
        String DeviceID;
        if (sharedPreferences.getString("DeviceID", null) == null) {
            DeviceID = "-1";
        } else {
            DeviceID = sharedPreferences.getString("DeviceID", null);
        }
        service = getTrackerService();
        Call<String> call = service.getUserDetailsWithMobileDeviceID("YOUR_API_TOKEN", deviceNo, DeviceID, Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                stopTracker();
                Utils.showToast(MainActivity1.this, t);
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject obj;
                if (response.isSuccessful()) {
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("UserDetails", obj.toString());
                        if (obj instanceof JSONObject) {

                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray userDetailsArray = obj.getJSONArray("Message");
                                // A first entry without ErrorMessage is the user record. An entry
                                // with ErrorMessage stops tracking and falls through to the
                                // errorDialog block below.
                                if (!userDetailsArray.getJSONObject(0).has("ErrorMessage")) {
                                    JSONObject obj1 = (JSONObject) userDetailsArray.get(0);
                                    UserDetails ud = new UserDetails();
                                    ud.DeviceID = Utils.getIgnoreCase(obj1, "DeviceID");
                                    ud.DeviceNo = Utils.getIgnoreCase(obj1, "DeviceNo");
                                    ud.PersonName = Utils.getIgnoreCase(obj1, "PersonName");
                                    ud.CategoryID = Utils.getIgnoreCase(obj1, "CategoryID");
                                    ud.Category = Utils.getIgnoreCase(obj1, "Category");
                                    ud.RefreshTimeInterval = Utils.getIgnoreCase(obj1, "RefreshTimeInterval");
                                    // RefreshTimeInterval is stored trimmed as KEY_INTERVAL, which
                                    // startAlaram parses as seconds. For example, " 60 " becomes
                                    // "60", which gives a 60000 ms alarm.
                                    sharedPreferences.edit().putString(KEY_INTERVAL, ud.RefreshTimeInterval.trim()).apply();
                                    Gson gson = new Gson();
                                    String json = gson.toJson(ud);
                                    // Stores DeviceID, the Gson JSON of the user, and the number
                                    // under both KEY_DEVICE_NO and KEY_DEVICE. Each apply writes
                                    // to disk asynchronously, but later reads in this process
                                    // already see the new values.
                                    sharedPreferences.edit().putString("DeviceID", ud.DeviceID).apply();
                                    sharedPreferences.edit().putString("userDetails", json).apply();
                                    sharedPreferences.edit().putString(KEY_DEVICE_NO, ud.DeviceNo).apply();
                                    sharedPreferences.edit().putString(KEY_DEVICE, ud.DeviceNo).apply();
                                    ((EditTextPreference) findPreference(KEY_DEVICE)).setText(ud.DeviceNo);

                                    // There are three outcomes. A registration dialog is closed. A
                                    // pending report fetches parameters with the popup after DR is
                                    // set to "1". Otherwise parameters are refreshed silently and
                                    // tracking starts if the switch is on.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    } else if (isSendReport) {
                                        DR = "1";
                                        getReportParameters(ud, true);
                                    } else {
                                        getReportParameters(ud, false);
                                        if (switchStatus.isChecked()) {
                                            startTrackingService(true, false);
                                        }
                                    }
                                    preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                                    if (!MainActivity1.this.isFinishing()) {
                                        pd.dismiss();
                                    }
                                    // Returning here skips the errorDialog block, which applies
                                    // only to error entries.
                                    return;
                                } else {
                                    stopTracker();
                                }
                            } else {
                                // A Message that is not an array is treated as a not-found reply.
                                stopTracker();
                                if (!MainActivity1.this.isFinishing()) {
                                    pd.dismiss();
                                }
                                Toast.makeText(MainActivity1.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            return;
                        }
                    } catch (JSONException e) {
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity1.this, getResources().getString(R.string.msg_app_update), alertDialogCallback);
                        if (!MainActivity1.this.isFinishing()) {
                            pd.dismiss();
                        }
                        e.printStackTrace();
                        return;
                    }
                    // Reached only for an ErrorMessage entry. Its Response, Upgrade and
                    // ErrorMessage fields drive errorDialog.
                    try {

                        if (obj instanceof JSONObject) {
                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray resArray = obj.getJSONArray("Message");
                                obj = (JSONObject) resArray.get(0);
                                errorDialog(obj);
                            }
                        }
                        if (!MainActivity1.this.isFinishing()) {
                            pd.dismiss();
                        }
                    } catch (JSONException ex) {

                    }

                } else {
                    // An HTTP error while the switch is off sends the user back to choosing a
                    // phone number, as for a device that is not registered.
                    if (!switchStatus.isChecked()) {
                        if (!checkPhonePermission()) {
                            requestPhonePermission();
                        } else {
                            getTelephonyInfo();
                        }
                    }


                    if (!MainActivity1.this.isFinishing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(MainActivity1.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registers deviceNo with the Android ID, the current date and the device name. An array reply
     * whose first entry says Response fail shows errorDialog. Other array replies, and a plain
     * "success" message, go on to getUserDetailsWithMobileDeviceID, which stores the user. Any
     * other plain message stops tracking and shows the update dialog.
     */
    public void registerDevice(final String deviceNo, final Dialog dialog) {
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Registering Device");
        service = getTrackerService();
        Call<String> call = service.RegisterDevice("YOUR_API_TOKEN", deviceNo, Utils.getAndroidID(this), Utils.getCurrentDate(), Utils.getDeviceName());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("RegDev", obj.toString());
                        if (obj instanceof JSONObject) {
                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray resArray = obj.getJSONArray("Message");
                                obj = (JSONObject) resArray.get(0);
                                if (Utils.getIgnoreCase(obj, "Response").equalsIgnoreCase("fail")) {
                                    errorDialog(obj);
                                } else {
                                    getUserDetailsWithMobileDeviceID(deviceNo, null);
                                }
                            } else {
                                String status = obj.getString("Message");
                                if (status.equalsIgnoreCase("success")) {
                                    getUserDetailsWithMobileDeviceID(deviceNo, null);
                                } else {
                                    stopTracker();
                                    customDialog = Utils.alertDialogFinish(MainActivity1.this, getResources().getString(R.string.msg_app_update), alertDialogCallback);
                                }

                            }
                            // The registration dialog closes on any parsed reply, successful or
                            // not. After a parse error or a failed request it stays open, and OK
                            // can be pressed again.
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(MainActivity1.this, getString(R.string.no_report_params), Toast.LENGTH_SHORT).show();
                        if (!MainActivity1.this.isFinishing()) {
                            pd.dismiss();
                        }
                        e.printStackTrace();
                    }
                    if (!MainActivity1.this.isFinishing()) {
                        pd.dismiss();
                    }
                } else {
                    Log.d("RegDev-nosuccess", "Registration Failed!!!");
                    if (!MainActivity1.this.isFinishing()) {
                        pd.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (t.getMessage() != null) {
                    Log.d("RegDev-Failure", t.getMessage());
                }
                Utils.showToast(MainActivity1.this, t);
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the report questions for the user's category, sending DeviceID or "-1" and the
     * Android ID. showPopup decides whether a pending report request opens the dialog once the
     * list arrives.
     */
    public void getReportParameters(UserDetails user, final boolean showPopup) {
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Loading");
        String DeviceID;
        if (sharedPreferences.getString("DeviceID", null) == null) {
            DeviceID = "-1";
        } else {
            DeviceID = sharedPreferences.getString("DeviceID", null);
        }
        service = getTrackerService();

        Call<String> call = service.getReportParameters("YOUR_API_TOKEN", user.CategoryID, DeviceID, Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject obj;
                if (response.isSuccessful()) {
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("ReportParameters", obj.toString());
                        if (obj instanceof JSONObject) {
                            // An empty array, like a reply that is not an array, holds no
                            // parameters.
                            if (obj.get("Message") instanceof JSONArray && obj.getJSONArray("Message").length() > 0) {
                                JSONArray jarr = obj.getJSONArray("Message");
                                if (jarr.length() > 0) {
                                    // An ErrorMessage in the first entry stops tracking and shows
                                    // errorDialog for that entry.
                                    if (jarr.getJSONObject(0).has("ErrorMessage")) {
                                        stopTracker();
                                        try {
                                            if (obj instanceof JSONObject) {
                                                if (obj.get("Message") instanceof JSONArray) {
                                                    JSONArray resArray = obj.getJSONArray("Message");
                                                    obj = (JSONObject) resArray.get(0);
                                                    errorDialog(obj);
                                                    if (!MainActivity1.this.isFinishing()) {
                                                        pd.dismiss();
                                                    }
                                                }
                                            }
                                        } catch (JSONException ex) {
                                            if (!MainActivity1.this.isFinishing()) {
                                                pd.dismiss();
                                            }
                                        }
                                    } else {
                                        JSONArray catArray = obj.getJSONArray("Message");
                                        // Caches the raw array so getReportParametersList can
                                        // rebuild the list while offline.
                                        sharedPreferences.edit().putString("reportParameters", catArray.toString()).apply();
                                        List<ReportParameters> rpList = new ArrayList<ReportParameters>(catArray.length());
                                        for (int i = 0; i < catArray.length(); i++) {
                                            JSONObject obj1 = (JSONObject) catArray.get(i);
                                            ReportParameters rp = new ReportParameters();
                                            rp.CategoryID = Utils.getIgnoreCase(obj1, "CategoryID");
                                            rp.Category = Utils.getIgnoreCase(obj1, "Category");
                                            rp.ReportingParameterID = Utils.getIgnoreCase(obj1, "ReportingParameterID");
                                            rp.ParameterDescription = Utils.getIgnoreCase(obj1, "ParameterDescription");
                                            rp.IsActive = Boolean.parseBoolean(Utils.getIgnoreCase(obj1, "IsActive"));

                                            rpList.add(rp);
                                        }
                                        // Loading parameters also marks the address as fetched, so
                                        // the next switch-on skips host resolution.
                                        sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, true).apply();
                                        // The dialog opens only for a report request that came
                                        // with showPopup. The silent refresh after registration
                                        // only updates the cache.
                                        if (isSendReport && showPopup) {
                                            dgSendMessage(user, rpList);
                                            isSendReport = false;
                                        }
                                        if (!MainActivity1.this.isFinishing()) {
                                            pd.dismiss();
                                        }

                                    }
                                }
                            } else {
                                pd.dismiss();
                                if (isSendReport) {
                                    Toast.makeText(MainActivity1.this, "No Report parameters found", Toast.LENGTH_SHORT).show();
                                    isSendReport = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Unparseable JSON stops tracking and shows the finishing dialog with the
                        // unknown-error text.
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity1.this, getResources().getString(R.string.msg_unknown), alertDialogCallback);
                        if (!MainActivity1.this.isFinishing()) {
                            pd.dismiss();
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (!MainActivity1.this.isFinishing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(MainActivity1.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.showToast(MainActivity1.this, t);
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Uploads one queued message. A plain reply counts as delivered: the row is deleted, which
     * reads and sends the next one, and a toast names the kind, with type above zero meaning a
     * report. An array reply stops tracking and shows errorDialog while the row stays queued. An
     * unsuccessful status or a transport failure leaves the row for the next read from onStart or
     * a reconnection.
     */
    public void sendMessage(final Message msg, final int type) {
        service = getTrackerService();
        Call<String> call = service.sendMessage(msg.getToken(), msg.getDeviceID(), msg.getMessageDescription(), msg.getLatitude(), msg.getLongitude(), msg.getReportedFrom(), msg.getReportedDateTime(), msg.getDR(), Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject obj;
                if (response.isSuccessful()) {
                    try {
                        obj = new JSONObject(response.body());
                        if (obj.get("Message") instanceof JSONArray) {
                            stopTracker();
                        } else {
                            delete(msg);
                            String toastMessage;
                            if (type > 0) {
                                toastMessage = getString(R.string.report_sent_success);
                            } else {
                                toastMessage = getString(R.string.msg_sent_success);
                            }
                            Toast.makeText(MainActivity1.this, toastMessage, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        if (obj instanceof JSONObject) {
                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray resArray = obj.getJSONArray("Message");
                                obj = (JSONObject) resArray.get(0);
                                errorDialog(obj);
                            }
                        }
                    } catch (JSONException ex) {

                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.showToast(MainActivity1.this, t);
            }
        });
    }

    /**
     * Asks the server to validate domain, and handles the outcome in the callback. On "success" it
     * marks the URL valid and, if the address dialog is still open, closes it and continues with
     * getDefaults. An array reply unchecks the switch and shows errorDialog for its first entry.
     */
    public boolean isValidURL(String domain) {
        boolean isValid = false;
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Checking Server IP");
        // A one-element array, so the anonymous callback can store the server message.
        final String[] message = new String[1];
        service = getTrackerService();
        Call<String> call = service.validateURL("YOUR_API_TOKEN", domain, Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject obj;
                if (response.isSuccessful()) {
                    try {
                        obj = new JSONObject(response.body());
                        if (obj.get("Message") instanceof JSONArray) {
                            switchStatus.setChecked(false);
                        } else {
                            message[0] = Utils.getIgnoreCase(obj, "message");
                            if (message[0] != null && message[0].trim().equalsIgnoreCase("success")) {
                                // Tracking starts here only with the switch on and a known
                                // location. Otherwise the tracking service is stopped.
                                if (sharedPreferences.getBoolean(KEY_STATUS, false) && myApplication.getCurrentLocation() != null) {
                                    startTrackingService(true, false);
                                } else {
                                    stopTrackingService();
                                }
                                sharedPreferences.edit().putBoolean(KEY_VALID_URL, true).apply();
                                // Only validation started from the address dialog continues to
                                // getDefaults. Validation started from the switch finds no open
                                // dialog and stops here.
                                if (dialogIP != null && dialogIP.isShowing()) {
                                    dialogIP.dismiss();
                                    preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                                    getDefaults(false);
                                }
                            }
                            if (!MainActivity1.this.isFinishing()) {
                                pd.dismiss();
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!MainActivity1.this.isFinishing()) {
                            pd.dismiss();
                        }
                        return;
                    }
                    try {
                        if (obj instanceof JSONObject) {
                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray resArray = obj.getJSONArray("Message");
                                obj = (JSONObject) resArray.get(0);
                                errorDialog(obj);
                            }
                        }
                    } catch (JSONException ex) {

                    }
                } else {
                    String resultResponse = response.body();
                    if (resultResponse != null) {
                        Toast.makeText(MainActivity1.this, message[0], Toast.LENGTH_SHORT).show();
                        Log.d("Error", message[0]);
                    } else {
                        customDialog = Utils.alertDialogFinish(MainActivity1.this, getResources().getString(R.string.msg_unknown), alertDialogCallback);
                    }
                    // Any unsuccessful status unchecks the switch and clears KEY_URL_FETCHED, so
                    // the next switch-on resolves and validates the address again.
                    switchStatus.setChecked(false);
                    sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
                }
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                message[0] = null;
                switchStatus.setChecked(false);
                if (!MainActivity1.this.isFinishing()) {
                    pd.dismiss();
                }
                sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
                Utils.showToast(MainActivity1.this, t);
            }
        });
        return isValid;
    }

    /**
     * Sends an activity line for the device to the server. The outcome is only logged and is not
     * retried.
     */
    public void UpdateUserActivityLog(String deviceNo, String activity, String dateTime) {
        service = getTrackerService();
        String DeviceID = (sharedPreferences.getString("DeviceID", null) == null) ? "-1" : sharedPreferences.getString("DeviceID", null);
        Call<ResultResponse> call = service.UpdateUserActivityLog("YOUR_API_TOKEN", deviceNo, DeviceID, Utils.getAndroidID(this), activity, dateTime);
        call.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                if (response.isSuccessful()) {
                    ResultResponse resultResponse = response.body();
                    if (resultResponse.getMessage().equalsIgnoreCase("success")) {
                        Log.d(TAG, "Log updated");
                    } else {
                        Log.d(TAG, "Log update failed");
                    }
                } else {
                    Log.d(TAG, "Log update failed");
                }
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                Log.d(TAG, "Log update failed");
            }
        });
    }

    /**
     * A host lookup blocks on the network and Android forbids network access on the main thread,
     * so it runs in an AsyncTask. Results come back in onPostExecute.
     */
    public void getIPFromURL(String url, boolean isTracking) {
        GetIPFromURL task = new GetIPFromURL(url, isTracking);
        task.execute(url);
    }

    /**
     * Callback of AlertDialogCallback, which is passed to Utils.alertDialogFinish. It closes the
     * screen and, when errorDialog recorded an upgrade flag on the application, opens
     * DownloadActivity.
     */
    @Override
    public void onOKPressed() {
        finish();
        if (myApplication.isUpgrade()) {
            startActivity(new Intent(this, DownloadActivity.class));
        }
    }

    //Download Complete Listener
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // The download id from the broadcast, or -1 when the extra is absent.
            long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e("IN", "" + ref);
            // ref is boxed to Long, so this removes by value, not by index. Only a download queued
            // in this list is acted on.
            if (list.remove(ref) && list.isEmpty()) {
                Log.e("INSIDE", "" + ref);

                // The installer intent points at fileName under download/PeopleTracker in external
                // storage. Notification 455 uses it for both its tap action and its INSTALL
                // button.
                Intent install = new Intent();
                install.setAction(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/PeopleTracker/" + fileName)), "application/vnd.android.package-archive");

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity1.this);
                stackBuilder.addParentStack(MainActivity1.class);
                stackBuilder.addNextIntent(install);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity1.this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Download completed")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .addAction(R.drawable.ic_launcher, "INSTALL", resultPendingIntent);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(455, mBuilder.build());


                // Besides posting the notification, the installer opens at once and this screen
                // finishes.
                Intent in = new Intent();
                in.setAction(Intent.ACTION_VIEW);
                in.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/PeopleTracker/" + fileName)), "application/vnd.android.package-archive");
                startActivity(in);
                finish();
            }
        }
    };


    @Override
    public void OKPressed() {

    }

    @Override
    public void CancelPressed() {

    }

    /**
     * The summary shows the stored address. value is shown only when KEY_ADDRESS is absent from
     * the preferences.
     */
    public void setAddressETP(String value) {
        etserverName = (EditTextPreference) findPreference(KEY_ADDRESS);

        etserverName.setSummary(sharedPreferences.getString(KEY_ADDRESS, value));
    }


    @Override
    public void onNetworkUpdate(boolean isOnline) {
        // Only a move from offline to online restarts sending, so repeated online updates do not
        // start extra reads.
        if (!this.isOnline && isOnline) {
            read();
        }
        this.isOnline = isOnline;
    }

    //Updates Device Location
    @Override
    public void onLocationChanged(Location location) {
        // Every fix updates the field and the application-wide location that sendReport, the send
        // dialogs and isValidURL read.
        if (location != null) {
            this.location = location;
            myApplication.setCurrentLocation(this.location);
            boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
            if (isTrackerOn) {
                // KEY_IS_LOCATION_NEW guards the hand-off to TrackingService. Only the first fix
                // after tracking starts passes the location on and schedules the alarm. Later
                // fixes only update the stored location. The switch, startTrackingService and reset
                // clear the flag.
                final boolean isLocationNew = sharedPreferences.getBoolean(KEY_IS_LOCATION_NEW, false);
                if (!isLocationNew) {
                    startService(new Intent(this, TrackingService.class).putExtra("location", location));
                    startAlaram();
                    sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, true).apply();

                }
            }
        }
    }

    /**
     * Runs once the client from buildGoogleApiClient connects, and returns quietly when neither
     * location permission is held. Otherwise KEY_STATUS chooses between requesting and removing
     * updates. This is what lets stopLocationUpdates connect a new client just to remove them.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
        if (isTrackerOn) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        } else {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            sendLogUpdates("Location updates stopped");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Collects phone identifiers for the log and the candidate numbers for registration. It needs
     * READ_PHONE_STATE, and its callers check checkPhonePermission first. The numbers go to
     * dgChooseMobileNumber.
     */
    @SuppressLint("MissingPermission")
    public void getTelephonyInfo() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        String IMEINumber = tm.getDeviceId();
        String subscriberID = tm.getSubscriberId();
        String SIMSerialNumber = tm.getSimSerialNumber();
        String networkCountryISO = tm.getNetworkCountryIso();
        String SIMCountryISO = tm.getSimCountryIso();
        String softwareVersion = tm.getDeviceSoftwareVersion();
        String voiceMailNumber = tm.getVoiceMailNumber();

        String strphoneType = "";
        int phoneType = tm.getPhoneType();

        // Phone types other than CDMA, GSM and NONE leave the label empty.
        switch (phoneType) {
            case (TelephonyManager.PHONE_TYPE_CDMA):
                strphoneType = "CDMA";
                break;
            case (TelephonyManager.PHONE_TYPE_GSM):
                strphoneType = "GSM";
                break;
            case (TelephonyManager.PHONE_TYPE_NONE):
                strphoneType = "NONE";
                break;
        }
        boolean isRoaming = tm.isNetworkRoaming();
        String info = "Phone Details : \n";
        info += "\n IMEI Number: " + IMEINumber;
        info += "\n SubscriberID : " + subscriberID;
        info += "\n Sim Serial Number : " + SIMSerialNumber;
        info += "\n Network Country ISO : " + networkCountryISO;
        info += "\n SIM Country ISO : " + SIMCountryISO;
        info += "\n Software Version : " + softwareVersion;
        info += "\n Voice Mail Number : " + voiceMailNumber;
        info += "\n Phone Network Type : " + strphoneType;
        info += "\n In Roaming? : " + isRoaming;
        Log.i("Telephony Info", "Data = " + info);
        ArrayList<String> numbers = new ArrayList<>();
        // From API 22 numbers come from each active subscription, and before that from
        // getLine1Number. Null, empty and the literal text "null" are skipped, and each number
        // passes through Utils.phoeNumberWithOutCountryCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<SubscriptionInfo> subInfoList = SubscriptionManager.from(this)
                    .getActiveSubscriptionInfoList();
            if (subInfoList != null && subInfoList.size() > 0) {
                for (SubscriptionInfo subscriptionInfo : subInfoList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (subscriptionInfo.getNumber() != null && !subscriptionInfo.getNumber().isEmpty() && !"null".equals(subscriptionInfo.getNumber())) {
                            numbers.add(String.valueOf(Utils.phoeNumberWithOutCountryCode(subscriptionInfo.getNumber())));
                        }

                    }
                }
            }
        } else {
            if (tm.getLine1Number() != null && !tm.getLine1Number().isEmpty() && !"null".equals(tm.getLine1Number())) {
                numbers.add(String.valueOf(Utils.phoeNumberWithOutCountryCode(tm.getLine1Number())));
            }
        }
        for (String n : numbers) {
            Log.e("TelephonyUtils", "Number: " + n);
        }
        dgChooseMobileNumber(numbers);

    }

    /**
     * Lets the user pick a detected number or type one. With no numbers only the text field shows.
     * With one or two, radio buttons list them, Edit switches to typing and Back returns to the
     * list. OK calls registerDevice with this dialog, which closes it after a parsed reply. Cancel
     * finishes the screen.
     */
    public void dgChooseMobileNumber(ArrayList<String> numbers) {
        // A one-element array, so the click listeners can change it. True means OK reads the typed
        // number rather than the selected radio button.
        final boolean[] isEdited = {false};
        final int no_of_sims = numbers.size();
        dialogRegister = new Dialog(this);
        dialogRegister.setTitle(R.string.choose_sim_title);
        dialogRegister.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogRegister.setCancelable(false);
        dialogRegister.setContentView(R.layout.dg_choose_mobile_number);
        final TextView tvChooseSim = (TextView) dialogRegister.findViewById(R.id.tvChooseSim);
        final TextView tvOr = (TextView) dialogRegister.findViewById(R.id.tvOR);
        final TextView tvEdit = (TextView) dialogRegister.findViewById(R.id.tvEdit);
        final RadioGroup rg = (RadioGroup) dialogRegister.findViewById(R.id.rgSim);

        final RadioButton rb_sim1 = (RadioButton) dialogRegister.findViewById(R.id.rb_sim1);
        final RadioButton rb_sim2 = (RadioButton) dialogRegister.findViewById(R.id.rb_sim2);
        final ImageView ivBack = (ImageView) dialogRegister.findViewById(R.id.ivBack);
        final EditText etMobileNumber = (EditText) dialogRegister.findViewById(R.id.etMobileNumber);

        if (no_of_sims == 0) {
            isEdited[0] = true;
            rg.setVisibility(View.GONE);
            tvEdit.setVisibility(View.GONE);
            tvChooseSim.setVisibility(View.GONE);
            ivBack.setVisibility(View.GONE);
            etMobileNumber.setVisibility(View.VISIBLE);
        } else if (no_of_sims == 1) {
            rb_sim2.setVisibility(View.GONE);
            rb_sim1.setText(numbers.get(0));
            tvEdit.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.GONE);
            etMobileNumber.setVisibility(View.GONE);
        } else if (no_of_sims == 2) {
            rb_sim1.setText(numbers.get(0));
            rb_sim2.setText(numbers.get(1));
            tvEdit.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.GONE);
            etMobileNumber.setVisibility(View.GONE);
        }
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEdited[0] = true;
                rg.setVisibility(View.GONE);
                tvEdit.setVisibility(View.GONE);
                tvChooseSim.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                etMobileNumber.setVisibility(View.VISIBLE);

            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isEdited[0] = false;
                rg.clearCheck();
                etMobileNumber.setText(null);
                etMobileNumber.setError(null);
                if (no_of_sims == 0) {
                    rg.setVisibility(View.GONE);
                    tvEdit.setVisibility(View.VISIBLE);
                    tvChooseSim.setVisibility(View.GONE);
                    ivBack.setVisibility(View.GONE);
                    etMobileNumber.setVisibility(View.VISIBLE);
                } else if (no_of_sims == 1) {
                    rg.setVisibility(View.VISIBLE);
                    tvChooseSim.setVisibility(View.VISIBLE);
                    rb_sim2.setVisibility(View.GONE);
                    rb_sim1.setVisibility(View.VISIBLE);
                    rb_sim1.setText(numbers.get(0));
                    tvEdit.setVisibility(View.VISIBLE);
                    ivBack.setVisibility(View.GONE);
                    etMobileNumber.setVisibility(View.GONE);
                } else if (no_of_sims == 2) {
                    rg.setVisibility(View.VISIBLE);
                    tvChooseSim.setVisibility(View.VISIBLE);
                    rb_sim2.setVisibility(View.VISIBLE);
                    rb_sim1.setVisibility(View.VISIBLE);
                    rb_sim1.setText(numbers.get(0));
                    rb_sim2.setText(numbers.get(1));
                    tvEdit.setVisibility(View.VISIBLE);
                    ivBack.setVisibility(View.GONE);
                    etMobileNumber.setVisibility(View.GONE);
                }
            }
        });
        Button btnOK = (Button) dialogRegister.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = null;
                if (isEdited[0]) {
                    // An empty text field shows an error and sends nothing. Surrounding spaces are
                    // trimmed from a typed number.
                    if (!etMobileNumber.getText().toString().isEmpty()) {
                        mobileNumber = etMobileNumber.getText().toString().trim();
                    } else {
                        etMobileNumber.setError(getString(R.string.error_mobile_number));
                    }
                } else {
                    // The selected radio button's label becomes the number. When none is selected,
                    // only a toast is shown.
                    int selectedId = rg.getCheckedRadioButtonId();
                    RadioButton selRB = (RadioButton) dialogRegister.findViewById(selectedId);
                    if (selRB != null) {
                        mobileNumber = selRB.getText().toString().trim();
                        if (mobileNumber.isEmpty()) {
                            return;
                        }
                    } else {
                        Toast.makeText(MainActivity1.this, "Please select a number to register", Toast.LENGTH_SHORT).show();
                    }
                }
                if (mobileNumber != null && !mobileNumber.isEmpty()) {
                    registerDevice(mobileNumber, dialogRegister);
                }
            }
        });
        Button btnCancel = (Button) dialogRegister.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialogRegister.dismiss();
            }
        });
        if (!MainActivity1.this.isFinishing()) {
            dialogRegister.show();
        }
    }


    /**
     * Callback entry that resets without reopening the address dialog.
     */
    @Override
    public void resetApp() {
        reset(false);
    }

    /**
     * Clears every stored registration value, unchecks the switch and deletes all queued messages.
     * Putting null removes each key, so later contains checks see the device as unregistered.
     * Unchecking stores false, which runs the stop branch of onSharedPreferenceChanged when
     * tracking was on.
     */
    public void reset(boolean showIPDialog) {
        sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
        sharedPreferences.edit().putBoolean(KEY_VALID_URL, false).apply();
        sharedPreferences.edit().putString(KEY_ADDRESS, null).apply();
        sharedPreferences.edit().putString(KEY_INTERVAL, null).apply();
        sharedPreferences.edit().putString("userDetails", null).apply();
        sharedPreferences.edit().putString(KEY_DEVICE_NO, null).apply();
        sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false).apply();
        sharedPreferences.edit().putString("DeviceID", null).apply();
        etID = (EditTextPreference) findPreference(KEY_DEVICE);
        etID.setSummary("Not set");
        etserverName = (EditTextPreference) findPreference(KEY_ADDRESS);
        etserverName.setSummary(getString(R.string.settings_address_summary));
        switchStatus = (SwitchPreference) preferenceScreen
                .findPreference(KEY_STATUS);
        switchStatus.setChecked(false);
        if (showIPDialog) {
            dgIPAddress();
        }
        sendLogUpdates("App was reset");
        databaseHelper.deleteAllRecords();
    }

    /**
     * Acts only while KEY_STATUS is true. After the first call the switch is off, so repeated
     * calls from the many error paths show the toast only once.
     */
    public void stopTracker() {
        boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
        if (isTrackerOn) {
            Toast.makeText(this, "Stopping Tracker...", Toast.LENGTH_SHORT).show();
            switchStatus = (SwitchPreference) preferenceScreen.findPreference(KEY_STATUS);
            switchStatus.setChecked(false);
            stopLocationUpdates();
            cancelAlarm();
            stopTrackingService();
            sendLogUpdates("Tracker stopped");
        }

    }

    /**
     * On the first call it builds and connects a client, and onConnected then requests updates.
     * When already connected it requests updates directly. While a connection is still pending,
     * nothing happens here and onConnected handles it.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }
        } else if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * With a connected client, updates are removed at once. Otherwise a new client is built and
     * connected, and its onConnected removes updates when KEY_STATUS is false.
     */
    public void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            sendLogUpdates("Location updates stopped");
        } else {
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Schedules AlarmReceiver through the shared pendingIntent. KEY_INTERVAL must hold whole
     * seconds, because Long.parseLong throws NumberFormatException on null or other text. From API
     * 23, setAlarmClock fires once at now + interval; "60", for example, gives 60000 ms. Earlier
     * releases use an inexact repeating RTC_WAKEUP alarm starting now with the same period.
     */
    public void startAlaram() {

        Log.d(TAG, "Alarm Started!!");
        StatusActivity.addMessage("Alarm Started!!");
        AlarmManager alarmManager = (AlarmManager)
                this.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        long interval = Long.parseLong(sharedPreferences.getString(KEY_INTERVAL, null)) * 1000;

        if (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null) {

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + interval, pendingIntent), pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
        }

    }

    public void cancelAlarm() {
        // Recreates the PendingIntent with request code 0 and the same alarmIntent. PendingIntent
        // matching treats it as the scheduled one, so AlarmManager.cancel removes that alarm.
        AlarmManager alarmManager = (AlarmManager)
                this.getSystemService(Context.ALARM_SERVICE);

        StatusActivity.addMessage("Cancelling alarm");
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public void sendLogUpdates(String activity) {
        // Logging is skipped when Utils.createService returns null. Otherwise the current status
        // is appended, as in "Tracker stopped Tracker is on? false", and sent with the stored
        // number and the current date.
        service = Utils.createService();
        if (service == null) {
            return;
        }
        boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
        UpdateUserActivityLog(sharedPreferences.getString(KEY_DEVICE_NO, null), activity + " Tracker is on? " + String.valueOf(isTrackerOn), Utils.getCurrentDate());
    }

    //Store message in the database
    private void write(Message message) {
        // Queues a message in the database under a wake lock. After a successful insert, sending
        // restarts only when the device is online and read earlier found the queue empty.
        // Otherwise a running chain or the next reconnection picks the message up. The lock is
        // released whatever the outcome.
        lock();
        databaseHelper.insertMessageAsync(message, new DatabaseHelper.DatabaseHandler<Void>() {
            @Override
            public void onComplete(boolean success, Void result) {
                if (success) {
                    if (isOnline && isWaiting) {
                        read();
                        isWaiting = false;
                    }
                }
                unlock();
            }
        });
    }

    //Get the next queued message from the database and send it
    private void read() {
        // Takes the next queued message and sends it with its DR parsed as the type, for example
        // "1" for a report. An empty queue sets isWaiting so write can restart sending, and a
        // database error schedules retry. Integer.parseInt throws when DR is not a number.
        lock();
        databaseHelper.selectMessageAsync(new DatabaseHelper.DatabaseHandler<Message>() {
            @Override
            public void onComplete(boolean success, Message result) {
                if (success) {
                    if (result != null) {
                        sendMessage(result, Integer.parseInt(result.getDR()));
                    } else {
                        isWaiting = true;
                    }
                } else {
                    retry();
                }
                unlock();
            }
        });
    }

    /**
     * Removes a delivered message by id. Success continues the chain with read, so the queue
     * drains one message per server round trip. Failure schedules retry.
     */
    private void delete(final Message message) {
        lock();
        databaseHelper.deleteMessageAsync(message.getId(), new DatabaseHelper.DatabaseHandler<Void>() {
            @Override
            public void onComplete(boolean success, Void result) {
                if (success) {
                    read();
                } else {
                    retry();
                }
                unlock();
            }
        });
    }

    //Lock WakeLock
    private void lock() {
        // Releases up to GINGERBREAD_MR1 acquire without a timeout. Later ones cap each hold at
        // WAKE_LOCK_TIMEOUT.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            wakeLock.acquire();
        } else {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    //Unlock WakeLock
    private void unlock() {
        // The isHeld check guards release, which throws when the lock is no longer held, for
        // example after its timeout expired.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void retry() {
        // Waits RETRY_DELAY, then reads again only if still online. While offline, onNetworkUpdate
        // restarts reading on reconnection instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    read();
                }
            }
        }, RETRY_DELAY);
    }

    //Error Message
    public void errorDialog(JSONObject obj) {
        // Reads Response, Upgrade and ErrorMessage from a server entry. The Upgrade text is stored
        // on the application as a boolean, which onOKPressed checks later. Only Response "fail",
        // with case ignored, shows the finishing dialog with the server's message.
        try {
            String status = Utils.getIgnoreCase(obj, "Response");
            String upgrade = Utils.getIgnoreCase(obj, "Upgrade");
            myApplication.setUpgrade(Boolean.parseBoolean(upgrade));
            String message = Utils.getIgnoreCase(obj, "ErrorMessage");
            if (status.equalsIgnoreCase("fail")) {
                customDialog = Utils.alertDialogFinish(this, message, alertDialogCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PeopleTrackerService getTrackerService() {
        // Creates the service lazily and caches it in the shared field. Several methods overwrite
        // the field with Utils.createService, and later calls here return that newer instance.
        if (service == null) {
            service = Utils.createService();
        }
        return service;
    }

    private void showSnackbar(String text) {
        // Long-lasting snackbar anchored to the preference list.
        Snackbar.make(getListView(), text, Snackbar.LENGTH_LONG).show();
    }

    private void showSnackbar(int mainTextStringId, int actionStringId, View.OnClickListener listener) {
        // Snackbar with one action button that stays until dismissed, anchored to the content
        // view.
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Uncancellable dialog that forwards OK to callback.OKPressed and Exit to
     * callback.CancelPressed.
     */
    private void dgLocResolve(int mainTextStringId, final AlertDialogCallback2 callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getString(mainTextStringId));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                callback.OKPressed();
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                callback.CancelPressed();
            }
        });
        alertDialog = builder.create();
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Resolves the typed address off the main thread and, on success, stores it and continues to
     * server validation. isTracking tells whether the lookup came from the switch, which only
     * validates, or from the address dialog, which also marks the address fetched and updates the
     * summary.
     */
    private class GetIPFromURL extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        boolean isTracking = false;
        String ip;

        /**
         * ip starts as the typed text and becomes the exception message if the lookup fails.
         * doInBackground returns it in both cases.
         */
        private GetIPFromURL(String ip, boolean isTracking) {
            this.ip = ip;
            this.isTracking = isTracking;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = DialogUtils.showProgressDialog(MainActivity1.this, "Checking Server IP");
        }

        @Override
        protected String doInBackground(String... strings) {


            try {
                InetAddress.getByName(new URL("http://" + strings[0]).getHost());
                // isHostResolved is a field of the activity, not of this task. onPostExecute reads
                // it to tell a successful lookup from a failed one.
                isHostResolved = true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                ip = e.getMessage();
                isHostResolved = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                ip = e.getMessage();
                isHostResolved = false;
            }
            return ip;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pd != null && pd.isShowing() && !isFinishing()) {
                pd.dismiss();
            }
            // On success the trimmed typed text, not the resolved address, is stored as
            // KEY_ADDRESS.
            if (isHostResolved && (ip != null && !ip.isEmpty())) {
                ip = s.trim();
                sharedPreferences.edit().putString(KEY_ADDRESS, ip).apply();
                if (!isTracking) {
                    // From the dialog, the address is marked fetched before validation. A failed
                    // validation clears the mark again.
                    sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, true).apply();
                    service = Utils.createService();
                    if (service == null) {
                        Toast.makeText(MainActivity1.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                    } else {
                        setAddressETP(ip);
                        // Validation needs a live connection. Without one only a toast is shown
                        // and the address dialog stays open.
                        if (nwMonitor.isConnected()) {
                            isValidURL(ip);
                        } else {
                            Toast.makeText(MainActivity1.this, getResources().getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    service = Utils.createService();
                    if (service == null) {
                        Toast.makeText(MainActivity1.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                    } else {
                        isValidURL(ip);
                    }


                }
            } else {


                // Any failure unchecks the switch. A lookup error shows its exception text, and
                // otherwise the empty-address message appears.
                switchStatus.setChecked(false);
                if (isHostResolved == false) {
                    Toast.makeText(MainActivity1.this, ip, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity1.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
