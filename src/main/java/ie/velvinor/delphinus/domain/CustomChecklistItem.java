package ie.velvinor.delphinus.domain;

/**
 * An item the user added to a checklist, with its ticked state.
 */
public class CustomChecklistItem {

    private String name;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
