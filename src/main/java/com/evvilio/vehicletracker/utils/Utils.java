/*
 * Static helpers shared by the screens and services: building the Retrofit client for the saved
 * server, reading JSON keys regardless of case, device identity and timestamps, phone number
 * trimming, dialogs and toasts, and reverse geocoding. createService reads the address through
 * MyApplication's instance, so it works only after the application has been created.
 * TrackingService combines getCurrentDate, getAndroidID and latLongtoAddress to fill one report.
 */
package com.evvilio.vehicletracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.evvilio.vehicletracker.AlertDialogCallback;
import com.evvilio.vehicletracker.R;
import com.evvilio.vehicletracker.retrofit.PeopleTrackerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Utils {

    /**
     * One OkHttpClient shared by every service that createService builds, so connections and
     * threads are pooled rather than made per call.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The service at "http://" + the saved address + the path of Constants.ip, or null when no
     * usable address is saved.
     */
    public static PeopleTrackerService createService() {
        String address = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                .getString("address", null);
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://" + address.trim() + new URL(Constants.ip).getPath() + "/")
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            return retrofit.create(PeopleTrackerService.class);
        } catch (IllegalArgumentException | MalformedURLException e) {
            return null;
        }
    }

    /**
     * The value of the first key that matches name ignoring case, or null when there is none.
     */
    public static String getIgnoreCase(JSONObject obj, String name) throws JSONException {
        // Keys are scanned in the object's own order. If two keys differ only in case, that order
        // decides which one wins.
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                // getString returns non-string values, such as numbers, as text.
                return obj.getString(key);
            }
        }
        return null;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentDate() {
        // Uses local time with US-locale digits. The fields are zero-padded and 24-hour, so these
        // strings sort in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The last ten digits of a number, dropping the country code and any spacing.
     */
    public static String phoeNumberWithOutCountryCode(String number) {
        // "+1 (555) 123-4567" becomes 15551234567, eleven digits, and the last ten, 5551234567,
        // are returned. Ten or fewer digits pass through unchanged, and a null number throws.
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * A dialog that cannot be cancelled; its OK tells the callback.
     */
    public static AlertDialog alertDialogFinish(Activity activity, String message, final AlertDialogCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOKPressed();
                    }
                })
                .create();
        // Skipped when the activity is finishing; the dialog is still built and returned.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void startStopTrackerDialog(Activity activity, String message) {
        // The null listener means OK just closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void noLocationDialog(Activity activity) {
        startStopTrackerDialog(activity, activity.getString(R.string.msg_no_location));
    }

    public static void showToast(Context context, Throwable t) {
        // Some throwables carry no message; toString then gives at least the class name.
        Toast.makeText(context, t.getMessage() != null ? t.getMessage() : t.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The first address line the Geocoder finds, or "lat,long" when it finds none.
     */
    public static String latLongtoAddress(Context context, double latitude, double longitude) {
        try {
            // Asks for one result. Geocoder can throw IOException when no service is available,
            // which falls through to the coordinate fallback: (12.5, 77.25) becomes "12.5,77.25".
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latitude + "," + longitude;
    }
}
