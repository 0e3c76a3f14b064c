package ie.velvinor.delphinus.net.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Data object to represent a category in a vessel checklist
 */
public class Category {

    private String _id;
    private List<LocalisedValue> names;
    private List<Item> items;

    public String get_id() {
        return _id;
    }

    public void set_id(final String _id) {
        this._id = _id;
    }

    public List<LocalisedValue> getNames() {
        return names;
    }

    public void setNames(final List<LocalisedValue> names) {
        this.names = names;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(final List<Item> items) {
        this.items = items;
    }

    public ie.velvinor.delphinus.domain.Category toDomain() {
        final ie.velvinor.delphinus.domain.Category result = new ie.velvinor.delphinus.domain.Category();
        result.set_id(_id);
        // Both helpers iterate their list with no null check, so a null items or names list throws
        // NullPointerException here, while an empty list simply gives an empty domain list.
        result.setItems(convertItemsToDomain(items));
        result.setNames(convertNamesToDomain(names));
        return result;
    }

    private static List<ie.velvinor.delphinus.domain.Item> convertItemsToDomain(final List<Item> modelItems) {
        final List<ie.velvinor.delphinus.domain.Item> result = new ArrayList<>();
        // Order is kept: each converted item sits at the same position in the domain list as in
        // the source list.
        for (final Item modelItem : modelItems) {
            result.add(modelItem.toDomain());
        }
        return result;
    }

    private static List<ie.velvinor.delphinus.domain.LocalisedValue> convertNamesToDomain(final List<LocalisedValue> modelNames) {
        final List<ie.velvinor.delphinus.domain.LocalisedValue> result = new ArrayList<>();
        for (final LocalisedValue modelName : modelNames) {
            result.add(modelName.toDomain());
        }
        return result;
    }

    @Override
    public String toString() {
        return "Category{" +
                "_id='" + _id + '\'' +
                ", names=" + names +
                ", items=" + items +
                '}';
    }
}
