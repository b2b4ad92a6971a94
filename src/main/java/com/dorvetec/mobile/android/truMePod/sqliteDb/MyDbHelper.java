/*
 * Keeps one shared SQLiteOpenHelper for "SubLocation.db", which holds four tables: sub-locations,
 * access levels, company logos and out-pass types. The sub-location and out-pass writers do an
 * upsert: they insert with CONFLICT_IGNORE against a UNIQUE id column, update on conflict, then
 * delete the row if it is flagged inactive or disabled. The access-level and logo writers only
 * insert. The read methods return raw cursors over whole tables, which the caller must close. Any
 * version change drops and recreates all four tables and removes the stored "SyncDate" preference.
 */
package com.dorvetec.mobile.android.truMePod.sqliteDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

public class MyDbHelper extends SQLiteOpenHelper {
    
    // Database Name
    private static final String DATABASE_NAME = "SubLocation.db";
    // Database Version
    private static final int DB_VERSION = 9;
    // Table names
    private static final String SUB_LOC_TABLE = "SubLocTable";
    /**
     * Table names are joined directly into the SQL strings below, so each must stay a valid SQLite
     * identifier.
     */
    private static final String ACCESS_LEVEL_TABLE = "AccessLevelTable";
    private static final String COMPANY_LOGO_TABLE = "CompanyLogoTable";
    private static final String OUT_PASS_TYPE_TABLE = "OutPassTypeTable";

    /**
     * The instance is created lazily and kept for the life of the process; getInstance is the only
     * way to obtain it.
     */
    private static MyDbHelper myDbHelper;
    /**
     * Used only by onUpgrade, to remove a preference key.
     */
    private Context context;
    
