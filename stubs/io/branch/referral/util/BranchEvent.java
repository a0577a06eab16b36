// Stand-in for the Branch SDK's event logging (see io.branch.referral.Branch). There is no Branch
// server here: an event is built as the real one is and written to the log.
package io.branch.referral.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.branch.indexing.BranchUniversalObject;

/**
 * Only the standard-event constructor exists, and content items are only counted, unlike the real
 * class, which also takes a custom event name and sends each item's data.
 */
public class BranchEvent {
    private final String eventName;
    private String description;
    private String transactionID;
    private CurrencyType currency;
    private double revenue;
    private final List<BranchUniversalObject> contentItems = new ArrayList<>();

    public BranchEvent(BRANCH_STANDARD_EVENT event) {
        this.eventName = event.getName();
    }

    public BranchEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchEvent setTransactionID(String transactionID) {
        this.transactionID = transactionID;
        return this;
    }

    public BranchEvent setCurrency(CurrencyType currency) {
        this.currency = currency;
        return this;
    }

    public BranchEvent setRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public BranchEvent addContentItems(BranchUniversalObject... items) {
        for (BranchUniversalObject item : items) {
            contentItems.add(item);
        }
        return this;
    }

    public boolean logEvent(Context context) {
        Log.d("BranchStandIn", "event " + eventName + " " + description + " " + transactionID + " "
                + currency + " " + revenue + " items=" + contentItems.size());
        return true;
    }
}
