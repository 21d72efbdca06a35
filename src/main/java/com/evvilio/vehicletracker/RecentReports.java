/*
 * A screen that loads this device's report history from the server and shows it as a list.
 * onCreate leaves at once when no server address is saved. Otherwise it shows a blocking progress
 * dialog and enqueues getUserReport, and every callback path dismisses that dialog. A successful
 * body is a JSON object whose Message array holds either an error entry or the reports. An error
 * goes to a dialog that finishes the screen through onOKPressed, and the reports go to showReports
 * for sorting and binding.
 */
package com.evvilio.vehicletracker;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evvilio.vehicletracker.retrofit.PeopleTrackerService;
import com.evvilio.vehicletracker.utils.Constants;
import com.evvilio.vehicletracker.utils.DialogUtils;
import com.evvilio.vehicletracker.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the messages and reports this device has sent, newest first, as the server returns them.
 */
public class RecentReports extends ListActivity implements AlertDialogCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_reports);
        PeopleTrackerService service = Utils.createService();
        if (service == null) {
            Toast.makeText(this, R.string.msg_empty_ip, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, "Loading");
        // The request carries the intent's deviceNo extra, the saved DeviceID (-1 when none is
        // saved) and the Android ID.
        Call<String> call = service.getUserReport(Constants.token, getIntent().getStringExtra("deviceNo"),
                PreferenceManager.getDefaultSharedPreferences(this).getString("DeviceID", "-1"),
                Utils.getAndroidID(this));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                pd.dismiss();
                // A non-2xx reply shows a toast but leaves the screen open with an empty list.
                if (!response.isSuccessful()) {
                    Toast.makeText(RecentReports.this, R.string.msg_404, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray reports = new JSONObject(response.body()).getJSONArray("Message");
                    // Errors arrive inside a successful reply: a first element carrying
                    // ErrorMessage marks the whole array as an error.
                    if (reports.length() > 0 && reports.getJSONObject(0).has("ErrorMessage")) {
                        Utils.alertDialogFinish(RecentReports.this,
                                Utils.getIgnoreCase(reports.getJSONObject(0), "ErrorMessage"), RecentReports.this);
                        return;
                    }
                    showReports(reports);
                } catch (JSONException e) {
                    // Reached on malformed JSON, a missing Message array or an element that is not
                    // an object.
                    Utils.alertDialogFinish(RecentReports.this, getString(R.string.msg_unknown), RecentReports.this);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                pd.dismiss();
                // On a network or conversion failure the text is toasted and the empty screen
                // stays open.
                Utils.showToast(RecentReports.this, t);
            }
        });
    }

    private void showReports(JSONArray reports) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < reports.length(); i++) {
            sorted.add(reports.getJSONObject(i));
        }
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Compares b against a as strings, so later values come first. This matches time
                // order only while ReportedDateTime is zero-padded and fixed-width, like
                // yyyy-MM-dd HH:mm:ss. A missing field becomes "" and sorts last.
                return b.optString("ReportedDateTime").compareTo(a.optString("ReportedDateTime"));
            }
        });
        List<Spanned> items = new ArrayList<>();
        for (JSONObject report : sorted) {
            // Each row is HTML: the description, a line break, then the time in small text. A
            // missing key is concatenated as the text "null".
            items.add(Html.fromHtml(Utils.getIgnoreCase(report, "MessageDescription")
                    + "<br/><small>" + Utils.getIgnoreCase(report, "ReportedDateTime") + "</small>"));
        }
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_reports);
        // An empty array still gets an adapter, and the empty view then shows the no_reports text
        // set just above.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    public void onOKPressed() {
        finish();
    }
}
