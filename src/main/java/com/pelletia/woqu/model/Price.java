/*
 * An insurance offer bean with a comparator for listing offers by price.
 */
package com.pelletia.woqu.model;

import java.util.Comparator;

/**
 * An insurance offer: months of protection for a whole amount in yuan.
 */
public class Price {
    private int months;
    private int amount;
    private int discount;

    public int getMonths() { return months; }
    public void setMonths(int months) { this.months = months; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getDiscount() { return discount; }
    public void setDiscount(int discount) { this.discount = discount; }

    /** Cheapest first. */
    public static class AmountComparator implements Comparator<Price> {
        @Override
        public int compare(Price a, Price b) {
            // Ascending: amounts 198 and 99 give compare(198, 99) = 1, so the 99 offer comes
            // first; equal amounts give 0, and a stable sort keeps their order.
            return Integer.compare(a.getAmount(), b.getAmount());
        }
    }
}
