/*
 * An in-memory log for the whole process. addMessage appends timestamped lines to a static list,
 * and each time the screen is created it shows a copy of that list.
 */
package com.evvilio.vehicletracker;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.evvilio.vehicletracker.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the status lines added since the app started.
 */
public class StatusActivity extends ListActivity {
    /**
     * Static and never cleared, so lines last until the process dies and are then lost.
     */
    private static final List<String> messages = new ArrayList<>();

    public static void addMessage(String message) {
        messages.add(Utils.getCurrentDate() + "  " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A snapshot: lines added while the screen is open appear only when it is created again.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(messages)));
    }
}
