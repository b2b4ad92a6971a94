/*
 * Holds the column names that MyDbHelper uses in its CREATE statements, ContentValues keys and
 * delete clauses. The outer constants serve the sub-location, logo and out-pass tables, and the
 * nested class serves the access-level table. Renaming a value changes the schema, so DB_VERSION
 * must change too, or existing tables keep the old names.
 */
package com.dorvetec.mobile.android.truMePod.sqliteDb;

public class MyDbHelperContants {

    // common column names
    public static final String ID = "id";
    public static final String ADDRESS = "address";
    public static final String NAME = "name";
    /**
     * Must match the literal "locId" used in MyDbHelper's update clause.
     */
    public static final String LOC_ID = "locId";
    public static final String TRUME_LOCATION_ID = "truMeLocationId";
    public static final String PASS_CONFIG = "passConfig";
    public static final String IS_PRIVATE = "isPrivate";
    /**
     * No table created by MyDbHelper has this column; addingSubLocValue handles isDeleted by
     * deleting the row instead of storing it.
     */
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_ACTIVE = "isActive";
    public static final String CONFERENCE = "Conference";
    public static final String COMPANY_IMAGE = "companyImage";
    /**
     * Must match the literal "outPassTypeId" used in MyDbHelper's out-pass update clause.
     */
    public static final String OUTPASSTYPE_ID = "outPassTypeId";
    public static final String GENDER = "gender";
    public static final String VALIDITY = "validity";
    public static final String FLEXIBLE = "flexible";
    /**
     * Used as an INTEGER column of the out-pass table; the access-level table uses its own STATUS,
     * as TEXT.
     */
    public static final String STATUS = "status";

    public MyDbHelperContants() {
    }

    /**
     * Column names for the access-level table only.
     */
    public static class DbAccessLevelConstants{
        public static final String ID = "id";
        public static final String ACCESS_NO = "accessNo";
        public static final String NAME = "name";
        public static final String AGC_ID = "agcId";
        public static final String BeaconMajorId = "beaconMajorId";
        public static final String BeaconMinorId = "beaconMinorId";
        public static final String AGC_MODE = "agcMode";
        public static final String STATUS = "status";
        public static final String SERIAL_NO = "serialNo";
        public static final String ENTRY_TYPE = "entryType";
        public static final String IS_CONFERENCE = "isConference";
        public static final String SUBLOCID = "subLocId";
        public static final String TYPE = "type";
        /**
         * The Java name and the column name differ: ACCESS maps to "accessAllowed".
         */
        public static final String ACCESS = "accessAllowed";
        /**
         * APP_QR_ONLY maps to the column "appQr".
         */
        public static final String APP_QR_ONLY = "appQr";
        public static final String VEHICLE_TYPE = "vehicleType";
        public static final String IS_COVID = "isCovid";
        public static final String DYNAMIIC_CORD = "dynamicCoord";
    }

}
