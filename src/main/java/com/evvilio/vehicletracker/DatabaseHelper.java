/*
 * Keeps outgoing Message rows in one SQLite table and offers insert, select-oldest and delete
 * operations that never block the caller. Each public call wraps its work in a Callable and hands
 * it to run. run executes it on a static single-thread executor shared by every instance, so
 * operations go one at a time, in the order they were submitted, even across helpers. The outcome
 * is then posted to the main looper. A caller can drain the queue in FIFO order by selecting the
 * oldest row and deleting it by its id.
 */
package com.evvilio.vehicletracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvilio.vehicletracker.model.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of messages and reports waiting to be sent. Each operation runs on one background
 * thread, in the order asked, and its handler is called on the main thread.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Called on the main thread. success is false when the work threw, and result is then null. A
     * null result with success true means select found no row, or the operation returns nothing.
     */
    public interface DatabaseHandler<T> {
        void onComplete(boolean success, T result);
    }

    private static final String DATABASE_NAME = "tracker.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MESSAGES = "messages";
    /**
     * Static, so every DatabaseHelper shares one worker thread, which keeps their database work
     * serialized.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts handler callbacks onto the main looper, whichever thread built the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the keys in insertMessageAsync and the
        // getColumnIndexOrThrow lookups in selectMessageAsync. AUTOINCREMENT keeps ids rising, so
        // ordering by id gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "token TEXT, device_id TEXT, description TEXT, latitude REAL, longitude REAL, "
                + "reported_from TEXT, reported_date_time TEXT, dr TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so queued messages do not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    public void insertMessageAsync(final Message message, DatabaseHandler<Void> handler) {
        run(new Callable<Void>() {
            @Override
            public Void call() {
                ContentValues values = new ContentValues();
                values.put("token", message.getToken());
                values.put("device_id", message.getDeviceID());
                values.put("description", message.getMessageDescription());
                values.put("latitude", message.getLatitude());
                values.put("longitude", message.getLongitude());
                values.put("reported_from", message.getReportedFrom());
                values.put("reported_date_time", message.getReportedDateTime());
                values.put("dr", message.getDR());
                // insertOrThrow throws on failure rather than returning -1, so run reports success
                // false. On success, the new row id is written back into the caller's Message on
                // the worker thread.
                message.setId(getWritableDatabase().insertOrThrow(TABLE_MESSAGES, null, values));
                return null;
            }
        }, handler);
    }

    /**
     * The oldest stored message, or null when none is stored.
     */
    public void selectMessageAsync(DatabaseHandler<Message> handler) {
        run(new Callable<Message>() {
            @Override
            public Message call() {
                // Orders by id with a limit of "1", which returns only the row with the lowest id,
                // the earliest inserted.
                Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, null, null, null,
                        null, null, "id", "1");
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    Message message = new Message(
                            cursor.getString(cursor.getColumnIndexOrThrow("token")),
                            cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("description")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                            cursor.getString(cursor.getColumnIndexOrThrow("reported_from")),
                            cursor.getString(cursor.getColumnIndexOrThrow("reported_date_time")),
                            cursor.getString(cursor.getColumnIndexOrThrow("dr")));
                    message.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                    return message;
                } finally {
                    // Closed in finally, so the cursor is released even when a column lookup
                    // throws.
                    cursor.close();
                }
            }
        }, handler);
    }

    public void deleteMessageAsync(final long id, DatabaseHandler<Void> handler) {
        run(new Callable<Void>() {
            @Override
            public Void call() {
                // If no row has this id, nothing is deleted and success is still reported.
                getWritableDatabase().delete(TABLE_MESSAGES, "id = ?", new String[]{String.valueOf(id)});
                return null;
            }
        }, handler);
    }

    /**
     * Takes no handler, so a failure here is only logged.
     */
    public void deleteAllRecords() {
        run(new Callable<Void>() {
            @Override
            public Void call() {
                getWritableDatabase().delete(TABLE_MESSAGES, null, null);
                return null;
            }
        }, null);
    }

    private <T> void run(final Callable<T> work, final DatabaseHandler<T> handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                T result = null;
                try {
                    // Any exception from the work, SQLite errors included, is caught and logged.
                    // The handler then receives false and null.
                    result = work.call();
                } catch (Exception e) {
                    Log.e("DatabaseHelper", "Database operation failed", e);
                    success = false;
                }
                // With a null handler the result is dropped after the work has run.
                if (handler != null) {
                    // Copied into final locals so the posted Runnable can capture them.
                    final boolean done = success;
                    final T value = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onComplete(done, value);
                        }
                    });
                }
            }
        });
    }
}
