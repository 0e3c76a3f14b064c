/*
 * Checklist settings for a vessel: categories, custom items grouped by string key, engine and
 * vessel type, list type, and a flag for showing it on the device. The fields are package-private,
 * so other classes in the domain package can read them directly. The custom checklist item map is
 * transient: serialization skips it, and it holds a value only after setCustomChecklistItemsMap is
 * called.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;
import java.util.Map;

public class VesselChecklist {

    String _id;
    List<Category> categories;
    Map<String, List<String>> customItems;
    EngineTypeEnum engine;
    ListType listType;
    boolean showOnDevice;
    VesselTypeEnum vesselType;

    /**
     * Gson excludes transient fields by default, so after deserialization this map is null until
     * it is set.
     */
    private transient Map<String, List<CustomChecklistItem>> customChecklistItemsMap;


    /**
     * Leaves the references null and showOnDevice false.
     */
    public VesselChecklist() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Map<String, List<String>> getCustomItems() {
        return customItems;
    }

    public void setCustomItems(Map<String, List<String>> customItems) {
        this.customItems = customItems;
    }

    public EngineTypeEnum getEngine() {
        return engine;
    }

    public void setEngine(EngineTypeEnum engine) {
        this.engine = engine;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    public boolean isShowOnDevice() {
        return showOnDevice;
    }

    public void setShowOnDevice(boolean showOnDevice) {
        this.showOnDevice = showOnDevice;
    }

    public VesselTypeEnum getVesselType() {
        return vesselType;
    }

    public void setVesselType(VesselTypeEnum vesselType) {
        this.vesselType = vesselType;
    }

    public Map<String, List<CustomChecklistItem>> getCustomChecklistItemsMap() {
        return customChecklistItemsMap;
    }

    public void setCustomChecklistItemsMap(Map<String, List<CustomChecklistItem>> customChecklistItemsMap) {
        this.customChecklistItemsMap = customChecklistItemsMap;
    }
}
