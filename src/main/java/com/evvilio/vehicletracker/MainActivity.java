/*
 * Runs the tracker's settings screen and its client flow: a typed server address is resolved by
 * GetIPFromURL and checked by isValidURL, then getDefaults, registerDevice and
 * getUserDetailsWithMobileDeviceID fill shared preferences with the server name, device number,
 * refresh interval and cached user and report-parameter JSON. Switching status on registers
 * location updates, and the first location after each start goes to TrackingService and arms the
 * AlarmReceiver alarm. Typed messages and reports enter a DatabaseHelper queue that read,
 * sendMessage and delete drain one row at a time, retrying after 30 seconds and restarting when
 * connectivity returns. Error-array replies stop the tracker and show a finishing dialog.
 */
package com.evvilio.vehicletracker;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evvilio.vehicletracker.model.Message;
import com.evvilio.vehicletracker.model.ReportParameters;
import com.evvilio.vehicletracker.model.ResultResponse;
import com.evvilio.vehicletracker.model.UserDetails;
import com.evvilio.vehicletracker.retrofit.PeopleTrackerService;
import com.evvilio.vehicletracker.utils.DialogUtils;
import com.evvilio.vehicletracker.utils.LiveNetworkMonitor;
import com.evvilio.vehicletracker.utils.Utils;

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
 * Registers itself for several callbacks. Preference changes drive the status switch, and the
 * LocationListener methods feed the location field. The GPS status listener is added in onCreate
 * and removed in onDestroy. resetApp and onOKPressed implement the dialog and service callback
 * interfaces, and onNetworkUpdate keeps isOnline current. Most state lives in fields shared
 * between the network callbacks, the dialogs and the message queue.
 */
