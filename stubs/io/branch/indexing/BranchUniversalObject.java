// Stand-in for the Branch SDK's content object (see io.branch.referral.Branch).
package io.branch.indexing;

import io.branch.referral.util.ContentMetadata;

public class BranchUniversalObject {

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        return this;
    }
}
