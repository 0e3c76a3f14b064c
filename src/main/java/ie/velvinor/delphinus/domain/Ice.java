/*
 * Holds a contact's details: a main phone and two alternative phones, each kept as a full number,
 * a number without its code and a code. It also holds an email, name, username, an int
 * relationship, a reference id and an active flag. Equality and hash code rest on username alone,
 * and isValidForTrip checks that the contact is active and has both parts of the main phone. It
 * implements Serializable, so all these fields travel with it.
 */
package ie.velvinor.delphinus.domain;

import android.text.TextUtils;

import java.io.Serializable;

public class Ice implements Serializable {
    private String phone;
    private String email;
    /**
     * Set separately from phone, and no method here keeps phone, phoneWithoutCode and
     * phoneCountryCode in step.
     */
    private String phoneWithoutCode;
    private String phoneCountryCode;
    private String alternativePhone1;
    private String altPhone1WithoutCode;
    private String altPhone1Code;
    private String alternativePhone2;
    private String altPhone2WithoutCode;
    private String altPhone2Code;
    private boolean active;
    private String username;
    /**
     * A plain int; this class defines no meaning for its values.
     */
    private int relationship;
    private String name;
    private String referenceId;

    /**
     * Two contacts with the same username are equal whatever their other fields hold, and two with
     * null usernames are also equal. This matters for sets and for list lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Ice ice = (Ice) o;

        if (username != null ? !username.equals(ice.username) : ice.username != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Gives zero for a null username, consistent with equals treating null usernames as equal.
        return username != null ? username.hashCode() : 0;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhoneWithoutCode() {
        return phoneWithoutCode;
    }

    public void setPhoneWithoutCode(String phoneWithoutCode) {
        this.phoneWithoutCode = phoneWithoutCode;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getAlternativePhone1() {
        return alternativePhone1;
    }

    public void setAlternativePhone1(String alternativePhone1) {
        this.alternativePhone1 = alternativePhone1;
    }

    public String getAltPhone1WithoutCode() {
        return altPhone1WithoutCode;
    }

    public void setAltPhone1WithoutCode(String altPhone1WithoutCode) {
        this.altPhone1WithoutCode = altPhone1WithoutCode;
    }

    public String getAltPhone1Code() {
        return altPhone1Code;
    }

    public void setAltPhone1Code(String altPhone1Code) {
        this.altPhone1Code = altPhone1Code;
    }

    public String getAlternativePhone2() {
        return alternativePhone2;
    }

    public void setAlternativePhone2(String alternativePhone2) {
        this.alternativePhone2 = alternativePhone2;
    }

    public String getAltPhone2WithoutCode() {
        return altPhone2WithoutCode;
    }

    public void setAltPhone2WithoutCode(String altPhone2WithoutCode) {
        this.altPhone2WithoutCode = altPhone2WithoutCode;
    }

    public String getAltPhone2Code() {
        return altPhone2Code;
    }

    public void setAltPhone2Code(String altPhone2Code) {
        this.altPhone2Code = altPhone2Code;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * TextUtils.isEmpty treats null and empty strings alike, so both main phone parts need at
     * least one character. The full phone field and the alternative numbers are not checked.
     */
    public boolean isValidForTrip() {
        return active
                && !TextUtils.isEmpty(phoneWithoutCode)
                && !TextUtils.isEmpty(phoneCountryCode);
    }
}
