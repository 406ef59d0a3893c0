/*
 * Stores every cell reading as one row of a single SQLite table, and answers counts, area searches
 * and upload queries over it. The constructor opens or upgrades the file, then may start a
 * background thread that later thins out rows already uploaded. Readings enter through
 * insertRecord, which always marks them not uploaded. They leave through loadRecords, which gives
 * each record its row id, and markUploaded, which takes those ids back once they are sent.
 * Booleans are stored as the text 'TRUE' and 'FALSE', so every query compares them as strings.
 */
package app.cells;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import teldetix.net.teldetix.AppGlobals;

import com.google.android.gms.maps.model.LatLng;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

public class CellDatabase {
    private SQLiteDatabase database;
    private static class DatabaseHelper extends SQLiteOpenHelper{
        DatabaseHelper(Context context){
            // Version 3 is the current schema. A file created at an older version goes through
            // onUpgrade; a new file goes through onCreate.
            super(context, "cellmapperdata.db", null, 3);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only the dates come from the database: date defaults to CURRENT_TIMESTAMP, which
            // SQLite writes in UTC as "yyyy-MM-dd HH:mm:ss". The other values are supplied by
            // insertRecord.
            db.execSQL("CREATE TABLE IF NOT EXISTS [data] (" +
                    "[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "[date] TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL," +
                    "[latitude] FLOAT  NOT NULL," +
                    "[longitude] FLOAT  NOT NULL," +
                    "[altitude] INTEGER  NULL," +
                    "[MCC] INTEGER  NOT NULL," +
                    "[MNC] INTEGER  NOT NULL," +
                    "[LAC] INTEGER  NOT NULL," +
                    "[CID] INTEGER  NOT NULL," +
                    "[signal] INTEGER  NOT NULL," +
                    "[system] TEXT  NULL," +
                    "[subSystem] TEXT  NULL," +
                    "[extraData] TEXT  NULL," +
                    "[uploaded] BOOLEAN DEFAULT 'FALSE' NOT NULL," +
                    "[isNeighbour] BOOLEAN DEFAULT 'FALSE' NOT NULL," +
                    "[version] TEXT  NULL," +
                    "[provider] TEXT  NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each case falls into the next, so a version 1 file gets both the new columns and the
            // indices. Any other old version gets only the success toast.
            switch (oldVersion) {
                case 1:
                    try {
                        db.execSQL("ALTER TABLE [data] ADD COLUMN [isNeighbour] BOOLEAN DEFAULT 'FALSE' NOT NULL;");
                        db.execSQL("ALTER TABLE [data] ADD COLUMN [version] TEXT  NULL;");
                        db.execSQL("ALTER TABLE [data] ADD COLUMN [provider] TEXT  NULL;");
                        // Rows that existed before the version column are stamped with the running
                        // app's version name.
                        db.execSQL("UPDATE data SET version = '" + AppGlobals.versionName + "' WHERE version IS NULL;");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(AppGlobals.appContext, "Error upgrading internal DB from version " + oldVersion + " to " + newVersion, Toast.LENGTH_LONG).show();
                        // Any failed step shows a toast and ends the process, so the app never
                        // runs on a half-upgraded schema.
                        System.exit(1);
                    }
                    // version 1 also needs the indices added in version 2
                case 2:
                    try {
                        //Create indices
                        db.execSQL("CREATE INDEX MCC_MNC on [data] ([MCC], [MNC]);");
                        db.execSQL("CREATE INDEX MCC_MNC_CID on [data] ([MCC], [MNC], [CID]);");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(AppGlobals.appContext, "Error upgrading internal DB from version " + oldVersion + " to " + newVersion, Toast.LENGTH_LONG).show();
                        System.exit(1);
                    }
                    break;
            }

            Toast.makeText(AppGlobals.appContext, "Upgraded internal DB from version " + oldVersion + " to " + newVersion, Toast.LENGTH_LONG).show();
        }
    }

    private Context context;

    private SQLiteStatement insertStatement;

    /**
     * The schema defaults and all queries use 'TRUE' and 'FALSE' as text, so values written here
     * must match those strings exactly.
     */
    public static String toSqlBoolean(boolean val) {
        if (val)
            return "TRUE";
        else
            return "FALSE";
    }

