/*
 * Plain holder for one subscription plan: its price, length, store product id and title, each set
 * field by field with no validation.
 */
package lt.jalvivia.manodienynas.utils.entities;

/**
 * One subscription plan offered to the user. providerId is the store's product id.
 */
public class Subscription {
    /**
     * Price as a double, read together with the currency text.
     */
    private double amount;
    private String currency;
    /**
     * duration has a setter but no getter in this class, so it is only ever written through it.
     */
    private int duration;
    private String providerId;
    private String title;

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

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
