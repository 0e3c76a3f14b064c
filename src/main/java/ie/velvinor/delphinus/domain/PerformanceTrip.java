/*
 * Holds a trip in performance mode on top of BaseTrip: a status, a transaction id, the fastest
 * one- and five-minute indexes as strings, a chronometer base and start and end times. The
 * constructor is private, so instances come only from the newInstance factories. Each factory
 * fills a different subset of fields and leaves the rest null or zero. Only the first factory sets
 * a user id, a transId and a start date-time of now. chronoBase can be set only by the first and
 * last factories, since setChronoBase is private.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.UUID;

public class PerformanceTrip extends BaseTrip {

  private String status;

  private String fastestOneMinIndexes;
  private String fastestFiveMinIndexes;
  private String transId;

  private long chronoBase;
  private long startTime;
  private long endTime;

  private PerformanceTrip() {
  }

  @Override
  public String getStatus() {
	return status;
  }  
  
  public void setFastestFiveMinIndexes(String fastestFiveMinIndexes) {
	this.fastestFiveMinIndexes = fastestFiveMinIndexes;
  }
  
  public void setFastestOneMinIndexes(String fastestOneMinIndexes) {
	this.fastestOneMinIndexes = fastestOneMinIndexes;
  }
  
  @Override
  public void setStatus(String status) {
	this.status = status;
  }
  
  public String getFastestOneMinIndexes() {
	return fastestOneMinIndexes;
  }
  
  public String getFastestFiveMinIndexes() {
	return fastestFiveMinIndexes;
  }
  
  private void setChronoBase(long cb) {
	this.chronoBase = cb;  
  }

  public long getChronoBase() {
	return this.chronoBase;  
  }
  
  public void setTransId(String t) {
	this.transId = t;  
  }
  
  public String getTransId() {
	return this.transId;  
  }
  
  public void setStartTime(long sT) {
	this.startTime = sT;  
  }
  
  public long getStartTime() {
	return this.startTime;  
  }
  
  public long getEndTime() {
	return endTime;
  }

  public void setEndTime(long endTime) {
	this.endTime = endTime;
  }

  /**
   * Starts a new trip with status IN_PROGRESS, a start time of now and a random transId. It reads
   * the user id from DelphinusApplication.getSignedInUser(), so a user has to be available.
   */
  public static PerformanceTrip newInstance(String tripId,
                                            String vesselName, String vesselReferenceId,
                                            String clientVersion, long chronoBase, String tripToken) {
    final PerformanceTrip t = new PerformanceTrip();
    t.setTripId(tripId);
    t.setUserId(DelphinusApplication.getSignedInUser().getUserId());
    t.setStartDateTime(DateTimeFormatter.formatNow());
    t.setStatus("IN_PROGRESS");
    t.setClientVersion(clientVersion);
    t.setVesselName(vesselName);
    t.setVesselReferenceId(vesselReferenceId);
    // Each call draws a new random UUID as the trip's transId.
    t.setTransId(UUID.randomUUID().toString());
    t.setChronoBase(chronoBase);
    t.setTripToken(tripToken);
    return t;
  }

  /**
   * Rebuilds a stored trip. id goes to _id and tripId to the trip id, kept apart. Status, user id,
   * transId and chronoBase are not set.
   */
  public static PerformanceTrip newInstance(String id, String vesselName, String start, String end,
          String fastestOneMinIndexes, String fastestFiveMinIndexes, long startTime, long endTime,
          String tripToken, String tripId) {
    final PerformanceTrip p = new PerformanceTrip();
    p.set_id(id);
    p.setVesselName(vesselName);
    p.setStartDateTime(start);
    p.setEndDateTime(end);
    p.setFastestOneMinIndexes(fastestOneMinIndexes);
    p.setFastestFiveMinIndexes(fastestFiveMinIndexes);
    p.setStartTime(startTime);
    p.setEndTime(endTime);
    p.setTripToken(tripToken);
    p.setTripId(tripId);
    return p;
  }

  /**
   * The parameter named tripId is stored through set_id, not setTripId, so the trip id stays
   * unset; start and end times stay 0.
   */
  public static PerformanceTrip newInstance(String tripId, String vesselName, String start, String end, String status, String fastestOneMinIndexes, String fastestFiveMinIndexes) {
    final PerformanceTrip p = new PerformanceTrip();
    p.set_id(tripId);
    p.setStartDateTime(start);
    p.setEndDateTime(end);
    p.setVesselName(vesselName);
    p.setStatus(status);
    p.setFastestOneMinIndexes(fastestOneMinIndexes);
    p.setFastestFiveMinIndexes(fastestFiveMinIndexes);
    return p;
  }

  /**
   * Returns a trip with all own fields null or zero to be filled through setters. chronoBase stays
   * 0 because its setter is private.
   */
  public static PerformanceTrip newInstance() {
    return new PerformanceTrip();
  }
  
  /**
   * tripId again goes to _id, and the mode parameter becomes the status. The end time and end
   * date-time are not set.
   */
  public static PerformanceTrip newInstance(String tripId, String vesselName, String dateTime, long time, long tbase, String mode) {
    final PerformanceTrip p = new PerformanceTrip();
    p.set_id(tripId);
    p.setVesselName(vesselName);
    p.setStartDateTime(dateTime);
    p.setStartTime(time);
    p.setChronoBase(tbase);
    p.setStatus(mode);
    return p;
  }
  

}
