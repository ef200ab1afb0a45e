/*
 * Carries an HTTP status code, with an optional message and a parsed JSON body.
 */
package com.cyveria;

import org.json.JSONObject;

public final class ApiResponse {
    public final int code;
    public String message;
    public JSONObject body;

    public ApiResponse(int code) {
        this.code = code;
    }
}
