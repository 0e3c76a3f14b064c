/*
 * Holds one number to call during a trip: its type string, the text shown for it and the number to
 * dial. All three are plain mutable strings with no checks, so any of them may be null until set.
 * toString prints all three.
 */
package ie.velvinor.delphinus.domain;

/**
 * A number to call during a trip. type tells the emergency service from the assistive one.
 */
public class EmergencyNumberResponse {

    private String type;
    private String text;
    private String number;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "EmergencyNumberResponse{" +
                "type='" + type + '\'' +
                ", text='" + text + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
