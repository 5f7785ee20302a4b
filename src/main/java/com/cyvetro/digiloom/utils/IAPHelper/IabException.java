/*
 * Checked exception that carries the IabResult of a failed billing operation. Each constructor
 * ends in the (IabResult, Exception) one, which takes the message from the result.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult that caused this exception. */
    public IabResult getResult() { return mResult; }
}
