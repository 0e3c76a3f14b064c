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
        request.prefix = user.getPrefix();
        request.name = user.getName();
        request.firstName = user.getFirstName();
        request.lastName = user.getLastName();
        request.phone = user.getPhone();
        request.altPhone = user.getAltPhone();
        request.gender = user.getGender();
        request.donateNumber = user.getDonateNumber();
        request.helpEachOther = user.isHelpEachOther();
        request.newsletter = user.isNewsletter();
        request.callPermOptIn = user.isCallPermOptIn();
        request.vehicle = user.getVehicle();
        request.privacyPolicyAcceptanceRequired = user.isPrivacyPolicyAcceptanceRequired();
        request.privacyPolicyAccepted = user.isPrivacyPolicyAccepted();
        return request;
    }
}
