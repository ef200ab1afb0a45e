/*
 * Fetches the user's rewards using a body supplied by the caller and forwards the raw reply, or an
 * error message, to CyveRia.onUserRewardsResult.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class GetUserRewardsRequest extends BaseRequest {

    GetUserRewardsRequest(Context context, JSONObject params) {
        super(context, Constants.ApiEndpoints.GetUserRewards, params);
    }

    @Override
    final void handleResponse(Response response, CyveRia cyveRia) {
        cyveRia.onUserRewardsResult(response.body, null);
    }

    @Override
    final void handleError(int errorCode, String errorMessage, CyveRia cyveRia) {
        // Falls back to the stock text for errorCode when the failure came with no message.
        cyveRia.onUserRewardsResult(null, null == errorMessage ? ErrorMessages.forCode(errorCode) : errorMessage);
    }
}
