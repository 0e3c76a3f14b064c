/*
 * Pairs a purchased credit item with a free one, with equality and hash code based on both.
 */
package ie.velvinor.delphinus.domain;

public class Credit {
    private CreditItem purchased;
    private CreditItem free;

    public Credit(CreditItem purchased, CreditItem free) {
        this.purchased = purchased;
        this.free = free;
    }

    public CreditItem getPurchased() {
        return purchased;
    }

    public void setPurchased(CreditItem purchased) {
        this.purchased = purchased;
    }

    public CreditItem getFree() {
        return free;
    }

    public void setFree(CreditItem free) {
        this.free = free;
    }

    /**
     * Compares both items with their own equals. Both fields of this object must be non-null,
     * because equals is called on them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Credit credit = (Credit) o;

        if (!free.equals(credit.free)) return false;
        if (!purchased.equals(credit.purchased)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = purchased.hashCode();
        result = 31 * result + free.hashCode();
        return result;
    }
}
