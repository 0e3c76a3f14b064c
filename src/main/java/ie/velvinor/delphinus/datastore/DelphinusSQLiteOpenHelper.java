/*
 * Defines the on-device SQLite schema of nine tables and the steps that bring an older database
 * file up to schema version 21. Shared string constants name every table and column, and one
 * column constant is often reused across tables, sometimes with a different SQL type, such as lat
 * being text in ping but real in message_centre. The Android SQLiteOpenHelper base class opens the
 * file lazily and, on first open, calls onCreate when the file has no stored version or onUpgrade
 * when the stored version is below DB_VERSION. onCreate builds each table straight from its CREATE
 * statement, while onUpgrade replays ordered version blocks that create tables or append columns,
 * so a freshly built table and an upgraded one can differ in nullability and column order.
 */
package ie.velvinor.delphinus.datastore;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;

/**
 * Simple helper class for the Delphinus database.
 */
public class DelphinusSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Name of our debug tag.
     */
    private static final String TAG = DelphinusSQLiteOpenHelper.class.getName();

    /**
     * Name of the SQLite database.
     */
    private static final String DB_NAME = "delphinus.db";

    /**
     * Name of the journey log DB table.
     */
    public static final String DB_TABLE_NAME_JOURNEY_LOG = "journey_log";

    /**
     * Journey log table key.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Journey log table pitch column.
     */
    public static final String COLUMN_TILT_PITCH = "pitch";

    /**
     * Journey log table roll column.
     */
    public static final String COLUMN_TILT_ROLL = "roll";

    /**
     * Journey log table yaw column.
     */
    public static final String COLUMN_TILT_YAW = "yaw";

    /**
     * Journey log table temperature column.
     */
    public static final String COLUMN_TEMP = "temp";

    /**
     * Journey log table barometric pressure column.
     */
    public static final String COLUMN_BAROMETRIC_PRS = "bar";

    /**
     * Journey log table humidity column.
     */
    public static final String COLUMN_HUMIDITY = "humidity";

    /**
     * Journey log table comment column.
     */
    public static final String COLUMN_COMMENT = "comment";

    /**
     * Journey log table incidentType column.
     */
    public static final String COLUMN_INCIDENT_TYPE = "incident_type";

    /**
     * Journey log table photoId column.
     */
    public static final String COLUMN_PHOTO_ID = "photo_id";

    /**
     * Journey log table filePath column.
     */
    public static final String COLUMN_FILE_PATH = "file_path";

    /**
     * Journey log table tripId column.
     */
    public static final String COLUMN_TRIP_ID = "trip_id";

    /**
     * Journey log table lat column.
     */
    public static final String COLUMN_LAT = "lat";

    /**
     * Journey log table long column.
     */
    public static final String COLUMN_LONG = "long";

    /**
     * Journey log table datetime column.
     */
    public static final String COLUMN_DATETIME = "datetime";

    /**
     * Journey log table status column.
     */
    public static final String COLUMN_STATUS = "status";

    /**
     * Journey log table battery level column.
     */
    public static final String COLUMN_BATTERY = "battery_level";

    /**
     * Journey log table heading column.
     */
    public static final String COLUMN_HEADING = "heading";

    /**
     * Journey log table horizontal accuracy column.
     */
    public static final String COLUMN_HORIZONTAL_ACCURACY = "horiz_acc";

    /**
     * Journey log table operator column.
     */
    public static final String COLUMN_OPERATOR = "operator";

    /**
     * Journey log table signal column.
     */
    public static final String COLUMN_SIGNAL = "signal";

    /**
     * Journey log table speed column.
     */
    public static final String COLUMN_SPEED = "speed";

    /**
     * Journey log table trans_id column.
     */
    public static final String COLUMN_TRANS_ID = "trans_id";

    /**
     * Journey log table vertical accuracy column.
     */
    public static final String COLUMN_VERTICAL_ACCURACY = "vert_acc";

    /**
     * Journey log table version column.
     */
    public static final String COLUMN_VERSION = "version";

    /**
     * Journey log table time column.
     */
    public static final String COLUMN_LOC_TIME = "loc_datetime";

    /**
     * Journey log table time column.
     */
    public static final String COLUMN_MEDIA_TIME = "media_datetime";

    /**
     * Journey log table (Optional) ping time.
     */
    public static final String COLUMN_PING_TIME = "ping_time";

    /**
     * Message centre table (server) id.
     */
    public static final String COLUMN_MESSAGE_ID = "message_id";

    /**
     * Message centre table created datetime column.
     */
    public static final String COLUMN_CREATED_DATETIME = "created_datetime";

    /**
     * Message centre table title column.
     */
    public static final String COLUMN_TITLE = "title";

    /**
     * Message centre table message column.
     */
    public static final String COLUMN_MESSAGE = "message";

    /**
     * Message centre table radius column.
     */
    public static final String COLUMN_RADIUS = "radius";

    /**
     * Message centre table timestamp column.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * Message centre table offered column.
     */
    public static final String COLUMN_OFFERED = "offered";

    /**
     * Message centre table disabled column.
     */
    public static final String COLUMN_DISABLED = "disabled";

    /**
     * Name of the trip DB table.
     */
    public static final String DB_TABLE_NAME_TRIP = "trip";

    /**
     * Trip table user id column.
     */
    public static final String COLUMN_USERID = "user_id";

    /**
     * Trip table departure datetime column.
     */
    public static final String COLUMN_START_DATETIME = "start_datetime";

    /**
     * Trip table arrival datetime column.
     */
    public static final String COLUMN_END_DATETIME = "end_datetime";

    /**
     * Trip table adult souls column.
     */
    public static final String COLUMN_ADULT_SOULS = "adult_souls";

    /**
     * Trip table child souls column.
     */
    public static final String COLUMN_CHILD_SOULS = "child_souls";

    /**
     * Trip table ETA column.
     */
    public static final String COLUMN_ETA = "eta";

    /**
     * Trip table destination latitude column.
     */
    public static final String COLUMN_DESTINATION_LAT = "dest_lat";

    /**
     * Trip table destination longitude column.
     */
    public static final String COLUMN_DESTINATION_LONG = "dest_long";

    /**
     * Trip table start latitude column.
     */
    public static final String COLUMN_START_LAT = "start_lat";

    /**
     * Trip table start longitude column.
     */
    public static final String COLUMN_START_LONG = "start_long";

    /**
     * Trip table vessel column.
     */
    public static final String COLUMN_VESSEL_NAME = "vessel_name";

    /**
     * Trip table type column.
     */
    public static final String COLUMN_TYPE = "type";

    /**
     * Trip table waypoint latitude column.
     */
    public static final String COLUMN_WAY_LAT = "way_lat";

    /**
     * Trip table waypoint longitude column.
     */
    public static final String COLUMN_WAY_LONG = "way_long";

    /**
     * Trip table (service reported) vessel reference id column.
     */
    public static final String COLUMN_VESSEL_REFERENCE_ID = "vessel_reference_id";

    /**
     * Trip table (server) token column.
     */
    public static final String COLUMN_TRIP_TOKEN = "trip_token";

    /**
     * Trip table client version column.
     */
    public static final String COLUMN_CLIENT_VERSION = "client_version";

    /**
     * Trip table start time column (used for playback).
     */
    public static final String COLUMN_START_TIME = "start_time";

    /**
     * Trip table end time column (used for playback).
     */
    public static final String COLUMN_END_TIME = "end_time";

    /**
     * Trip table fastest one minute index column.
     */
    public static final String COLUMN_FASTEST_ONE_MIN_IDX = "fastest_one_min_idx";

    /**
     * Trip table fastest five minutes index column.
     */
    public static final String COLUMN_FASTEST_FIVE_MIN_IDX = "fastest_five_min_idx";

    /**
     * Trip table emergency number text column.
     */
    public static final String COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT = "emergencynumber_emergency_text";

    /**
     * Trip table emergency number number column.
     */
    public static final String COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER = "emergencynumber_emergency_number";

    /**
     * Trip table assistive number text column.
     */
    public static final String COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT = "emergencynumber_assistive_text";

    /**
     * Trip table assistive number number column.
     */
    public static final String COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER = "emergencynumber_assistive_number";

    /**
     * Trip table sms offered column.
     */
    public static final String COLUMN_SMS_OFFERED = "sms_offered";

    /**
     * Name of the trip ping DB table.
     */
    public static final String DB_TABLE_NAME_PING = "ping";

    /**
     * Event log table event column.
     */
    public static final String COLUMN_EVENT = "event";

    /**
     * Name of the event log table (local).
     */
    public static final String DB_TABLE_NAME_EVENT_LOG = "event_log";

    /**
     * Trip ping table cumulative distance column.
     */
    public static final String COLUMN_CUMULATIVE_DISTANCE = "cumulative_distance";

    /**
     * Trip ping table area average speed column.
     */
    public static final String COLUMN_AVERAGE_SPEED = "average_speed";

    /**
     * Trip ping table area final bearing (readings between this and previous ping) column.
     */
    public static final String COLUMN_FINAL_BEARING = "final_bearing";

    /**
     * Trip ping table initial bearing (readings between previous and this ping) column.
     */
    public static final String COLUMN_INITIAL_BEARING = "initial_bearing";

    /**
     * Trip ping table area fastest ping column.
     */
    public static final String COLUMN_IS_FASTEST = "is_fastest";

    /**
     * Trip ping table area time column.
     */
    public static final String COLUMN_TIME = "time";

    /**
     * Trip ping table area area latitude (double) column.
     */
    public static final String COLUMN_LAT_DOUBLE = "lat_double";

    /**
     * Trip ping table area longitude (double) column.
     */
    public static final String COLUMN_LONG_DOUBLE = "long_double";

    /**
     * Trip ping table area distance column.
     */
    public static final String COLUMN_DISTANCE_FROM_LAST_PING = "dist";

    /**
     * Trip ping table time since column.
     */
    public static final String COLUMN_TIME_SINCE_LAST_PING = "time_since";

    /**
     * Batch group table ping reference id column.
     */
    public static final String COLUMN_PING_REF_ID = "ping_ref_id";

    /**
     * Trip reference id column.
     */
    public static final String COLUMN_TRIP_REF_ID = "trip_ref_id";

    /**
     * Name of the trip batch group DB table.
     */
    public static final String DB_TABLE_NAME_GROUP_BATCH = "group_batch";

    /**
     * Trip batch group transmission status column.
     */
    public static final String COLUMN_TRANSMISSION_STATUS = "transmission_status";

    /**
     * Trip batch group batch id column.
     */
    public static final String COLUMN_BATCH_ID = "batch_id";

    /**
     * Name of the pending purged trip batch group DB table.
     */
    public static final String DB_TABLE_NAME_PENDING_PURGED_TRIP = "pending_purged_trip";

    /**
     * Trip ping table (server) source column.
     */
    public static final String COLUMN_SOURCE = "source";

    /**
     * Trip ping table (server) ping state column.
     */
    public static final String COLUMN_PING_STATE = "ping_state";

    /**
     * Name of the trip ping DB table.
     */
    public static final String DB_TABLE_NAME_PERFORMANCE_PING = "performance_ping";

    /**
     * Trip ping (performance) table recording frequency column.
     */
    public static final String COLUMN_RECORDING_FREQUENCY = "recording_frequency";

    /**
     * Name of the trip DB table (performance trips only).
     */
    public static final String DB_TABLE_NAME_PERFORMANCE_TRIP = "performance_trip";

    /**
     * Performance trip table chrono base column.
     */
    public static final String COLUMN_CHRONO_BASE = "chrono_base";

    /**
     * Name of the Message Centre DB table.
     */
    public static final String DB_TABLE_NAME_MESSAGE_CENTRE = "message_centre";

    /**
     * Database create statement.
     */
    private static final String DB_CREATE_TRIP_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_TRIP
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_ID
                    + " text null, "
                    + COLUMN_USERID
                    + " text not null, "
                    + COLUMN_START_DATETIME
                    + " text not null, "
                    + COLUMN_END_DATETIME
                    + " text null, "
                    + COLUMN_ADULT_SOULS
                    + " text not null, "
                    + COLUMN_CHILD_SOULS
                    + " text not null, "
                    + COLUMN_ETA
                    + " text not null, "
                    + COLUMN_STATUS
                    + " text not null, "
                    + COLUMN_DESTINATION_LAT
                    + " text not null, "
                    + COLUMN_DESTINATION_LONG
                    + " text not null, "
                    + COLUMN_START_LAT
                    + " text not null, "
                    + COLUMN_START_LONG
                    + " text not null, "
                    + COLUMN_VESSEL_NAME
                    + " text not null, "
                    + COLUMN_TYPE
                    + " text not null, "
                    + COLUMN_WAY_LAT
                    + " text null, "
                    + COLUMN_WAY_LONG
                    + " text null,"
                    + COLUMN_SMS_OFFERED
                    + " text null, "
                    + COLUMN_CLIENT_VERSION
                    + " text null, "
                    + COLUMN_VESSEL_REFERENCE_ID
                    + " text null, "
                    + COLUMN_END_TIME
                    + " integer null, "
                    + COLUMN_START_TIME
                    + " integer not null, "
                    + COLUMN_FASTEST_ONE_MIN_IDX
                    + " text null, "
                    + COLUMN_FASTEST_FIVE_MIN_IDX
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER
                    + " text null, "
                    + COLUMN_TRIP_TOKEN
                    + " text null"
                    + ");";

    /**
     * Trips table ping create statement.
     */
    private static final String DB_CREATE_PING_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_PING
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_ID
                    + " text null, "
                    + COLUMN_LAT
                    + " text not null, "
                    + COLUMN_LONG
                    + " text not null, "
                    + COLUMN_DATETIME
                    + " text not null, "
                    + COLUMN_TRANS_ID
                    + " text not null, "
                    + COLUMN_USERID
                    + " text null, "
                    + COLUMN_STATUS
                    + " text not null,"
                    + COLUMN_BATTERY
                    + " text null, "
                    + COLUMN_HEADING
                    + " text null, "
                    + COLUMN_HORIZONTAL_ACCURACY
                    + " text null, "
                    + COLUMN_OPERATOR
                    + " text null, "
                    + COLUMN_SIGNAL
                    + " text null, "
                    + COLUMN_SPEED
                    + " text null, "
                    + COLUMN_SOURCE
                    + " text null, "
                    + COLUMN_VERTICAL_ACCURACY
                    + " text null, "
                    + COLUMN_TRIP_REF_ID
                    + " integer null, "
                    + COLUMN_CUMULATIVE_DISTANCE
                    + " real null, "
                    + COLUMN_AVERAGE_SPEED
                    + " real null, "
                    + COLUMN_FINAL_BEARING
                    + " real null, "
                    + COLUMN_INITIAL_BEARING
                    + " real null, "
                    + COLUMN_IS_FASTEST
                    + " integer not null, "
                    + COLUMN_TIME
                    + " integer not null, "
                    + COLUMN_LAT_DOUBLE
                    + " real not null, "
                    + COLUMN_LONG_DOUBLE
                    + " real not null, "
                    + COLUMN_DISTANCE_FROM_LAST_PING
                    + " real not null, "
                    + COLUMN_TIME_SINCE_LAST_PING
                    + " integer not null, "
                    + COLUMN_PING_STATE
                    + " integer null, "
                    + COLUMN_PING_TIME
                    + " text null"
                    + ");";

    /**
     * Database create statement.
     */
    private static final String DB_CREATE_COMMENTS_TABLE =
            "CREATE TABLE IF NOT EXISTS " +
                    DB_TABLE_NAME_JOURNEY_LOG +
                    " (" +
                    COLUMN_ID +
                    " integer primary key autoincrement, " +
                    COLUMN_TILT_PITCH +
                    " text null, " +
                    COLUMN_TILT_ROLL +
                    " text null, " +
                    COLUMN_TILT_YAW +
                    " text null, " +
                    COLUMN_TEMP +
                    " text null, " +
                    COLUMN_BAROMETRIC_PRS +
                    " text null, " +
                    COLUMN_HUMIDITY +
                    " text null, " +
                    COLUMN_COMMENT +
                    " text null, " +
                    COLUMN_INCIDENT_TYPE +
                    " text null, " +
                    COLUMN_PHOTO_ID +
                    " text null, " +
                    COLUMN_FILE_PATH +
                    " text null, " +
                    COLUMN_TRIP_ID +
                    " text null, " +
                    COLUMN_LAT +
                    " text null, " +
                    COLUMN_LONG +
                    " text null, " +
                    COLUMN_DATETIME +
                    " text not null, " +
                    COLUMN_STATUS +
                    " text not null," +
                    COLUMN_BATTERY +
                    " text null, " +
                    COLUMN_HEADING +
                    " text null, " +
                    COLUMN_HORIZONTAL_ACCURACY +
                    " text null, " +
                    COLUMN_OPERATOR +
                    " text null, " +
                    COLUMN_SIGNAL +
                    " text null, " +
                    COLUMN_SPEED +
                    " text null, " +
                    COLUMN_TRANS_ID +
                    " text not null, " +
                    COLUMN_VERTICAL_ACCURACY +
                    " text null, " +
                    COLUMN_VERSION +
                    " text not null, " +
                    COLUMN_LOC_TIME +
                    " text null," +
                    COLUMN_MEDIA_TIME +
                    " text null, " +
                    COLUMN_PING_TIME +
                    " text null" +
                    ");";

    /**
     * Pending trip purge create statement.
     */
    private static final String DB_CREATE_PENDING_PURGE_TRIPS =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_PENDING_PURGED_TRIP
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_ID
                    + " text not null, "
                    + COLUMN_USERID
                    + " text not null, "
                    + COLUMN_STATUS
                    + " text not null);";

    /**
     * Pending trip ping transmission status batch group create statement.
     */
    private static final String DB_CREATE_GROUP_BATCH_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_GROUP_BATCH
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_REF_ID
                    + " text not null, "
                    + COLUMN_PING_REF_ID
                    + " text not null, "
                    + COLUMN_BATCH_ID
                    + " text not null, "
                    + COLUMN_TRANSMISSION_STATUS
                    + " text null);";

    /**
     * Event log table create statement.
     */
    private static final String DB_CREATE_EVENT_LOG_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_EVENT_LOG
                    + " ("
                    + COLUMN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_EVENT
                    + " TEXT NOT NULL"
                    + ")";

    /**
     * Performance trip table create statement.
     */
    private static final String DB_CREATE_PERFORMANCE_TRIP_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_PERFORMANCE_TRIP
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_ID
                    + " text null, "
                    + COLUMN_USERID
                    + " text not null, "
                    + COLUMN_START_DATETIME
                    + " text not null, "
                    + COLUMN_END_DATETIME
                    + " text null, "
                    + COLUMN_FASTEST_ONE_MIN_IDX
                    + " text null, "
                    + COLUMN_FASTEST_FIVE_MIN_IDX
                    + " text null, "
                    + COLUMN_STATUS
                    + " text not null, "
                    + COLUMN_CHRONO_BASE
                    + " integer null, "
                    + COLUMN_TRANS_ID
                    + " text null, "
                    + COLUMN_CLIENT_VERSION
                    + " text not null, "
                    + COLUMN_VESSEL_REFERENCE_ID
                    + " text not null, "
                    + COLUMN_START_TIME
                    + " integer not null, "
                    + COLUMN_END_TIME
                    + " integer null, "
                    + COLUMN_VESSEL_NAME
                    + " text not null, "
                    + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT
                    + " text null, "
                    + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER
                    + " text null, "
                    + COLUMN_TRIP_TOKEN
                    + " text null"
                    + ");";

    /**
     * Trip ping (performance) table create statement.
     */
    private static final String DB_CREATE_PERFORMANCE_PING_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_PERFORMANCE_PING
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_TRIP_ID
                    + " text null, "
                    + COLUMN_LAT
                    + " text not null, "
                    + COLUMN_LONG
                    + " text not null, "
                    + COLUMN_DATETIME
                    + " text not null, "
                    + COLUMN_TRANS_ID
                    + " text not null, "
                    + COLUMN_STATUS
                    + " text not null,"
                    + COLUMN_BATTERY
                    + " text null, "
                    + COLUMN_HEADING
                    + " text null, "
                    + COLUMN_HORIZONTAL_ACCURACY
                    + " text null, "
                    + COLUMN_OPERATOR
                    + " text null, "
                    + COLUMN_SIGNAL
                    + " text null, "
                    + COLUMN_SPEED
                    + " text null, "
                    + COLUMN_VERTICAL_ACCURACY
                    + " text null,"
                    + COLUMN_CUMULATIVE_DISTANCE
                    + " real null, "
                    + COLUMN_AVERAGE_SPEED
                    + " real null, "
                    + COLUMN_FINAL_BEARING
                    + " real null, "
                    + COLUMN_INITIAL_BEARING
                    + " real null, "
                    + COLUMN_IS_FASTEST
                    + " integer not null, "
                    + COLUMN_TIME
                    + " integer not null, "
                    + COLUMN_LAT_DOUBLE
                    + " real not null, "
                    + COLUMN_LONG_DOUBLE
                    + " real not null, "
                    + COLUMN_DISTANCE_FROM_LAST_PING
                    + " real not null, "
                    + COLUMN_TIME_SINCE_LAST_PING
                    + " integer not null, "
                    + COLUMN_SOURCE
                    + " text null, "
                    + COLUMN_PING_STATE
                    + " integer null, "
                    + COLUMN_TRANSMISSION_STATUS
                    + " text null ,"
                    + COLUMN_BATCH_ID
                    + " text null, "
                    + COLUMN_PING_TIME
                    + " text null, "
                    + COLUMN_RECORDING_FREQUENCY
                    + " integer null"
                    + ");";

    /**
     * Message centre database table create statement.
     */
    private static final String DB_CREATE_MESSAGE_CENTRE_TABLE =
            "CREATE TABLE IF NOT EXISTS "
                    + DB_TABLE_NAME_MESSAGE_CENTRE
                    + " ("
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + COLUMN_MESSAGE_ID
                    + " text not null, "
                    + COLUMN_CREATED_DATETIME
                    + " text not null, "
                    + COLUMN_TITLE
                    + " text not null, "
                    + COLUMN_MESSAGE
                    + " text not null, "
                    + COLUMN_RADIUS
                    + " real null, "
                    + COLUMN_LAT
                    + " real null, "
                    + COLUMN_LONG
                    + " real null,"
                    + COLUMN_DISABLED
                    + " integer not null,"
                    + COLUMN_TIMESTAMP
                    + " real not null, "
                    + COLUMN_OFFERED
                    + " integer not null)";

    /**
     * Primary database version.
     * NB: On version increases, corresponding database upgrade logic should be added in
     * {@link DelphinusSQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)} method.
     */
    private static final int DB_VERSION = 21;

    /**
     * Main database constructor.
     */
    public DelphinusSQLiteOpenHelper() {
        // Fixes the file name to DB_NAME and the version to DB_VERSION, and passes a null cursor
        // factory so SQLite uses its default cursor type. The context is whatever
        // DelphinusApplication.getContext() returns at construction time, and the base class keeps
        // it for resolving the database path. Constructing the helper neither opens nor creates
        // the file; that happens on the first getWritableDatabase or getReadableDatabase call,
        // which is also when onCreate or onUpgrade runs.
        this(
                DelphinusApplication.getContext(),
                DB_NAME,
                null,
                DB_VERSION);
    }

    /**
     * Alternative database constructor.
     *
     * @param context        the app context
     * @param name           the database name
     * @param cursorFactory  the database cursor factory
     * @param databaseVersion the database version
     */
    public DelphinusSQLiteOpenHelper(final Context context,
                                     final String name,
                                     final SQLiteDatabase.CursorFactory cursorFactory,
                                     final int databaseVersion) {
        // Lets callers choose another file name, factory or version, which is useful for a
        // separate database instance. A version above the stored one triggers onUpgrade, which
        // only knows steps up to 21. A version below the stored one makes the base class call
        // onDowngrade, which this class does not override, so the default behaviour of throwing on
        // downgrade applies.
        super(context, name, cursorFactory, databaseVersion);
    }

    /**
     * Drop the JalmeRia database.
     *
     * @param context is a Context instance
     */
    public void dropDatabase(final Context context) {
        // Context.deleteDatabase removes the file named DB_NAME from the app's database directory,
        // together with its journal files. It always targets DB_NAME, even when this instance was
        // built through the alternative constructor with a different name. Its boolean result,
        // which is false when there was nothing to delete, is discarded here. A later open for
        // that name finds no file and therefore goes through onCreate again.
        context.deleteDatabase(DB_NAME);
    }

    // Method is called during creation of the database.
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the file has no stored version. The base class runs it inside a
        // transaction and records DB_VERSION only after it returns, so an exception from any
        // statement leaves no version stored and the next open repeats onCreate. Every statement
        // uses IF NOT EXISTS, so a table that is already present is left untouched rather than
        // raising an error. No table declares foreign keys, so there is no ordering dependency
        // between these calls.
        sqLiteDatabase.execSQL(DB_CREATE_TRIP_TABLE);
        // A fresh ping table stores each position twice, as text lat and long and as real
        // lat_double and long_double. It also requires is_fastest, time, dist and time_since on
        // every insert; in tables upgraded from before version 12, those same columns accept NULL.
        sqLiteDatabase.execSQL(DB_CREATE_PING_TABLE);
        // The journey log table, built from DB_CREATE_COMMENTS_TABLE, requires only datetime,
        // status, trans_id and version. Every sensor, media, location and network column may be
        // null, so a row can carry as little as a timestamped status.
        sqLiteDatabase.execSQL(DB_CREATE_COMMENTS_TABLE);
        // Unlike trip, performance_trip requires vessel_reference_id and client_version and adds
        // chrono_base and trans_id. It has no souls, ETA, start, destination or waypoint columns,
        // so data cannot be copied between the two trip tables column for column.
        sqLiteDatabase.execSQL(DB_CREATE_PERFORMANCE_TRIP_TABLE);
        // Unlike ping, performance_ping keeps transmission_status, batch_id and
        // recording_frequency on the row itself and has no user_id or trip_ref_id column. It
        // shares the same not-null derived fields, is_fastest, time, lat_double, long_double, dist
        // and time_since.
        sqLiteDatabase.execSQL(DB_CREATE_PERFORMANCE_PING_TABLE);
        // Each event_log row is a single required event string keyed by an autoincrement id. There
        // is no timestamp column, so any time information has to be carried inside the event text
        // or inferred from id order.
        sqLiteDatabase.execSQL(DB_CREATE_EVENT_LOG_TABLE);
        // pending_purged_trip requires trip_id, user_id and status on every row. Here trip_id is
        // not null, unlike in the trip tables where it may be null.
        sqLiteDatabase.execSQL(DB_CREATE_PENDING_PURGE_TRIPS);
        // group_batch ties a trip_ref_id and a ping_ref_id to a batch_id, all stored as text.
        // ping.trip_ref_id is declared integer, so the two columns carry different type affinities
        // even though they share a constant name. transmission_status is the only optional column
        // in this table.
        sqLiteDatabase.execSQL(DB_CREATE_GROUP_BATCH_TABLE);
        // message_centre requires the server message_id, created_datetime, title, message,
        // disabled, timestamp and offered columns. radius, lat and long are optional reals, so a
        // message can exist without any location attached.
        sqLiteDatabase.execSQL(DB_CREATE_MESSAGE_CENTRE_TABLE);
    }

    // Method handles upgrading the existing database.
    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int theOldVersion, final int theNewVersion) {
        // Called by the base class inside a transaction when the stored version is lower than
        // DB_VERSION. The blocks below are independent if (old < N) tests checked in ascending
        // order, so each upgrade runs every block whose N exceeds the old version. For example, an
        // old version of 17 runs the 18, 19, 20 and 21 blocks, and an old version of 6 starts at
        // the 8 block because there is no 7 block. theNewVersion is only logged. An uncaught
        // SQLException leaves the transaction uncommitted and the old version stored, so the whole
        // sequence reruns on the next open.
        Log.i(TAG, "Upgrading JalmeRia database from version " + theOldVersion + " to " + theNewVersion);

        // Upgrade path to version 5.
        if (theOldVersion < 5) {
            // The ALTER below needs journey_log to exist already. An ALTER on a missing table
            // throws, and because this statement has no catch, that exception would roll back the
            // entire upgrade.
            Log.i(TAG, "Adding media_datetime schema support.");
            // ADD COLUMN appends the column to the end of the table, and every journey_log row
            // that already exists gets NULL for media_datetime.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_JOURNEY_LOG
                            + " add column "
                            + COLUMN_MEDIA_TIME
                            + " text null;");
        }
        // Upgrade path to version 6.
        if (theOldVersion < 6) {
            // Only applies to databases stored at version 5 or lower. A database at version 5 has
            // already passed the media_datetime step, so for it only this step and the later ones
            // run.
            Log.i(TAG, "Adding sms_offered schema support.");
            // The column is appended at the end of trip, whereas a fresh table places sms_offered
            // right after way_long. Reading by column name gives the same result either way, but
            // positional column indexes differ between fresh and upgraded tables.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_SMS_OFFERED
                            + " text null;");
        }
        // Upgrade path to version 8.
        if (theOldVersion < 8) {
            // The ALTER adds a nullable source column to ping, where existing rows read NULL. It
            // matches the fresh declaration, so fresh and upgraded tables agree on this column's
            // type.
            Log.i(TAG, "Adding source column to ping table.");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_SOURCE
                            + " text null;");
            // The two performance tables are created here from the current statements, not from a
            // version-8 snapshot. They therefore already include every column that later blocks
            // try to add to them: the emergency numbers, ping_state, transmission_status,
            // batch_id, ping_time, recording_frequency and trip_token.
            Log.i(TAG, "Creating performance trip and ping tables.");
            // IF NOT EXISTS means an already existing performance_trip table is left with whatever
            // columns it has, so the later guarded ALTERs may either add columns or fail with a
            // duplicate-column error.
            sqLiteDatabase.execSQL(DB_CREATE_PERFORMANCE_TRIP_TABLE);
            sqLiteDatabase.execSQL(DB_CREATE_PERFORMANCE_PING_TABLE);
        }
        // Upgrade path to version 9.
        if (theOldVersion < 9) {
            // user_id is nullable in both the fresh and the upgraded ping table, so pings stored
            // before version 9 simply read NULL for it.
            Log.i(TAG, "Adding userId column to ping table.");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_USERID
                            + " text null;");
        }
        // Upgrade path to version 10.
        if (theOldVersion < 10) {
            // This step adds two trip columns and one ping column. None of the three ALTERs is
            // guarded, so a failure in any of them aborts the whole upgrade.
            Log.i(TAG, "Adding vesselReferenceId and clientVersion columns to trip table.");
            // vessel_reference_id is nullable in trip, both fresh and upgraded, even though
            // performance_trip declares the same column not null.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_VESSEL_REFERENCE_ID
                            + " text null;");
            // client_version stays nullable in trip, while performance_trip requires it;
            // pre-existing trip rows read NULL here.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_CLIENT_VERSION
                            + " text null;");
            // trip_ref_id is added as an integer, matching the fresh ping table but not
            // group_batch, where the column of the same name is text.
            Log.i(TAG, "Adding tripRefId column to ping table.");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_TRIP_REF_ID
                            + " integer null;");
        }
        // Upgrade path to version 11.
        if (theOldVersion < 11) {
            // Creates event_log for databases that predate it. IF NOT EXISTS keeps the statement
            // harmless if the table is somehow already present.
            Log.i(TAG, "Adding event_log table to JalmeRia database.");
            sqLiteDatabase.execSQL(DB_CREATE_EVENT_LOG_TABLE);
        }
        // Upgrade path to version 12.
        if (theOldVersion < 12) {
            // This step adds four trip columns and eleven ping columns, all without try/catch. Any
            // SQLException here therefore aborts the upgrade and leaves the stored version
            // unchanged.
            Log.i(TAG, "Extending alert trip model to support performance playback.");
            // Both fastest-index columns are nullable text in trip, as in the fresh table, so
            // trips recorded before this version carry no index.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_FASTEST_ONE_MIN_IDX
                            + " text null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_FASTEST_FIVE_MIN_IDX
                            + " text null;");


            // end_time is nullable, so an open or legacy trip reads NULL rather than a time value.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_END_TIME
                            + " integer null;");
            // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given, which
            // is why default 0 is present. Every trip row that existed before the upgrade gets
            // start_time 0. The fresh table declares no default, so inserts into it must always
            // supply start_time.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_START_TIME
                            + " integer default 0 not null;");
            // The ping columns below are added as null even where the fresh table declares them
            // not null, because SQLite refuses a NOT NULL ADD COLUMN without a default. Pings
            // stored before the upgrade therefore hold NULL in all of them.
            Log.i(TAG, "Extending alert trip ping model to support performance playback.");
            // cumulative_distance and the three following real columns are nullable in both the
            // fresh and the upgraded table, so only their position differs between the two.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_CUMULATIVE_DISTANCE
                            + " real null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_AVERAGE_SPEED
                            + " real null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_FINAL_BEARING
                            + " real null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_INITIAL_BEARING
                            + " real null;");
            // is_fastest is declared integer not null in a fresh ping table but nullable here, so
            // older rows have neither 0 nor 1 in this column.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_IS_FASTEST
                            + " integer null;");
            // The time column is required in a fresh table but nullable in an upgraded one;
            // pre-upgrade rows read NULL.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_TIME
                            + " integer null;");
            // The numeric coordinate copies are NULL for older pings. In those rows only the text
            // lat and long columns hold the position.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_LAT_DOUBLE
                            + " real null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_LONG_DOUBLE
                            + " real null;");
            // The constant COLUMN_DISTANCE_FROM_LAST_PING names the physical column dist, which is
            // required in a fresh table but nullable when added here.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_DISTANCE_FROM_LAST_PING
                            + " real null;");
            // time_since is integer and nullable here, whereas a fresh table declares it not null.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_TIME_SINCE_LAST_PING
                            + " integer null;");
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_PING
                            + " add column "
                            + COLUMN_END_DATETIME
                            + " text null;");
        }

        // Upgrade path to version 13.
        if (theOldVersion < 13) {
            // The four trip ALTERs are unguarded because trip predates this version. Each
            // performance_trip ALTER gets its own try/catch so that one failure does not skip the
            // remaining additions.
            Log.i(TAG, "Extending alert and performance trip models to support emergency numbers.");
            // Add columns to Trips table.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT
                            + " text null;");
            // The emergency number is stored as text, which keeps any leading zeros or symbols
            // intact.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER
                            + " text null;");
            // The assistive text is nullable, like every emergency-number column in both trip
            // tables.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT
                            + " text null;");
            // This is the last unguarded ALTER of this step; after it, only performance_trip
            // changes remain.
            sqLiteDatabase.execSQL(
                    "alter table "
                            + DB_TABLE_NAME_TRIP
                            + " add column "
                            + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER
                            + " text null;");
            // When the version-8 block ran in the same upgrade, performance_trip already has this
            // column. The ALTER then throws a duplicate-column SQLException, and the catch lets
            // the upgrade carry on.
            try {
                // Add columns to performance trips table.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_TRIP
                                + " add column "
                                + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT
                                + " text null;");
            } catch (final SQLException e) {
                // The exception is printed and dropped, leaving the table unchanged, and the step
                // continues with the next column.
                e.printStackTrace();
            }
            // Guarded on its own, so this column is still attempted even if the previous ALTER
            // threw.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_TRIP
                                + " add column "
                                + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            // Its own try block, for the same reason, keeps this addition independent of the two
            // before it.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_TRIP
                                + " add column "
                                + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            // The last of the four independent guarded additions to performance_trip in this step.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_TRIP
                                + " add column "
                                + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 14.
        if (theOldVersion < 14) {
            // This step adds ping_state to both ping tables, each in its own try block.
            Log.i(TAG, "Extending ping model to support ping state.");
            // Add ping state column to ping table.
            try {
                // The ping table predates this version, so this ALTER normally adds the column. It
                // is still guarded, so an unexpected error here is printed and swallowed rather
                // than rolling back the upgrade.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PING
                                + " add column "
                                + COLUMN_PING_STATE
                                + " integer null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            // performance_ping created by the version-8 block already has ping_state, so this
            // ALTER then throws and is absorbed by the catch.
            try {
                // Add ping state column to performance ping table.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_PING
                                + " add column "
                                + COLUMN_PING_STATE
                                + " integer null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 15.
        if (theOldVersion < 15) {
            // Only performance_ping receives transmission_status. The ping table never gets that
            // column, either fresh or upgraded.
            Log.i(TAG, "Extending performance ping model to support ping transmission state.");
            try {
                // This fails with a duplicate column when the version-8 block created
                // performance_ping in the same upgrade; the catch keeps the upgrade going.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_PING
                                + " add column "
                                + COLUMN_TRANSMISSION_STATUS
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 16.
        if (theOldVersion < 16) {
            // This statement is unguarded, and IF NOT EXISTS makes it succeed whether or not the
            // table is already present.
            Log.i(TAG, "Creating pending purged trip table.");
            sqLiteDatabase.execSQL(DB_CREATE_PENDING_PURGE_TRIPS);
        }


        // Upgrade path to version 17.
        if (theOldVersion < 17) {
            Log.i(TAG, "Creating group batch id table.");
            // Creates group_batch for the first time for databases at version 16 or earlier.
            sqLiteDatabase.execSQL(DB_CREATE_GROUP_BATCH_TABLE);

            // batch_id is added to performance_ping but not to ping, matching the fresh schemas,
            // in which only performance_ping has it.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_PING
                                + " add column "
                                + COLUMN_BATCH_ID
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 18.
        if (theOldVersion < 18) {
            // Adds ping_time to three tables, each guarded on its own, so a duplicate column on
            // one table does not block the other two.
            Log.i(TAG, "Extending all ping tables to support ping_time.");
            // When the version-17 block already ran in the same upgrade, the table exists and IF
            // NOT EXISTS turns this into a no-op. For a database stored at version 17, it creates
            // the table only if it is missing.
            sqLiteDatabase.execSQL(DB_CREATE_GROUP_BATCH_TABLE);

            // performance_ping from the version-8 block already has ping_time, so this is the
            // ALTER most likely to throw in this step.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_PING
                                + " add column "
                                + COLUMN_PING_TIME
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            // journey_log gets ping_time as nullable text, appended after media_datetime, so the
            // column order matches a fresh table.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_JOURNEY_LOG
                                + " add column "
                                + COLUMN_PING_TIME
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }

            // Adds ping_time to ping, whose pre-upgrade rows read NULL in the new column.
            try {
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PING
                                + " add column "
                                + COLUMN_PING_TIME
                                + " text null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 19.
        if (theOldVersion < 19) {
            // message_centre is new at this version, so every database below 19 gets it here.
            Log.i(TAG, "Creating message_centre table to support Message Centre feature.");
            try {
                // IF NOT EXISTS already avoids the already-exists error, so the catch only absorbs
                // other SQL failures while creating the table.
                sqLiteDatabase.execSQL(DB_CREATE_MESSAGE_CENTRE_TABLE);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 20.
        if (theOldVersion < 20) {
            // The column actually added in this step is recording_frequency, an integer that older
            // performance pings leave NULL.
            Log.i(TAG, "Adding recording_interval column to performance ping.");

            try {
                // This throws a duplicate column when performance_ping was built by the version-8
                // block in the same upgrade; the catch absorbs it.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_PING
                                + " add column "
                                + COLUMN_RECORDING_FREQUENCY
                                + " integer null;");
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        // Upgrade path to version 21.
        if (theOldVersion < 21) {
            // Adds the server trip token to both trip tables inside a single try block.
            Log.i(TAG, "Adding trip token to trips and performance trips.");

            // Because both ALTERs share one try, an exception from the trip ALTER skips the
            // performance_trip ALTER. The trip ALTER comes first, so it is still applied when the
            // performance_trip one throws on a column that the version-8 block already created.
            try {
                // The column is declared text, as in a fresh create, so a token such as "12345"
                // is stored as text.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_TRIP
                                + " add column "
                                + COLUMN_TRIP_TOKEN
                                + " text null;");
                // performance_trip built by the version-8 block already has trip_token, so this
                // ALTER then throws and control jumps to the catch.
                sqLiteDatabase.execSQL(
                        "alter table "
                                + DB_TABLE_NAME_PERFORMANCE_TRIP
                                + " add column "
                                + COLUMN_TRIP_TOKEN
                                + " text null;");
            } catch (final SQLException e) {
                // Printing and dropping the exception lets onUpgrade return normally, after which
                // the base class commits the transaction and records version 21.
                e.printStackTrace();
            }
        }
    }
}
