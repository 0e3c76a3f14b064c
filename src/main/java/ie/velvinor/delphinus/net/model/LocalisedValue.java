package ie.velvinor.delphinus.net.model;

/**
 * Data object to represent a text in one language
 */
public class LocalisedValue {

    private String languageCode;
    private String value;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public ie.velvinor.delphinus.domain.LocalisedValue toDomain() {
        final ie.velvinor.delphinus.domain.LocalisedValue result = new ie.velvinor.delphinus.domain.LocalisedValue();
        result.setLanguageCode(languageCode);
        result.setValue(value);
        return result;
    }

    @Override
    public String toString() {
        return "LocalisedValue{" +
                "languageCode='" + languageCode + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
