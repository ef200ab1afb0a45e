/*
 * Maps a status code to the user-facing text used by request failure paths that received no
 * message of their own.
 */
package com.cyveria;

import java.net.HttpURLConnection;

public abstract class ErrorMessages {
    public static String getErrorMessage(int statusCode) {
        String message = "Some unknown error occurred.";
        // The 5xx text is set before the switch, which overrides it only for listed codes. So 503
        // gives "Service Unavailable" and 418 gives the unknown-error text.
        if (statusCode >= 500) message = "Service Unavailable";
        switch (statusCode) {
            case -100:
                message = "Internet connection not available.";
                break;
            case -101:
                message = "Http Connection timed out.";
                break;
            case -102:
                message = "SDK not initialized.";
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                message = "Bad Request.";
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                message = "Unauthorized Request.";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                message = "Forbidden Request.";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                message = "Request Not Found.";
                break;
            case 103:
                message = "SDK is disabled";
                break;
        }
        return message;
    }
}