    /**
     * Builds "key=value&" pairs with a trailing ampersand; parseQuery reverses it. Entries with a
     * null key or value are skipped, and keys and values must be Strings. For example {a=1, b=2}
     * gives "a=1&b=2&", with the pair order set by the map.
     */
    public static String toQueryString(Map inputMap) {
        String epList = "";

        Set set = inputMap.entrySet();

        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry ep = (Map.Entry) iterator.next();

            String key = (String) ep.getKey();

            if (key == null || ep.getValue() == null)
                continue;

            epList += key + "=" + ((String) ep.getValue()).replaceAll("'", "\'") + "&";
        }
        return epList;
    }

    private Handler handler;
    private Runnable purgeTask;

    public CellDatabase(Context context) {
        this.context = context;

        CellDatabase.DatabaseHelper helper = new CellDatabase.DatabaseHelper(this.context);
        database = helper.getWritableDatabase();

        // The preference defaults to true, so purging runs unless the user turns it off.
        if (AppGlobals.preferences.getBoolean("perform_data_purge", true)) {
            purgeTask = new Runnable() {
                @Override
                public void run() {
                    Log.i("DBHelper", "Doing DB cleanup in 3000");
                    try {
                        // The wait is 30000 ms. The purge runs on the shared
                        // AppGlobals.cellDataStore, not necessarily on this instance.
                        Thread.sleep(30000);
                        // Checked after the wait, by which time initialize has stored this database.
                        if (AppGlobals.cellDataStore == null)
                            return;

                        AppGlobals.cellDataStore.purgeUploaded();
                    } catch (Exception ex) {
                        Log.e("DBHelper", "Error deleting old data:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            };

            Thread t = new Thread(purgeTask);
            t.start();
        }
    }

    public void cancelPurge() {
        if (purgeTask != null) {
            if (handler != null) {
                handler.removeCallbacks(purgeTask);
            }
        }
    }

    public void purgeUploaded() {
        ArrayList<Long> keepIds = new ArrayList<>();

        // Returns one row per CID among uploaded rows with a nonzero signal. In SQLite, the bare
        // id column in a MAX() aggregate comes from the row holding the maximum, so each CID keeps
        // the id of its strongest reading.
        Cursor cursor = database.rawQuery("SELECT DISTINCT CID, MAX(signal), id FROM data WHERE uploaded = 'TRUE' AND signal != 0 GROUP BY CID", null);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(2);
                keepIds.add(id);
            } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed())
                cursor.close();

            int size = keepIds.size();
            if (size < 1)
                return;

            String idList = "";
            int i = 0;
            for (Long id : keepIds) {
                idList += id + (i != size-1 ? "," : "");
                i++;
            }

            // Every other uploaded row is deleted, including uploaded rows with signal 0. For
            // example, CID 10 with uploaded ids 1 (signal -90) and 2 (signal -70) keeps only id 2.
            // Rows not yet uploaded are never touched.
            String removeQuery = "DELETE FROM data WHERE id NOT IN(" + idList + ") AND uploaded = 'TRUE'";
            Log.i("DBHelper", "Deleting old data");
            database.execSQL(removeQuery);
            Log.i("DBHelper", "Deleted old data");
        } else {
            // An empty result deletes nothing
            cursor.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (database != null) {
            database.close();
        }
        super.finalize();
    }

    public int countPending() {
        SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM data WHERE uploaded = 'FALSE'");
        return Integer.valueOf(statement.simpleQueryForString());
    }

    public int countCells() {
        SQLiteStatement statement = database.compileStatement("SELECT COUNT(DISTINCT CID) FROM data");
        return Integer.valueOf(statement.simpleQueryForString());
    }

    public String lastUploadTime() {
        // Dates are stored in UTC, so datetime(..., 'localtime') converts the latest upload time
        // to the device's zone.
        SQLiteStatement statement = database.compileStatement("SELECT datetime(MAX(date),'localtime') FROM data WHERE uploaded = 'TRUE'");
        return statement.simpleQueryForString();
    }

    public ArrayList findSitesInArea(int MCC, int MNC, String system, double north, double east, double south, double west) {
        ArrayList<CellSite> toReturn = new ArrayList();
        // Maps each CID to a site number. For LTE, the low 8 bits are dropped: 25678081 >> 8 =
        // 100305. Otherwise the CID is taken modulo 65536 and its last decimal digit removed:
        // 123456 % 65536 = 57920, which gives "5792".
        String cidAdjustment = (system != null && system.equals("LTE")) ? "(CID >> 8)" : "SUBSTR(CID%65536,1,LENGTH(CID%65536)-1)";
        String query = "SELECT DISTINCT " + cidAdjustment + " FROM data WHERE MCC = " + MCC + " AND MNC = " + MNC + " AND system = \"" + system + "\" AND \n" +
                "    latitude >= " + south + " AND\n" +
                "    latitude <= " + north + " AND\n" +
                "    longitude >= " + west + " AND\n" +
                "    longitude <= " + east;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                // For non-LTE systems SUBSTR yields text, and getInt parses it as a number.
                int siteID = cursor.getInt(0);
                String subsystem = "TBD";
                // Position is the average of the up to 25 strongest readings for the site, and LAC
                // comes from one of those rows. This query matches on MCC, MNC and the adjusted
                // CID only, without the area bounds or the system.
                Cursor cursorLocation = database.rawQuery(
                        "SELECT AVG(t1.latitude), AVG(t1.longitude), LAC, MIN(t1.date), MAX(t1.date) FROM (" +
                                "SELECT latitude, longitude, LAC, date FROM data WHERE MCC = " + MCC + " AND MNC = " + MNC + " AND CAST(" + cidAdjustment + " AS INTEGER) = " + siteID + " ORDER BY signal DESC LIMIT 25" +
                                ") t1",
                        null);
                // Picks the subsystem seen most often for the site. "TBD" stays when no row
                // matches.
                Cursor cursorSubsystem = database.rawQuery("SELECT subSystem FROM data WHERE MCC = " + MCC + " AND MNC = " + MNC + " AND CAST( " + cidAdjustment + " AS INTEGER) = " + siteID + " GROUP BY subSystem ORDER BY COUNT(*) DESC LIMIT 1", null);
                if (cursorSubsystem.moveToFirst())
                    subsystem = cursorSubsystem.getString(0);
                cursorSubsystem.close();

                if (cursorLocation.moveToFirst()) {
                    LatLng position = new LatLng(cursorLocation.getFloat(0), cursorLocation.getFloat(1));
                    CellSite pin = new CellSite(position,
                            String.valueOf(siteID),
                            "Base: " + siteID,
                            MCC, MNC, cursorLocation.getInt(2), siteID,
                            subsystem, true);

                    // Timestamp.valueOf accepts the "yyyy-MM-dd HH:mm:ss" text that the date
                    // column holds.
                    Timestamp timestamp = Timestamp.valueOf(cursorLocation.getString(3));
                    pin.firstSeen = timestamp.getTime();

                    timestamp = Timestamp.valueOf(cursorLocation.getString(4));
                    pin.lastSeen = timestamp.getTime();

                    toReturn.add(pin);
                }

                if (cursorLocation != null && !cursorLocation.isClosed())
                    cursorLocation.close();
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        return toReturn;
    }

    /**
     * The date column is left out, so it defaults to the current UTC time, and uploaded is always
     * written as 'FALSE'. Extras and provider go through sqlEscapeString, which quotes them.
     */
    public long insertRecord(CellRecord record) {
        String insertString = "INSERT INTO data(latitude, longitude, altitude, MCC, MNC, LAC, CID, signal, system, subSystem, extraData, uploaded, isNeighbour, version, provider) " +
                "VALUES(" +
                record.location.getLatitude() + "," +
                record.location.getLongitude() + "," +
                record.location.getAltitude() + "," +
                record.mcc + "," +
                record.mnc + "," +
                record.lac + "," +
                record.cid + "," +
                record.signal + ",'" +
                record.networkType + "','" +
                record.subType + "'," +
                DatabaseUtils.sqlEscapeString(toQueryString(record.getExtras())) + ",'"
                + toSqlBoolean(false) + "','" +
                toSqlBoolean(record.neighbour) + "','" +
                record.version + "'," +
                DatabaseUtils.sqlEscapeString(record.provider) +
                ")";

        try {
            // A new statement is compiled for each call and closed in the finally block, even when
            // the insert fails.
            insertStatement = database.compileStatement(insertString);
            try {
                return insertStatement.executeInsert();
            } finally {
                insertStatement.close();
            }
        } catch (Exception ex) {
            System.out.println("err003:" + ex.toString());
            // Any failure to compile or insert is logged and reported as -1 instead of a row id.
            return -1;
        }
    }

    public Map parseQuery(String query) {
        Map toReturn = new HashMap();
        try {
            // String.split drops trailing empty parts, so the trailing "&" from toQueryString adds
            // no pair: "a=1&b=2&" gives {a=1, b=2}.
            String[] equationPairs = query.split("&");
            for (String equationPair : equationPairs) {
                String[] equationDetails = equationPair.split("=");
                // A pair without "=" throws here. The exception is caught, and the map keeps only
                // the pairs before it; "" or null input gives an empty map. A value that itself
                // contains "=" keeps only its first part.
                toReturn.put(equationDetails[0], equationDetails[1]);
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return toReturn;
    }

    public void markAllUploaded() {
        String updateStatement = "UPDATE data SET uploaded = 'TRUE'";
        database.execSQL(updateStatement);
    }

    public void markAllNotUploaded() {
        // After a reset, rows are picked up again by loadRecords with unuploadedOnly set.
        database.execSQL("UPDATE data SET uploaded = 'FALSE'");
    }

    public int getUploadedCount() {
        return Integer.valueOf(database.compileStatement("SELECT COUNT(*) FROM data WHERE uploaded = 'TRUE'").simpleQueryForString());
    }

    public int countPointsBetween(Date start, Date end) {
        return Integer.valueOf(DatabaseUtils.stringForQuery(database, "SELECT COUNT(*) FROM data WHERE date BETWEEN ? AND ?",
                new String[]{toSqlTimestamp(start), toSqlTimestamp(end)}));
    }

    public void markNotUploadedBetween(Date start, Date end) {
        // BETWEEN includes both ends and compares text, which works because both sides use the
        // same fixed-width, zero-padded UTC format.
        database.execSQL("UPDATE data SET uploaded = 'FALSE' WHERE date BETWEEN ? AND ?",
                new Object[]{toSqlTimestamp(start), toSqlTimestamp(end)});
    }

    // The date column holds UTC times as "yyyy-MM-dd HH:mm:ss" (CURRENT_TIMESTAMP)
    private static String toSqlTimestamp(Date date) {
        // Formatting in UTC instead of the device zone keeps the bounds comparable with stored
        // dates; 14:00 on a UTC+2 device becomes "12:00:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public Stack loadRecords(int limit, boolean unuploadedOnly) {
        Stack toReturn = new Stack();
        String whereClause = "";
        if (unuploadedOnly) {
            // Besides rows not yet uploaded, this skips rows with MCC 0 or below or a negative
            // MNC. An empty selection returns every row.
            whereClause = "uploaded = 'FALSE' AND MCC > 0 AND MNC > -1";
        }
        // The query has no ORDER BY, so which rows fill the limit depends on SQLite's scan order.
        Cursor cursor = database.query("data", new String[] {
                "id", "latitude", "longitude", "altitude", "date", "MCC", "MNC", "LAC", "CID", "signal",
                "system", "subSystem", "extraData", "isNeighbour", "version", "provider"}, whereClause, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                int rId = cursor.getInt(0);
                float latitude = cursor.getFloat(1);
                float longitude = cursor.getFloat(2);
                // getInt drops any fractional part of the stored altitude.
                int altitude = cursor.getInt(3);
                String date = cursor.getString(4);
                int mcc = cursor.getInt(5);
                int mnc = cursor.getInt(6);
                int lac = cursor.getInt(7);
                long cid = cursor.getLong(8);
                int signal = cursor.getInt(9);
                String system = cursor.getString(10);
                String subsystem = cursor.getString(11);
                String extraData = cursor.getString(12);
                boolean isNeighbour = "TRUE".equals(cursor.getString(13));
                String version = cursor.getString(14);
                String provider = cursor.getString(15);

                Location loc = new Location("DB");
                loc.setLatitude(latitude);
                loc.setLongitude(longitude);
                loc.setAltitude(altitude);

                CellRecord record = new CellRecord(
                        0, mcc, mnc, lac, cid, signal, system, subsystem, parseQuery(extraData),
                        loc,
                        false, isNeighbour, version, provider, date);
                // The database row id is kept on the record so markUploaded can later flag exactly
                // these rows.
                record.setRecordId(rId);
                toReturn.push(record);

                // Returns at most limit records; a limit of 0 or less still returns one.
                if (toReturn.size() >= limit)
                    break;

                if (!cursor.moveToNext())
                    break;
            } while (true);
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();


        return toReturn;
    }

    /**
     * Ids are joined with commas, so [3, 7, 9] gives "IN(3,7,9)". Each element's toString must be
     * a valid SQL id.
     */
    public void markUploaded(ArrayList idList) {
        int size = idList.size();
        String ids = "";
        int i = 0;
        for (Object id : idList) {
            ids += id + ((i != size-1) ? "," : "");
            i++;
        }

        String updateStatement = ("UPDATE data SET uploaded = 'TRUE' WHERE id IN(" + ids + ")").replace(",)",")");
        database.execSQL(updateStatement);
    }
}
