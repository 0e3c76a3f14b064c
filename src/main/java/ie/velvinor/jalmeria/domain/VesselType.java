package ie.velvinor.jalmeria.domain;

import java.util.List;

/**
 * A kind of vessel and the activities a trip with it can have.
 */
public class VesselType {

	private String type;
	private List<Activity> activities;

	public String getType() {
		return type;
	}

	public List<Activity> getActivities() {
		return activities;
	}
}
