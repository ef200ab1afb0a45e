/*
 * Maps the negative local codes used by ApiClient and the queue to text. Any other code, HTTP
 * codes included, gets the same no-connection message as -100.
 */
package com.cyveria;

final class ErrorMessages {

    public static String errorMessage(int code) {
        switch (code) {
            case -101:
                return "Http Connection timed out.";
            case -102:
                return "User key not added.";
            case -100:
                return "Internet connection not available.";
            case -103:
                return "Clearing the request queue.";
            default:
                return "Internet connection not available.";
        }
    }

}
