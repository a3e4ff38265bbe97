package com.galtelio.jonasapp;

/**
 * Replies of a NetworkAction. Each action answers through one success and one failure form; the
 * identifier is the action's name and requestCode the code it was given (0 when none).
 */
public interface NetworkActionInterface {

    void networkActionSuccess(String responseString);

    void networkActionSuccess(String responseString, String identifier);

    /**
     * requestCode is 0 when the action was given none; ResetPasswordActivity names this parameter
     * statusCode.
     */
    void networkActionSuccess(String responseString, String identifier, int requestCode);

    void networkActionFailure(String responseString, Throwable throwable);

    // responseString and throwable are null when the offline dialog is dismissed.
    void networkActionFailure(String responseString, String identifier, Throwable throwable);

    /**
     * throwable may be null here as well, as in the three-argument form.
     */
    void networkActionFailure(String responseString, String identifier, Throwable throwable, int requestCode);
}
