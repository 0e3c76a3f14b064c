/*
 * Holds one feature granted to the user, filled through its setters. User.getFeature finds a
 * feature by exact, case-sensitive equals on name, so the spelling must match. order is a plain
 * int with no range check. creditRequired is only a flag stored for callers to read.
 */
package ie.velvinor.delphinus.domain;

/**
 * A feature the user may use, such as "jalmeria.FEATURE_SAILING". order sets its place on the
 * launch pad.
 */
public class Feature {

    private String name;
    private int order;
    private boolean creditRequired;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isCreditRequired() {
        return creditRequired;
    }

    public void setCreditRequired(boolean creditRequired) {
        this.creditRequired = creditRequired;
    }

    @Override
    public String toString() {
        return "Feature{" +
                "name='" + name + '\'' +
                ", order=" + order +
                ", creditRequired=" + creditRequired +
                '}';
    }
}
