package ie.velvinor.delphinus.net.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Data object to represent an item in a vessel checklist
 */
public class Item {

    private String _id;
    private List<LocalisedValue> names;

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

    public ie.velvinor.delphinus.domain.Item toDomain() {
        final ie.velvinor.delphinus.domain.Item result = new ie.velvinor.delphinus.domain.Item();
        result.set_id(_id);
        // names must be non-null here, since the helper iterates it without a check. An empty list
        // yields an empty domain list, and order is kept.
        result.setNames(convertNamesToDomain(names));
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
        return "Item{" +
                "_id='" + _id + '\'' +
                ", names=" + names +
                '}';
    }
}
