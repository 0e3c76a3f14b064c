package ie.velvinor.jalmeria.domain;

/**
 * An activity's name in one language, e.g. languageCode "en".
 */
public class ActivityDescription {

	private String languageCode;
	private String description;

	public String getLanguageCode() {
		return languageCode;
	}

	public String getDescription() {
		return description;
	}
}
