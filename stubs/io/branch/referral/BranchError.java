// Stand-in for the Branch SDK's error type (see Branch.java).
package io.branch.referral;

/**
 * Only one error code is defined, unlike the real class, which defines many.
 */
public class BranchError {
    public static final int ERR_BRANCH_INIT_FAILED = -104;
    private final String message;
    private final int code;

    public BranchError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
