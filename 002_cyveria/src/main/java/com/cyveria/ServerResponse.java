package com.cyveria;

import org.json.JSONObject;

/**
 * Negative codes are local errors described by ErrorMessages. body stays null unless parsed.
 */
final class ServerResponse {
    // code = http response code or error code
    protected int code;
    // message = http response status or error message
    protected String message;
    // service response body
    protected JSONObject body;

    // constructor
    public ServerResponse(int code) {
        this.code = code;
    }

}
