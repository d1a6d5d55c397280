/*
 * Plain holder for one payment record: date text, type, amount and currency, each stored as given
 * by its setter with no checks.
 */
package lt.jalvivia.manodienynas.utils.entities;

/**
 * One past payment. The date is "yyyy-MM-dd HH:mm:ss".
 */
public class Payment {
    private String date;
    private String type;
    /**
     * Kept as a double exactly as set, with no rounding; it only has meaning together with the
     * separate currency text.
     */
    private double amount;
    private String currency;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
