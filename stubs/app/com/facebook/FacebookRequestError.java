// Stand-in for the Facebook SDK's FacebookRequestError: the HTTP status and message of a failed Graph request.
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    private final int httpStatus;
    private final String errorMessage;

    /**
     * The message is the Graph error's "error.message" when the body holds one, else the body itself.
     */
    FacebookRequestError(int httpStatus, String body) {
        String message = body;
        try {
            message = new JSONObject(body).getJSONObject("error").getString("message");
        } catch (Exception ex) {
            // not a Graph error body: keep it whole
        }
        this.httpStatus = httpStatus;
        this.errorMessage = message;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + httpStatus + ", errorMessage: " + errorMessage + "}";
    }
}
