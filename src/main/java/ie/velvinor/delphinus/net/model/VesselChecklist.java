package ie.velvinor.delphinus.net.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data object to represent a vessel checklist
 */

public class VesselChecklist {

    private String _id;
    private ListType listType;
    private VesselTypeEnum vesselType;
    private EngineTypeEnum engine;
    private List<Category> categories;
    private boolean showOnDevice;
    /**
     * Maps keys to lists of strings. The map is passed to the domain object with no conversion.
     */
    private Map<String, List<String>> customItems;

    public String get_id() {
        return _id;
    }

    public void set_id(final String _id) {
        this._id = _id;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(final ListType listType) {
        this.listType = listType;
    }
    
    public VesselTypeEnum getVesselType() {
        return vesselType;
    }

    public void setVesselType(final VesselTypeEnum vesselType) {
        this.vesselType = vesselType;
    }

    public EngineTypeEnum getEngine() {
        return engine;
    }

    public void setEngine(EngineTypeEnum engine) {
        this.engine = engine;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(final List<Category> categories) {
        this.categories = categories;
    }

    public boolean isShowOnDevice() {
        return showOnDevice;
    }

    public void setShowOnDevice(boolean showOnDevice) {
        this.showOnDevice = showOnDevice;
    }

    public Map<String, List<String>> getCustomItems() {
        return customItems;
    }

    public void setCustomItems(Map<String, List<String>> customItems) {
        this.customItems = customItems;
    }

    public ie.velvinor.delphinus.domain.VesselChecklist toVesselChecklistDomain() {
        final ie.velvinor.delphinus.domain.VesselChecklist result = new ie.velvinor.delphinus.domain.VesselChecklist();
        result.set_id(_id);
        result.setListType(convertListTypeToDomain(listType));
        result.setVesselType(convertVesselTypeToDomain(vesselType));
        result.setEngine(convertEnginieTypeToDomain(engine));
        // categories must be non-null, since the helper iterates it without a check. Null entries
        // inside it are dropped.
        result.setCategories(convertCategoriesToDomain(categories));
        result.setShowOnDevice(showOnDevice);
        result.setCustomItems(customItems);
        return result;
    }


    /**
     * Maps each of the three known list types with an explicit case. A null input returns null,
     * and any other constant throws IllegalStateException naming the value.
     */
    private static ie.velvinor.delphinus.domain.ListType convertListTypeToDomain(final ListType modelListType) {
        final ie.velvinor.delphinus.domain.ListType type;

        if (modelListType != null) {
            switch (modelListType) {
                case SAIL_PLAN:
                    type = ie.velvinor.delphinus.domain.ListType.SAIL_PLAN;
                    break;
                case SEASON_START:
                    type = ie.velvinor.delphinus.domain.ListType.SEASON_START;
                    break;
                case WINTER_STORAGE:
                    type = ie.velvinor.delphinus.domain.ListType.WINTER_STORAGE;
                    break;
                default:
                    throw new IllegalStateException("Vessel Checklist type is unknown: " + modelListType);
            }
        } else {
            type = null;
        }

        return type;
    }

    private static ie.velvinor.delphinus.domain.VesselTypeEnum convertVesselTypeToDomain(final VesselTypeEnum modelVesselType) {
    	// The mapping goes by constant name, so the domain enum needs a constant with the same
    	// name, or Enum.valueOf throws IllegalArgumentException.
    	return (modelVesselType != null) ? ie.velvinor.delphinus.domain.VesselTypeEnum.valueOf(modelVesselType.name()) : null;
    }

    
    private static ie.velvinor.delphinus.domain.EngineTypeEnum convertEnginieTypeToDomain(final EngineTypeEnum modelEngineType) {
    	// Same name-based mapping as the vessel type, with null passed through as null.
    	return (modelEngineType != null) ? ie.velvinor.delphinus.domain.EngineTypeEnum.valueOf(modelEngineType.name()) : null;
    }

    private static List<ie.velvinor.delphinus.domain.Category> convertCategoriesToDomain(final List<Category> modelCategories) {
        final List<ie.velvinor.delphinus.domain.Category> result = new ArrayList<>();
        for (final Category category : modelCategories) {
            // Null categories are skipped, so the result can be shorter than the input: three
            // entries with one null give two domain categories.
            if (category != null) {
                result.add(category.toDomain());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "VesselChecklist{" +
                "_id='" + _id + '\'' +
                ", listType=" + listType +
                ", vesselType=" + vesselType +
                ", engine=" + engine + 
                ", categories=" + categories +
                ", showOnDevice=" + showOnDevice +
                ", customItems=" + customItems +
                '}';
    }

  

}