    private MyDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        this.context = context;

    }

    /**
     * synchronized keeps two threads from each creating a helper; the context passed on later
     * calls is ignored once the instance exists.
     */
    public static synchronized MyDbHelper getInstance(Context context){
        if(myDbHelper != null) {
            return myDbHelper;
        } else  {
            myDbHelper = new MyDbHelper(context);
            return myDbHelper;
        }
    }
    
    /**
     * In SubLocTable, locId is UNIQUE, and in OutPassTypeTable, outPassTypeId is UNIQUE; these
     * constraints make the CONFLICT_IGNORE inserts fail on repeats, which drives the upserts.
     * AccessLevelTable and CompanyLogoTable have no such column, so every insert there adds a row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create Tables

        final String CREATE_SUB_LOC_TABLE = "CREATE TABLE " + SUB_LOC_TABLE + " (" + MyDbHelperContants.ID + " INTEGER primary key AUTOINCREMENT, " + MyDbHelperContants.ADDRESS + " TEXT," + MyDbHelperContants.NAME + " TEXT," + MyDbHelperContants.LOC_ID + " TEXT UNIQUE," + MyDbHelperContants.TRUME_LOCATION_ID + " TEXT," + MyDbHelperContants.PASS_CONFIG + " INTEGER," +  MyDbHelperContants.IS_PRIVATE + " INTEGER," + MyDbHelperContants.IS_ACTIVE + " TEXT," + MyDbHelperContants.CONFERENCE + " INTEGER);";
        // Column names come from the nested DbAccessLevelConstants class, not from the shared
        // outer constants.
        final String CREATE_ACCESS_LEVEL_TABLE = "CREATE TABLE " + ACCESS_LEVEL_TABLE + " (" + MyDbHelperContants.DbAccessLevelConstants.ID + " INTEGER primary key AUTOINCREMENT, " + MyDbHelperContants.DbAccessLevelConstants.ACCESS_NO + " INTEGER," + MyDbHelperContants.DbAccessLevelConstants.NAME + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.AGC_ID + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.BeaconMajorId + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.BeaconMinorId + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.AGC_MODE + " INTEGER," + MyDbHelperContants.DbAccessLevelConstants.STATUS + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.SERIAL_NO + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.ENTRY_TYPE + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.IS_CONFERENCE + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.SUBLOCID + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.TYPE + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.ACCESS + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.APP_QR_ONLY + " INTEGER," + MyDbHelperContants.DbAccessLevelConstants.VEHICLE_TYPE + " TEXT," + MyDbHelperContants.DbAccessLevelConstants.IS_COVID + " INTEGER," + MyDbHelperContants.DbAccessLevelConstants.DYNAMIIC_CORD + " INTEGER);";
        final String CREATE_COMPANY_LOGO_TABLE = "CREATE TABLE " + COMPANY_LOGO_TABLE + " (" + MyDbHelperContants.COMPANY_IMAGE + " TEXT);";
        final String CREATE_OUT_PASS_TYPE_TABLE = "CREATE TABLE " + OUT_PASS_TYPE_TABLE + " (" + MyDbHelperContants.ID + " INTEGER primary key AUTOINCREMENT, " + MyDbHelperContants.OUTPASSTYPE_ID + " TEXT UNIQUE," + MyDbHelperContants.NAME + " TEXT," + MyDbHelperContants.GENDER + " TEXT," + MyDbHelperContants.VALIDITY + " INTEGER," + MyDbHelperContants.FLEXIBLE + " INTEGER," + MyDbHelperContants.STATUS + " INTEGER);";
        // Execute TABLES
        db.execSQL(CREATE_SUB_LOC_TABLE);
        // Each statement runs on its own, so a failure in a later one leaves the earlier tables
        // created.
        db.execSQL(CREATE_ACCESS_LEVEL_TABLE);
        db.execSQL(CREATE_COMPANY_LOGO_TABLE);
        db.execSQL(CREATE_OUT_PASS_TYPE_TABLE);

    }

    /**
     * Any version change, in either direction, discards all stored rows rather than migrating
     * them. "SyncDate" is removed so that no sync date survives the emptied tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        final String DROP_SUB_LOC_TABLE = "DROP TABLE IF EXISTS " + SUB_LOC_TABLE;
        final String DROP_ACCESS_LEVEL_TABLE = "DROP TABLE IF EXISTS " + ACCESS_LEVEL_TABLE;
        final String DROP_COMPANY_LOGO_TABLE = "DROP TABLE IF EXISTS " + COMPANY_LOGO_TABLE;
        final String DROP_OUT_PASS_TYPE_TABLE = "DROP TABLE IF EXISTS " + OUT_PASS_TYPE_TABLE;
        db.execSQL(DROP_SUB_LOC_TABLE);
        db.execSQL(DROP_ACCESS_LEVEL_TABLE);
        db.execSQL(DROP_COMPANY_LOGO_TABLE);
        db.execSQL(DROP_OUT_PASS_TYPE_TABLE);
        PreferenceUtility.removeKey(context, "SyncDate", "TruMe_Access_Point");
         // Create tables again
        onCreate(db);
    }
    

    /****
     * Inserting values in to sub location table
     */

    public int addingSubLocValue(String name, String locId, String address, String truMeLocId, int isPrivate, int priviledge, int isDeleted, String isActive, int Conference){
        // Upserts by locId. For a new locId the insert returns the new rowid (for example 5). For
        // an existing locId the insert returns -1, the row is updated instead, and result becomes
        // the number of rows updated (1). A row marked "Inactive" (ignoring case) or with
        // isDeleted 1 is then deleted, but result still reports the insert or update.
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MyDbHelperContants.ADDRESS, address);
        contentValues.put(MyDbHelperContants.NAME, name);
        contentValues.put(MyDbHelperContants.LOC_ID, locId);
        contentValues.put(MyDbHelperContants.TRUME_LOCATION_ID, truMeLocId);
        // The priviledge argument is stored in the passConfig column.
        contentValues.put(MyDbHelperContants.PASS_CONFIG, priviledge);
        contentValues.put(MyDbHelperContants.IS_PRIVATE, isPrivate);
        contentValues.put(MyDbHelperContants.IS_ACTIVE, isActive);
        contentValues.put(MyDbHelperContants.CONFERENCE, Conference);
        int result = (int) mydatabase.insertWithOnConflict(SUB_LOC_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if(result == -1){
            // The literal "locId" in this where clause must stay equal to
            // MyDbHelperContants.LOC_ID.
            result = mydatabase.update(SUB_LOC_TABLE, contentValues, "locId=?", new String[]{locId});
        }
        // A null isActive keeps the row.
        if(isActive != null) {
            if (isActive.equalsIgnoreCase("Inactive"))
                mydatabase.execSQL("DELETE FROM " + SUB_LOC_TABLE + " WHERE " + MyDbHelperContants.LOC_ID + "= ?", new Object[]{locId});
        }
        if(isDeleted == 1){
            mydatabase.execSQL("DELETE FROM " + SUB_LOC_TABLE + " WHERE " + MyDbHelperContants.LOC_ID + "= ?", new Object[]{locId});
        }

        // Closes the connection shared by this single helper; the next call reopens it through
        // getWritableDatabase.
        mydatabase.close();
        return result;
    }

    /****
     * Inserting values in to access level table
     */

    public int addingAccessLevelInDB(int accessNo, String name, String agcId, String beaconMajorId, String beaconMinorId, int agcMode, String status, String serialNo, String entryType, String isConference, String subLocId, String vehicleType, String type, int appQrOnly, String access_allowed, int is_covid, int dynamic_coord ){

        // Plain insert that returns the new rowid, or -1 on failure; identical calls add duplicate
        // rows, and deleteAccessLevelValues empties the table. The database is not closed here.
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.ACCESS_NO, accessNo);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.NAME, name);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.AGC_ID, agcId);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.BeaconMajorId, beaconMajorId);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.BeaconMinorId, beaconMinorId);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.AGC_MODE, agcMode);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.STATUS, status);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.SERIAL_NO, serialNo);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.ENTRY_TYPE, entryType);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.IS_CONFERENCE, isConference);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.SUBLOCID, subLocId);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.TYPE, type);
        // access_allowed is stored in the accessAllowed column, and appQrOnly in the appQr column.
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.ACCESS, access_allowed);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.APP_QR_ONLY, appQrOnly);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.VEHICLE_TYPE, vehicleType);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.IS_COVID, is_covid);
        contentValues.put(MyDbHelperContants.DbAccessLevelConstants.DYNAMIIC_CORD, dynamic_coord);
        return (int) mydatabase.insertWithOnConflict(ACCESS_LEVEL_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /****
     * Inserting values in to company logo table
     */

    public int addComapanyImage(String companyImage){
        // Each call appends another logo row, and getCompanyLogo returns all of them.
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MyDbHelperContants.COMPANY_IMAGE, companyImage);

        return (int) mydatabase.insertWithOnConflict(COMPANY_LOGO_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor getCompanyLogo(){
        // Returns a cursor over every row with no ORDER BY; the caller must close it.
        SQLiteDatabase mydatabase = MyDbHelper.this.getReadableDatabase();
        return mydatabase.rawQuery("SELECT * FROM " + COMPANY_LOGO_TABLE, null);
    }

    /****
     * Inserting values in to Out Pass Type table
     */

    public int addingOutPassValue(String id, String name, String gender, int validity, int status, int flexible) {
        // Same upsert as addingSubLocValue, keyed by outPassTypeId. For example, a status of 0
        // inserts or updates the row and then deletes it, and the insert or update result is still
        // returned.
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MyDbHelperContants.OUTPASSTYPE_ID, id);
        contentValues.put(MyDbHelperContants.NAME, name);
        contentValues.put(MyDbHelperContants.GENDER, gender);
        contentValues.put(MyDbHelperContants.VALIDITY, validity);
        contentValues.put(MyDbHelperContants.FLEXIBLE, flexible);
        contentValues.put(MyDbHelperContants.STATUS, status);
        int result = (int) mydatabase.insertWithOnConflict(OUT_PASS_TYPE_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        if(result == -1){
            // The literal "outPassTypeId" here must stay equal to
            // MyDbHelperContants.OUTPASSTYPE_ID.
            result = mydatabase.update(OUT_PASS_TYPE_TABLE, contentValues, "outPassTypeId=?", new String[]{id});
        }
        if(status != 1){
            mydatabase.execSQL("DELETE FROM " + OUT_PASS_TYPE_TABLE + " WHERE " + MyDbHelperContants.OUTPASSTYPE_ID + "= ?", new Object[]{id});
        }

        mydatabase.close();
        return result;
    }

    public Cursor getSubLocData(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getReadableDatabase();
        return mydatabase.rawQuery("SELECT * FROM " + SUB_LOC_TABLE, null);
    }

    /**
     * Empties the sub-location, logo and access-level tables but not OutPassTypeTable; the 409
     * handling in SessionExpiredService relies on this.
     */
    public void deleteValues(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        mydatabase.execSQL("DELETE FROM " + SUB_LOC_TABLE);
        mydatabase.execSQL("DELETE FROM " + COMPANY_LOGO_TABLE);
        mydatabase.execSQL("DELETE FROM " + ACCESS_LEVEL_TABLE);
        mydatabase.close();
    }

    public Cursor getAccessLevelData(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getReadableDatabase();
        return mydatabase.rawQuery("SELECT * FROM " + ACCESS_LEVEL_TABLE, null);
    }

    /**
     * Empties only the access-level table; the schema and other tables are untouched.
     */
    public void deleteAccessLevelValues(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        mydatabase.execSQL("DELETE FROM " + ACCESS_LEVEL_TABLE);
        mydatabase.close();
    }

    public Cursor getOutPassType(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getReadableDatabase();
        return mydatabase.rawQuery("SELECT * FROM " + OUT_PASS_TYPE_TABLE, null);
    }

    /**
     * Empties only the out-pass type table.
     */
    public void deleteOutPassTypeValues(){
        SQLiteDatabase mydatabase = MyDbHelper.this.getWritableDatabase();
        mydatabase.execSQL("DELETE FROM " + OUT_PASS_TYPE_TABLE);
        mydatabase.close();
    }

}
