/*
 * Keeps one registered-user record in SQLite: phone number, verify code, device id and billing
 * fields. addUser and updateUser both wipe the table through deleteUsers and insert a fresh row,
 * so the table holds at most the last row written by them. getUserDetails reads the first row into
 * a map under its own key names. The schema is at version 5, and onUpgrade adds the three billing
 * columns to older databases. Each method opens and closes its own database handle.
 */
package com.nhn.shwestream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class SQLHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "shwestream.db";
    /**
     * onUpgrade has a branch only for reaching version 5.
     */
    private static final int DATABASE_VERSION = 5;
    public static final String TBL_USER = "TBL_USER";
    private static final String KEY_ID = "u_id";
    public static final String COLUMN_PHONENO = "phone_no";
    public static final String COLUMN_VERIFY_CODE = "verify_code";
    public static final String COLUMN_IMEI_NO = "imei_no";
    public static final String COLUMN_USR = "user";
    public static final String COLUMN_BILLING_STATE= "billing_state";
    public static final String COLUMN_PROMOTION_STATE="promotion_state";
    public static final String COLUMN_BILLING_PHONENO="billing_phone_no";
    private String PACKAGE = "com.shwestream";
    private String DATABASE_PATH = "/data/data/" + PACKAGE + "/databases/";
    private SQLiteDatabase myDataBase;
    private Context myContext;
    /**
     * Fresh installs get all columns here; onUpgrade must leave upgraded databases with the same
     * columns.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TBL_USER + " ( " + KEY_ID + " integer primary key autoincrement, "
            + COLUMN_PHONENO + " TEXT, "
            + COLUMN_VERIFY_CODE + " TEXT, "
            + COLUMN_IMEI_NO + " TEXT, "
            + COLUMN_BILLING_STATE +" TEXT, "
            + COLUMN_PROMOTION_STATE +" integer, "
            + COLUMN_BILLING_PHONENO +" TEXT)";
    public SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public void addUser(String phoneno, String verifycode, String imeiNo, String billingState,int promotionState,String billingPhoneNo) {
        // deleteUsers opens and closes its own handle before this method opens another.
        deleteUsers(); // delete all rows in a table
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PHONENO, phoneno);
        values.put(COLUMN_VERIFY_CODE, verifycode);
        values.put(COLUMN_IMEI_NO, imeiNo);
        values.put(COLUMN_BILLING_STATE, billingState);
        values.put(COLUMN_PROMOTION_STATE,promotionState);
        values.put(COLUMN_BILLING_PHONENO,billingPhoneNo);
        // Inserting Row
        long id = db.insert(TBL_USER, null, values);
        // insert returns -1 on failure, and that value is what gets logged.
        Log.e("Database Insert", String.valueOf(id));

        Log.d("add User", "New user inserted into sqlite: " + id);
        db.close(); // Closing database connection
    }

    /**
     * Behaves exactly like addUser: the row is replaced, not updated, so it gets a new
     * autoincrement id.
     */
    public void updateUser(String phoneno, String verifycode, String imeiNo, String billingState,int promotionState,String billingPhoneNo) {
        deleteUsers(); // delete all rows in a table
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PHONENO, phoneno);
        values.put(COLUMN_VERIFY_CODE, verifycode);
        values.put(COLUMN_IMEI_NO, imeiNo);
        values.put(COLUMN_BILLING_STATE, billingState);
        values.put(COLUMN_PROMOTION_STATE,promotionState);
        values.put(COLUMN_BILLING_PHONENO,billingPhoneNo);
        // Inserting Row
        long id = db.insert(TBL_USER, null, values);
        Log.e("Database Insert", String.valueOf(id));

        Log.d("add User", "New user inserted into sqlite: " + id);
        db.close(); // Closing database connection
    }

    public void deleteUsers() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Delete All Rows
        db.delete(TBL_USER, null, null);
        db.close();

        Log.d("user delete ", "Deleted all user info from sqlite");
    }

    /**
     * Getting user data from database
     */
    public HashMap<String, String> getUserDetails() {
        // Returns an empty map when the table is empty. The map keys differ from the column names,
        // e.g. "phoneno" for phone_no and "verifyno" for verify_code, and promotion_state comes
        // back as text, e.g. 1 as "1".
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT " + KEY_ID +", "+ COLUMN_PHONENO +", "+ COLUMN_VERIFY_CODE +", "+ COLUMN_IMEI_NO +", "+ COLUMN_BILLING_STATE + ", " + COLUMN_PROMOTION_STATE + ", "+ COLUMN_BILLING_PHONENO +" FROM " + TBL_USER;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        // moveToFirst on an empty cursor leaves no valid row, so the count check guards the reads.
        if (cursor.getCount() > 0) {
            user.put("u_id", cursor.getString(cursor.getColumnIndex(KEY_ID)));
            user.put("phoneno", cursor.getString(cursor.getColumnIndex(COLUMN_PHONENO)));
            user.put("verifyno", cursor.getString(cursor.getColumnIndex(COLUMN_VERIFY_CODE)));
            user.put("imeino", cursor.getString(cursor.getColumnIndex(COLUMN_IMEI_NO)));
            user.put("billing_phone_no", cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_PHONENO)));
            user.put("billing_state",cursor.getString(cursor.getColumnIndex(COLUMN_BILLING_STATE)));
            user.put("promotion_state",cursor.getString(cursor.getColumnIndex(COLUMN_PROMOTION_STATE)));
        }
        cursor.close();
        db.close();
        // return user
        return user;
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLite adds only one column per ALTER TABLE statement
        if (oldVersion <= 4 && newVersion == 5){
            // Runs only when the target version is 5; any older version up to 4 gets the same
            // three columns.
            db.execSQL("ALTER TABLE " + TBL_USER + " ADD COLUMN " + COLUMN_BILLING_STATE + " TEXT");
            db.execSQL("ALTER TABLE " + TBL_USER + " ADD COLUMN " + COLUMN_PROMOTION_STATE + " integer");
            db.execSQL("ALTER TABLE " + TBL_USER + " ADD COLUMN " + COLUMN_BILLING_PHONENO + " TEXT");
        }
    }
}