public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener, GpsStatus.Listener, ServiceCallbacks, AlertDialogCallback, NetworkManager.NetworkHandler {

    /**
     * In this class ipAddress is only read, as the fallback in getDefaults' failure path;
     * setAddressETP shows it only when no address is stored.
     */
    static String ip = null;
    static String ipAddress = null;
    /**
     * Last user parsed from the cached userDetails JSON by sendReport or sendDailyMessage; static
     * and public, so it outlives this activity instance.
     */
    public static UserDetails user = null;
    /**
     * KEY_DEVICE, KEY_ADDRESS, KEY_STATUS and KEY_PROVIDER name preference entries looked up with
     * findPreference; the rest are plain stored values. KEY_INTERVAL holds seconds as a string,
     * KEY_IS_LOCATION_NEW is the one-shot flag read by onLocationChanged, and KEY_URL_FETCHED lets
     * a later switch-on skip host resolution.
     */
    public static final String KEY_DEVICE = "id";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_API_BASE_URL = "baseUrl";
    public static final String KEY_API_SERVICE_URL = "serviceUrl";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PROVIDER = "provider";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_IS_LOCATION_NEW = "isLocationNew";
    public static final String KEY_PORT = "port";
    public static final String KEY_URL_FETCHED = "fetched";
    public static final String KEY_VALID_URL = "validurl";
    public static final String KEY_VERSION_NAME = "version";
    public static final String KEY_DEVICE_NO = "DeviceNo";
    /**
     * Minimum gap between location updates given to requestLocationUpdates: 60000 ms, one minute,
     * paired with the 10 metre minimum distance below.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 100;
    /**
     * Milliseconds retry() waits before reading the queue again: 30 * 1000 = 30 seconds.
     */
    private static final int RETRY_DELAY = 30 * 1000;
    /**
     * Upper bound passed to wakeLock.acquire on newer releases, 60 * 1000 = 60 seconds, so a
     * database callback that never arrives cannot keep the CPU awake longer.
     */
    private static final int WAKE_LOCK_TIMEOUT = 60 * 1000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private SharedPreferences sharedPreferences;
    /**
     * Retrofit service shared by every network call; getTrackerService creates it only when null,
     * while onResume, sendLogUpdates and GetIPFromURL replace it with a new Utils.createService
     * result, which can be null.
     */
    private PeopleTrackerService service;
    PreferenceScreen preferenceScreen;
    public AlertDialog alertDialog;
    ListPreference locationProvider;
    /**
     * alarmIntent and pendingIntent target AlarmReceiver with request code 0; cancelAlarm rebuilds
     * the same pair so AlarmManager matches and cancels the alarm startAlaram set.
     */
    private Intent alarmIntent;
    private PendingIntent pendingIntent;
    private SwitchPreference switchStatus;
    /**
     * Set in onCreate to the latest created instance and used as the Context for several toasts.
     */
    static MainActivity activityInstance;
    MenuItem item_send_report_message;
    MenuItem item_send_daily_message;
    AlertDialogCallback alertDialogCallback;
    /**
     * Holds the last finishing dialog from Utils.alertDialogFinish so onPause can dismiss it.
     */
    private AlertDialog customDialog;
    public Dialog dialogRegister;
    // flag for network status
    private boolean isOnline;
    /**
     * Message type tag: sendDailyMessage sets "0" and the user-details callback sets "1" before a
     * report. read() parses each queued message's tag with Integer.parseInt to pick the success
     * toast, so the value must stay numeric.
     */
    String DR;
    private Context context;
    /**
     * True after read() finds the queue empty; write() then starts a new read when online, so an
     * idle queue wakes up on the next insert.
     */
    private boolean isWaiting;
    private Handler handler;
    private DatabaseHelper databaseHelper;
    LiveNetworkMonitor nwMonitor;
    Dialog dialogIP;
    private NetworkManager networkManager;
    /**
     * Partial wake lock held around each asynchronous database step by lock and unlock.
     */
    private PowerManager.WakeLock wakeLock;
    double longitude;
    double latitude;
    /**
     * Most recent location, written by startLocationUpdates and onLocationChanged and cleared by
     * getCurrLocation; the send dialogs read its latitude and longitude when the user presses
     * Send.
     */
    Location location;
    EditTextPreference etserverName, etID;
    /**
     * Set by sendReport when online so the user-details callback fetches report parameters with
     * showPopup true and opens the report dialog; cleared once the dialog opens or no parameters
     * come back.
     */
    boolean isSendReport = false;
    String TAG = "MainActivity";
    // flag for GPS status
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    // whether a location can be obtained
    boolean canGetLocation = false;
    protected LocationManager locationManager;
    private boolean isLocationNew = false;
    private GpsStatus mStatus;
    /**
     * Written by GetIPFromURL.doInBackground on a worker thread and read in onPostExecute;
     * AsyncTask runs the two in order, so the check sees the lookup result.
     */
    boolean isHostResolved = false;
    private ClearFromRecentsService myService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and sharedPreferences must be set before saveAppVersion, which reads both, and
        // before initPreferences.
        context = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        saveAppVersion();
        nwMonitor = new LiveNetworkMonitor(this);
        // The preference screen must exist before initPreferences calls getPreferenceScreen and
        // before the switch and list are looked up below.
        addPreferencesFromResource(R.xml.preferences);
        initPreferences();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Paired with removeGpsStatusListener in onDestroy.
        locationManager.addGpsStatusListener(this);
        activityInstance = this;
        alertDialogCallback = this;
        databaseHelper = new DatabaseHelper(this);
        handler = new Handler();
        networkManager = new NetworkManager(this, this);
        // Initial connectivity; onNetworkUpdate updates it later and uses the offline-to-online
        // change to drain the queue.
        isOnline = networkManager.isOnline();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        switchStatus = (SwitchPreference) preferenceScreen.findPreference(KEY_STATUS);
        locationProvider = (ListPreference) preferenceScreen.findPreference(KEY_PROVIDER);
        // The provider list is removed from the screen but kept in locationProvider;
        // startLocationUpdates chooses the provider itself.
        preferenceScreen.removePreference(locationProvider);
        alarmIntent = new Intent(MainActivity.this, AlarmReceiver.class);
        // FLAG_UPDATE_CURRENT with request code 0 gives the same PendingIntent identity that
        // cancelAlarm rebuilds, so a cancel matches this alarm.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("UDID", Utils.getAndroidID(this));
        networkManager.start();
        // Drains messages left in the database queue; each successful send deletes its row and
        // reads the next.
        read();
        Intent serviceIntent = new Intent(this, ClearFromRecentsService.class);
        // ClearFromRecentsService is started on every onStart; startService on a running service
        // only delivers another start command.
        startService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below needs the GPS provider. Without it the non-cancelable settings alert is
        // shown and the preference listener stays unregistered, so toggling the switch has no
        // effect until a later resume with GPS on.
        if (canGetLocation()) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // A stored valid address rebuilds the service, then either shows the saved device id
            // and address locked or opens number registration when no device number is stored. A
            // missing or false KEY_VALID_URL resets the summaries and asks for an address.
            if (sharedPreferences.contains(KEY_VALID_URL)) {
                boolean isValidURL = sharedPreferences.getBoolean(KEY_VALID_URL, false);
                if (isValidURL) {
                    service = Utils.createService();
                    // A null service means Utils.createService could not build one from the stored
                    // address; the method still continues to the registration checks.
                    if (service == null) {
                        Toast.makeText(this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
                    }
                    if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                        findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "Not set"));
                        findPreference(KEY_ADDRESS).setSummary(sharedPreferences.getString(KEY_ADDRESS, "Null"));
                        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                    } else {
                        getTelephonyInfo();
                    }
                } else {
                    findPreference(KEY_DEVICE).setSummary("Not set");
                    findPreference(KEY_ADDRESS).setSummary("Domain name or IP address");
                    dgIPAddress();
                }
            } else {
                findPreference(KEY_DEVICE).setSummary("Not set");
                findPreference(KEY_ADDRESS).setSummary("Domain name or IP address");
                dgIPAddress();
            }
        } else {
            showSettingsAlert(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference changes made while paused do not
        // reach onSharedPreferenceChanged.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        // Open dialogs are closed on pause; onResume reopens the address or registration dialog
        // when its condition still holds.
        if (dialogRegister != null && dialogRegister.isShowing())
            dialogRegister.dismiss();
        if (dialogIP != null && dialogIP.isShowing()) {
            dialogIP.dismiss();
        }
        if (customDialog != null && customDialog.isShowing())
            customDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the network callbacks started in onStart, so isOnline no longer changes while the
        // activity is stopped.
        networkManager.stop();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationManager.removeGpsStatusListener(this);
    }

    public void saveAppVersion() {
        // Stores the installed version name under KEY_VERSION_NAME on every create; missing
        // package info only prints the stack trace.
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            sharedPreferences.edit().putString(KEY_VERSION_NAME, versionName).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables editing of the device id and server address entries together.
     */
    private void setPreferencesEnabled(boolean enabled) {
        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(enabled);
        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(enabled);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the status switch and the device id are handled; other keys are ignored.
        if (key.equals(KEY_STATUS)) {
            // Any switch change clears the one-shot flag, so after a restart onLocationChanged
            // hands the next location to TrackingService and arms the alarm again.
            sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false).apply();
            if (switchStatus.isChecked()) {
                // Switching on needs a stored address. If the URL was fetched earlier, an online
                // device refreshes user details and that callback starts tracking; offline,
                // tracking starts at once when a location is available. Otherwise the host is
                // resolved with isTracking true, which leads through validation to tracking.
                String ip = sharedPreferences.getString(KEY_ADDRESS, null);
                if (ip != null && !ip.isEmpty()) {
                    boolean isFetched = sharedPreferences.getBoolean(KEY_URL_FETCHED, false);
                    if (isFetched) {
                        if (nwMonitor.isConnected()) {
                            getUserDetailsWithMobileDeviceID(sharedPreferences.
                                    getString(KEY_DEVICE_NO, null),null);
                        } else {
                            if (getCurrLocation() != null)
                                startTrackingService(true, false);
                        }
                    } else {
                        getIPFromURL(ip.trim(), true);
                    }
                } else {
                    // An empty address turns the switch back off; that change re-enters this
                    // method and takes the stop branch below.
                    switchStatus.setChecked(false);
                    Toast.makeText(this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Switching off removes location listeners, cancels the alarm, stops
                // TrackingService and sends a log entry, in that order.
                stopLocationUpdates();
                cancelAlarm();
                stopTrackingService();
                sendLogUpdates("Tracker stopped");
            }
        } else if (key.equals(KEY_DEVICE)) {
            findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(key, null));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        item_send_report_message = menu.findItem(R.id.item_send_report_message);
        item_send_daily_message = menu.findItem(R.id.item_send_daily_message);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cached user JSON is read once for both send items; it is null until user details
        // have been fetched.
        String userDetails = sharedPreferences.getString("userDetails", null);
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_recent_reports:
                startActivity(new Intent(this, RecentReports.class).
                        putExtra("deviceNo", sharedPreferences.getString(KEY_DEVICE_NO, null)));
                return true;
            case R.id.status:
                startActivity(new Intent(this, StatusActivity.class));
                return true;
            case R.id.item_reset:
                // Reset is refused while tracking; the user is asked to stop the tracker first.
                if (switchStatus.isChecked()) {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_stop_tracker));
                } else {
                    reset(true);
                }
                return true;
            case R.id.item_send_daily_message:
                if (switchStatus.isChecked()) {
                    // Offline sends still go ahead: the message is queued in the database and sent
                    // after reconnecting, and the toast only warns.
                    if (!isOnline) {
                        Toast.makeText(activityInstance,
                                getResources().getString(R.string.msg_send_message_offline), Toast.LENGTH_LONG).show();
                    }
                    sendDailyMessage(userDetails);
                } else {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_start_tracker));
                }
                return true;
            case R.id.item_send_report_message:
                if (switchStatus.isChecked()) {
                    if (!isOnline) {
                        Toast.makeText(activityInstance,
                                getResources().getString(R.string.msg_send_message_offline), Toast.LENGTH_LONG).show();
                    }
                    sendReport(userDetails);
                } else {
                    Utils.startStopTrackerDialog(this, getString(R.string.msg_start_tracker));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A report needs parseable user details and a current location. Online, user details are
     * fetched again and their callback loads report parameters and opens the dialog. Offline, the
     * cached list from getReportParametersList is used and the flag is cleared at once, since no
     * callback will clear it.
     */
    public void sendReport(String userDetails) {
        if (userDetails != null && getUserDetailsfromPreferences(userDetails) != null) {
            Location location = getCurrLocation();
            if (location != null) {
                isSendReport = true;
                user = getUserDetailsfromPreferences(userDetails);
                if (isOnline) {
                    getUserDetailsWithMobileDeviceID(sharedPreferences.
                            getString(KEY_DEVICE_NO, null),null);
                } else {
                    dgSendMessage(user, getReportParametersList());
                    isSendReport = false;
                }
            } else {
                Utils.noLocationDialog(this);
            }
        } else {
            Toast.makeText(this, "User Details are empty", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendDailyMessage(String userDetails) {
        if (userDetails != null && getUserDetailsfromPreferences(userDetails) != null) {
            Location location = getCurrLocation();
            if (location != null) {
                user = getUserDetailsfromPreferences(userDetails);
                // Tags the daily message with "0"; dgDailyMessage passes DR into the queued
                // Message.
                DR = "0";
                dgDailyMessage(user);
            } else {
                Utils.noLocationDialog(this);
            }
        } else {
            Toast.makeText(this, "User Details are empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds ReportParameters from the JSON array cached by getReportParameters, so the offline
     * report path works without the server. Returns null when nothing is cached; a JSON error
     * after the list was created returns the entries parsed so far, and dgSendMessage treats null
     * or empty as no parameters.
     */
    public List<ReportParameters> getReportParametersList() {
        String rp = sharedPreferences.getString("reportParameters", null);
        List<ReportParameters> rpList = null;
        if (rp != null) {
            try {
                JSONArray catArray = new JSONArray(rp);
                rpList = new ArrayList<>(catArray.length());
                for (int i = 0; i < catArray.length(); i++) {
                    JSONObject obj = (JSONObject) catArray.get(i);
                    ReportParameters rp1 = new ReportParameters();
                    rp1.CategoryID = Utils.getIgnoreCase(obj, "CategoryID");
                    rp1.Category = Utils.getIgnoreCase(obj, "Category");
                    rp1.ReportingParameterID = Utils.getIgnoreCase(obj, "ReportingParameterID");
                    rp1.ParameterDescription = Utils.getIgnoreCase(obj, "ParameterDescription");
                    rp1.IsActive = Boolean.parseBoolean(Utils.getIgnoreCase(obj, "IsActive"));
                    rpList.add(rp1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rpList;
    }

    public Location getCurrLocation() {
        // The field is cleared first so an old location is not returned when GPS is off; otherwise
        // startLocationUpdates registers listeners and returns the last known location, which may
        // still be null.
        location = null;
        if (canGetLocation()) {
            location = startLocationUpdates();
        }
        return location;
    }

    public UserDetails getUserDetailsfromPreferences(String userDetails) {
        // Maps the stored JSON back to UserDetails; the string was written by gson.toJson in the
        // user-details callback, so both sides share field names.
        Gson gson = new Gson();
        return gson.fromJson(userDetails, UserDetails.class);
    }

    private void initPreferences() {
        // Default values.
        preferenceScreen = getPreferenceScreen();
        // With readAgain false the XML defaults are applied only the first time this is ever
        // called.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // On first run the device id edit box shows "Not Set". Putting null through an editor
        // removes the key, so the stored value stays absent.
        if (!sharedPreferences.contains(KEY_DEVICE)) {
            sharedPreferences.edit().putString(KEY_DEVICE, null).apply();
            EditTextPreference id = (EditTextPreference) findPreference(KEY_DEVICE);
            id.setText("Not Set");
        }
        findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, "YOUR_API_TOKEN"));
    }

    private void startTrackingService(boolean checkPermission, boolean permission) {
        // With checkPermission set, the method returns early if any permission is listed as
        // missing and otherwise proceeds as permitted.
        if (checkPermission) {
            Set<String> missingPermissions = new HashSet<>();

            if (!missingPermissions.isEmpty()) {
                return;
            }

            permission = true;
        }

        // Permitted: device and address editing is locked, the one-shot flag is cleared so the
        // next location reaches TrackingService, updates are registered and the service started.
        // Otherwise the stored status and the on-screen toggle are both forced off, with the
        // widget type chosen by platform level.
        if (permission) {
            setPreferencesEnabled(false);
            sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false).apply();
            startLocationUpdates();
            startService(new Intent(this, TrackingService.class));
        } else {
            sharedPreferences.edit().putBoolean(KEY_STATUS, false).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TwoStatePreference statusPreference = (TwoStatePreference) findPreference(KEY_STATUS);
                statusPreference.setChecked(false);
            } else {
                CheckBoxPreference statusPreference = (CheckBoxPreference) findPreference(KEY_STATUS);
                statusPreference.setChecked(false);
            }
        }
    }

    private void stopTrackingService() {
        stopService(new Intent(this, TrackingService.class));
        // Stopping leaves the device id and address entries disabled as well.
        preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
        preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
    }

    public boolean canGetLocation() {
        // Only the GPS provider counts here, although startLocationUpdates also accepts the
        // network provider; on an exception the previous canGetLocation value is returned.
        try {
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGPSEnabled)
                canGetLocation = false;
            else
                canGetLocation = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return canGetLocation;
    }


    public void showSettingsAlert(boolean isNetwork) {
        // Non-cancelable, so the user must pick Settings, which opens the system location screen,
        // or Cancel, which finishes the activity. With isNetwork true the dialog is built and
        // dismissed without being shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.location_permission_title));
        builder.setIcon(android.R.drawable.ic_menu_mylocation);
        builder.setMessage(getString(R.string.location_permission_message));
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        alertDialog = builder.create();
        if (!isNetwork) {
            if (!isFinishing()) {
                if (alertDialog == null || !alertDialog.isShowing())
                    alertDialog.show();
            }
        } else {
            alertDialog.dismiss();
        }
    }

    public void dgIPAddress() {
        // Asks for the server address. Blank input shows an error on the field; otherwise the
        // trimmed text goes to getIPFromURL with isTracking false, and a successful validation
        // closes this dialog and fetches defaults. Close finishes the activity.
        dialogIP = new Dialog(this);
        dialogIP.setTitle("Connect");
        dialogIP.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogIP.setCancelable(false);
        dialogIP.setContentView(R.layout.activity_home);
        final EditText etIP = (EditText) dialogIP.findViewById(R.id.etIP);
        etIP.setSingleLine(false);
        etIP.setLines(1);
        Button btnConnect = (Button) dialogIP.findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = etIP.getText().toString();
                if (ip.isEmpty() || ip.trim().length() == 0) {
                    etIP.setError(getString(R.string.empty_ip_address));
                    return;
                }
                etIP.setError(null);
                getIPFromURL(ip.trim(), false);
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
        if (!this.isFinishing())
            dialogIP.show();
    }


    public void dgDailyMessage(final UserDetails user) {
        // The typed text becomes one queued message stamped with the current location field, its
        // address from Utils.latLongtoAddress and the current date; an empty message only shows a
        // toast and keeps the dialog open.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.title_send_daily_message);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dg_send_daily_message);
        final EditText etMessage = (EditText) dialog.findViewById(R.id.etMessage);
        etMessage.setSingleLine(false);
        etMessage.setLines(4);
        etMessage.setMaxLines(5);
        etMessage.setGravity(Gravity.TOP | Gravity.LEFT);
        etMessage.setHorizontalScrollBarEnabled(false);
        Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String new_message = etMessage.getText().toString();
                if (new_message.isEmpty()) {
                    Toast.makeText(MainActivity.this, getString(R.string.empty_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Message msg = new Message("YOUR_API_TOKEN", user.DeviceID, new_message,
                            location.getLatitude(),
                            location.getLongitude(),
                            Utils.latLongtoAddress(MainActivity.this, location.getLatitude(), location.getLongitude()),
                            Utils.getCurrentDate(),
                            DR);
                    // write only queues the message; sending happens when read() picks it up.
                    write(msg);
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

        if (!this.isFinishing())
            dialog.show();
    }

    public void dgSendMessage(final UserDetails user, List<ReportParameters> rpList) {
        if (rpList == null || rpList.size() == 0) {
            Toast.makeText(activityInstance, getResources().getString(R.string.no_report_params), Toast.LENGTH_SHORT).show();
            return;
        }
        // Builds one bold numbered label and one answer box per parameter in parallel arrays, so
        // the send listener pairs them by position.
        final int len = rpList.size();
        final TextView[] tvArray = new TextView[len];
        final EditText[] etArray = new EditText[len];
        final Dialog dialog_report = new Dialog(this);
        dialog_report.setTitle(R.string.title_send_message);
        dialog_report.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog_report.setCancelable(false);
        dialog_report.setContentView(R.layout.dg_send_report);
        LinearLayout llMain = (LinearLayout) dialog_report.findViewById(R.id.llMain);
        llMain.setPadding(10, 10, 10, 10);

        for (int i = 0; i < len; i++) {
            tvArray[i] = new TextView(this);
            tvArray[i].setText((i + 1) + ". " + rpList.get(i).ParameterDescription);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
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
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both buttons share these params; weight 1 each splits the row evenly.
        p.weight = 1;
        btnSend.setLayoutParams(p);
        llButtons.addView(btnSend);

        Button btnClose = new Button(this);
        btnClose.setText(getString(R.string.close));
        btnClose.setLayoutParams(p);
        llButtons.addView(btnClose);

        final View.OnClickListener sendListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Joins each label and answer with HTML breaks and a blank line between entries.
                // With parameters A and B answered x and y: "1. A<br/>Obs. x<br/><br/>2.
                // B<br/>Obs. y". The message is queued with type "1", the report tag.
                String formattedMessage = "";
                for (int i = 0; i < len; i++) {
                    formattedMessage += tvArray[i].getText().toString() + "<br/>Obs. " + etArray[i].getText().toString();
                    if (i != len - 1)
                        formattedMessage += "<br/><br/>";
                }
                Log.d("formattedMessage", formattedMessage);
                Message msg = new Message("YOUR_API_TOKEN", user.DeviceID, formattedMessage,
                        location.getLatitude(),
                        location.getLongitude(),
                        Utils.latLongtoAddress(MainActivity.this, location.getLatitude(), location.getLongitude()),
                        Utils.getCurrentDate(),
                        "1");
                write(msg);
                dialog_report.dismiss();
            }
        };
        btnSend.setOnClickListener(sendListener);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_report.dismiss();
            }
        });

        if (!this.isFinishing())
            dialog_report.show();
    }

    public void getDefaults(final boolean isFetched) {
        // The first element of the reply's Message array gives ServerName, stored trimmed as the
        // address with KEY_VALID_URL true. It then refreshes user details when a device number is
        // stored, or starts number registration. A malformed reply or a failed call stops the
        // tracker and shows a dialog whose OK finishes the activity.
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Getting defaults");
        service = getTrackerService();
        Call<String> call = service.getDefaults("YOUR_API_TOKEN");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(response.body());
                        Log.d("Defaults", obj.toString());
                        if (obj instanceof JSONObject) {
                            JSONArray defaultsArray = obj.getJSONArray("Message");
                            obj = (JSONObject) defaultsArray.get(0);
                            String serverName = Utils.getIgnoreCase(obj, "ServerName");
                            String refreshTimeInterval = Utils.getIgnoreCase(obj, "RefreshTimeInterval");
                            sharedPreferences.edit().putBoolean(KEY_VALID_URL, true).apply();
                            sharedPreferences.edit().putString(KEY_ADDRESS, serverName.trim()).apply();
                            setAddressETP(serverName);
                            if (sharedPreferences.getString(KEY_DEVICE_NO, null) != null) {
                                getUserDetailsWithMobileDeviceID(sharedPreferences.getString(KEY_DEVICE_NO, null),null);
                            } else {
                                getTelephonyInfo();
                            }
                        }
                    } catch (JSONException e) {
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity.this,
                                getResources().getString(R.string.msg_app_update), alertDialogCallback);
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
                // Reached on every onResponse path, so the progress dialog closes whatever the
                // reply.
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                setAddressETP(ipAddress);
                stopTracker();
                customDialog = Utils.alertDialogFinish(MainActivity.this,
                        getResources().getString(R.string.msg_app_update), alertDialogCallback);
                Utils.showToast(MainActivity.this, t);
                pd.dismiss();
            }
        });
    }

    public void getUserDetailsWithMobileDeviceID(final String deviceNo, final Dialog registerDialog) {
        String message;
        // registerDialog doubles as a mode flag: non-null means this call completes a
        // registration, so the dialog is closed and no report parameters are fetched.
        if (registerDialog != null) {
            message = "Registering";
        } else {
            message = "Getting User Details";
        }
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, message);
        String DeviceID;
        // The server id is sent as "-1" until a successful reply stores DeviceID.
        if (sharedPreferences.getString("DeviceID", null) == null)
            DeviceID = "-1";
        else
            DeviceID = sharedPreferences.getString("DeviceID", null);
        service = getTrackerService();
        Call<String> call = service.getUserDetailsWithMobileDeviceID("YOUR_API_TOKEN",deviceNo,
                DeviceID,Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj;
                    JSONArray userDetailsArray;
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("UserDetails", obj.toString());
                        // Success means Message is an array whose first object has no
                        // ErrorMessage. Its fields are copied into UserDetails, the interval is
                        // saved for startAlaram, and the JSON plus device numbers are cached so
                        // the offline paths and onResume can run without the server.
                        if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray) {
                            userDetailsArray = obj.getJSONArray("Message");
                            if (!userDetailsArray.getJSONObject(0).has("ErrorMessage")) {
                                JSONObject userDetails = (JSONObject) userDetailsArray.get(0);
                                UserDetails user = new UserDetails();
                                user.DeviceID = Utils.getIgnoreCase(userDetails, "DeviceID");
                                user.DeviceNo = Utils.getIgnoreCase(userDetails, "DeviceNo");
                                user.PersonName = Utils.getIgnoreCase(userDetails, "PersonName");
                                user.CategoryID = Utils.getIgnoreCase(userDetails, "CategoryID");
                                user.Category = Utils.getIgnoreCase(userDetails, "Category");
                                user.RefreshTimeInterval = Utils.getIgnoreCase(userDetails, "RefreshTimeInterval");
                                sharedPreferences.edit().putString(KEY_INTERVAL, user.RefreshTimeInterval.trim()).apply();
                                Gson gson = new Gson();
                                String userDetailsJson = gson.toJson(user);
                                sharedPreferences.edit().putString("DeviceID", user.DeviceID).apply();
                                sharedPreferences.edit().putString("userDetails", userDetailsJson).apply();
                                sharedPreferences.edit().putString(KEY_DEVICE_NO, user.DeviceNo).apply();
                                sharedPreferences.edit().putString(KEY_DEVICE, user.DeviceNo).apply();
                                EditTextPreference id = (EditTextPreference) findPreference(KEY_DEVICE);
                                id.setText(user.DeviceNo);
                                if (registerDialog != null) {
                                    registerDialog.dismiss();
                                } else {
                                    // A pending report sets DR to "1" and asks for parameters with
                                    // showPopup true; otherwise parameters are refreshed silently
                                    // and tracking starts if the switch is on and a location is
                                    // available.
                                    if (isSendReport) {
                                        DR = "1";
                                        getReportParameters(user, true);
                                    } else {
                                        getReportParameters(user, false)  ;
                                        if (switchStatus.isChecked()) {
                                            if (getCurrLocation() != null)
                                                startTrackingService(true, false);
                                        }
                                    }
                                }
                                preferenceScreen.findPreference(KEY_DEVICE).setEnabled(false);
                                pd.dismiss();
                            } else {
                                // An ErrorMessage object stops tracking and, when its Response is
                                // "fail", shows the server's message.
                                stopTracker();
                                try {
                                    if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray) {
                                        JSONArray resArray = obj.getJSONArray("Message");
                                        obj = (JSONObject) resArray.get(0);
                                        errorDialog(obj);
                                    }
                                    pd.dismiss();
                                } catch (JSONException ignored) {

                                }
                            }
                        } else {
                            pd.dismiss();
                            Toast.makeText(MainActivity.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity.this,
                                getResources().getString(R.string.msg_app_update), alertDialogCallback);
                        pd.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    // An HTTP error while the switch is off falls back to the registration dialog,
                    // as does a failed call below.
                    if (!switchStatus.isChecked()) {
                        getTelephonyInfo();
                    }
                    pd.dismiss();
                    Toast.makeText(MainActivity.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (!switchStatus.isChecked()) {
                    getTelephonyInfo();
                }
                Utils.showToast(MainActivity.this, t);
                pd.dismiss();
            }
        });
    }

    public void registerDevice(final String deviceNo, final Dialog registerDialog) {
        // Registers the chosen number with the Android id, date and device name. A Message array
        // is read by its first object: Response "fail" shows its ErrorMessage in a finishing
        // dialog, anything else fetches user details. A plain Message string must equal "success"
        // to continue; any other value stops the tracker.
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Registering Device");
        service = getTrackerService();
        Call<String> call = service.RegisterDevice
                ("YOUR_API_TOKEN", deviceNo, Utils.getAndroidID(this), Utils.getCurrentDate(), Utils.getDeviceName());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("RegDev", obj.toString());
                        if (obj instanceof JSONObject) {
                            if (obj.get("Message") instanceof JSONArray) {
                                JSONArray resArray = obj.getJSONArray("Message");
                                obj = (JSONObject) resArray.get(0);
                                if (Utils.getIgnoreCase(obj, "Response").equalsIgnoreCase("fail")) {
                                    customDialog = Utils.alertDialogFinish(MainActivity.this,
                                            Utils.getIgnoreCase(obj, "ErrorMessage"), alertDialogCallback);
                                } else {
                                    getUserDetailsWithMobileDeviceID(deviceNo,null);
                                }
                            } else {
                                String status = obj.getString("Message");
                                if (status.equalsIgnoreCase("success")) {
                                    getUserDetailsWithMobileDeviceID(deviceNo,null);
                                } else {
                                    stopTracker();
                                    customDialog = Utils.alertDialogFinish(MainActivity.this,
                                            getResources().getString(R.string.msg_app_update), alertDialogCallback);
                                }
                            }
                            // The registration dialog closes here without waiting for the
                            // user-details call started above.
                            if (registerDialog != null && registerDialog.isShowing())
                                registerDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(MainActivity.this, getString(R.string.
                                no_report_params), Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                        e.printStackTrace();
                    }
                    pd.dismiss();
                } else {
                    Log.d("RegDev-nosuccess", "Registration Failed!!!");
                    pd.dismiss();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (t.getMessage() != null)
                    Log.d("RegDev-Failure", t.getMessage());
                Utils.showToast(MainActivity.this, t);
                pd.dismiss();
            }
        });
    }

    public void getReportParameters(final UserDetails user, final boolean showPopup) {
        // Loads report parameters for the user's category. A non-error array is cached raw under
        // reportParameters for getReportParametersList, and KEY_URL_FETCHED is set so a later
        // switch-on skips host resolution. The report dialog opens only when both isSendReport and
        // showPopup are true.
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Loading");
        String DeviceID;
        if (sharedPreferences.getString("DeviceID", null) == null)
            DeviceID = "-1";
        else
            DeviceID = sharedPreferences.getString("DeviceID", null);
        service = getTrackerService();
        Call<String> call = service.getReportParameters("YOUR_API_TOKEN", user.CategoryID,
                DeviceID, Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response.body());
                        Log.d("ReportParameters", obj.toString());
                        if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray
                                && obj.getJSONArray("Message").length() > 0) {
                            JSONArray jarr = obj.getJSONArray("Message");
                            if (jarr.length() > 0) {
                                // Only the first element is checked for ErrorMessage; an error
                                // there stops the tracker and shows the server message.
                                if (jarr.getJSONObject(0).has("ErrorMessage")) {
                                    stopTracker();
                                    try {
                                        if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray) {
                                            JSONArray resArray = obj.getJSONArray("Message");
                                            obj = (JSONObject) resArray.get(0);
                                            errorDialog(obj);
                                            pd.dismiss();
                                        }
                                    } catch (JSONException ignored) {
                                        pd.dismiss();

                                    }
                                } else {
                                    JSONArray catArray = obj.getJSONArray("Message");
                                    sharedPreferences.edit().putString
                                            ("reportParameters", catArray.toString()).apply();
                                    List<ReportParameters> rpList = new ArrayList<>(catArray.length());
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
                                    sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, true).apply();
                                    if (isSendReport && showPopup) {
                                        dgSendMessage(user, rpList);
                                        isSendReport = false;
                                    }
                                    pd.dismiss();
                                }
                            }
                        } else {
                            // An empty or non-array reply holds no parameters: a pending report
                            // ends here.
                            pd.dismiss();
                            if (isSendReport) {
                                Toast.makeText(MainActivity.this, R.string.no_report_params, Toast.LENGTH_SHORT).show();
                                isSendReport = false;
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON stops the tracker and shows the
                        // unknown-error dialog.
                        stopTracker();
                        customDialog = Utils.alertDialogFinish(MainActivity.this,
                                getResources().getString(R.string.msg_unknown), alertDialogCallback);
                        pd.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    pd.dismiss();
                    Toast.makeText(MainActivity.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.showToast(MainActivity.this, t);
                pd.dismiss();
            }
        });
    }

    public void sendMessage(final Message msg, final int type) {
        // Sends one queued message. A non-array Message counts as success: the row is deleted,
        // which reads and sends the next, and type above 0 picks the report toast. An array is an
        // error reply that stops the tracker. On an HTTP error or failed call the row stays queued
        // for a later read.
        service = getTrackerService();
        Call<String> call = service.sendMessage(msg.getToken(),
                msg.getDeviceID(), msg.getMessageDescription(),
                msg.getLatitude(), msg.getLongitude(),
                msg.getReportedFrom(), msg.getReportedDateTime(), msg.getDR(), Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response.body());
                        if (!(obj.get("Message") instanceof JSONArray)) {
                            delete(msg);
                            String msgSentSuccess;
                            if (type > 0) {
                                msgSentSuccess = getString(R.string.report_sent_success);
                            } else {
                                msgSentSuccess = getString(R.string.msg_sent_success);
                            }
                            Toast.makeText(MainActivity.this, msgSentSuccess, Toast.LENGTH_SHORT).show();
                            // A successful send re-registers location updates while the switch is
                            // on.
                            if (switchStatus.isChecked())
                                startLocationUpdates();
                        } else {
                            stopTracker();
                            try {
                                if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray) {
                                    JSONArray resArray = obj.getJSONArray("Message");
                                    obj = (JSONObject) resArray.get(0);
                                    errorDialog(obj);
                                }
                            } catch (JSONException ignored) {

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.showToast(MainActivity.this, t);
            }
        });
    }

    public boolean isValidURL(String domain) {
        // The verdict is acted on inside the callback rather than returned. "success" starts or
        // stops tracking to match the stored switch, marks the URL valid and, if the address
        // dialog is open, closes it and fetches defaults. An error array turns the switch off.
        boolean isValid;
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Checking Server IP");
        final String[] message = new String[1];
        service = getTrackerService();
        Call<String> call = service.validateURL("YOUR_API_TOKEN", domain, Utils.getAndroidID(this));
        isValid = false;
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response.body());
                        if (obj.get("Message") instanceof JSONArray) {
                            switchStatus.setChecked(false);
                            try {
                                if (obj instanceof JSONObject && obj.get("Message") instanceof JSONArray) {
                                    JSONArray resArray = obj.getJSONArray("Message");
                                    obj = (JSONObject) resArray.get(0);
                                    errorDialog(obj);
                                }
                            } catch (JSONException ignored) {

                            }
                        } else {
                            message[0] = Utils.getIgnoreCase(obj, "message");
                            if (message[0] != null && message[0].trim().equalsIgnoreCase("success")) {
                                if (sharedPreferences.getBoolean(KEY_STATUS, false) && getCurrLocation() != null) {
                                    startTrackingService(true, false);
                                } else {
                                    stopTrackingService();
                                }
                                sharedPreferences.edit().putBoolean(KEY_VALID_URL, true).apply();
                                if (dialogIP != null && dialogIP.isShowing()) {
                                    dialogIP.dismiss();
                                    preferenceScreen.findPreference(KEY_ADDRESS).setEnabled(false);
                                    getDefaults(false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // HTTP errors and failed calls turn the switch off and clear KEY_URL_FETCHED,
                    // so the next switch-on resolves the host again.
                    String resultResponse = response.body();
                    if (resultResponse != null) {
                        Toast.makeText(MainActivity.this, message[0], Toast.LENGTH_SHORT).show();
                        Log.d("Error", message[0]);
                    } else {
                        customDialog = Utils.alertDialogFinish(MainActivity.this,
                                getResources().getString(R.string.msg_unknown), alertDialogCallback);
                    }
                    switchStatus.setChecked(false);
                    sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                message[0] = null;
                switchStatus.setChecked(false);
                pd.dismiss();
                sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
                Utils.showToast(MainActivity.this, t);
            }
        });
        return isValid;
    }

    public void UpdateUserActivityLog(String deviceNumber, String description, String date) {
        // Sends one activity log entry; the outcome only reaches the debug log.
        service = getTrackerService();
        String DeviceID;
        if (sharedPreferences.getString("DeviceID", null) == null)
            DeviceID = "-1";
        else
            DeviceID = sharedPreferences.getString("DeviceID", null);
        Call<ResultResponse> call = service.UpdateUserActivityLog("YOUR_API_TOKEN",deviceNumber, DeviceID,
                Utils.getAndroidID(this), description, date);
        call.enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(Call<ResultResponse> call, Response<ResultResponse> response) {
                if (response.isSuccessful()) {
                    ResultResponse resultResponse = response.body();
                    if (resultResponse.getMessage().equalsIgnoreCase("success"))
                        Log.d(TAG, "Log updated");
                    else
                        Log.d(TAG, "Log update failed");
                } else
                    Log.d(TAG, "Log update failed");
            }

            @Override
            public void onFailure(Call<ResultResponse> call, Throwable t) {
                Log.d(TAG, "Log update failed");
            }
        });
    }

    public void getIPFromURL(String url, boolean isTracking) {
        // A new task per call, since an AsyncTask instance can execute only once.
        MainActivity.GetIPFromURL getIP = new MainActivity.GetIPFromURL(url, isTracking);
        getIP.execute(url);
    }

    @Override
    public void onOKPressed() {
        // Invoked through alertDialogCallback, which every Utils.alertDialogFinish dialog here
        // receives; it finishes the activity.
        finish();
    }

    @Override
    public void onNetworkUpdate(boolean isOnline) {
        // Only the offline-to-online change drains the queue; repeated online reports do nothing
        // extra.
        if (!this.isOnline && isOnline) {
            read();
        }
        this.isOnline = isOnline;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Passing mStatus back lets LocationManager refill the same object; the switch cases below
        // take no action.
        mStatus = locationManager.getGpsStatus(mStatus);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
        }
    }

    public void setAddressETP(String serverName) {
        // The summary prefers the stored address and shows serverName only when none is stored.
        etserverName = (EditTextPreference) findPreference(KEY_ADDRESS);
        etserverName.setSummary(sharedPreferences.getString(KEY_ADDRESS, serverName));
    }

    public void getTelephonyInfo() {
        // Collects telephony details only for the log, then builds candidate numbers: one per
        // active subscription on Android 5.1 and later, else the line-1 number. Empty values and
        // the text "null" are skipped, and each kept number passes through
        // Utils.phoeNumberWithOutCountryCode before dgChooseMobileNumber shows them.
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String IMEINumber = telephonyManager.getDeviceId();
        String subscriberID = telephonyManager.getSubscriberId();
        String SIMSerialNumber = telephonyManager.getSimSerialNumber();
        String networkCountryISO = telephonyManager.getNetworkCountryIso();
        String SIMCountryISO = telephonyManager.getSimCountryIso();
        String softwareVersion = telephonyManager.getDeviceSoftwareVersion();
        String voiceMailNumber = telephonyManager.getVoiceMailNumber();
        String strphoneType = "";
        int phoneType = telephonyManager.getPhoneType();

        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                strphoneType = "CDMA";
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                strphoneType = "GSM";
                break;

            case TelephonyManager.PHONE_TYPE_NONE:
                strphoneType = "NONE";
                break;
        }
        boolean isRoaming = telephonyManager.isNetworkRoaming();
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
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<SubscriptionInfo> subInfoList = SubscriptionManager.from(this)
                    .getActiveSubscriptionInfoList();
            if (subInfoList != null && subInfoList.size() > 0) {
                for (SubscriptionInfo subscriptionInfo : subInfoList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionInfo.getNumber() != null
                            && !subscriptionInfo.getNumber().isEmpty() &&
                            !"null".equals(subscriptionInfo.getNumber())) {
                        numbers.add(String.valueOf(Utils.phoeNumberWithOutCountryCode(subscriptionInfo.getNumber())));
                    }
                }
            }
        } else {
            if (telephonyManager.getLine1Number() != null
                    && !telephonyManager.getLine1Number().isEmpty() &&
                    !"null".equals(telephonyManager.getLine1Number())) {
                numbers.add(String.valueOf(Utils.phoeNumberWithOutCountryCode(
                        telephonyManager.getLine1Number())));
            }
        }
        for (String n : numbers) {
            Log.e("TelephonyUtils", "Number: " + n);
        }
        dgChooseMobileNumber(numbers);
    }

    public void dgChooseMobileNumber(ArrayList<String> numbers) {
        // isEdited is a one-element array so the listeners can change it; true means the number
        // comes from the edit box rather than a radio button.
        final boolean[] isEdited = {false};
        final int no_of_sims = numbers.size();
        dialogRegister = new Dialog(this);
        dialogRegister.setTitle(R.string.choose_sim_title);
        dialogRegister.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialogRegister.setCancelable(false);
        dialogRegister.setContentView(R.layout.dg_choose_mobile_number);
        final TextView tvChooseSim = (TextView) dialogRegister.findViewById(R.id.tvChooseSim);
        final TextView tvOR = (TextView) dialogRegister.findViewById(R.id.tvOR);
        final TextView tvEdit = (TextView) dialogRegister.findViewById(R.id.tvEdit);
        final RadioGroup rg = (RadioGroup) dialogRegister.findViewById(R.id.rgSim);
        final RadioButton rb_sim1 = (RadioButton) dialogRegister.findViewById(R.id.rb_sim1);
        final RadioButton rb_sim2 = (RadioButton) dialogRegister.findViewById(R.id.rb_sim2);
        final ImageView ivBack = (ImageView) dialogRegister.findViewById(R.id.ivBack);
        final EditText etMobileNumber = (EditText) dialogRegister.findViewById(R.id.etMobileNumber);


        // No numbers opens straight into manual entry; one or two fill the radio buttons and offer
        // Edit. Only these three counts change the layout.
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

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEdited[0] = true;
                rg.setVisibility(View.GONE);
                tvEdit.setVisibility(View.GONE);
                tvChooseSim.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                etMobileNumber.setVisibility(View.VISIBLE);
            }
        };

        tvEdit.setOnClickListener(editListener);

        View.OnClickListener backListener;
        ivBack.setOnClickListener(backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back restores the starting layout for the same number count and clears any
                // choice or typed text.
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
                // OK takes the typed number or the checked radio button's text. An empty field
                // gets an error and nothing is sent; a found number goes to registerDevice with
                // this dialog, so a reply closes it.
                String MobileNumber = null;
                if (isEdited[0]) {
                    if (!etMobileNumber.getText().toString().isEmpty()) {
                        MobileNumber = etMobileNumber.getText().toString().trim();
                    } else {
                        etMobileNumber.setError(getString(R.string.error_mobile_number));
                    }
                } else {
                    // get selected radio button from radioGroup
                    int selectedId = rg.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    RadioButton selRB = (RadioButton) dialogRegister.findViewById(selectedId);
                    if (selRB != null) {
                        MobileNumber = selRB.getText().toString().trim();
                        if (MobileNumber.isEmpty())
                            return;
                    } else {
                        Toast.makeText(MainActivity.this, "Please select a number to register", Toast.LENGTH_SHORT).show();
                    }
                }
                if (MobileNumber != null && !MobileNumber.isEmpty())
                    registerDevice(MobileNumber, dialogRegister);
            }
        });

        Button btnCancel = (Button) dialogRegister.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the activity as well as closing the dialog.
                finish();
                dialogRegister.dismiss();
            }
        });
        if (!this.isFinishing())
            dialogRegister.show();
    }

    public void reset(boolean showDialog) {
        // Clears every server and user value; putting null through an editor removes the key, so
        // contains checks and getString defaults treat them as never set. Unchecking the switch
        // persists status false, which reaches onSharedPreferenceChanged while its listener is
        // registered. The log entry is sent before queued messages are deleted.
        sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, false).apply();
        sharedPreferences.edit().putBoolean(KEY_VALID_URL, false).apply();
        sharedPreferences.edit().putString(KEY_ADDRESS, null).apply();
        sharedPreferences.edit().putString(KEY_INTERVAL, null).apply();
        sharedPreferences.edit().putString("userDetails", null).apply();
        sharedPreferences.edit().putString(KEY_DEVICE_NO, null).apply();
        sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, false ).apply();
        sharedPreferences.edit().putString("DeviceID", null).apply();
        etID = (EditTextPreference) findPreference(KEY_DEVICE);
        etID.setSummary("Not set");
        etserverName = (EditTextPreference) findPreference(KEY_ADDRESS);
        etserverName.setSummary(getString(R.string.settings_address_summary));
        switchStatus = (SwitchPreference) preferenceScreen.findPreference(KEY_STATUS);
        switchStatus.setChecked(false);
        if (showDialog)
            dgIPAddress();
        sendLogUpdates("App was reset");
        databaseHelper.deleteAllRecords();
    }

    public void stopTracker() {
        // Acts only when the stored status is on. The explicit stop calls run even when the
        // preference listener is unregistered, as between onPause and onResume, so tracking ends
        // either way.
        boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
        if (isTrackerOn) {
            switchStatus = (SwitchPreference) preferenceScreen.findPreference(KEY_STATUS);
            switchStatus.setChecked(false);
            stopLocationUpdates();
            cancelAlarm();
            stopTrackingService();
        }
    }

    /**
     * KEY_IS_LOCATION_NEW makes this fire once per tracking start. Only the first fix after
     * the switch or startTrackingService cleared the flag is handed to TrackingService and
     * schedules the alarm. Later fixes only refresh the location field that the message dialogs
     * read.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {

            this.location = location;
            boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
            if (isTrackerOn) {
                if (!sharedPreferences.getBoolean(KEY_IS_LOCATION_NEW, false)) {
                    startService(new Intent(this, TrackingService.class).putExtra("location", location));
                    startAlaram();
                    sharedPreferences.edit().putBoolean(KEY_IS_LOCATION_NEW, true).apply();
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String msg = null;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                msg = "Status Changed: Out of Service";
                Log.v(TAG, "Status Changed: Out of Service");
                Toast.makeText(this, "Status Changed: Out of Service", Toast.LENGTH_SHORT).show();
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                msg = "Status Changed: Temporarily Unavailable";
                Log.v(TAG, "Status Changed: Temporarily Unavailable");
                Toast.makeText(this, "Status Changed: Temporarily Unavailable", Toast.LENGTH_SHORT).show();
                break;
            case LocationProvider.AVAILABLE:
                msg = "Status Changed: Available";
                Log.v(TAG, "Status Changed: Available");
                Toast.makeText(this, "Status Changed: Available", Toast.LENGTH_SHORT).show();
                break;
        }
        sendLogUpdates(msg);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Provider on and off events are only forwarded to the server log; they do not start or
        // stop tracking.
        sendLogUpdates("GPS turned on");
    }

    @Override
    public void onProviderDisabled(String provider) {
        sendLogUpdates("GPS turned off");
    }

    public Location startLocationUpdates() {
        // Network is tried first: its updates are requested and its last location read. GPS
        // updates are requested only while location is still null, so with both providers on and a
        // cached network location GPS is not registered. With neither on, the field is returned as
        // is; an exception skips the log entry and returns whatever the field holds.
        try {
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                canGetLocation = true;

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
            sendLogUpdates("Location updates started");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    public void stopLocationUpdates() {
        // Removes this activity from every provider at once, since it was registered as the
        // listener for each.
        locationManager.removeUpdates(MainActivity.this);
        sendLogUpdates("Location updates stopped");
    }

    public void startAlaram() {
        Log.d(TAG, "Alarm Started!!");
        StatusActivity.addMessage("Alarm Started!!");
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // KEY_INTERVAL holds seconds stored by the user-details callback; for "300" the interval
        // is 300 * 1000 = 300000 ms. A missing or non-numeric value makes parseLong throw.
        long interval = Long.parseLong(sharedPreferences.getString(KEY_INTERVAL, null)) * 1000;
        if (PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_NO_CREATE) != null) {
        }
        // From Marshmallow on, a single alarm-clock alarm fires interval ms from now; earlier
        // releases get an inexact repeating alarm starting now. Both use pendingIntent, so
        // cancelAlarm clears either.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + interval, pendingIntent), pendingIntent);
        else
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    public void cancelAlarm() {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        StatusActivity.addMessage("Cancelling alarm");
        // Rebuilding with the same intent, request code 0 and FLAG_UPDATE_CURRENT gives a
        // PendingIntent equal to the scheduled one, which AlarmManager.cancel matches.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }

    @Override
    public void resetApp() {
        // Unlike the menu reset, this path does not open the address dialog.
        reset(false);
    }

    private void lock() {
        // Up to Gingerbread the lock has no timeout and relies on unlock; later releases cap it at
        // 60 seconds.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            wakeLock.acquire();
        } else {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    private void unlock() {
        // The timed acquire may already have released the lock, so release is only called while it
        // is held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void write(Message message) {
        // Each queue step takes the wake lock and returns it in its completion callback. A
        // successful insert starts a read only if the queue was seen empty and the device is
        // online; otherwise a running read chain or a later reconnect picks the row up.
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

    private void read() {
        lock();
        // Takes the next queued message: a row is sent with its DR parsed as the type, an empty
        // queue sets isWaiting, and a database failure schedules a retry. With three rows online,
        // read sends the first, its success deletes it, the delete reads again, and so on until
        // isWaiting is set.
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

    private void delete(Message message) {
        lock();
        // Deleting the sent row and reading again moves the queue forward; a failed delete retries
        // after 30 seconds.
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

    private void retry() {
        // After RETRY_DELAY the queue is read only if online; offline, onNetworkUpdate restarts it
        // on reconnect.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    read();
                }
            }
        }, RETRY_DELAY);
    }


    public void sendLogUpdates(String message) {
        // Builds a fresh service for each log entry and skips logging when none can be built. The
        // entry appends the stored switch state, for example "GPS turned on Tracker is on? true".
        service = Utils.createService();
        if (service == null)
            return;
        boolean isTrackerOn = sharedPreferences.getBoolean(KEY_STATUS, false);
        UpdateUserActivityLog(sharedPreferences.getString(KEY_DEVICE_NO, null),
                message + " Tracker is on? " + String.valueOf(isTrackerOn), Utils.getCurrentDate());
    }

    public void errorDialog(JSONObject obj) {
        // Only a Response of "fail" shows the ErrorMessage in a finishing dialog; other responses
        // are ignored.
        try {
            String status = Utils.getIgnoreCase(obj, "Response");
            String message = Utils.getIgnoreCase(obj, "ErrorMessage");
            if (status.equalsIgnoreCase("fail")) {
                customDialog = Utils.alertDialogFinish(MainActivity.this,
                        message, alertDialogCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PeopleTrackerService getTrackerService() {
        // Lazily creates the shared service; it still returns null when Utils.createService cannot
        // build one.
        if (service == null) {
            service = Utils.createService();
        }
        return service;
    }

    /**
     * Resolves the host of a typed address on a worker thread, then stores it and hands it to
     * isValidURL on the main thread. isTracking separates the address dialog, which also marks the
     * URL fetched and needs a live connection, from a switch-on, which validates straight away.
     */
    private class GetIPFromURL extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        boolean isTracking = false;
        String ip;

        private GetIPFromURL(String ip, boolean isTracking) {
            this.ip = ip;
            this.isTracking = isTracking;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = DialogUtils.showProgressDialog(MainActivity.this, "Checking Server IP");
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                InetAddress.getByName(new URL("http://" + strings[0]).getHost());
                isHostResolved = true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // On failure ip holds the exception text, which onPostExecute shows as the toast.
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
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            // Failure turns the switch off; an unresolved host shows the exception text, a
            // resolved but empty address the empty-address message.
            if (!isHostResolved || ip == null || ip.isEmpty()) {
                switchStatus.setChecked(false);
                if (!isHostResolved) {
                    Toast.makeText(MainActivity.this, ip, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                }
            } else {
                // The stored address is the trimmed typed text, not the resolved address.
                ip = s.trim();
                sharedPreferences.edit().putString(KEY_ADDRESS, ip).apply();
                if (!isTracking) {
                    sharedPreferences.edit().putBoolean(KEY_URL_FETCHED, true).apply();
                    service = Utils.createService();
                    if (service == null) {
                        Toast.makeText(MainActivity.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                    } else {
                        setAddressETP(ip);
                        if (nwMonitor.isConnected()) {
                            isValidURL(ip);
                        } else {
                            Toast.makeText(MainActivity.this, getResources().
                                    getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    service = Utils.createService();
                    if (service == null) {
                        Toast.makeText(MainActivity.this, getString(R.string.msg_empty_ip), Toast.LENGTH_SHORT).show();
                    } else {
                        isValidURL(ip);
                    }
                }

            }
        }

    }
}
