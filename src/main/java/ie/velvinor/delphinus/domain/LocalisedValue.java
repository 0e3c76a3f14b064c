/*
 * Pairs a language code with a text value. Both are plain mutable strings with no validation or
 * normalisation, so each is kept exactly as set and may be null. toString prints both.
 */
package ie.velvinor.delphinus.domain;

/**
 * A text in one language, e.g. languageCode "en".
 */
public class LocalisedValue {

    private String languageCode;
    private String value;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "LocalisedValue{" +
                "languageCode='" + languageCode + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
