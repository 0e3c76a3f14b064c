/*
 * Holds three sets of call details (primary emergency, secondary emergency and assistance), each a
 * title, message and dialled number. fromResources fills every set from Android string resources:
 * land strings for the primary set and water strings for the secondary set. hasActiveNumbers then
 * tells callers whether there is anything worth dialling.
 */
package ie.velvinor.jalmeria.model;

import android.content.Context;

import jalmeria.R;

public class EmergencyCallDetails {
	
	/**
	 * Assistance call details, filled from the assistance_* string resources.
	 */
	private String assistanceCallMessage;
	private String assistanceCallNumber;
	private String assistanceCallTitle;
	
	public String getAssistanceCallMessage() {
		return assistanceCallMessage;
	}

	public void setAssistanceCallMessage(String assistanceCallMessage) {
		this.assistanceCallMessage = assistanceCallMessage;
	}

	public String getAssistanceCallNumber() {
		return assistanceCallNumber;
	}

	public void setAssistanceCallNumber(String assistanceCallNumber) {
		this.assistanceCallNumber = assistanceCallNumber;
	}

	public String getAssistanceCallTitle() {
		return assistanceCallTitle;
	}

	public void setAssistanceCallTitle(String assistanceCallTitle) {
		this.assistanceCallTitle = assistanceCallTitle;
	}

	public String getEmergencyCallMessage() {
		return emergencyCallMessage;
	}

	public void setEmergencyCallMessage(String emergencyCallMessage) {
		this.emergencyCallMessage = emergencyCallMessage;
	}

	public String getEmergencyCallNumber() {
		return emergencyCallNumber;
	}

	public void setEmergencyCallNumber(String emergencyCallNumber) {
		this.emergencyCallNumber = emergencyCallNumber;
	}

	public String getEmergencyCallTitle() {
		return emergencyCallTitle;
	}

	public void setEmergencyCallTitle(String emergencyCallTitle) {
		this.emergencyCallTitle = emergencyCallTitle;
	}

	public String getSecondaryEmergencyCallNumber() {
		return secondaryEmergencyCallNumber;
	}

	public void setSecondaryEmergencyCallNumber(String secondaryEmergencyCallNumber) {
		this.secondaryEmergencyCallNumber = secondaryEmergencyCallNumber;
	}

	public String getSecondaryEmergencyCallMessage() {
		return secondaryEmergencyCallMessage;
	}

	public void setSecondaryEmergencyCallMessage(String secondaryEmergencyCallMessage) {
		this.secondaryEmergencyCallMessage = secondaryEmergencyCallMessage;
	}

	public String getSecondaryEmergencyCallTitle() {
		return secondaryEmergencyCallTitle;
	}

	public void setSecondaryEmergencyCallTitle(String secondaryEmergencyCallTitle) {
		this.secondaryEmergencyCallTitle = secondaryEmergencyCallTitle;
	}

	/**
	 * The primary emergency fields are declared after the accessors that use them. Java resolves
	 * instance fields anywhere in the class body, so this order has no effect.
	 */
	private String emergencyCallMessage;
	private String emergencyCallNumber;
	private String emergencyCallTitle;
	
	/**
	 * Secondary emergency details, filled from the water_* string resources. hasActiveNumbers
	 * ignores this number.
	 */
	private String secondaryEmergencyCallNumber;
	private String secondaryEmergencyCallMessage;
	private String secondaryEmergencyCallTitle;
	

	/**
	 * Return true if either emergency call or assistance call has a non null 
	 * active number.
	 * @return The check outcome.
	 */
	public boolean hasActiveNumbers() {
		// A number counts only if it is non-null and still has characters after trimming. For
		// example, " " trims to length 0 and is treated as absent. Only the primary and assistance
		// numbers are checked, so an object whose sole number is the secondary one returns false.
		if (((emergencyCallNumber != null) && (emergencyCallNumber.trim().length() > 0)) ||
			((assistanceCallNumber != null) && (assistanceCallNumber.trim().length() > 0))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Build Emergency Call details object from the android resources file.
	 * @param context The application context for obtaining resources.
	 * @return The Emergency Call Details.
	 */
	public static EmergencyCallDetails fromResources(Context context) {
		// Each field is read once from the current resources. An empty string resource therefore
		// yields "" rather than null, and hasActiveNumbers treats that as inactive.
		EmergencyCallDetails ecd = new EmergencyCallDetails();
		ecd.setEmergencyCallTitle(context.getString(R.string.land_emergencycall_title));
		ecd.setEmergencyCallMessage(context.getString(R.string.land_emergencycall_message));
		ecd.setEmergencyCallNumber(context.getString(R.string.land_emergencycall_number));
		ecd.setSecondaryEmergencyCallTitle(context.getString(R.string.water_emergencycall_title));
		ecd.setSecondaryEmergencyCallMessage(context.getString(R.string.water_emergencycall_message));
		ecd.setSecondaryEmergencyCallNumber(context.getString(R.string.water_emergencycall_number));
		ecd.setAssistanceCallTitle(context.getString(R.string.assistance_title));
		ecd.setAssistanceCallMessage(context.getString(R.string.assistance_message));
		ecd.setAssistanceCallNumber(context.getString(R.string.assistance_number));
		return ecd;
	}

}
