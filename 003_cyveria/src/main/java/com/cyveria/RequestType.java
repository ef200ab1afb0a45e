package com.cyveria;

/**
 * The request types by id: the id is what a request carries, the name is what a failed request is
 * saved under, the path is the endpoint's part of the URL.
 */
final class RequestType {

    private static final String[] NAMES = {"RI", "CheckForAttribution", "Register", "SetClickId", "SaveConversionEvent",
            "GetCampaign", "GetCampaignTerms", "SetReferrerCode", "UpdateAppUserInfo", "DebugRegister", "RecordAppUserStats",
            "RecordSocialActions", "RecordImpressionsClicks", "CustomizeReferralCode", "GetUserBalance", "GetUserCoupons",
            "GetUserRewards", "GetCouponPools", "RedeemFromPool", "RecordDevProfile", "RequestGetFriends",
            "RecordProductShares", "RecordProductAttribution", "SubmitUrl", "GetAllUrl"};

    private static final String[] PATHS = {"/RI", "/checkforattribution", "/register", "/setclickid", "/saveconversionevent",
            "/getcampaign", "/campaignterms", "/setreferrercode", "/updateappuserinfo", "/debugregister", "/recordappuserstats",
            "/recordsocialactions", "/recordimpressionsclicks", "/setcustomurl", "/getuserbalance", "/getusercoupons",
            "/getuserrewards", "/getcouponpools", "/redeemrewards", "/recorddevprofile", "/getfriendslist",
            "/recordproductshares", "/recordproductattribution", "/submiturl", "/getallurl"};

    private RequestType() {
    }

    static String getName(int type) {
        return NAMES[RequestIds.toIndex(type)];
    }

    static String getPath(int type) {
        return PATHS[RequestIds.toIndex(type)];
    }

    /**
     * Returns 0 for a name that no type has.
     */
    static int fromName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name))
                return i + 1;
        }
        return 0;
    }
}
