// Stand-in for the QQ Connect SDK's UiError.
package com.tencent.tauth;

/**
 * The SDK's UiError also carries an errorDetail.
 */
public class UiError {
    public final int errorCode;
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "UiError{" + errorCode + ", " + errorMessage + "}";
    }
}
