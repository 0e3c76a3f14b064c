package ie.velvinor.delphinus.domain;

/**
 * Public fields with no logic. Every field starts at zero or null except
 * distanceFromLastPingMarkedForTransmission.
 */
public class PerfPingMetrics {

	// this class is a structure

	// cumulative distance
	public float cumulativeDistance = 0;
	public float initialBearing = 0;
	public float finalBearing = 0;
	public String averageSpeed = null;
	public int isFastest = 0;
	// timestamp of ping in ms
	public long pingTimeMs = 0;
	// distance between this ping's point and the previous one, so we have segment distance
	public float distanceFromLastPing = 0;
	public long timeSinceLastPing = 0;
	public float distanceFromLastPingMarkedForTransmission = -9999f;
}
