package teldetix.net.teldetix.teldetix.net.teldetix.datatypes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import teldetix.net.teldetix.AppGlobals;

// Copies the bundled CDMA database out of the assets and opens it
public class CdmaDatabase {
    /**
     * Stays null if the copy or the open fails, because the constructor only prints the exception.
     */
    public SQLiteDatabase database;
    private static String dbName = "cdma.db";

    /**
     * Each call copies the asset over the app's database file again before opening it, so
     * changes written to that file do not last past the next construction.
     */
    public CdmaDatabase(Context context) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        File dbFile;

        try {
             dbFile = context.getDatabasePath(dbName);
             dbFile.getParentFile().mkdirs();
             // Reads through AppGlobals.appContext, not the context argument, so
             // AppGlobals.initialize must have run first.
             myInput = AppGlobals.appContext.getAssets().open(this.dbName);
             myOutput = new FileOutputStream(dbFile);
             byte[] buffer = new byte[1024];
             int length;
             
             // A read of 0 or -1 ends the loop; the buffer holds 1024 bytes per pass.
             while ((length = myInput.read(buffer)) > 0){
                 myOutput.write(buffer, 0, length);
             }
             
             myInput.close();
             myOutput.close();
             database = new DatabaseHelper(context).getReadableDatabase();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes the streams that a failed copy left open
            try {
                if (myInput != null) myInput.close();
                if (myOutput != null) myOutput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onCreate and onUpgrade do nothing, so the schema comes only from the copied file.
     */
    public class DatabaseHelper extends SQLiteOpenHelper{
        private static final int DATABASE_VERSION = 1;
     
        public DatabaseHelper(Context context) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {}
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}  
    }
}
