/*
 * Holds a category with an id, a list of items and its names in several languages. name() picks
 * the name in the device language and falls back to the client default language.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.DelphinusApplication;

import java.util.List;

public class Category {

    private String _id;

    private List<Item> items;

    private List<LocalisedValue> names;

    public Category() {

    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<LocalisedValue> getNames() {
        return names;
    }

    public void setNames(List<LocalisedValue> names) {
        this.names = names;
    }

    /**
     * Returns null when neither language has an entry. names must be non-null, because the lookup
     * reads its size.
     */
    public String name() {
        // Prefer the device language, then fall back to the client default language

        String localisedName = valueByLanguageCode(DelphinusApplication.getLocale().getLanguage(), names);

        if (localisedName == null) {
            localisedName = valueByLanguageCode(DelphinusApplication.getClientDefaultLanguageCode(), names);
        }

        return localisedName;
    }

    /**
     * Scans in list order and returns the first entry whose language code matches, so with
     * duplicate codes the earliest one wins; an entry with a null language code throws.
     */
    private String valueByLanguageCode(String languageCode, List<LocalisedValue> values) {
        for (int i = 0; i < values.size(); i++) {
            LocalisedValue localisedValue = values.get(i);
            if (localisedValue.getLanguageCode().equals(languageCode)) {
                return localisedValue.getValue();
            }
        }
        return null;
    }
}
