// Stand-in for the Google Play in-app billing helper's IabException (Google billing is not part of this build):
// a billing operation failed; it carries the failing IabResult.
package com.google.util;

public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
