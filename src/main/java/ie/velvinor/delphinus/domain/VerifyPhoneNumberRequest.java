package ie.velvinor.delphinus.domain;

public class VerifyPhoneNumberRequest {

    private String newPhone;

    public String getNewPhone() {
        return newPhone;
    }

    public void setNewPhone(String newPhone) {
        this.newPhone = newPhone;
    }
}
