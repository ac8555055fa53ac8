package fr.quamevik.app.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer)
 * and possibly a message (String).
 * You can get those by
 * calling {@link #getResponse()} and {@link #getMessage()}, respectively.
 * You can
 * check if the operation succeeded by calling {@link #isSuccess()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or whitespace-only message falls back to the bare code, e.g. "response:
        // 3". Otherwise the code is appended, e.g. "Timeout (response: 3)".
        if (message == null || message.trim().length() == 0) {
            mMessage = "response: " + response;
        } else {
            mMessage = message + " (response: " + response + ")";
        }
    }

    public boolean isSuccess() {
        // Only code 0 counts as success. Every other value, negative ones included, is a failure.
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

    public String getMessage() {
        return mMessage;
    }

    public int getResponse() {
        return mResponse;
    }
}
