package com.briberex.kettlemind.workout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Today's unlocked games picked by OrderManager, stored as JSON in AppPreferences (todayOrder):
 * the Unix day it was picked on, the ids in order, and the index in the remote unlock order where
 * the next day continues.
 */
public class UnlockOrderModel {
    /**
     * -1 means the order was never stamped with a day.
     */
    private long orderDate = -1;
    private int orderLastIndex = 0;
    private List<Integer> todaysOrder = new ArrayList<>();

    public UnlockOrderModel() {
    }

    /**
     * Stamps the order with the given Unix day and returns it as JSON.
     */
    public String getAsString(long day) {
        // Side effect: this changes orderDate before serialising, not just reads it.
        this.orderDate = day;
        return new Gson().toJson(this);
    }

    public long getOrderDate() {
        return orderDate;
    }

    public int getOrderLastIndex() {
        return orderLastIndex;
    }

    public void setTodaysOrder(List<Integer> todaysOrder, int lastIndex) {
        // Copied, so later changes to the caller's list do not change the stored order.
        this.todaysOrder = new ArrayList<>(todaysOrder);
        this.orderLastIndex = lastIndex;
    }

    public List<Integer> getTodaysOrder() {
        // Gson can set the field to null from JSON; an empty list is returned instead.
        if (todaysOrder == null)
            todaysOrder = new ArrayList<>();
        return todaysOrder;
    }
}
