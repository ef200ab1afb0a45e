/*
 * Sends a redeem request for one pool id together with the stored user key. The outcome is
 * reported through notifyPoolRedeemResult on both the response and the error path.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Used to redeem from a Pool.
 */
final class PoolRedeemRequest extends BaseRequest {

    PoolRedeemRequest(Context context, String poolId) {
        super(context, Constants.ApiEndpoints.RedeemFromPool);
        requestParams = buildPoolParams(poolId);
    }

    @Override
    public void handleResponse(Response response, CyveRia cyveRia) {
        boolean success = false;
        // This default is reported when parsing fails. If "success" parses but "Message" is
        // missing, the parsed success is kept and paired with this text.
        String message = "Exception parsing response data.";

        try {
            success = response.json.getBoolean("success");
            message = response.json.getString("Message");
        }catch(Exception ignored) {}

        cyveRia.notifyPoolRedeemResult(success, message);
    }

    @Override
    public void handleError(int errorCode, String errorMsg, CyveRia cyveRia) {
        // A null error text is replaced by the message looked up for the error code.
        if(errorMsg == null)
            errorMsg = ErrorMessages.getMessage(errorCode);

        cyveRia.notifyPoolRedeemResult(false, errorMsg);
    }

    private JSONObject buildPoolParams(String poolId){

        JSONObject params = new JSONObject();

        try{
            params.put("userkey", prefs.getUserKey());
            params.put("poolId", poolId);
        }catch(Exception ignored){}

        return params;
    }

}
