package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data object to represent a trip plan
 */
public class Trip {

    /**
     * These three are protected, unlike the other fields, so subclasses can read them directly.
     */
    protected String _id;
    protected String tripId;
    protected String clientVersion;
    private String lastUpdated;

    private String startDateTime;
    private String completionDateTime;
    private List<ETA> etas;
    
    /**
     * In SAILING mode this is converted without a null check, unlike waypoints and
     * destinationPoints.
     */
    private TripPoint startPoint;
    private List<TripPoint> waypoints;
    private List<TripPoint> destinationPoints;
    
    private String vesselName;
    private String vesselReferenceId;
    
    /**
     * Counts are held as ints here but reach the domain Trip as decimal strings.
     */
    private int adultSouls;
    private int childSouls;
    
    private TripStatus status;
    private String userId;
    private String activity;
    private ClientDevice clientDevice;
    private TripMode mode;
    private VesselChecklist vesselChecklist;
    private String token;
    
    public String get_id() {
        return _id;
    }

    public void set_id(final String _id) {
        this._id = _id;
    }
    
    public String getTripId() {
		return tripId;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(final String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(final String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getCompletionDateTime() {
        return completionDateTime;
    }

    public void setCompletionDateTime(final String completionDateTime) {
        this.completionDateTime = completionDateTime;
    }

    public List<ETA> getEtas() {
        return etas;
    }

    public void setEtas(final List<ETA> etas) {
        this.etas = etas;
    }
  
    public TripPoint getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(TripPoint startPoint) {
		this.startPoint = startPoint;
	}

	public List<TripPoint> getWaypoints() {
		return waypoints;
	}

	public void setWaypoints(List<TripPoint> waypoints) {
		this.waypoints = waypoints;
	}

	public List<TripPoint> getDestinationPoints() {
		return destinationPoints;
	}

	public void setDestinationPoints(List<TripPoint> destinationPoints) {
		this.destinationPoints = destinationPoints;
	}

	public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(final String vesselName) {
        this.vesselName = vesselName;
    }

    public String getVesselReferenceId() {
        return vesselReferenceId;
    }

    public void setVesselReferenceId(final String vesselReferenceId) {
        this.vesselReferenceId = vesselReferenceId;
    }

    public int getAdultSouls() {
        return adultSouls;
    }

    public void setAdultSouls(final int adultSouls) {
        this.adultSouls = adultSouls;
    }

    public int getChildSouls() {
        return childSouls;
    }

    public void setChildSouls(final int childSouls) {
        this.childSouls = childSouls;
    }

    public TripStatus getStatus() {
        return status;
    }

    public void setStatus(final TripStatus status) {
        this.status = status;
    }
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(final String activity) {
        this.activity = activity;
    }

    public ClientDevice getClientDevice() {
        return clientDevice;
    }

    public void setClientDevice(final ClientDevice clientDevice) {
        this.clientDevice = clientDevice;
    }
    
    public TripMode getMode() {
		return mode;
	}

	public void setMode(TripMode mode) {
		this.mode = mode;
	}
	
    public VesselChecklist getVesselChecklist() {
		return vesselChecklist;
	}

	public void setVesselChecklist(VesselChecklist vesselChecklist) {
		this.vesselChecklist = vesselChecklist;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
    public BaseTrip toDomainTrip() {
    	// Preconditions: mode and status must be non-null, since the mode switch and
    	// status.getStatus() fail on null. In SAILING mode startPoint must be non-null too.
    	final BaseTrip results;

    	// Trip Mode
        if (mode == TripMode.SAILING) {
        	// Only SAILING takes this branch. PERFORMANCE and every other value build a
        	// PerformanceTrip.
        	results = new ie.velvinor.delphinus.domain.Trip();
        	final ie.velvinor.delphinus.domain.Trip domainTrip = (ie.velvinor.delphinus.domain.Trip) results;
        	
       		// A missing activity becomes the type "NO_ACTIVITY", so the domain trip always gets a
       		// non-null type.
       		if (activity == null) {
                domainTrip.setType("NO_ACTIVITY");
            } else {
                domainTrip.setType(activity);
            }
            // Null ETA, waypoint or destination lists become empty domain lists rather than null,
            // because the helpers check for null before iterating.
            domainTrip.setEtas(convertETAsToDomain(etas));
            domainTrip.setStartPoint(startPoint.toDomainTripPoint());
            domainTrip.setWaypoints(convertTripPointsToDomain(waypoints));
            domainTrip.setDestinationPoints(convertTripPointsToDomain(destinationPoints));
            // For example, adultSouls 2 and childSouls 0 become "2" and "0".
            domainTrip.setAdultSouls(String.valueOf(adultSouls));
            domainTrip.setChildSouls(String.valueOf(childSouls));
            
            // The checklist is optional. When it is absent, the domain trip's checklist is left
            // unset.
            if (vesselChecklist != null) {
            	domainTrip.setChecklist(vesselChecklist.toVesselChecklistDomain());
            }
        } else {
        	results = PerformanceTrip.newInstance();
            final PerformanceTrip performanceTrip = (PerformanceTrip) results;
            // Times go through convertToMillis, so a missing or unparseable date gives 0 instead
            // of an exception.
            performanceTrip.setStartTime(convertToMillis(startDateTime));
            performanceTrip.setEndTime(convertToMillis(completionDateTime));
            performanceTrip.setClientVersion(clientVersion);
        }
        
        //Common
        results.set_id(_id);
		// These steps run for both subtypes after the branch, so only setters declared on BaseTrip
		// can be used from here on.
		results.setTripId(tripId);
		
		if (clientDevice != null) {
			results.setClientDevice(clientDevice.toDeviceDiagnostics());
		}
		
		results.setClientVersion(clientVersion);
		// The raw date strings are stored as well, so a PerformanceTrip holds both the text and
		// the millisecond values.
		results.setStartDateTime(startDateTime);
		results.setEndDateTime(completionDateTime);
		results.setVesselName(vesselName);
		results.setVesselReferenceId(vesselReferenceId);
		results.setStatus(status.getStatus());
		results.setUserId(userId);
		// The mode is converted again here, and this conversion rejects anything but PERFORMANCE
		// and SAILING with an IllegalStateException.
		results.setMode(convertTripModeToDomain(mode));
		results.setTripToken(token);
				
        return (results);
    }
    
	/**
	 * Parses with the formatter from DateTimeFormatter.getSimpleDateFormatter() and returns
	 * milliseconds since the epoch. A null input skips parsing and a ParseException is swallowed,
	 * so both cases return 0.
	 */
	private long convertToMillis(final String dataTime) {
		long milliseconds = 0;

		try {
			if (dataTime != null) {
				final Date date = DateTimeFormatter
						.getSimpleDateFormatter().parse(dataTime);
				milliseconds = date.getTime();
			}
		} catch (final ParseException e) {
			milliseconds = 0;
		}
		return (milliseconds);
	}

    
    private static List<ie.velvinor.delphinus.domain.ETA> convertETAsToDomain(final List<ETA> modelETAs) {
        final List<ie.velvinor.delphinus.domain.ETA> results = new ArrayList<>();
        if (modelETAs != null ){
        	for (final ETA modelETA : modelETAs) {
                // Each network ETA is rebuilt from its dateTime and createDateTime values, in list
                // order.
                results.add(new ie.velvinor.delphinus.domain.ETA(modelETA.getDateTime(), modelETA.getCreateDateTime()));
            }
        }
        return results;
    }
    
    private static List<ie.velvinor.delphinus.domain.TripPoint> convertTripPointsToDomain(final List<TripPoint> modelTripPoints) {
        final List<ie.velvinor.delphinus.domain.TripPoint> result = new ArrayList<>();
        if (modelTripPoints != null ){
        	for (final TripPoint modelTripPoint : modelTripPoints) {
                result.add(modelTripPoint.toDomainTripPoint());
            }
        }
        return result;
    }

    private static ie.velvinor.delphinus.domain.TripMode convertTripModeToDomain(final TripMode modelTripMode) {
        final ie.velvinor.delphinus.domain.TripMode mode;

        switch (modelTripMode) {
            case PERFORMANCE:
                mode = ie.velvinor.delphinus.domain.TripMode.PERFORMANCE;
                break;
            case SAILING:
                mode = ie.velvinor.delphinus.domain.TripMode.SAILING;
                break;
            // Any TripMode constant other than the two handled cases lands here and throws, so a
            // new constant needs its own case.
            default:
                throw new IllegalStateException("Trip mode must be either Sailing Plan or Tracking-Only");
        }

        return mode;
    }

	@Override
	public String toString() {
		return "Trip{_id='" + _id + "', tripId='" + tripId + "', clientVersion='" + clientVersion + "', lastUpdated='"
				+ lastUpdated + "', startDateTime='" + startDateTime + "', completionDateTime='" + completionDateTime
				+ "', etas=" + etas + ", startPoint=" + startPoint + ", waypoints=" + waypoints + ", destinationPoints="
				+ destinationPoints + ", vesselName='" + vesselName + "', vesselReferenceId='" + vesselReferenceId
				+ "', adultSouls=" + adultSouls + ", childSouls=" + childSouls + ", status='" + status + "', userId='"
				+ userId + "', activity='" + activity + "', clientDevice=" + clientDevice + ", mode=" + mode
				+ ", vesselChecklist=" + vesselChecklist + ", token='" + token + "'}";
	}

    
}
