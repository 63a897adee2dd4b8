// Stand-in for the billing service's result of a call (see BillingHelper).
package com.fenlerel.billing;

public class BillingStatus {
    static final int OK = 0;
    static final int USER_CANCELED = 1;

    private final int response;

    BillingStatus(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
