// Stand-in for the Branch SDK's content metadata (see io.branch.referral.Branch).
package io.branch.referral.util;

public class ContentMetadata {
    public String sku;

    public ContentMetadata setSku(String sku) {
        this.sku = sku;
        return this;
    }
}
