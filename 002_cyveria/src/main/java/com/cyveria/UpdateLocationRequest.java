/*
 * Sends the stored user key and the address fields held in LocationHelper to the user-location
 * endpoint, and on a reported success records the current time under "location_date". Errors are
 * ignored, so a failed update is neither retried nor reported.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class UpdateLocationRequest extends ApiRequest {
    UpdateLocationRequest(Context context) {
        super(context, Constants.Endpoint.UpdateUserLocationInfo);
        params = buildLocationParams();
    }

    @Override
    public final void handleError(int errorCode, String errorMessage, CyveRia cyveria) {
        // no response to be sent
    }

    // region Helper methods

    private JSONObject buildLocationParams() {
        JSONObject parameter = new JSONObject();
        try {
            parameter.put("userkey", preferences.getUserKey());
            parameter.put("address", LocationHelper.addressLine);
            parameter.put("street", LocationHelper.subLocality);
            parameter.put("city", LocationHelper.locality);
            parameter.put("state", LocationHelper.adminArea);
            parameter.put("country", LocationHelper.countryName);
        }
        catch (Exception exception) {
            // Ignore this exception.
        }

        return parameter;
    }

    // endregion

    @Override
    public final void handleResponse(ServerResponse serverResponse, final CyveRia cyveRia) {
        try {
            // The success value is read as a string and parsed, so only a case-insensitive "true"
            // counts; a null body or missing key throws and is swallowed, leaving "location_date"
            // unchanged.
            if (Boolean.parseBoolean(serverResponse.body.getString("success"))) {
                preferences.putLong("location_date", SdkUtils.currentTimeMillis());
            }
        } catch (Exception ex) {
        }
    }
}
