package com.rensara.sdk.pay.gp;

/**
 * Outcome of an in-app billing operation: a billing response code (0 is OK, negative codes come
 * from IabHelper itself) and a message.
 */
public class IabResult {

    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 is success. Every helper code and every nonzero service code is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Example: "IabResult: User canceled. (response: -1005)".
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
