/*
 * Keeps the call-record upload queue in one SQLite table. insert stores a node and writes the new
 * row id back into it, and selectAll reads every row in id order into fresh UploadNode objects.
 * updateUploadNode writes only the columns for one progress step, and deleteUploadNode removes a
 * row. Update and delete match rows only by id, so a node must come from insert or selectAll
 * before either is called on it.
 */
package com.melvilio.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The call-record upload queue in SQLite, in the order the records were inserted.
 */
public class DataHelper extends SQLiteOpenHelper {
    private static final String TABLE = "upload_node";

    /**
     * Chooses which columns updateUploadNode writes: the saved-record flag, the uploaded URL with
     * its flag, or the failure count with audioAliUrl.
     */
    public enum EUpdateType {
        EUpdateAudioTime,
        EUpdateAliUrl,
        EUpdateFailCount
    }

    public DataHelper(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave the old table
        // as it is.
        super(context, "melvilio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // audioAliUrl and audioUrl are integer flags, and recordUrl holds the URL text.
        // AUTOINCREMENT keeps ids rising without reuse, so ordering by id is insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT,"
                + " durationTime INTEGER, startTime INTEGER, isBack INTEGER, audioTime INTEGER,"
                + " audioAliUrl INTEGER, audioUrl INTEGER, recordUrl TEXT, fileName TEXT, uploadFailCount INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(UploadNode node) {
        ContentValues values = new ContentValues();
        values.put("sid", node.sid);
        values.put("durationTime", node.durationTime);
        // A null start date is stored as SQL NULL, and selectAll reads that back as null rather
        // than as the epoch.
        values.put("startTime", node.startTime == null ? null : node.startTime.getTime());
        values.put("isBack", node.isBack);
        values.put("audioTime", node.audioTime);
        values.put("audioAliUrl", node.audioAliUrl);
        values.put("audioUrl", node.audioUrl);
        values.put("recordUrl", node.recordUrl);
        values.put("fileName", node.fileName);
        values.put("uploadFailCount", node.uploadFailCount);
        // insert returns -1 on failure; that then becomes the node's id and matches no row in
        // later updates or deletes.
        node.id = getWritableDatabase().insert(TABLE, null, values);
    }

    public ArrayList<UploadNode> selectAll() {
        ArrayList<UploadNode> list = new ArrayList<UploadNode>();
        // Ordering by id returns the queue oldest first.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                UploadNode node = new UploadNode();
                node.id = c.getLong(c.getColumnIndexOrThrow("id"));
                node.sid = c.getString(c.getColumnIndexOrThrow("sid"));
                node.durationTime = c.getInt(c.getColumnIndexOrThrow("durationTime"));
                int start = c.getColumnIndexOrThrow("startTime");
                node.startTime = c.isNull(start) ? null : new Date(c.getLong(start));
                node.isBack = c.getInt(c.getColumnIndexOrThrow("isBack"));
                node.audioTime = c.getInt(c.getColumnIndexOrThrow("audioTime"));
                node.audioAliUrl = c.getInt(c.getColumnIndexOrThrow("audioAliUrl"));
                node.audioUrl = c.getInt(c.getColumnIndexOrThrow("audioUrl"));
                node.recordUrl = c.getString(c.getColumnIndexOrThrow("recordUrl"));
                node.fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
                node.uploadFailCount = c.getInt(c.getColumnIndexOrThrow("uploadFailCount"));
                list.add(node);
            }
        } finally {
            // The cursor is closed even when a column lookup throws.
            c.close();
        }
        return list;
    }

    public void updateUploadNode(UploadNode node, EUpdateType type) {
        ContentValues values = new ContentValues();
        // Columns not put for the chosen type keep their stored values.
        switch (type) {
            case EUpdateAudioTime:
                values.put("audioTime", node.audioTime);
                break;
            case EUpdateAliUrl:
                values.put("audioAliUrl", node.audioAliUrl);
                values.put("recordUrl", node.recordUrl);
                break;
            // The fail-count update also writes audioAliUrl, so whatever the caller set there is
            // saved together with the count.
            case EUpdateFailCount:
                values.put("audioAliUrl", node.audioAliUrl);
                values.put("uploadFailCount", node.uploadFailCount);
                break;
        }
        // An id that no longer exists updates no row and raises nothing; the same holds for delete
        // below.
        getWritableDatabase().update(TABLE, values, "id=?", new String[]{String.valueOf(node.id)});
    }

    public void deleteUploadNode(UploadNode node) {
        getWritableDatabase().delete(TABLE, "id=?", new String[]{String.valueOf(node.id)});
    }
}
