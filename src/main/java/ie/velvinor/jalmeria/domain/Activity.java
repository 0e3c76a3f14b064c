/*
 * Holds an id and a list of per-language descriptions, and looks up one description by exact
 * language code.
 */
package ie.velvinor.jalmeria.domain;

import java.util.List;

public class Activity {

	private String _id;
	private List<ActivityDescription> descriptions;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public List<ActivityDescription> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<ActivityDescription> descriptions) {
		this.descriptions = descriptions;
	}

	public String byLanguage(String locale) {
		String localeDescription = null;
		// Returns the first description whose language code equals locale, or null if none
		// matches; descriptions and each language code must be non-null, or this throws.
		for (int i = 0; i < descriptions.size(); i++) {
			final ActivityDescription activityDescription = descriptions.get(i);
			if (activityDescription.getLanguageCode().equals(locale)) {
				localeDescription = activityDescription.getDescription();
				break;
			}
		}
		return localeDescription;
	}

	/**
	 * The id; the sail-plan wizard finds a restored trip type in its spinner by it.
	 */
	@Override
	public String toString() {
		return _id;
	}

}
