/*
 * Stores trips, their location pings, photo journal entries, logged events and broadcast messages
 * in a local SQLite database, through one shared static open helper. Alert trips live in "trip",
 * with pings in "ping" and photo entries in "journey_log". Performance trips live in
 * "performance_trip", with pings in "performance_ping" that are grouped into upload batches
 * through "group_batch". Most methods open their own transaction and catch and log exceptions, so
 * callers see a failure only as null, an empty list, -1 or an unchanged row. Starting either kind
 * of trip first trims the user's archive. Every new ping gets metrics derived from the previous
 * ping and the current fastest ping of its trip before it is inserted.
 */
package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.PendingPurgedTrip;
import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripHousekeepingHolder;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.model.Center;
import ie.velvinor.jalmeria.model.MessageCentreMessage;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TripDAO {
    /**
     * Type tags for emergency number entries. When a trip is written, only a type equal to
     * EMERGENCY_SERVICE goes to the emergencynumber_emergency_* column pair, and every other type,
     * null included, goes to the assistive pair. When a trip is read back, the two rebuilt entries
     * are stamped with these two constants.
     */
    public static final String ASSISTIVE_SERVICE = "ASSISTIVE_SERVICE";
    public static final String EMERGENCY_SERVICE = "EMERGENCY_SERVICE";

    /**
     * Static, so every TripDAO instance shares one open helper and therefore one database
     * connection pool. It is created lazily by the first constructor call that finds it null.
     */
    private static DelphinusSQLiteOpenHelper dbHelper;

    private static final String TAG = TripDAO.class.getSimpleName();

    /**
     * Upper bound on a user's archived trips, counting alert and performance trips together.
     * performHouseKeeping keeps the 19 newest by start time and purges the rest before a new trip
     * is inserted. After the insert the user can therefore hold at most 20 trips.
     */
    public static final int MAX_NUM_ARCHIVED_TRIPS = 19;
    /**
     * Largest number of performance pings given one batch id by createBatchesForPerfTrip. For
     * example, 1201 untransmitted pings become batches of 500, 500 and 201.
     */
    public static final int MAX_CHUNK_SIZE = 500;

    /**
     * volatile is what makes the double-checked locking in getInstance sound: another thread
     * cannot see a non-null reference to a TripDAO that is only partly constructed.
     */
    private static volatile TripDAO instance;
    private Object helperLock = new Object();

    /**
     * Lazily creates the shared instance. The first null check skips the lock once the instance
     * exists. The second check, inside the class lock, stops two threads that both saw null from
     * creating two instances.
     */
    public static TripDAO getInstance() {
        if (instance == null) {
            synchronized (TripDAO.class) {
                if (instance == null) {
                    instance = new TripDAO();
                }
            }
        }
        return instance;
    }

    /**
     * Public, so code can also construct its own instances. All instances share the static
     * dbHelper, and a new helper is built only when none exists yet.
     */
    public TripDAO() {
        if (dbHelper == null) {
            synchronized (helperLock) {
                dbHelper = new DelphinusSQLiteOpenHelper();
            }
        }
    }

    /**
     * Inserts a new alert trip with status "active", after first trimming the user's archive, all
     * inside one transaction. The trip needs a parseable start datetime, a start point and at
     * least one destination. Only the first destination and the first waypoint are stored. Any
     * exception is printed and the transaction ends without being marked successful, so the
     * housekeeping deletions roll back together with the insert.
     */
    public void startTrip(Trip trip) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            // The purge runs on the same connection, and its own begin/end pairs nest inside this
            // transaction. Example: with 19 stored trips nothing is purged and the insert makes
            // 20. On the next start, 20 > 19, so the oldest is purged before the insert, and the
            // total stays 20.
            performHouseKeeping(db, trip.getUserId());

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            // Epoch milliseconds are stored beside the text datetime so that start times can be
            // compared and sorted numerically. If the text cannot be parsed into a Date, the
            // resulting exception skips the insert.
            values.put("start_time", DateTimeFormatter.parse(trip.getStartDateTime()).getTime());
            values.put("adult_souls", trip.getAdultSouls());
            values.put("child_souls", trip.getChildSouls());
            values.put("eta", DateTimeFormatter.formatDate(trip.getEtaDate()));
            // The status is always "active" here, unlike createTrip. getActiveOrPendingTrip,
            // getActiveTrip and getActiveTripIdByUserId all select on this value.
            values.put("status", "active");
            values.put("start_lat", trip.getStartPoint().getLatitude());
            values.put("start_long", trip.getStartPoint().getLongitude());
            // get(0) throws on an empty destination list. That exception is caught below and no
            // trip is inserted.
            TripPoint destinationPoint = trip.getDestinationPoints().get(0);
            values.put("dest_lat", destinationPoint.getLatitude());
            values.put("dest_long", destinationPoint.getLongitude());
            // way_lat and way_long stay unset when there is no waypoint. The readers treat empty
            // coordinates as "no waypoint" and leave the trip's waypoint list untouched.
            if (trip.getWaypoints() != null && !trip.getWaypoints().isEmpty()) {
                TripPoint waypoint = trip.getWaypoints().get(0);
                values.put("way_lat", waypoint.getLatitude());
                values.put("way_long", waypoint.getLongitude());
            }
            values.put("vessel_name", trip.getVesselName());
            values.put("type", trip.getType());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("client_version", trip.getClientVersion());
            // Each entry overwrites the column pair for its type, so when two entries share a type
            // the later one in the list wins. A null list leaves all four emergency columns unset.
            if (trip.getEmergencyNumbers() != null ) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }
            values.put("client_version", trip.getClientVersion());
            values.put("trip_token", trip.getTripToken());
            // The row id returned by insert is discarded here; createTrip returns it instead. The
            // log line below runs whenever insert did not throw.
            db.insert("trip", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Trip " + trip.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // If getWritableDatabase threw, db is still null. The resulting exception from
            // endTransaction is caught here, so the method never throws to its caller.
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a complete alert trip, with end datetime and status taken from the argument, and
     * does no housekeeping. It returns the new row id, or -1 when the insert fails or any
     * exception is caught. Both the start and end datetimes must parse, because both are turned
     * into epoch milliseconds.
     */
    public long createTrip(Trip trip) {
        SQLiteDatabase db = null;
        long rowId = -1;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(trip.getStartDateTime()).getTime());
            values.put("end_datetime", trip.getEndDateTime());
            values.put("end_time", DateTimeFormatter.parse(trip.getEndDateTime()).getTime());
            values.put("adult_souls", trip.getAdultSouls());
            values.put("child_souls", trip.getChildSouls());
            values.put("eta", DateTimeFormatter.formatDate(trip.getEtaDate()));
            // The status is copied from the trip as given, so a trip that is already closed can be
            // restored without showing up as active.
            values.put("status", trip.getStatus());
            values.put("start_lat", trip.getStartPoint().getLatitude());
            values.put("start_long", trip.getStartPoint().getLongitude());
            TripPoint destinationPoint = trip.getDestinationPoints().get(0);
            values.put("dest_lat", destinationPoint.getLatitude());
            values.put("dest_long", destinationPoint.getLongitude());
            if (trip.getWaypoints() != null && !trip.getWaypoints().isEmpty()) {
                TripPoint waypoint = trip.getWaypoints().get(0);
                values.put("way_lat", waypoint.getLatitude());
                values.put("way_long", waypoint.getLongitude());
            }
            values.put("vessel_name", trip.getVesselName());
            values.put("type", trip.getType());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("client_version", trip.getClientVersion());
            if (trip.getEmergencyNumbers() != null ) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }
            values.put("client_version", trip.getClientVersion());
            values.put("trip_token", trip.getTripToken());
            rowId = db.insert("trip", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Trip " + trip.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    /**
     * Trims a user's archive across both trip tables to MAX_NUM_ARCHIVED_TRIPS. It reads every
     * trip's row _id and start datetime, sorts them newest first, and purges everything past index
     * 18 through the matching purge method. It runs inside the caller's transaction. Its own
     * exceptions are only printed, so the caller goes on to insert the new trip even when trimming
     * fails.
     */
    private void performHouseKeeping(SQLiteDatabase db, String userId) {
        Cursor alertTripsCursor = null;
        Cursor perfTripsCursor = null;
        try {
            Log.d(TAG, "Performing trip housekeeping.");

            String alertTripWhereClause = "SELECT _ID, START_DATETIME, TRIP_ID FROM trip WHERE USER_ID = ? ORDER BY _ID DESC";

            alertTripsCursor = db.rawQuery(alertTripWhereClause, new String[] { userId });
            // getCount makes the cursor count every matching row. The two counts decide whether
            // any purge is needed before holder objects are built.
            int numAlertTrips = alertTripsCursor.getCount();

            String perfTripWhereClause = "SELECT _ID, START_DATETIME FROM performance_trip WHERE USER_ID = ? ORDER BY _ID DESC";

            perfTripsCursor = db.rawQuery(perfTripWhereClause, new String[] { userId });

            int numPerfTrips = perfTripsCursor.getCount();

            int totalTrips = numPerfTrips + numAlertTrips;

            // Example: 20 alert and 3 performance trips give 23, which exceeds 19, so 23 - 19 = 4
            // of the oldest are purged. With exactly 19, nothing happens.
            if (totalTrips > MAX_NUM_ARCHIVED_TRIPS) {
                Log.d(TAG, totalTrips + " found (" + numAlertTrips + " Alert, " + numPerfTrips + " Perf). Cleaning out " + (totalTrips - MAX_NUM_ARCHIVED_TRIPS) + " trips");

                List<TripHousekeepingHolder> tripHousekeepingHolders = new ArrayList<TripHousekeepingHolder>(totalTrips);

                while (alertTripsCursor.moveToNext()) {
                    TripHousekeepingHolder tripHousekeepingHolder = new TripHousekeepingHolder();
                    tripHousekeepingHolder.set_id(alertTripsCursor.getInt(0));
                    // Alert holders also carry trip_id, because executeTripDataPurge deletes child
                    // rows by trip_id rather than by row _id. If a start datetime cannot be parsed
                    // into a Date, sorting fails and nothing is purged.
                    tripHousekeepingHolder.setStartDateTime(DateTimeFormatter.parse(alertTripsCursor.getString(1)));
                    tripHousekeepingHolder.setTripId(alertTripsCursor.getString(2));
                    tripHousekeepingHolder.setAlertTrip(true);
                    tripHousekeepingHolders.add(tripHousekeepingHolder);
                }

                while (perfTripsCursor.moveToNext()) {
                    TripHousekeepingHolder tripHousekeepingHolder = new TripHousekeepingHolder();
                    tripHousekeepingHolder.set_id(perfTripsCursor.getInt(0));
                    tripHousekeepingHolder.setStartDateTime(DateTimeFormatter.parse(perfTripsCursor.getString(1)));
                    // Performance holders get neither setTripId nor setAlertTrip. The purge loop
                    // sends any holder not flagged as alert to executePerformanceTripDataPurge,
                    // which deletes by row _id.
                    tripHousekeepingHolders.add(tripHousekeepingHolder);
                }

                // Newest first, so everything past the archive limit is the oldest
                Collections.sort(tripHousekeepingHolders, new Comparator<TripHousekeepingHolder>() {
                    @Override
                    public int compare(TripHousekeepingHolder lhs, TripHousekeepingHolder rhs) {
                        // Comparing rhs to lhs reverses the natural Date order, so later start
                        // times sort first. A holder with a null date throws here, and the outer
                        // catch skips the whole purge.
                        return rhs.getStartDateTime().compareTo(lhs.getStartDateTime());
                    }
                });

                // Starting at index MAX_NUM_ARCHIVED_TRIPS leaves indexes 0 to 18, the 19 newest,
                // in place. With 23 holders, indexes 19 to 22 are purged.
                for (int i = MAX_NUM_ARCHIVED_TRIPS; i < tripHousekeepingHolders.size(); i++) {
                    TripHousekeepingHolder tripHousekeepingHolder = tripHousekeepingHolders.get(i);

                    if (tripHousekeepingHolder.isAlertTrip()) {
                        executeTripDataPurge(db, tripHousekeepingHolder.get_id(), tripHousekeepingHolder.getTripId());

                    } else {
                        executePerformanceTripDataPurge(db, tripHousekeepingHolder.get_id());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (alertTripsCursor != null) {
                    alertTripsCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (perfTripsCursor != null) {
                    perfTripsCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes an alert trip together with its journey_log and ping rows, matching all three tables
     * on trip_id. Children are deleted before the trip row, all inside one transaction that nests
     * within any transaction the caller already holds. _id is only logged, so callers may pass 0.
     */
    private void executeTripDataPurge(SQLiteDatabase db, int _id, String tripId) {
        Log.d(TAG, "Deleting trip with system id: " + _id);
        Log.d(TAG, "Beginning trip clean up transaction for trip : " + tripId);

        db.beginTransaction();

        try {
            int rowsEffected;
            // SQL equality never matches NULL, so a null trip id switches to IS NULL. In that case
            // every row with no trip id is deleted from each table, not just one trip's rows.
            if (tripId == null) {
                rowsEffected = db.delete("journey_log", "trip_id IS NULL", null);
            } else {
                rowsEffected = db.delete("journey_log", "trip_id = ?", new String[] { tripId } );
            }
            Log.d(TAG, "Associated journey log data for " + tripId + " deleted[" + rowsEffected + "]");
            if (tripId == null) {
                rowsEffected = db.delete("ping", "trip_id IS NULL", null);
            } else {
                rowsEffected = db.delete("ping", "trip_id =  ?", new String[] { tripId });
            }
            Log.d(TAG, "Associated ping data for " + tripId + " deleted[" + rowsEffected + "]");
            if (tripId == null) {
                rowsEffected = db.delete("trip", "trip_id IS NULL", null);
            } else {
                rowsEffected = db.delete("trip", "trip_id = ?", new String[] { tripId });
            }
            Log.d(TAG, "Trip " + tripId + " deleted[" + rowsEffected + "]");
            // The transaction is marked successful only after all three deletes. An exception
            // leaves it unmarked, which rolls back these deletes and, when nested, the enclosing
            // transaction as well.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes a trip found by its trip id, whichever table it is in. A performance trip is purged
     * by its row _id and leaves a pending_purged_trip record behind; an alert trip is purged by
     * trip_id. An unknown trip id does nothing. The purge's own transaction nests inside the one
     * begun here.
     */
    public void deleteTripFromDb(String tripId, String userId) {
        Log.d(TAG, "Deleting any trip and its pings with trip id: " + tripId);

        // The trip table is searched first, so an id present in both tables is treated as an alert
        // trip.
        TripIdAndMode trip = getIdAndModeForTripId(tripId);

        if (trip != null && trip.getId() != null) {
            long _id = trip.getId();
            TripMode mode = trip.getMode();
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                if (mode == TripMode.PERFORMANCE) {
                    purgePerformanceTrip(String.valueOf(_id), tripId, userId, db);
                } else {
                    // Passing 0 is harmless because executeTripDataPurge uses that argument only
                    // in its log line.
                    executeTripDataPurge(db, 0, tripId);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Variant for callers that already know the row _id and the mode, so no lookup query runs.
     * Comparing with TripMode.PERFORMANCE.equals means a null mode takes the alert-trip path.
     */
    public void deleteTripFromDb(String tripId, String systemId, TripMode mode, String userId) {
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (TripMode.PERFORMANCE.equals(mode)) {
                purgePerformanceTrip(systemId, tripId, userId, db);
            } else {
                executeTripDataPurge(db, 0, tripId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the current alert trip, if there is one. It streams that trip's pings in _id order
     * through the cursor callback and computes the fastest one-minute and five-minute segment
     * indexes from them. It then writes status "closed", those indexes and the current time as the
     * end. The update matches on status, so every trip that is pending or active is closed and
     * gets the same values.
     */
    public void markTripAsClosed() {

        //check if trip is active or pending
        TripState trip = getActiveOrPendingTrip();

        if (trip != null) {
            Log.d(TAG, "Closing active or pending trip.");

            SQLiteDatabase db = null;

            try {
                db = dbHelper.getWritableDatabase();

                // The anonymous callback can capture only a final local variable, so the writable
                // handle is copied into one.
                final SQLiteDatabase finalDb = db;

                // The trip's row _id links to ping.trip_ref_id. Passing db makes the query run on
                // this writable handle, and the cursor is still open while map runs.
                getAllPerformanceTripPings(trip.get_id(), "ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {
                        // Windows of 60 * 1000 = 60000 ms and 5 * 60 * 1000 = 300000 ms are
                        // measured over the same ordered ping cursor.
                        String fastestOneMinuteSegmentIdx = TripMetricsCalculator.calculateFastestSegmentIndexesFor(60 * 1000, cursor);
                        String fastestFiveMinuteSegmentIdx = TripMetricsCalculator.calculateFastestSegmentIndexesFor(5 * 60 * 1000, cursor);
                        // The transaction begun inside the callback is ended by the finally block
                        // of markTripAsClosed after the callback returns. Exceptions thrown in the
                        // callback are caught and logged by getAllPerformanceTripPings.
                        finalDb.beginTransaction();
                        ContentValues values = new ContentValues();
                        values.put("status", "closed");
                        values.put("fastest_one_min_idx", fastestOneMinuteSegmentIdx);
                        values.put("fastest_five_min_idx", fastestFiveMinuteSegmentIdx);

                        String endDateTime = DateTimeFormatter.formatNow();
                        values.put("end_datetime", endDateTime);
                        values.put("end_time", DateTimeFormatter.parse(endDateTime).getTime());
                        finalDb.update("trip", values, "status IN ('pending', 'active')", null);
                        finalDb.setTransactionSuccessful();
                    }
                }, db);

            } catch (Exception e) {
                Log.w(TAG, "Failed to end trip. Cause: " + e.getMessage());
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records that the SMS option was offered for the trip with this row _id.
     * getActiveOrPendingTrip and getTrip read the "yes" back as a plain string.
     */
    public void markSmsAsOfferedOnTrip(long _id) {
        Log.d(TAG, "Marking sms as offered on active or pending trip.");

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("sms_offered", "yes");
            // _id is a long, so concatenating it into the where clause can only produce digits.
            db.update("trip", values, "_id = " + _id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark sms as offered on trip. Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the first alert trip whose status is active or pending, whatever its user. It builds a
     * TripState with one destination, an optional waypoint and both emergency number entries. The
     * column indexes below follow the order of selectCols. It returns null when no row matches or
     * an exception is caught.
     */
    public TripState getActiveOrPendingTrip() {
        final String selectCols[] = new String[] {"_id", "trip_id", "user_id", "start_datetime",
                "adult_souls", "child_souls", "eta",
                "start_lat", "start_long", "dest_lat",
                "dest_long", "vessel_name", "status",
                "type", "way_lat", "way_long",
                "sms_offered", "emergencynumber_emergency_text",
                "emergencynumber_emergency_number", "emergencynumber_assistive_text",
                "emergencynumber_assistive_number", "trip_token",
                "vessel_reference_id"};

        TripState trip = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String selection = "status IN ('active', 'pending')";
            cursor = db.query("trip", selectCols, selection, null,
                    null, null, null);

            // On a fresh cursor, moveToNext lands on the first row. With no ORDER BY, when several
            // rows match, the one returned is whichever SQLite yields first.
            if (cursor.moveToNext()) {
                trip = new TripState();
                trip.set_id(String.valueOf(cursor.getLong(0)));
                trip.setTripId(cursor.getString(1));
                trip.setUserId(cursor.getString(2));
                trip.setStartDateTime(cursor.getString(3));
                trip.setAdultSouls(cursor.getString(4));
                trip.setChildSouls(cursor.getString(5));
                trip.setEta(DateTimeFormatter.parse((cursor.getString(6))));
                TripPoint startPoint = new TripPoint();
                startPoint.setLatitude(cursor.getString(7));
                startPoint.setLongitude(cursor.getString(8));
                trip.setStartPoint(startPoint);
                TripPoint destinationPoint = new TripPoint();
                destinationPoint.setLatitude(cursor.getString(9));
                destinationPoint.setLongitude(cursor.getString(10));
                List<TripPoint> destinationPoints = new ArrayList<TripPoint>(1);
                destinationPoints.add(destinationPoint);
                trip.setDestinationPoints(destinationPoints);
                trip.setVesselName(cursor.getString(11));
                trip.setStatus(cursor.getString(12));
                trip.setType(cursor.getString(13));
                String wayLatitude = cursor.getString(14);
                String wayLongitude = cursor.getString(15);
                // A waypoint is built only when both coordinates are non-empty. Otherwise
                // setWaypoints is never called on the new object.
                if (!TextUtils.isEmpty(wayLatitude) && !TextUtils.isEmpty(wayLongitude)) {
                    TripPoint waypoint = new TripPoint();
                    waypoint.setLongitude(wayLongitude);
                    waypoint.setLatitude(wayLatitude);
                    List<TripPoint> waypoints = new ArrayList<TripPoint>(1);
                    waypoints.add(waypoint);
                    trip.setWaypoints(waypoints);
                }
                trip.setSmsOffered(cursor.getString(16));

                // Both entries are always created, even when their columns are NULL. Their types
                // come from the two constants, whatever the types were when the trip was stored.
                EmergencyNumberResponse emergencyNumberResponse = new EmergencyNumberResponse();
                emergencyNumberResponse.setText(cursor.getString(17));
                emergencyNumberResponse.setNumber(cursor.getString(18));
                emergencyNumberResponse.setType(EMERGENCY_SERVICE);
                EmergencyNumberResponse assistiveNumberResponse = new EmergencyNumberResponse();
                assistiveNumberResponse.setText(cursor.getString(19));
                assistiveNumberResponse.setNumber(cursor.getString(20));
                assistiveNumberResponse.setType(ASSISTIVE_SERVICE);
                // Arrays.asList gives a fixed-size list. Callers cannot add to or remove from it.
                List<EmergencyNumberResponse> emergencyNumbers = Arrays.asList(emergencyNumberResponse, assistiveNumberResponse);
                trip.setEmergencyNumbers(emergencyNumbers);
                trip.setTripToken(cursor.getString(21));
                trip.setVesselReferenceId(cursor.getString(22));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get active or pending trip information. Cause: " + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trip;
    }

    /**
     * Appends a ping to an alert trip, with metrics derived from the trip's stored pings. A
     * signed-in user is required, and that user's id is written on the row. The previous and
     * fastest pings are read before the write transaction opens. Distance, speed and fastest flag
     * come from TripMetricsCalculator, measured from the trip's start time. Without a user,
     * nothing is stored.
     */
    public void logPing(Trip trip, SinglePing ping, String transId) {
        User user = DelphinusApplication.getSignedInUser();
        if (user != null) {
            Log.d(TAG, "Logging ping " + ping.toString() + " with trans id: " + transId);

            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();

                // Layout of the returned array: latitude and longitude as doubles, cumulative
                // distance, speed text, is_fastest and time, in that order. It is null for the
                // trip's first ping.
                Object[] lastPing = getLastPerfPingData(trip.get_id(), db, "ping");
                // Holds the row _id and speed text of the ping currently flagged fastest, or null
                // when none is flagged.
                Object[] currentFastestPing = getCurrentFastestPing(trip.get_id(), db, "ping");

                PerfPingMetrics pingMetrics = TripMetricsCalculator.processPerformancePingMetrics(ping, lastPing, currentFastestPing, DateTimeFormatter.parse(trip.getStartDateTime()).getTime());

                db.beginTransaction();

                // Clearing the old flag before inserting the new fastest ping keeps at most one
                // row per trip with is_fastest = 1. It is skipped for the first ping, when no
                // earlier row exists.
                if (lastPing != null && pingMetrics.isFastest == 1) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("is_fastest", 0);
                    db.update("ping", updateValues, "trip_ref_id = ? and is_fastest = 1", new String[]{trip.get_id()});
                }

                ContentValues values = new ContentValues();
                // trip_ref_id links the ping to trip._id. trip_id holds the server trip id, which
                // markTripAsActive fills in later for pings logged while the trip was pending.
                values.put("trip_ref_id", trip.get_id());
                values.put("trip_id", ping.getTripId());
                values.put("user_id", user.getUserId());
                values.put("lat", ping.getLatitude());
                values.put("long", ping.getLongitude());
                values.put("datetime", ping.getDateTime());
                values.put("trans_id", transId);
                values.put("status", ping.getStatus());
                values.put("battery_level", ping.getBatteryLevel());
                values.put("heading", ping.getHeading());
                values.put("horiz_acc", ping.getHorizontalAccuracy());
                values.put("operator", ping.getOperator());
                values.put("signal", ping.getSignal());
                values.put("speed", ping.getSpeed());
                values.put("vert_acc", ping.getVericalAccuracy());
                values.put("average_speed", pingMetrics.averageSpeed);
                values.put("cumulative_distance", pingMetrics.cumulativeDistance);
                values.put("initial_bearing", pingMetrics.initialBearing);
                values.put("final_bearing", pingMetrics.finalBearing);
                values.put("is_fastest", pingMetrics.isFastest);
                // The coordinates are stored again as reals so that getLastPerfPingData can return
                // doubles for distance maths. A null or non-numeric latitude throws here, and the
                // ping is not inserted.
                values.put("lat_double", Double.parseDouble(ping.getLatitude()));
                values.put("long_double", Double.parseDouble(ping.getLongitude()));
                values.put("time", pingMetrics.pingTimeMs);
                values.put("dist", pingMetrics.distanceFromLastPing);
                values.put("time_since", pingMetrics.timeSinceLastPing);
                values.put("ping_state", ping.getPingState());
                values.put("ping_time", ping.getPingTime());

                db.insert("ping", null, values);
                db.setTransactionSuccessful();
                Log.d(TAG, "Ping " + ping.toString() + " inserted.");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "Cannot log ping. User is null.");
        }
    }

    /**
     * Partially updates an alert trip by row _id. A null destination, waypoint or ETA leaves its
     * columns unchanged, while both soul counts are always written. The ETA text is taken from
     * eta.getDateTime() as it is, whereas startTrip formats the Date itself.
     */
    public void updateTrip(String _id, TripPoint destinationPoint, ETA eta, int adultSouls, int childSouls, TripPoint waypoint) {
        Log.d(TAG, "Updating trip " + _id);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();

            if (destinationPoint != null) {
                values.put("dest_lat", destinationPoint.getLatitude());
                values.put("dest_long", destinationPoint.getLongitude());
            }
            if (waypoint != null) {
                values.put("way_lat", waypoint.getLatitude());
                values.put("way_long", waypoint.getLongitude());
            }
            if (eta != null) {
                values.put("eta", eta.getDateTime());
            }
            values.put("adult_souls", adultSouls);
            values.put("child_souls", childSouls);

            // Binding _id as an argument matches the row whether it arrives as text or a number
            // string.
            db.update("trip", values, "_id = ?", new String[] { _id });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to update trip " + _id  + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets an alert trip's status to "closed" by row _id. Unlike markTripAsClosed, it writes no
     * end time and no fastest-segment indexes.
     */
    public void endTripBySystemId(long _id) {
        Log.d(TAG, "Closing trip " + _id);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", "closed");
            db.update("trip", values, "_id = " + _id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to end trip " + _id + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets status "closed" on whichever table the flag picks, matching on the server trip id. No
     * end time is written.
     */
    public void endTrip(String tripId, boolean isPerformanceTrip) {
        Log.d(TAG, "Closing trip " + tripId);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", "closed");

            String tableName;
            if (isPerformanceTrip) {
                tableName = "performance_trip";
            } else {
                tableName = "trip";
            }

            db.update(tableName, values, "trip_id = ?", new String[] { tripId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to end active trip " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same table choice and matching as endTrip, but writes any status the caller supplies.
     */
    public void setTripStatus(String tripId, boolean isPerformanceTrip, String status) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", status);

            String tableName;
            if (isPerformanceTrip) {
                tableName = "performance_trip";
            } else {
                tableName = "trip";
            }

            db.update(tableName, values, "trip_id = ?", new String[] { tripId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to set status for trip  " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the trip id of the first active alert trip for the given user, or null. Pending
     * trips are ignored because the clause tests only 'active'.
     */
    public String getActiveTripIdByUserId(String userId) {
        final String colName[] = new String[] { "trip_id" };

        String tripId = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String whereClause = "user_id = ? AND status = 'active'";

            c = db.query("trip", colName, whereClause, new String[] { userId }, null, null, null);

            if (c.moveToNext()) {
                tripId = c.getString(0);
            }

        } catch (Exception e) {
            Log.w(TAG, "Failed to get active trip information for user " + userId  + ". Cause: " + e.getMessage());
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tripId;
    }

    /**
     * Finds which table holds a trip id and returns its row _id with the mode: SAILING for the
     * trip table, PERFORMANCE for performance_trip. It returns null when neither table matches or
     * a query fails. The early returns still pass through the finally block, which closes
     * whichever cursors were opened.
     */
    private TripIdAndMode getIdAndModeForTripId(String tripId) {
        Cursor cursor = null;
        Cursor performanceCursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[] { "_id", "trip_id" };

            String selection = "trip_id = ?";

            cursor = db.query("trip", selectCols, selection, new String[] { tripId },
                    null, null, null);

            if (cursor.moveToNext()) {
                return new TripIdAndMode(cursor.getLong(0), TripMode.SAILING);
            }

            performanceCursor = db.query("performance_trip", selectCols, selection, new String[] { tripId }, null,
                    null, null);

            if (performanceCursor.moveToNext()) {
                return new TripIdAndMode(performanceCursor.getLong(0), TripMode.PERFORMANCE);
            }

            return null;

        } catch (Exception e) {
            Log.w(TAG, "Failed to get trip id. Cause: " + e.getMessage());
            return null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (performanceCursor != null) {
                    performanceCursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the signed-in user's trip whose status is "pending".
     */
    public Trip getPendingTrip() {
        return getTrip("pending");
    }

    /**
     * Reads the signed-in user's trip whose status is "pending_close".
     */
    public Trip getPendingCloseTrip() {
        return getTrip("pending_close");
    }

    /**
     * Gives a pending trip its server trip id and makes it active. The same id is copied onto
     * every ping linked by trip_ref_id, so queries keyed on trip_id, such as getAllTripPings, find
     * pings logged before the id existed. Both updates share one transaction, so either both apply
     * or neither does.
     */
    public void markTripAsActive(String tripId, long id) {
        Log.d(TAG, "Marking pending trip as active and marking pings with with trip id " + tripId);

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("trip_id", tripId);
            values.put("status", "active");
            db.update("trip", values, "_id = " + id, null);
            values.clear();
            values.put("trip_id", tripId);
            db.update("ping", values, "trip_ref_id = " + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark pending trip as active with trip id " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the signed-in user's trip whose status is "active".
     */
    public Trip getActiveTrip() {
        return getTrip("active");
    }

    /**
     * Loads the first alert trip with the given status for the signed-in user, or null when no
     * user is signed in, no row matches or the query fails. This projection has no status column,
     * so type sits at index 12, unlike getActiveOrPendingTrip. Emergency numbers are not loaded,
     * and the returned Trip never has its status set.
     */
    private Trip getTrip(String status) {
        User user = DelphinusApplication.getSignedInUser();

        String userId = null;
        Trip trip = null;

        if (user != null) {
            userId = user.getUserId();
        }

        if (userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                final String selectCols[] = new String[] {"_id", "trip_id", "user_id", "start_datetime",
                        "adult_souls", "child_souls", "eta", "start_lat", "start_long",
                        "dest_lat", "dest_long", "vessel_name", "type", "way_lat", "way_long",
                        "sms_offered", "trip_token", "vessel_reference_id", "client_version"};

                String selection = "status = ? and user_id = ?";
                cursor = db.query("trip", selectCols, selection, new String[] { status, userId },
                        null, null, null);

                if (cursor.moveToNext()) {
                    trip = new Trip();
                    trip.set_id(String.valueOf(cursor.getLong(0)));
                    trip.setTripId(cursor.getString(1));
                    trip.setUserId(cursor.getString(2));
                    trip.setStartDateTime(cursor.getString(3));
                    trip.setAdultSouls(cursor.getString(4));
                    trip.setChildSouls(cursor.getString(5));
                    trip.setEta(DateTimeFormatter.parse(cursor.getString(6)));
                    TripPoint startPoint = new TripPoint();
                    startPoint.setLatitude(cursor.getString(7));
                    startPoint.setLongitude(cursor.getString(8));
                    trip.setStartPoint(startPoint);
                    TripPoint destinationPoint = new TripPoint();
                    destinationPoint.setLatitude(cursor.getString(9));
                    destinationPoint.setLongitude(cursor.getString(10));
                    List<TripPoint> destinationPoints = new ArrayList<TripPoint>(1);
                    destinationPoints.add(destinationPoint);
                    trip.setDestinationPoints(destinationPoints);
                    trip.setVesselName(cursor.getString(11));
                    trip.setType(cursor.getString(12));
                    String wayLatitude = cursor.getString(13);
                    String wayLongitude = cursor.getString(14);
                    if (!TextUtils.isEmpty(wayLatitude) && !TextUtils.isEmpty(wayLongitude)) {
                        TripPoint waypoint = new TripPoint();
                        waypoint.setLongitude(wayLongitude);
                        waypoint.setLatitude(wayLatitude);
                        List<TripPoint> waypoints = new ArrayList<TripPoint>(1);
                        waypoints.add(waypoint);
                        trip.setWaypoints(waypoints);
                    }
                    trip.setSmsOffered(cursor.getString(15));
                    trip.setTripToken(cursor.getString(16));
                    trip.setVesselReferenceId(cursor.getString(17));
                    trip.setClientVersion(cursor.getString(18));
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to get " + status + " trip information. Cause: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return trip;
    }

    /**
     * Lists every ping stored under a server trip id, newest or oldest first by insertion order.
     * It returns an empty list when there are none or on error.
     */
    public List<SinglePing> getAllTripPings(String tripID, boolean sortDescending) {
        List<SinglePing> pendingSinglePings = new ArrayList<SinglePing>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[] {
                    "lat", "long",
                    "datetime", "horiz_acc",
                    "signal", "speed",
                    "heading", "battery_level",
                    "vert_acc", "average_speed",
                    "final_bearing", "is_fastest",
                    "time", "lat_double",
                    "long_double", "dist",
                    "time_since", "ping_state",
                    "ping_time"
                    };

            // The ORDER BY text rides inside the selection. query places it after WHERE, and the
            // orderBy argument is null, so the resulting statement is still valid.
            String selection = "trip_id = ? ORDER BY _id" + (sortDescending ? " DESC" : " ASC");
            cursor = db.query("ping", selectCols, selection, new String[] { tripID },
                    null, null, null);

            while (cursor.moveToNext()) {
                SinglePing singlePing = new SinglePing();
                singlePing.setLatitude(cursor.getString(0));
                singlePing.setLongitude(cursor.getString(1));
                singlePing.setDateTime(cursor.getString(2));
                singlePing.setHorizontalAccuracy(cursor.getString(3));
                singlePing.setSignal(cursor.getString(4));
                singlePing.setSpeed(cursor.getString(5));
                singlePing.setHeading(cursor.getString(6));
                singlePing.setBatteryLevel(cursor.getString(7));
                singlePing.setVericalAccuracy(cursor.getString(8));
                singlePing.setAverageSpeed(cursor.getString(9));
                singlePing.setFinalBearing(cursor.getFloat(10));
                singlePing.setIsFastest(cursor.getInt(11));
                singlePing.setTime(cursor.getLong(12));
                singlePing.setLatitudeDouble(cursor.getDouble(13));
                singlePing.setLongitudeDouble(cursor.getDouble(14));
                singlePing.setDistanceFromLastPing(cursor.getFloat(15));
                singlePing.setTimeSinceLastPing(cursor.getLong(16));
                singlePing.setPingState(cursor.getInt(17));
                singlePing.setPingTime(cursor.getString(18));
                pendingSinglePings.add(singlePing);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pendingSinglePings;
    }

    /**
     * Returns the most recently inserted ping for a server trip id, with only location, datetime,
     * accuracy, status and ping-state fields filled in. It returns null when the trip has no
     * pings.
     */
    public SinglePing getLatestTripSinglePing(String tripId) {
        SinglePing singlePing = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[] { "lat", "long", "datetime", "horiz_acc", "status", "ping_state",
                    "ping_time" };

            String selection = "trip_id = ? ORDER BY _id DESC";
            cursor = db.query("ping", selectCols, selection, new String[] { tripId },
                    null, null, null);

            if (cursor.moveToFirst()) {
                singlePing = new SinglePing();
                singlePing.setLatitude(cursor.getString(0));
                singlePing.setLongitude(cursor.getString(1));
                singlePing.setDateTime(cursor.getString(2));
                singlePing.setHorizontalAccuracy(cursor.getString(3));
                singlePing.setStatus(cursor.getString(4));
                singlePing.setPingState(cursor.getInt(5));
                singlePing.setPingTime(cursor.getString(6));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return singlePing;
    }

    /**
     * Collects pings with status 'pending' for the signed-in user across all trips. Each carries
     * its row _id so that updatePendingPingsToSubmitted can mark exactly these rows afterwards.
     * Without a signed-in user the list is empty.
     */
    public List<SinglePing> getAllPendingPings() {

        User user = DelphinusApplication.getSignedInUser();

        String userId = null;

        List<SinglePing> pendingSinglePings = new ArrayList<SinglePing>();
        if (user != null) {
            userId = user.getUserId();
        }

        if (userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                final String selectCols[] = new String[]{
                        "_id", "trip_id",
                        "lat", "long",
                        "datetime", "trans_id",
                        "battery_level", "heading",
                        "horiz_acc", "operator",
                        "signal", "speed",
                        "vert_acc",
                        "ping_state", "ping_time"
                };

                String selection = "status = 'pending' and user_id = ?";
                cursor = db.query("ping", selectCols, selection, new String[] { userId },
                        null, null, null);

                while (cursor.moveToNext()) {
                    SinglePing singlePing = new SinglePing();
                    singlePing.set_id(cursor.getLong(0));
                    singlePing.setTripId(cursor.getString(1));
                    singlePing.setLatitude(cursor.getString(2));
                    singlePing.setLongitude(cursor.getString(3));
                    singlePing.setDateTime(cursor.getString(4));
                    singlePing.setTransId(cursor.getString(5));
                    singlePing.setBatteryLevel(cursor.getString(6));
                    singlePing.setHeading(cursor.getString(7));
                    singlePing.setHorizontalAccuracy(cursor.getString(8));
                    singlePing.setOperator(cursor.getString(9));
                    singlePing.setSignal(cursor.getString(10));
                    singlePing.setSpeed(cursor.getString(11));
                    singlePing.setVericalAccuracy(cursor.getString(12));
                    singlePing.setPingState(cursor.getInt(13));
                    singlePing.setPingTime(cursor.getString(14));
                    pendingSinglePings.add(singlePing);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pendingSinglePings;
    }

    /**
     * Lists the journey_log entries of a server trip id in _id order. Column indexes follow
     * selectCols, which omits _id, so the returned objects carry no row id.
     */
    public List<SinglePhotoPing> getAllIncidentPhotoPings(String tripId, boolean sortDescending) {
        List<SinglePhotoPing> photoTripPoints = new ArrayList<SinglePhotoPing>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[] { "pitch",
                    "roll", "yaw",
                    "temp", "bar",
                    "humidity", "comment",
                    "incident_type", "photo_id",
                    "file_path", "trip_id",
                    "lat", "long",
                    "datetime", "status",
                    "battery_level", "heading",
                    "horiz_acc", "operator",
                    "signal", "speed",
                    "trans_id", "vert_acc",
                    "version", "loc_datetime",
                    "media_datetime", "ping_time"
            };

            String selection = "trip_id = ? ORDER BY _id" + (sortDescending ? " DESC" : " ASC");
            cursor = db.query("journey_log", selectCols, selection, new String[] { tripId },
                    null, null, null);

            while (cursor.moveToNext()) {
                SinglePhotoPing singlePhotoPing = new SinglePhotoPing();
                singlePhotoPing.setTiltPitch(cursor.getString(0));
                singlePhotoPing.setTiltRoll(cursor.getString(1));
                singlePhotoPing.setTiltYaw(cursor.getString(2));
                singlePhotoPing.setTemperature(cursor.getString(3));
                singlePhotoPing.setBarometricPressure(cursor.getString(4));
                singlePhotoPing.setHumidity(cursor.getString(5));
                singlePhotoPing.setComment(cursor.getString(6));
                singlePhotoPing.setIncidentType(cursor.getString(7));
                singlePhotoPing.setPhotoId(cursor.getString(8));
                singlePhotoPing.setFilePath(cursor.getString(9));
                singlePhotoPing.setTripId(cursor.getString(10));
                singlePhotoPing.setLatitude(cursor.getString(11));
                singlePhotoPing.setLongitude(cursor.getString(12));
                singlePhotoPing.setDateTime(cursor.getString(13));
                singlePhotoPing.setStatus(cursor.getString(14));
                singlePhotoPing.setBatteryLevel(cursor.getString(15));
                singlePhotoPing.setHeading(cursor.getString(16));
                singlePhotoPing.setHorizontalAccuracy(cursor.getString(17));
                singlePhotoPing.setOperator(cursor.getString(18));
                singlePhotoPing.setSignal(cursor.getString(19));
                singlePhotoPing.setSpeed(cursor.getString(20));
                singlePhotoPing.setTransId(cursor.getString(21));
                singlePhotoPing.setVericalAccuracy(cursor.getString(22));
                singlePhotoPing.setClientVersion(cursor.getString(23));
                singlePhotoPing.setLocationDateTime(cursor.getString(24));
                singlePhotoPing.setMediaDateTime(cursor.getString(25));
                singlePhotoPing.setPingTime(cursor.getString(26));
                photoTripPoints.add(singlePhotoPing);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return photoTripPoints;
    }

    /**
     * Returns at most one pending journey_log entry: only the first matching row is examined, and
     * it is skipped if its latitude is empty. The null projection selects every column, so the
     * indexes below assume the table's column order runs _id, pitch, roll and so on up to
     * ping_time at 27.
     */
    public List<SinglePhotoPing> getPendingPhotoTripPoints() {
        List<SinglePhotoPing> photoTripPoints = new ArrayList<SinglePhotoPing>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String selection = "status IN ('pending')";
            cursor = db.query("journey_log", null, selection, null,
                    null, null, null);

            if (cursor.moveToNext()) {
                String latitude = cursor.getString(12);
                // Entries without a location are left in the table and never returned by this
                // method.
                if (latitude != null && latitude.length() > 0) {
                    SinglePhotoPing singlePhotoPing = new SinglePhotoPing();
                    singlePhotoPing.set_id(cursor.getLong(0));
                    singlePhotoPing.setTiltPitch(cursor.getString(1));
                    singlePhotoPing.setTiltRoll(cursor.getString(2));
                    singlePhotoPing.setTiltYaw(cursor.getString(3));
                    singlePhotoPing.setTemperature(cursor.getString(4));
                    singlePhotoPing.setBarometricPressure(cursor.getString(5));
                    singlePhotoPing.setHumidity(cursor.getString(6));
                    singlePhotoPing.setComment(cursor.getString(7));
                    singlePhotoPing.setIncidentType(cursor.getString(8));
                    singlePhotoPing.setPhotoId(cursor.getString(9));
                    singlePhotoPing.setFilePath(cursor.getString(10));
                    singlePhotoPing.setTripId(cursor.getString(11));
                    singlePhotoPing.setLatitude(latitude);
                    singlePhotoPing.setLongitude(cursor.getString(13));
                    singlePhotoPing.setDateTime(cursor.getString(14));
                    singlePhotoPing.setStatus(cursor.getString(15));
                    singlePhotoPing.setBatteryLevel(cursor.getString(16));
                    singlePhotoPing.setHeading(cursor.getString(17));
                    singlePhotoPing.setHorizontalAccuracy(cursor.getString(18));
                    singlePhotoPing.setOperator(cursor.getString(19));
                    singlePhotoPing.setSignal(cursor.getString(20));
                    singlePhotoPing.setSpeed(cursor.getString(21));
                    singlePhotoPing.setTransId(cursor.getString(22));
                    singlePhotoPing.setVericalAccuracy(cursor.getString(23));
                    singlePhotoPing.setClientVersion(cursor.getString(24));
                    singlePhotoPing.setLocationDateTime(cursor.getString(25));
                    singlePhotoPing.setMediaDateTime(cursor.getString(26));
                    singlePhotoPing.setPingTime(cursor.getString(27));
                    photoTripPoints.add(singlePhotoPing);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get active or pending trip information. Cause: " + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return photoTripPoints;
    }

    /**
     * Marks each listed ping "submitted" by its row _id, all in one transaction. tripId appears
     * only in log messages. pendingPings must not be null, because its size is read for the log
     * line before the try block.
     */
    public void updatePendingPingsToSubmitted(List<SinglePing> pendingPings, String tripId) {
        Log.d(TAG, "Marking " + pendingPings.size() + " pending ping(s) as submitted with trip id " + tripId);
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            for (int i = 0; i < pendingPings.size(); i++) {
                SinglePing ping = pendingPings.get(i);
                ContentValues values = new ContentValues();
                values.put("status", "submitted");
                db.update("ping", values, "_id = " + ping.get_id(), null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark pending pings as submitted with trip id " + tripId  + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves every ping that never received a server trip id to status "orphaned", which takes it
     * out of the 'pending' set read by getAllPendingPings.
     */
    public void markNullTripIdPingsAsOrphaned() {
        Log.d(TAG, "Marking any pings with a null trip id as orphaned.");
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", "orphaned");
            db.update("ping", values, "trip_id IS NULL", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark pings with null trip id as orphaned. Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a journey_log entry that uses the given file path and writes no photo_id.
     * loc_datetime is stored only when a latitude is present, so entries without a position keep
     * that column empty.
     */
    public void addJourneyLogEntry(SinglePhotoPing photoPing, String filePath) {
        Log.d(TAG, "Logging ping " + photoPing.toString() + " with file path: " + filePath);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("pitch", photoPing.getTiltPitch());
            values.put("roll", photoPing.getTiltRoll());
            values.put("yaw", photoPing.getTiltYaw());
            values.put("datetime", photoPing.getDateTime());
            values.put("temp", photoPing.getTemperature());
            values.put("bar", photoPing.getBarometricPressure());
            values.put("humidity", photoPing.getHumidity());
            values.put("comment", photoPing.getComment());
            values.put("incident_type", photoPing.getIncidentType());
            values.put("file_path", filePath);
            values.put("trans_id", photoPing.getTransId());
            values.put("trip_id", photoPing.getTripId());
            values.put("lat", photoPing.getLatitude());
            values.put("long", photoPing.getLongitude());
            values.put("status", photoPing.getStatus());
            values.put("battery_level", photoPing.getBatteryLevel());
            values.put("heading", photoPing.getHeading());
            values.put("horiz_acc", photoPing.getHorizontalAccuracy());
            values.put("operator", photoPing.getOperator());
            values.put("signal", photoPing.getSignal());
            values.put("speed", photoPing.getSpeed());
            values.put("vert_acc", photoPing.getVericalAccuracy());
            values.put("version", photoPing.getClientVersion());
            if (photoPing.getLatitude() != null && photoPing.getLatitude().length() > 0) {
                values.put("loc_datetime", photoPing.getLocationDateTime());
            }
            values.put("media_datetime", photoPing.getMediaDateTime());
            values.put("ping_time", photoPing.getPingTime());

            db.insert("journey_log", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Photo Trip Point " + photoPing.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a journey_log entry that keeps its photo_id and stores an empty file path. The
     * location-time rule is the same as in addJourneyLogEntry.
     */
    public void saveIncidentPhotoPing(SinglePhotoPing photoPing) {
        Log.d(TAG, "Logging ping " + photoPing.toString());

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("pitch", photoPing.getTiltPitch());
            values.put("roll", photoPing.getTiltRoll());
            values.put("yaw", photoPing.getTiltYaw());
            values.put("datetime", photoPing.getDateTime());
            values.put("temp", photoPing.getTemperature());
            values.put("bar", photoPing.getBarometricPressure());
            values.put("humidity", photoPing.getHumidity());
            values.put("comment", photoPing.getComment());
            values.put("incident_type", photoPing.getIncidentType());
            values.put("photo_id", photoPing.getPhotoId());
            values.put("file_path", "");
            values.put("trans_id", photoPing.getTransId());
            values.put("trip_id", photoPing.getTripId());
            values.put("lat", photoPing.getLatitude());
            values.put("long", photoPing.getLongitude());
            values.put("status", photoPing.getStatus());
            values.put("battery_level", photoPing.getBatteryLevel());
            values.put("heading", photoPing.getHeading());
            values.put("horiz_acc", photoPing.getHorizontalAccuracy());
            values.put("operator", photoPing.getOperator());
            values.put("signal", photoPing.getSignal());
            values.put("speed", photoPing.getSpeed());
            values.put("vert_acc", photoPing.getVericalAccuracy());
            values.put("version", photoPing.getClientVersion());
            if (photoPing.getLatitude() != null && photoPing.getLatitude().length() > 0) {
                values.put("loc_datetime", photoPing.getLocationDateTime());
            }
            values.put("media_datetime", photoPing.getMediaDateTime());
            values.put("ping_time", photoPing.getPingTime());

            db.insert("journey_log", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Photo Trip Point " + photoPing.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets any status on one journey_log row by _id. tripId is used only in the failure log.
     */
    public void markJourneyLogAs(long id, String tripId, String status) {
        Log.d(TAG, "Marking photo ping " + id + " as " + status);
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("journey_log", values, "_id = " + id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark pending photo ping as submitted with trip id " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Finishes the current tracking or suspended performance trip. If it has no pings, the trip is
     * purged and recorded in pending_purged_trip. Otherwise the fastest one-minute and five-minute
     * indexes and the end time are computed, stored on the returned object and written with status
     * "pending_close". It returns null when no performance trip is current.
     */
    public PerformanceTrip stopPerformanceTrip() {
        PerformanceTrip trip = getActivePerformanceTrip();

        if (trip != null) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();

                final SQLiteDatabase finalDb = db;

                final PerformanceTrip performanceTrip = trip;

                getAllPerformanceTripPings(trip.get_id(), "performance_ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {

                        // getCount runs before any cursor movement, so an empty trip is detected
                        // without disturbing the cursor that the segment calculations read.
                        if (cursor.getCount() == 0) {
                            purgePerformanceTrip(performanceTrip.get_id(), performanceTrip.getTripId(), performanceTrip.getUserId(), finalDb);
                        } else {

                            // The computed values are set on the captured object, so the caller
                            // sees the same indexes and end time that are written to the row.
                            performanceTrip.setFastestOneMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(60 * 1000, cursor));
                            performanceTrip.setFastestFiveMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(5 * 60 * 1000, cursor));
                            String endDateTime = DateTimeFormatter.formatNow();
                            performanceTrip.setEndDateTime(endDateTime);
                            performanceTrip.setEndTime(DateTimeFormatter.parse(endDateTime).getTime());

                            // This transaction is ended in the finally block of
                            // stopPerformanceTrip, after getAllPerformanceTripPings has closed the
                            // cursor.
                            finalDb.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("status", "pending_close");
                            values.put("fastest_one_min_idx", performanceTrip.getFastestOneMinIndexes());
                            values.put("fastest_five_min_idx", performanceTrip.getFastestFiveMinIndexes());
                            values.put("end_datetime", performanceTrip.getEndDateTime());
                            values.put("end_time", performanceTrip.getEndTime());

                            finalDb.update("performance_trip", values, "_id = " + performanceTrip.get_id(), null);
                            finalDb.setTransactionSuccessful();
                        }
                    }
                }, db);


            } catch (Exception e) {
                Log.w(TAG, "Failed to stop performance trip. Cause: " + e.getMessage());
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return trip;
    }

    /**
     * Convenience overload for the current tracking or suspended performance trip. It returns null
     * when there is none.
     */
    public PerfPingMetrics logPerfPing(SinglePing ping, String transId) {
        PerformanceTrip performanceTrip = getActivePerformanceTrip();
        return logPerfPing(performanceTrip, ping, transId);
    }

    /**
     * Appends a ping to a performance trip and returns its metrics, or null when the trip is null
     * or an exception is caught. The previous ping, the last submitted ping and the current
     * fastest ping are read first. The metrics are computed from the trip's start_time, the old
     * fastest flag is cleared if needed, and the row is inserted with transmission_status
     * "pending".
     */
    public PerfPingMetrics logPerfPing(PerformanceTrip performanceTrip, SinglePing ping, String transId) {
        PerfPingMetrics pingMetrics = null;
        Log.d(TAG, "Logging performance ping " + ping.toString() + " with trans id: " + transId);

        SQLiteDatabase db = null;

        try {
            if (performanceTrip != null) {
                db = dbHelper.getWritableDatabase();

                // Pings are keyed by the performance_trip row _id, which is stored in
                // performance_ping.trip_id.
                Object[] lastPing = getLastPerfPingData(performanceTrip.get_id(), db, "performance_ping");
                Object[] lastPingMarkedForTransmission = getLastPerfPingMarkedForTransmissionToServer(performanceTrip.get_id(), db);
                Object[] currentFastestPing = getCurrentFastestPing(performanceTrip.get_id(), db, "performance_ping");

                if (performanceTrip != null) {
                    pingMetrics = TripMetricsCalculator.processPerformancePingMetrics(ping, lastPing, currentFastestPing, performanceTrip.getStartTime());

                    db.beginTransaction();

                    // As in logPing, clearing the old flag first keeps one fastest row per trip.
                    // It is skipped for the first ping of the trip.
                    if (lastPing != null && pingMetrics.isFastest == 1) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("is_fastest", 0);
                        db.update("performance_ping", updateValues, "trip_id = ? and is_fastest = 1", new String[]{performanceTrip.get_id()});
                    }

                    ContentValues values = new ContentValues();
                    // Here trip_id holds the row _id of performance_trip, not the server trip id.
                    // That is why getAllPerfAlertPings maps a server id through a subselect.
                    values.put("trip_id", performanceTrip.get_id());
                    values.put("lat", ping.getLatitude());
                    values.put("long", ping.getLongitude());
                    values.put("datetime", ping.getDateTime());
                    values.put("trans_id", transId);
                    values.put("status", ping.getStatus());
                    values.put("battery_level", ping.getBatteryLevel());
                    values.put("heading", ping.getHeading());
                    values.put("horiz_acc", ping.getHorizontalAccuracy());
                    values.put("operator", ping.getOperator());
                    values.put("signal", ping.getSignal());
                    values.put("speed", ping.getSpeed());
                    values.put("vert_acc", ping.getVericalAccuracy());
                    values.put("source", ping.getSource());
                    values.put("average_speed", pingMetrics.averageSpeed);
                    values.put("cumulative_distance", pingMetrics.cumulativeDistance);
                    values.put("initial_bearing", pingMetrics.initialBearing);
                    values.put("final_bearing", pingMetrics.finalBearing);
                    values.put("is_fastest", pingMetrics.isFastest);
                    // As in logPing, unparseable coordinates abort the insert, and the exception
                    // is caught below.
                    values.put("lat_double", Double.parseDouble(ping.getLatitude()));
                    values.put("long_double", Double.parseDouble(ping.getLongitude()));
                    values.put("time", pingMetrics.pingTimeMs);
                    values.put("dist", pingMetrics.distanceFromLastPing);
                    values.put("time_since", pingMetrics.timeSinceLastPing);
                    values.put("ping_state", ping.getPingState());
                    values.put("ping_time", ping.getPingTime());
                    values.put("recording_frequency", ping.getRecordingInterval());
                    // Every new ping starts as "pending". The upload queries tell unsent pings
                    // from retries by whether trans_id is empty.
                    values.put("transmission_status", "pending");
                    values.put("batch_id", ping.getBatchId());
                    db.insert("performance_ping", null, values);

                    Log.d(TAG, "Performance ping " + ping.toString() + " inserted.");
                    db.setTransactionSuccessful();

                    // This is computed in memory only, after the insert. Example: a cumulative
                    // distance of 1250.0 with the last submitted ping at 1000.0 gives 250.0. When
                    // no ping has been submitted yet, the field keeps whatever the calculator set.
                    if (lastPingMarkedForTransmission != null) {
                        // The cast holds because getLastPerfPingMarkedForTransmissionToServer
                        // stores the column through getFloat, which autoboxes to Float.
                        float lastMarkedPingCumulativeDistance = (Float) lastPingMarkedForTransmission[1];
                        pingMetrics.distanceFromLastPingMarkedForTransmission = pingMetrics.cumulativeDistance - lastMarkedPingCumulativeDistance;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pingMetrics;
    }

    /**
     * Returns the row _id and speed text of the ping flagged fastest for a trip, or null. If more
     * than one row is flagged, only the first is used.
     */
    private Object[] getCurrentFastestPing(String tripId, SQLiteDatabase db, String pingTableName) {
        Object[] fastestPing = null;
        Cursor lastPingCursor = null;
        try {
            String colName;

            // The two ping tables link to their trip through different columns: performance_ping
            // through trip_id, ping through trip_ref_id.
            if ("performance_ping".equals(pingTableName)) {
                colName = "trip_id";
            } else {
                colName = "trip_ref_id";
            }

            // A table name cannot be a bound parameter, so it is appended to the SQL. Callers in
            // this class pass only the literals "ping" and "performance_ping".
            StringBuilder query = new StringBuilder("select _id, speed from ").append(pingTableName)
                    .append(" where ").append(colName).append(" = ? and is_fastest = 1");

            lastPingCursor = db.rawQuery(query.toString(), new String[]{tripId});

            if (lastPingCursor != null && lastPingCursor.moveToFirst()) {
                fastestPing = new Object[2];
                fastestPing[0] = lastPingCursor.getInt(0);
                fastestPing[1] = lastPingCursor.getString(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (lastPingCursor != null) {
                lastPingCursor.close();
            }
        }
        return fastestPing;
    }

    /**
     * Returns the row _id and cumulative distance of the newest performance ping whose
     * transmission_status is 'submitted', or null when none has been submitted.
     */
    private Object[] getLastPerfPingMarkedForTransmissionToServer(String tripId, SQLiteDatabase db) {
        Object[] lastPingMarkedForTransmission = null;
        Cursor lastPingCursor = null;
        try {
            String query = "select _id, cumulative_distance from performance_ping where trip_id = ? and transmission_status in ('submitted') order by _id desc";

            lastPingCursor = db.rawQuery(query, new String[]{tripId});

            if (lastPingCursor != null && lastPingCursor.moveToFirst()) {
                lastPingMarkedForTransmission = new Object[2];
                lastPingMarkedForTransmission[0] = lastPingCursor.getInt(0);
                lastPingMarkedForTransmission[1] = lastPingCursor.getFloat(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (lastPingCursor != null) {
                lastPingCursor.close();
            }
        }
        return lastPingMarkedForTransmission;
    }

    /**
     * Reads the trip's most recently inserted ping, selected by max(_id) in a subquery, as a
     * six-element array. It returns null when the trip has no pings or the query fails.
     */
    private Object[] getLastPerfPingData(String tripId, SQLiteDatabase db, String pingTableName) {
        Object[] lastPing = null;
        Cursor lastPingCursor = null;
        try {
            // Only the row with the highest _id is fetched, because the metrics are computed
            // relative to the immediately preceding ping.
            StringBuilder query = new StringBuilder("select lat_double, long_double, cumulative_distance, speed, is_fastest, time from ")
                    .append(pingTableName)
                    .append(" where _id = (select max(_id) from ").append(pingTableName).append(" where ");
                    if ("performance_ping".equals(pingTableName)) {
                        query.append("trip_id");
                    } else {
                        query.append("trip_ref_id");
                    }
                    query.append(" = ?)");

            lastPingCursor = db.rawQuery(query.toString(), new String[] { tripId });

            if (lastPingCursor != null && lastPingCursor.moveToFirst()) {
                lastPing = new Object[6];
                lastPing[0] = lastPingCursor.getDouble(0);
                lastPing[1] = lastPingCursor.getDouble(1);
                lastPing[2] = lastPingCursor.getFloat(2);
                lastPing[3] = lastPingCursor.getString(3);
                lastPing[4] = lastPingCursor.getInt(4);
                lastPing[5] = lastPingCursor.getLong(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (lastPingCursor != null) {
                lastPingCursor.close();
            }
        }
        return lastPing;
    }

    /**
     * Lists purged performance trips still marked "pending_close", as written by
     * purgePerformanceTrip. It returns null when the query fails before the list is created, and
     * an empty list when nothing is pending.
     */
    public List<PendingPurgedTrip> getPendingPurgedTrips() {
        List<PendingPurgedTrip> pendingPurgedTrips = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            final String selectQuery = "select trip_id, user_id from pending_purged_trip where status = 'pending_close'";

            c = db.rawQuery(selectQuery, null);
            pendingPurgedTrips = new ArrayList<PendingPurgedTrip>();

            while (c.moveToNext()) {
                PendingPurgedTrip pendingPurgedTrip = new PendingPurgedTrip();
                pendingPurgedTrip.setTripId(c.getString(0));
                pendingPurgedTrip.setUserId(c.getString(1));
                pendingPurgedTrips.add(pendingPurgedTrip);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get events. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pendingPurgedTrips;
    }

    /**
     * Selects the pings of one batch that have no transmission status yet. It takes the row _id as
     * stored in performance_ping.trip_id, plus the batch id set by createBatchesForPerfTrip.
     */
    public List<SinglePing> getPerfPingsForBatchUpload(String tripId, String batchId) {
        String whereClause = "transmission_status IS NULL and trip_id = ? and batch_id = ?";
        return queryPerfPings(whereClause, tripId, batchId);
    }

    /**
     * Pending pings that have never been tagged with a transaction: trans_id is exactly the empty
     * string. Rows whose trans_id is NULL match neither this query nor the retry query.
     */
    public List<SinglePing> getAllPendingTransmissionPerfPings(String tripId) {
        String whereClause = "transmission_status = 'pending' and trans_id = '' and trip_id = ?";

        return queryPerfPings(whereClause, tripId);
    }

    /**
     * Pending pings already tagged with a transaction id, typically by
     * setPendingPerfPingTransaction, so the upload can be repeated under that id.
     */
    public List<SinglePing> getAllPendingTransmissionForRetry(String tripRefId) {
        String whereClause = "transmission_status = 'pending' and trans_id != '' and trip_id = ?";

        return queryPerfPings(whereClause, tripRefId);
    }

    /**
     * The varargs become the selection arguments in order. Their count has to match the ?
     * placeholders in whereClause.
     */
    private List<SinglePing> queryPerfPings(String whereClause, String ... params) {
        List<SinglePing> pendingSinglePings = new ArrayList<SinglePing>();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[]{
                    "_id", "trip_id",
                    "lat", "long",
                    "datetime", "trans_id",
                    "battery_level", "heading",
                    "horiz_acc", "operator",
                    "signal", "speed",
                    "vert_acc",
                    "ping_state", "ping_time",
                    "recording_frequency", "batch_id"
            };

            c = db.query("performance_ping", selectCols, whereClause, params,
                    null, null, null);

            while (c.moveToNext()) {
                SinglePing singlePing = new SinglePing();
                singlePing.set_id(c.getLong(0));
                singlePing.setTripId(c.getString(1));
                singlePing.setLatitude(c.getString(2));
                singlePing.setLongitude(c.getString(3));
                singlePing.setDateTime(c.getString(4));
                singlePing.setTransId(c.getString(5));
                singlePing.setBatteryLevel(c.getString(6));
                singlePing.setHeading(c.getString(7));
                singlePing.setHorizontalAccuracy(c.getString(8));
                singlePing.setOperator(c.getString(9));
                singlePing.setSignal(c.getString(10));
                singlePing.setSpeed(c.getString(11));
                singlePing.setVericalAccuracy(c.getString(12));
                singlePing.setPingState(c.getInt(13));
                singlePing.setPingTime(c.getString(14));
                singlePing.setRecordingInterval(c.getInt(15));
                singlePing.setBatchId(c.getString(16));
                pendingSinglePings.add(singlePing);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pendingSinglePings;
    }

    /**
     * Lists a performance trip's pending and submitted pings, newest first, from its server trip
     * id. The subselect turns the server id into the row _id that performance_ping.trip_id holds.
     */
    public List<SinglePing> getAllPerfAlertPings(String perfTripId) {
        List<SinglePing> perfAlerts = new ArrayList<SinglePing>();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[]{
                    "_id", "trip_id",
                    "lat", "long",
                    "datetime", "trans_id",
                    "battery_level", "heading",
                    "horiz_acc", "operator",
                    "signal", "speed",
                    "vert_acc",
                    "ping_state", "ping_time",
                    "recording_frequency", "batch_id"
            };
            String selection = "transmission_status IN ('pending', 'submitted') and trip_id = (select _id from performance_trip where trip_id = ?)  ORDER BY _id DESC";

            c = db.query("performance_ping", selectCols, selection, new String [] { perfTripId },
                    null, null, null);
            while (c.moveToNext()) {
                SinglePing singlePing = new SinglePing();
                singlePing.set_id(c.getLong(0));
                singlePing.setTripId(c.getString(1));
                singlePing.setLatitude(c.getString(2));
                singlePing.setLongitude(c.getString(3));
                singlePing.setDateTime(c.getString(4));
                singlePing.setTransId(c.getString(5));
                singlePing.setBatteryLevel(c.getString(6));
                singlePing.setHeading(c.getString(7));
                singlePing.setHorizontalAccuracy(c.getString(8));
                singlePing.setOperator(c.getString(9));
                singlePing.setSignal(c.getString(10));
                singlePing.setSpeed(c.getString(11));
                singlePing.setVericalAccuracy(c.getString(12));
                singlePing.setPingState(c.getInt(13));
                singlePing.setPingTime(c.getString(14));
                singlePing.setRecordingInterval(c.getInt(15));
                singlePing.setBatchId(c.getString(16));
                perfAlerts.add(singlePing);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return perfAlerts;
    }

    /**
     * Tags each listed ping, by row _id, with the same transaction id and batch id in one
     * transaction, so a partial failure leaves none of them tagged.
     */
    public void setPendingPerfPingTransaction(List<SinglePing> pendingPings, String perfTripId, String transId, String batchId) {
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            for (SinglePing singlePing : pendingPings) {
                ContentValues values = new ContentValues();
                values.put("trans_id", transId);
                values.put("batch_id", batchId);
                db.update("performance_ping", values, "_id = " + singlePing.get_id(), null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to update transaction and batch of pings as submitted with trip id " + perfTripId + ". Cause: ", e);
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the same transmission_status on each listed ping by row _id, atomically. The list must
     * not be null, because its size is read before the try block.
     */
    public void markPendingPerfPingsAs(List<SinglePing> pendingPings, String perfTripId, String status) {
        Log.d(TAG, "Marking " + pendingPings.size() + " pending performance ping(s) as submitted with trip id " + perfTripId);
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            for (int i = 0; i < pendingPings.size(); i++) {
                SinglePing ping = pendingPings.get(i);
                ContentValues values = new ContentValues();
                values.put("transmission_status", status);
                db.update("performance_ping", values, "_id = " + ping.get_id(), null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to mark pending pings as submitted with trip id " + perfTripId  + ". Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates every performance ping that shares this transaction id at once, which is how a whole
     * sent group is confirmed or reset.
     */
    public void markPerfPingAs(String transactionId, String transmissionStatus) {
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues();
        values.put("transmission_status", transmissionStatus);
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            db.update("performance_ping", values, "trans_id = ?", new String[] {transactionId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first performance trip that is tracking or suspended, or null.
     */
    public PerformanceTrip getActivePerformanceTrip() {
        PerformanceTrip performanceTrip = getPerformanceTrip();
        return performanceTrip;
    }

    /**
     * Loads the first performance trip with status "tracking" or "suspended", whatever its user,
     * including both emergency number entries. It returns null when none exists or on error.
     */
    public PerformanceTrip getPerformanceTrip() {

        PerformanceTrip trip = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[]{
                    "_id",
                    "vessel_name",
                    "start_datetime",
                    "start_time",
                    "chrono_base",
                    "status",
                    "emergencynumber_emergency_text",
                    "emergencynumber_emergency_number",
                    "emergencynumber_assistive_text",
                    "emergencynumber_assistive_number",
                    "trip_id",
                    "user_id",
                    "trip_token",
                    "vessel_reference_id"
            };

            // Binding the two statuses as arguments keeps the clause fixed. Only these two states
            // count as a running trip.
            String stateClause = "status IN (?, ?)";

            cursor = db.query("performance_trip", selectCols, stateClause, new String[]{"tracking", "suspended"}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The factory takes, in this order, the row _id, vessel name, start datetime,
                // start_time in milliseconds, chrono_base and status.
                trip = PerformanceTrip.newInstance(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5));

                EmergencyNumberResponse emergencyNumberResponse = new EmergencyNumberResponse();
                emergencyNumberResponse.setText(cursor.getString(6));
                emergencyNumberResponse.setNumber(cursor.getString(7));
                emergencyNumberResponse.setType(EMERGENCY_SERVICE);
                EmergencyNumberResponse assistiveNumberResponse = new EmergencyNumberResponse();
                assistiveNumberResponse.setText(cursor.getString(8));
                assistiveNumberResponse.setNumber(cursor.getString(9));
                assistiveNumberResponse.setType(ASSISTIVE_SERVICE);
                List<EmergencyNumberResponse> emergencyNumbers = Arrays.asList(emergencyNumberResponse, assistiveNumberResponse);
                trip.setEmergencyNumbers(emergencyNumbers);
                trip.setTripId(cursor.getString(10));
                trip.setUserId(cursor.getString(11));
                trip.setTripToken(cursor.getString(12));
                trip.setVesselReferenceId(cursor.getString(13));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trip;
    }

    /**
     * Changes only a trip that is currently "tracking", so calling this twice does nothing the
     * second time.
     */
    public void suspendActivePerformanceTrip() {
        updatePerformanceTripStatus("tracking", "suspended");
    }

    /**
     * Changes only a trip that is currently "suspended". An already tracking trip is left as it
     * is.
     */
    public void resumeActivePerformanceTrip() {
        updatePerformanceTripStatus("suspended", "tracking");
    }

    /**
     * Conditional status change for the signed-in user's performance trips. Only rows in
     * ifFromStatus move to toStatus. Without a signed-in user nothing is written.
     */
    private void updatePerformanceTripStatus(String ifFromStatus, String toStatus) {
        User user = DelphinusApplication.getSignedInUser();

        String userId = null;

        if (user != null) {
            userId = user.getUserId();
        }
        SQLiteDatabase db = null;

        if (userId != null) {
            try {

                db = dbHelper.getWritableDatabase();

                db.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("status", toStatus);
                db.update("performance_trip", values, "status = ? and user_id = ?", new String[] {ifFromStatus, userId});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists summary fields of all the signed-in user's alert trips, oldest first by _id. The list
     * is empty without a user.
     */
    public List<Trip> getAllAlertTrips() {
        User user = DelphinusApplication.getSignedInUser();

        String userId = null;

        List<Trip> trips = new ArrayList<Trip>();
        if (user != null) {
            userId = user.getUserId();
        }

        if (userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                final String selectCols[] = new String[]{
                        "trip_id", "vessel_name",
                        "start_datetime", "end_datetime",
                        "status", "trip_token"
                };

                cursor = db.query("trip", selectCols, "user_id = ?", new String[] { userId },
                        null, null, "_id asc");

                while (cursor.moveToNext()) {
                    Trip trip = new Trip();
                    trip.setTripId(cursor.getString(0));
                    trip.setVesselName(cursor.getString(1));
                    trip.setStartDateTime(cursor.getString(2));
                    trip.setEndDateTime(cursor.getString(3));
                    trip.setStatus(cursor.getString(4));
                    trip.setTripToken(cursor.getString(5));
                    trips.add(trip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return trips;
    }


    /**
     * Lists the signed-in user's performance trips, oldest first, including end datetime and
     * fastest-segment indexes. The list is empty without a user.
     */
    public List<PerformanceTrip> getAllPerformanceTrips() {
        User user = DelphinusApplication.getSignedInUser();

        String userId = null;

        List<PerformanceTrip> trips = new ArrayList<PerformanceTrip>();
        if (user != null) {
            userId = user.getUserId();
        }

        if (userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                final String selectCols[] = new String[]{
                        "_id", "vessel_name",
                        "start_datetime", "end_datetime",
                        "status", "fastest_one_min_idx",
                        "fastest_five_min_idx", "trip_id",
                        "trip_token"
                };

                cursor = db.query("performance_trip", selectCols, "user_id = ?", new String[] { userId },
                        null, null, "_id asc");

                while (cursor.moveToNext()) {
                    // The seven-argument factory takes _id, vessel name, start, end, status and
                    // the one-minute and five-minute indexes, all as text, in that order.
                    PerformanceTrip trip = PerformanceTrip.newInstance(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    trip.setTripId(cursor.getString(7));
                    trip.setTripToken(cursor.getString(8));
                    trips.add(trip);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return trips;
    }


    /**
     * Lists performance trips of any user whose status is one of the given values, oldest first.
     * The clause has exactly two placeholders, so callers are expected to pass two statuses; to
     * match a single status, pass it twice.
     */
    public List<PerformanceTrip> getAllPerformanceTripsMatchingStatus(String... status) {
        List<PerformanceTrip> performanceTrips = new ArrayList<PerformanceTrip>();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[]{
                    "_id",
                    "user_id",
                    "vessel_name",
                    "vessel_reference_id",
                    "start_datetime",
                    "client_version",
                    "trans_id",
                    "trip_id",
                    "trip_token"
            };

            String whereClause = "status IN (?, ?)";

            c = db.query("performance_trip", selectCols, whereClause, status, null, null, "_id asc");

            while (c.moveToNext()) {
                PerformanceTrip performanceTrip = PerformanceTrip.newInstance();
                performanceTrip.set_id(c.getString(0));
                performanceTrip.setUserId(c.getString(1));
                performanceTrip.setVesselName(c.getString(2));
                performanceTrip.setVesselReferenceId(c.getString(3));
                performanceTrip.setStartDateTime(c.getString(4));
                performanceTrip.setClientVersion(c.getString(5));
                performanceTrip.setTransId(c.getString(6));
                performanceTrip.setTripId(c.getString(7));
                performanceTrip.setTripToken(c.getString(8));
                performanceTrips.add(performanceTrip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return performanceTrips;
    }

    /**
     * Loads a performance trip by its server trip id, including end times and fastest-segment
     * indexes. The id passed in is given to the factory rather than read from the row. It returns
     * null when there is no match.
     */
    public PerformanceTrip getPerformanceTrip(String perfTripId) {

        PerformanceTrip trip = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            final String selectCols[] = new String[]{
                    "_id",
                    "vessel_name",
                    "start_datetime",
                    "end_datetime",
                    "fastest_one_min_idx",
                    "fastest_five_min_idx",
                    "start_time",
                    "end_time",
                    "trip_token"
            };

            cursor = db.query("performance_trip", selectCols, "trip_id = ?", new String[]{perfTripId}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                trip = PerformanceTrip.newInstance(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getString(8), perfTripId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trip;
    }

    /**
     * Queries all pings of one trip from either ping table in insertion order and passes the open
     * cursor to the callback. The cursor is closed as soon as map returns, so the callback must
     * finish its reads inside map. Exceptions from the query or from the callback are only logged.
     */
    private void getAllPerformanceTripPings(String _id, String pingTableName, ICursorCallback callback, SQLiteDatabase transactionalDb) {
        Cursor cursor = null;

        try {
            // A caller-supplied handle keeps reads on the same writable connection that the
            // callback then writes through. Otherwise a readable database is opened.
            SQLiteDatabase db = transactionalDb != null ? transactionalDb : dbHelper.getReadableDatabase();

            final String selectCols[];

            // The "ping" projection stops at ping_time. Only performance_ping rows add
            // recording_frequency, trans_id and batch_id, at indexes 19 to 21.
            if ("ping".equals(pingTableName)) {
                selectCols = new String[] {
                        "lat",
                        "long",
                        "datetime",
                        "horiz_acc",
                        "signal",
                        "speed",
                        "heading",
                        "battery_level",
                        "vert_acc",
                        "average_speed",
                        "final_bearing",
                        "is_fastest",
                        "time",
                        "lat_double",
                        "long_double",
                        "dist",
                        "time_since",
                        "ping_state",
                        "ping_time"
                };
            } else {
                selectCols = new String[] {
                        "lat",
                        "long",
                        "datetime",
                        "horiz_acc",
                        "signal",
                        "speed",
                        "heading",
                        "battery_level",
                        "vert_acc",
                        "average_speed",
                        "final_bearing",
                        "is_fastest",
                        "time",
                        "lat_double",
                        "long_double",
                        "dist",
                        "time_since",
                        "ping_state",
                        "ping_time",
                        "recording_frequency",
                        "trans_id",
                        "batch_id"
                };
            }

            // The link column follows the same rule as getCurrentFastestPing and
            // getLastPerfPingData. Sorting by _id gives the order in which the pings were logged.
            String selection = ("ping".equals(pingTableName) ? "trip_ref_id" : "trip_id") + " = ? ORDER BY _id ASC";
            cursor = db.query(pingTableName, selectCols, selection,
                    new String[] { _id }, null, null, null);

            callback.map(cursor);

        } catch (Exception e) {
            Log.w(TAG, "Failed to get performance ping information. Cause: " + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps every performance ping of a trip, identified by the performance_trip row _id, into
     * SinglePing objects in logging order. It returns an empty list when there are none or the
     * query fails.
     */
    public List<SinglePing> getAllPerformanceTripPings(String _id) {
        final List<SinglePing> tripPings = new ArrayList<SinglePing>();

        getAllPerformanceTripPings(_id, "performance_ping", new ICursorCallback() {
            @Override
            public void map(Cursor cursor) {
                while (cursor.moveToNext()) {
                    SinglePing singlePing = new SinglePing();
                    singlePing.setLatitude(cursor.getString(0));
                    singlePing.setLongitude(cursor.getString(1));
                    singlePing.setDateTime(cursor.getString(2));
                    singlePing.setHorizontalAccuracy(cursor.getString(3));
                    singlePing.setSignal(cursor.getString(4));
                    singlePing.setSpeed(cursor.getString(5));
                    singlePing.setHeading(cursor.getString(6));
                    singlePing.setBatteryLevel(cursor.getString(7));
                    singlePing.setVericalAccuracy(cursor.getString(8));
                    singlePing.setAverageSpeed(cursor.getString(9));
                    singlePing.setFinalBearing(cursor.getFloat(10));
                    singlePing.setIsFastest(cursor.getInt(11));
                    singlePing.setTime(cursor.getLong(12));
                    singlePing.setLatitudeDouble(cursor.getDouble(13));
                    singlePing.setLongitudeDouble(cursor.getDouble(14));
                    singlePing.setDistanceFromLastPing(cursor.getFloat(15));
                    singlePing.setTimeSinceLastPing(cursor.getLong(16));
                    singlePing.setPingState(cursor.getInt(17));
                    singlePing.setPingTime(cursor.getString(18));
                    singlePing.setRecordingInterval(cursor.getInt(19));
                    singlePing.setTransId(cursor.getString(20));
                    singlePing.setBatchId(cursor.getString(21));
                    tripPings.add(singlePing);
                }
            }
        }, null);

        return tripPings;
    }

    /**
     * Inserts a new performance trip with status "tracking" after trimming the user's archive, all
     * in one transaction. It returns the new row id, or -1 on failure, in which case the
     * housekeeping deletions roll back as well.
     */
    public long startPerformanceTrip(PerformanceTrip trip) {
        long rowId = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            // As in startTrip, the new trip is not yet counted, so at most 20 trips remain after
            // the insert.
            performHouseKeeping(db, trip.getUserId());

            Log.d(TAG, "Creating Performance trip.");

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(trip.getStartDateTime()).getTime());
            // "tracking" is one of the two statuses getPerformanceTrip treats as running, so this
            // trip becomes the current one.
            values.put("status", "tracking");
            values.put("vessel_name", trip.getVesselName());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("trans_id", trip.getTransId());
            values.put("chrono_base", trip.getChronoBase());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("trip_token", trip.getTripToken());
            values.put("client_version", trip.getClientVersion());
            if (trip.getEmergencyNumbers() != null ) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }

            rowId = db.insert("performance_trip", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Performance trip " + trip.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    /**
     * Inserts a finished or restored performance trip with its own status and end time, without
     * housekeeping. It returns the row id, or -1. The end datetime must parse into a Date for
     * end_time.
     */
    public long createPerformanceTrip(PerformanceTrip trip) {
        long rowId = -1;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            Log.d(TAG, "Inserting Performance trip.");

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(trip.getStartDateTime()).getTime());
            values.put("end_datetime", trip.getEndDateTime());
            values.put("end_time", DateTimeFormatter.parse(trip.getEndDateTime()).getTime());
            values.put("status", trip.getStatus());
            values.put("vessel_name", trip.getVesselName());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("trans_id", trip.getTransId());
            values.put("chrono_base", trip.getChronoBase());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("trip_token", trip.getTripToken());
            values.put("client_version", trip.getClientVersion());
            if (trip.getEmergencyNumbers() != null ) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }

            rowId = db.insert("performance_trip", null, values);
            db.setTransactionSuccessful();
            Log.d(TAG, "Performance trip " + trip.toString() + " inserted.");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rowId;
    }

    /**
     * Housekeeping deletion of a performance trip: pings first, then the trip row, both by row
     * _id, in a nested transaction. Unlike purgePerformanceTrip, it leaves no pending_purged_trip
     * record.
     */
    private void executePerformanceTripDataPurge(SQLiteDatabase db, int systemId) {
        Log.d(TAG, "Deleting performance trip with system id: " + systemId);
        db.beginTransaction();
        try {
            String tripRefId = String.valueOf(systemId);

            // performance_ping.trip_id holds the trip's row _id, so the system id, converted to
            // text, is the link value.
            int rowsEffected = db.delete("performance_ping", "trip_id=?", new String[] { tripRefId });
            Log.d(TAG, "Associated ping data for " + systemId + " deleted[" + rowsEffected + "]");
            rowsEffected = db.delete("performance_trip", "_id = " + systemId, null);
            Log.d(TAG, "Trip " + systemId + " deleted[" + rowsEffected + "]");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets any status on a performance trip by row _id.
     */
    public void markPerformanceTripWithStatus(String id, String status) {
        Log.d(TAG, "Marking performance trip with status " + status);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("performance_trip", values, "_id = ?", new String[] {id});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark performance trip as upload complete. Cause: " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes a performance trip and its pings by row _id in its own transaction. When a server
     * trip id is known, it adds a pending_purged_trip row with status "pending_close".
     * getPendingPurgedTrips later reports that row, and markPendingPurgedAsClose retires it.
     */
    private void purgePerformanceTrip(String systemId, String tripId, String userId, SQLiteDatabase db) {
        Log.d(TAG, "Deleting performance trip with system id: " + systemId);
        try {
            db.beginTransaction();
            String tripRefId = String.valueOf(systemId);

            int rowsEffected = db.delete("performance_ping", "trip_id=?", new String[] { tripRefId });
            Log.d(TAG, "Associated ping data for " + systemId + " deleted[" + rowsEffected + "]");
            rowsEffected = db.delete("performance_trip", "_id = " + systemId, null);
            Log.d(TAG, "Trip " + systemId + " deleted[" + rowsEffected + "]");
            // Without a server trip id, no pending_purged_trip row is written.
            if (tripId != null) {
                ContentValues values = new ContentValues();
                values.put("trip_id", tripId);
                values.put("user_id", userId);
                values.put("status", "pending_close");
                db.insert("pending_purged_trip", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the pending_purged_trip records for a trip id, which removes them from
     * getPendingPurgedTrips.
     */
    public void markPendingPurgedAsClose(String tripId) {
        Log.d(TAG, "Marking pending purged as closed.");
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", "closed");
            db.update("pending_purged_trip", values, "trip_id = ?", new String[] { tripId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark purged performance trip as closed. Cause: " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one event, already serialised to text by the caller, to event_log.
     */
    public void saveLoggableEvent(String jsonEvent) {
        SQLiteDatabase db = null;
        try {
            Log.d(TAG, "Saving loggable event: " + jsonEvent);
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("event", jsonEvent);

            db.insert("event_log", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to save event: " + jsonEvent + ". Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every stored event keyed by row _id. Because of select *, this assumes column 0 is
     * _id and column 1 is the event text. It returns null if the query fails before the map
     * exists.
     */
    public HashMap<Integer, String> getAllEvents() {
        HashMap<Integer, String> events = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from event_log";
            c = db.rawQuery(query, null);
            events = new HashMap<Integer, String>(c.getCount());
            while (c.moveToNext()) {
                // Row ids are unique, so no entry is overwritten.
                events.put(c.getInt(0), c.getString(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get events. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return events;
    }

    /**
     * Deletes events by row id, for example after they have been sent, in one statement and one
     * transaction.
     */
    public void deleteEvents(List<Integer> eventsToDelete) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            StringBuilder whereClause = new StringBuilder("_id IN (");

            // Ids are appended with ", " between them but not after the last. Example: [3, 7, 9]
            // builds "_id IN (3, 7, 9)". The values are integers, so concatenating them cannot
            // change the clause.
            for (int i = 0; i < eventsToDelete.size(); i++) {
                whereClause.append(String.valueOf(eventsToDelete.get(i)));

                if (i != eventsToDelete.size() - 1) {
                    whereClause.append(", ");
                }
            }

            whereClause.append(")");

            db.delete("event_log", whereClause.toString(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to delete events. Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the distinct batch ids for a trip whose group_batch rows are not yet marked.
     * tripRefId is the value createBatchesForPerfTrip stored in group_batch.trip_ref_id.
     */
    public List<String> getGroupBatchEntryFor(String tripRefId) {
        List<String> batchIds = new ArrayList<String>();
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String query = "select distinct(batch_id) from group_batch where transmission_status is null and trip_ref_id = ?";

            c = db.rawQuery(query, new String[] { tripRefId });

            while (c.moveToNext()) {
                batchIds.add(c.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get group batch entry for " + tripRefId + ". Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return batchIds;
    }

    /**
     * Splits a performance trip's pings that have no transmission status into batches of at most
     * MAX_CHUNK_SIZE, each named by a random UUID. Each ping is recorded in group_batch and gets
     * the batch_id on its own row, all in one transaction. It then returns every unfinished batch
     * id for the trip, including batches from earlier calls.
     */
    public List<String> createBatchesForPerfTrip(String perfTripId) {
        String query = "transmission_status IS NULL and trip_id = ?";
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            final String selectCols[] = new String[]{
                    "_id"
            };

            c = db.query("performance_ping", selectCols, query, new String[] { perfTripId },
                    null, null, null);

            // The count is taken before the writes begin and decides between one batch and
            // several.
            int numPings = c.getCount();

            db.beginTransaction();

            String activeBatch = null;
            int count = 0;

            // With zero pings a UUID is still generated, but no rows are written, so no new batch
            // appears in the result.
            if (numPings <= MAX_CHUNK_SIZE) {
                activeBatch = UUID.randomUUID().toString();
                while (c.moveToNext()) {
                    int pingId = c.getInt(0);
                    ContentValues groupBatchValues = new ContentValues();
                    groupBatchValues.put("trip_ref_id", perfTripId);
                    groupBatchValues.put("ping_ref_id", pingId);
                    groupBatchValues.put("batch_id", activeBatch);
                    db.insert("group_batch", null, groupBatchValues);

                    ContentValues values = new ContentValues(1);
                    values.put("batch_id", activeBatch);
                    db.update("performance_ping", values, "_id = ?", new String[] { String.valueOf(pingId) });
                }
            } else {
                // Start a new batch every MAX_CHUNK_SIZE pings
                while (c.moveToNext()) {
                    // When activeBatch is null the || short-circuits and count is not incremented,
                    // so the first ping starts batch one with count 1. With 1201 pings, pings 501
                    // and 1001 push count to 501 and start new batches, giving 500, 500 and 201.
                    if (activeBatch == null || ++count > MAX_CHUNK_SIZE) {
                        activeBatch = UUID.randomUUID().toString();
                        count = 1;
                    }
                    int pingId = c.getInt(0);
                    ContentValues groupBatchValues = new ContentValues(3);
                    groupBatchValues.put("trip_ref_id", perfTripId);
                    groupBatchValues.put("ping_ref_id", pingId);
                    groupBatchValues.put("batch_id", activeBatch);
                    db.insert("group_batch", null, groupBatchValues);

                    ContentValues values = new ContentValues(1);
                    values.put("batch_id", activeBatch);
                    db.update("performance_ping", values, "_id = ?", new String[] { String.valueOf(pingId) });
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to create batches for perf trip. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs after the finally block has committed or rolled back, so it reads the batches
        // as stored. If batching failed, the result contains only earlier batches.
        return getGroupBatchEntryFor(perfTripId);
    }

    /**
     * Marks every group_batch row of a batch "upload_complete", which drops the batch from
     * getGroupBatchEntryFor. The ping rows themselves are not changed.
     */
    public void markBatchAsUploadComplete(String batchId) {
            Log.d(TAG, "Marking batch " + batchId + " as upload complete.");
            SQLiteDatabase db = null;
            try {

                db = dbHelper.getWritableDatabase();

                db.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("transmission_status", "upload_complete");
                db.update("group_batch", values, "batch_id = ?", new String[] { batchId });

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w(TAG, "Failed to mark batch " + batchId + " as upload complete. Cause: " + e.getMessage());
            } finally {
                try {
                    if (db != null) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Value pair returned by getIdAndModeForTripId: a trip's row _id and which table it was found
     * in. The id is a boxed Long, so deleteTripFromDb checks it for null before unboxing.
     */
    public static class TripIdAndMode {
        private final Long id;
        private final TripMode mode;

        public TripIdAndMode(Long id, TripMode mode) {
            this.id = id;
            this.mode = mode;
        }

        public Long getId() {
            return id;
        }

        public TripMode getMode() {
            return mode;
        }
    }

    /**
     * Stores received broadcasts that are not yet present by message_id, all in one transaction.
     * Repeats, including repeats within the same list, are skipped because earlier inserts are
     * visible to later lookups inside the transaction. Each broadcast must have a non-null
     * message. The center is optional.
     */
    public void saveBroadcasts(List<JalmeRiaBroadcast> jalmeRiaBroadcasts) {
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            for (int i = 0; i < jalmeRiaBroadcasts.size(); i++) {
                JalmeRiaBroadcast jalmeRiaBroadcast = jalmeRiaBroadcasts.get(i);
                Cursor c = db.query("message_centre", new String[] { "_id" },
                        "message_id = ?", new String[] { jalmeRiaBroadcast.get_id() }, null, null, null);

                // The lookup cursor is closed before the insert, so one cursor per broadcast is
                // never left open across the loop.
                boolean broadcastAlreadyStored = c.moveToFirst();
                c.close();
                if (!broadcastAlreadyStored) {
                    ContentValues values = new ContentValues();
                    values.put("message_id", jalmeRiaBroadcast.get_id());
                    values.put("created_datetime", jalmeRiaBroadcast.getCreatedDateTime());
                    values.put("title", jalmeRiaBroadcast.getTitle());
                    // A null message object throws here and rolls back every broadcast in the
                    // list.
                    values.put("message", jalmeRiaBroadcast.getMessage().getMessage());
                    if (jalmeRiaBroadcast.getCenter() != null) {
                        values.put("radius", jalmeRiaBroadcast.getCenter().getRadius());
                        values.put("lat", jalmeRiaBroadcast.getCenter().getLatitude());
                        values.put("long", jalmeRiaBroadcast.getCenter().getLongitude());
                    }
                    values.put("disabled", false);
                    values.put("offered", false);
                    // The epoch milliseconds of the creation time feed the max(timestamp) queries
                    // in getLatestStoredBroadcast and getLatestNotOfferedBroadcast.
                    values.put("timestamp", DateTimeFormatter.parse(jalmeRiaBroadcast.getCreatedDateTime()).getTime());

                    db.insert("message_centre", null, values);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to save safetrxbroadcasts: " + jalmeRiaBroadcasts + ". Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the newest stored broadcast timestamp in epoch milliseconds. It returns 0 for an
     * empty table, because max gives NULL and getLong reads NULL as 0, and also 0 on error.
     */
    public Long getLatestStoredBroadcast() {
        Long epoch = 0L;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select max(timestamp) from message_centre";
            c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                epoch = c.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get events. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return epoch;
    }

    /**
     * Returns the newest broadcast only if it has not been offered. If the newest was already
     * offered, null is returned even when older unoffered broadcasts exist. disabled is not
     * checked.
     */
    public JalmeRiaBroadcast getLatestNotOfferedBroadcast() {
        Cursor c = null;
        JalmeRiaBroadcast jalmeRiaBroadcast= null;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // offered was stored through a boolean in ContentValues, which SQLite holds as 0 or 1,
            // so false compares equal to 0.
            String query = "select * from message_centre where timestamp = (select max(timestamp) from message_centre) and offered = 0";
            c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                jalmeRiaBroadcast = new JalmeRiaBroadcast();
                // select * makes these indexes depend on the table layout: 1 message_id, 2 created
                // datetime, 3 title, 4 message, then radius, latitude and longitude at 5 to 7.
                // Missing center columns read as 0.0.
                jalmeRiaBroadcast.set_id(c.getString(1));
                jalmeRiaBroadcast.setCreatedDateTime(c.getString(2));
                jalmeRiaBroadcast.setTitle(c.getString(3));
                MessageCentreMessage message = new MessageCentreMessage();
                message.setMessage(c.getString(4));
                jalmeRiaBroadcast.setMessage(message);
                Center center = new Center();
                center.setRadius(c.getDouble(5));
                center.setLatitude(c.getDouble(6));
                center.setLongitude(c.getDouble(7));
                jalmeRiaBroadcast.setCenter(center);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get events. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jalmeRiaBroadcast;
    }

    /**
     * Hides a broadcast by setting disabled rather than removing the row, so saveBroadcasts still
     * finds its message_id and does not store it again.
     */
    public void deleteBroadcast(String messageId) {
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("disabled", true);
            db.update("message_centre", values, "message_id = ?", new String[] { messageId });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to delete events. Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists all broadcasts not disabled, using the same column layout as
     * getLatestNotOfferedBroadcast. It returns null if the query fails before the list is created.
     */
    public List<JalmeRiaBroadcast> getBroadcasts() {
        List<JalmeRiaBroadcast> broadcasts = null;
        Cursor c = null;
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String query = "select * from message_centre where disabled = 0";
            c = db.rawQuery(query, null);
            broadcasts = new ArrayList<JalmeRiaBroadcast>(c.getCount());
            while (c.moveToNext()) {
                JalmeRiaBroadcast jalmeRiaBroadcast = new JalmeRiaBroadcast();
                jalmeRiaBroadcast.set_id(c.getString(1));
                jalmeRiaBroadcast.setCreatedDateTime(c.getString(2));
                jalmeRiaBroadcast.setTitle(c.getString(3));
                MessageCentreMessage message = new MessageCentreMessage();
                message.setMessage(c.getString(4));
                jalmeRiaBroadcast.setMessage(message);
                Center center = new Center();
                center.setRadius(c.getDouble(5));
                center.setLatitude(c.getDouble(6));
                center.setLongitude(c.getDouble(7));
                jalmeRiaBroadcast.setCenter(center);
                broadcasts.add(jalmeRiaBroadcast);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get events. Cause: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return broadcasts;
    }

    /**
     * Delegates to the shared helper, so the drop affects every TripDAO instance.
     */
    public void dropDatabase(Context activityContext) {
        dbHelper.dropDatabase(activityContext);
    }

    /**
     * Setting offered to true means getLatestNotOfferedBroadcast no longer returns this broadcast,
     * even while it is still the newest.
     */
    public void markBroadcastAsOffered(String messageId) {
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("offered", true);
            db.update("message_centre", values, "message_id = ?", new String[] { messageId });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w(TAG, "Failed to delete events. Cause: " + e.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
