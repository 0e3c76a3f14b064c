package ie.velvinor.jalmeria.model;

import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vehicle;

/**
 * The account details edited on the account screen. Email and password change through their own
 * requests, so they are not sent here.
 */
public class UpdateMemberRequest {

    private String prefix;
    private String name;
    private String firstName;
    private String lastName;
    private String phone;
    private String altPhone;
    private GenderEnum gender;
    private String donateNumber;
    private boolean helpEachOther;
    private boolean newsletter;
    private Boolean callPermOptIn;
    private Vehicle vehicle;
    private boolean privacyPolicyAcceptanceRequired;
    private boolean privacyPolicyAccepted;

    public static UpdateMemberRequest from(User user) {
        UpdateMemberRequest request = new UpdateMemberRequest();
        request.copyProfile(user);
        return request;
    }

    /**
     * Copies the profile fields. RegisterUserRequest adds the account's username, password and email.
     */
    protected void copyProfile(User user) {
        prefix = user.getPrefix();
        name = user.getName();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        phone = user.getPhone();
        altPhone = user.getAltPhone();
        gender = user.getGender();
        donateNumber = user.getDonateNumber();
        helpEachOther = user.isHelpEachOther();
        newsletter = user.isNewsletter();
        callPermOptIn = user.isCallPermOptIn();
        vehicle = user.getVehicle();
        privacyPolicyAcceptanceRequired = user.isPrivacyPolicyAcceptanceRequired();
        privacyPolicyAccepted = user.isPrivacyPolicyAccepted();
    }

    public String getName() {
        return name;
    }
}
