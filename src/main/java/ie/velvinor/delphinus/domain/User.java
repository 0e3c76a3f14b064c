/*
 * Holds the logged-in user's profile, contact details, vehicle, features, credit, vessels and
 * emergency contacts. Besides the accessors, three helpers read or change the lists. getFeature
 * searches the features by name, and hasValidEmergencyContact asks each contact whether it can be
 * used for a trip. markMessageAsViewed records a message id at most once. The address fields and
 * features have getters but no setters in this class.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.jalmeria.model.GenderEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user as returned by the login service and kept as JSON in the preferences.
 * The lists are returned by reference, so callers change the user's own lists.
 */
public class User {

    private String userId;
    private String type;
    private String username;
    private String password;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String prefix;
    private String phone;
    private String altPhone;
    private GenderEnum gender;
    private String houseNumber;
    private String houseNumberSuffix;
    private String extendedAddress;
    private String postalCode;
    private String address;
    private String country;
    private String donateNumber;
    private boolean helpEachOther;
    private boolean newsletter;
    private Boolean callPermOptIn;
    private Vehicle vehicle;
    private boolean privacyPolicyAcceptanceRequired;
    private boolean privacyPolicyAccepted;
    /**
     * This may be null; getFeature then finds nothing.
     */
    private Features features;
    private Credit credit;
    private List<Vessel> vessels;
    private List<Ice> ices;
    /**
     * Created when first needed by markMessageAsViewed; it has no getter in this class.
     */
    private List<String> viewedMessages;

    /**
     * Looks the feature up by its name among the user's features, e.g.
     * "jalmeria.FEATURE_WEATHER". Returns null when the user does not have it.
     */
    public Feature getFeature(String featureName) {
        // Stays null unless a feature with a matching name is found.
        Feature result = null;
        // Null features are treated as having no features, so the result is null rather than an
        // exception.
        if (features != null) {
            for (Feature feature : features.list()) {
                // equals is called on featureName, so a null argument throws NullPointerException
                // once there are features. A feature whose own name is null simply does not match.
                if (featureName.equals(feature.getName())) {
                    result = feature;
                    // The first match wins. If two features share a name, the later one is never
                    // returned.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when at least one emergency contact can be used for a trip.
     */
    public boolean hasValidEmergencyContact() {
        // Null or empty contacts give false.
        if (ices != null) {
            for (Ice ice : ices) {
                // Each contact decides for itself whether it is valid; the loop returns at the
                // first one that says yes.
                if (ice.isValidForTrip()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void markMessageAsViewed(String messageId) {
        // The list is created on the first call, so markMessageAsViewed works even on a user read
        // in without any viewed messages.
        if (viewedMessages == null) {
            viewedMessages = new ArrayList<String>();
        }
        // The contains check keeps ids unique; marking "m1" twice leaves one entry. The check
        // scans the list, so its cost grows with the number of ids.
        if (!viewedMessages.contains(messageId)) {
            viewedMessages.add(messageId);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public GenderEnum getGender() {
        return gender;
    }

    public void setGender(GenderEnum gender) {
        this.gender = gender;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getHouseNumberSuffix() {
        return houseNumberSuffix;
    }

    public String getExtendedAddress() {
        return extendedAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getDonateNumber() {
        return donateNumber;
    }

    public void setDonateNumber(String donateNumber) {
        this.donateNumber = donateNumber;
    }

    public boolean isHelpEachOther() {
        return helpEachOther;
    }

    public void setHelpEachOther(boolean helpEachOther) {
        this.helpEachOther = helpEachOther;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    /**
     * null when the user has not answered.
     */
    public Boolean isCallPermOptIn() {
        return callPermOptIn;
    }

    public void setCallPermOptIn(Boolean callPermOptIn) {
        this.callPermOptIn = callPermOptIn;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isPrivacyPolicyAcceptanceRequired() {
        return privacyPolicyAcceptanceRequired;
    }

    public void setPrivacyPolicyAcceptanceRequired(boolean privacyPolicyAcceptanceRequired) {
        this.privacyPolicyAcceptanceRequired = privacyPolicyAcceptanceRequired;
    }

    public boolean isPrivacyPolicyAccepted() {
        return privacyPolicyAccepted;
    }

    public void setPrivacyPolicyAccepted(boolean privacyPolicyAccepted) {
        this.privacyPolicyAccepted = privacyPolicyAccepted;
    }

    public Features getFeatures() {
        return features;
    }

    public Credit getCredit() {
        return credit;
    }

    public void setCredit(Credit credit) {
        this.credit = credit;
    }

    public List<Vessel> getVessels() {
        return vessels;
    }

    /**
     * Stores the list passed in. Later changes made by the caller to that list show up in this
     * user.
     */
    public void setVessels(List<Vessel> vessels) {
        this.vessels = vessels;
    }

    public List<Ice> getIces() {
        return ices;
    }

    /**
     * Stores the list passed in, which hasValidEmergencyContact later reads.
     */
    public void setIces(List<Ice> ices) {
        this.ices = ices;
    }
}
