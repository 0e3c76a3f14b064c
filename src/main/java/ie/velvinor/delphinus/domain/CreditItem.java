/*
 * Wraps one credit balance. Two items are equal exactly when their balances match, and the hash is
 * the balance itself, so equal items always hash alike.
 */
package ie.velvinor.delphinus.domain;

public class CreditItem {

    private int balance;

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // CreditItem even with the same balance.
        if (o == null || getClass() != o.getClass()) return false;

        CreditItem that = (CreditItem) o;

        return balance == that.balance;
    }

    @Override
    public int hashCode() {
        return balance;
    }

    @Override
    public String toString() {
        return "CreditItem{" +
                "balance=" + balance +
                '}';
    }
}
