/*
 * A vessel profile mapped to JSON by Gson, with setters and getters for each attribute. Equality
 * and hash code use only craftId and name. The natural order is by name, using a locale-aware
 * collator, and toString returns the name. The nested Radio and EmergencyBeacon enums turn a pair
 * of boolean flags into the string values that the radio and emergencyBeacon fields hold.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import java.text.Collator;

public class Vessel implements Comparable<Vessel> {
    /**
     * Not part of equals or hashCode.
     */
    private String mmsi;

    @Override
    public boolean equals(final Object o) {
        // Two vessels with the same craftId and name are equal even when every other field
        // differs. A null in both objects counts as a match.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Vessel that = (Vessel) o;

        if (craftId != null ? !craftId.equals(that.craftId) : that.craftId != null) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        // Mirrors equals: result = 31 * hash(craftId) + hash(name), with a null field contributing
        // 0. When both are null the hash is 0.
        int result = craftId != null ? craftId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public enum Radio {
        VHF,
        VHF_DSC;

        /**
         * This overload sits beside the built-in valueOf(String). VHF wins when both flags are
         * set: (true, true) gives "VHF", (false, true) gives "VHF_DSC", and (false, false) gives
         * null.
         */
        public static String valueOf(final boolean vhfRadio, final boolean vhfDscRadio) {
            String value = null;
            if (vhfRadio) {
                value = VHF.name();
            } else if (vhfDscRadio) {
                value = VHF_DSC.name();
            }
            return value;
        }
    }

    public enum EmergencyBeacon {
        PLB,
        EPIRB;

        /**
         * PLB takes precedence: (true, true) gives "PLB", (false, true) gives "EPIRB", and (false,
         * false) gives null.
         */
        public static String valueOf(final boolean emergPlb, final boolean emergEprib) {
            String value = null;
            if (emergPlb) {
                value = PLB.name();
            } else if (emergEprib) {
                value = EPIRB.name();
            }
            return value;
        }
    }

    /**
     * Each key matches its field name, so the JSON stays the same as Gson's default. The
     * annotations keep the keys fixed if a field is renamed.
     */
    @SerializedName(value = "bottomColour")
    private String bottomColour;

    @SerializedName(value = "callSign")
    private String callSign;

    @SerializedName(value = "craftId")
    private String craftId;

    @SerializedName(value = "description")
    private String description;

    @SerializedName(value = "distinctiveMarks")
    private String distinctiveMarks;

    @SerializedName(value = "hasEngine")
    private boolean hasEngine;

    @SerializedName(value = "epirb")
    private String epirb;

    @SerializedName(value = "homePort")
    private String homePort;

    @SerializedName(value = "hullColour")
    private String hullColour;

    @SerializedName(value = "liferafts")
    private int liferafts;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "otherSurvivalEquipment")
    private String otherSurvivalEquipment;

    @SerializedName(value = "radioEquipment")
    private String radioEquipment;

    @SerializedName(value = "registrationNumber")
    private String registrationNumber;

    @SerializedName(value = "safetyEquipment")
    private String safetyEquipment;

    @SerializedName(value = "sailNumber")
    private String sailNumber;

    @SerializedName(value = "topSideColour")
    private String topSideColour;

    @SerializedName(value = "craftType")
    private String craftType;

    @SerializedName(value = "imagePath")
    private String imagePath;

    /**
     * Not annotated, so Gson uses the field name "type" as the key.
     */
    private String type;

    @SerializedName(value = "referenceId")
    private String referenceId;

    @SerializedName(value = "hasEpirb")
    private boolean hasEpirb;

    @SerializedName(value = "hasFlares")
    private boolean hasFlares;

    @SerializedName(value = "hasVhf")
    private boolean hasVhf;

    /**
     * These four fields are not annotated and are serialized under their field names.
     */
    private String radio;
    private String emergencyBeacon;
    private Integer yearBuilt;
    private boolean hasChecklist;

    public String getBottomColour() {
        return bottomColour;
    }

    public void setBottomColour(String bottomColour) {
        this.bottomColour = bottomColour;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getCraftId() {
        return craftId;
    }

    public void setCraftId(String craftId) {
        this.craftId = craftId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDistinctiveMarks() {
        return distinctiveMarks;
    }

    public void setDistinctiveMarks(String distinctiveMarks) {
        this.distinctiveMarks = distinctiveMarks;
    }

    /**
     * Each boolean setter here shares its getter's name and differs only by the parameter, for
     * example hasEngine(boolean) and hasEngine().
     */
    public void hasEngine(boolean hasEngine) {
        this.hasEngine = hasEngine;
    }

    public boolean hasEngine() {
        return hasEngine;
    }

    public String getEpirb() {
        return epirb;
    }

    public void setEpirb(String epirb) {
        this.epirb = epirb;
    }

    public String getHomePort() {
        return homePort;
    }

    public void setHomePort(String homePort) {
        this.homePort = homePort;
    }

    public String getHullColour() {
        return hullColour;
    }

    public void setHullColour(String hullColour) {
        this.hullColour = hullColour;
    }

    public int getLiferafts() {
        return liferafts;
    }

    public void setLiferafts(int liferafts) {
        this.liferafts = liferafts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOtherSurvivalEquipment() {
        return otherSurvivalEquipment;
    }

    public void setOtherSurvivalEquipment(String otherSurvivalEquipment) {
        this.otherSurvivalEquipment = otherSurvivalEquipment;
    }

    public String getRadioEquipment() {
        return radioEquipment;
    }

    public void setRadioEquipment(String radioEquipment) {
        this.radioEquipment = radioEquipment;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getSafetyEquipment() {
        return safetyEquipment;
    }

    public void setSafetyEquipment(String safetyEquipment) {
        this.safetyEquipment = safetyEquipment;
    }

    public String getSailNumber() {
        return sailNumber;
    }

    public void setSailNumber(String sailNumber) {
        this.sailNumber = sailNumber;
    }

    public String getTopSideColour() {
        return topSideColour;
    }

    public void setTopSideColour(String topSideColour) {
        this.topSideColour = topSideColour;
    }

    public String getCraftType() {
        return craftType;
    }

    public void setCraftType(String craftType) {
        this.craftType = craftType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public boolean hasEpirb() {
        return hasEpirb;
    }

    public void hasEpirb(boolean hasEpirb) {
        this.hasEpirb = hasEpirb;
    }

    public boolean hasFlares() {
        return hasFlares;
    }

    public void hasFlares(boolean hasFlares) {
        this.hasFlares = hasFlares;
    }

    public boolean hasVhf() {
        return hasVhf;
    }

    public void hasVhf(boolean hasVhf) {
        this.hasVhf = hasVhf;
    }

    public String getRadio() {
        return radio;
    }

    public void setRadio(final String radio) {
        this.radio = radio;
    }

    public String getEmergencyBeacon() {
        return emergencyBeacon;
    }

    public void setEmergencyBeacon(final String emergencyBeacon) {
        this.emergencyBeacon = emergencyBeacon;
    }

    public Integer getYearBuilt() {
        return yearBuilt;
    }

    /**
     * Integer.parseInt does not trim, and it throws NumberFormatException for null. So "1998"
     * stores 1998, while " 1998", "", null or "abc" leave the previous value, which starts as
     * null.
     */
    public void setYearBuilt(final String yearBuilt) {
        try {
            this.yearBuilt = Integer.parseInt(yearBuilt);
        } catch (final NumberFormatException e) {
            //do nothing
        }
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public boolean hasChecklist(){
        return hasChecklist;
    }

    public void setHasChecklist(final boolean hasChecklist){
        this.hasChecklist = hasChecklist;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(final Vessel another){
        // The collator uses the default locale at SECONDARY strength. Case differences are
        // ignored, so "boat" and "Boat" compare as 0, but accents are not: "cafe" and "café" do
        // not. This ordering can return 0 for vessels that equals treats as different, so a sorted
        // set keeps only one of them.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(this.getName(), another.getName());
    }

    /**
     * The name; the sail-plan wizard finds a restored vessel in its spinner by it.
     */
    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
