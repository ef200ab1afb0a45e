/*
 * Shared constants: a server path segment for each request, the share targets the code knows with
 * their Android package names, campaign kinds, and fixed strings and durations. SocialApp can be
 * looked up by constant name or by package name, and both lookups return null when nothing
 * matches.
 */
package com.cyveria;

public class Constants {

    public static final String REDIRECT_LOGO_URL = "https://www.sdk-vendor.example/?utm_source=";
    public static final String X_VERSION_KEY = "x-version-av1.1";
    public static final String AV_SDK_CLIENT_KEY = "avsdk-clientkey";
    /**
     * 24*60*60*1000 = 86,400,000 ms; the product fits in an int before it is widened to long.
     */
    protected static long DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * 30*60*1000 = 1,800,000 ms.
     */
    protected static long HALF_HOUR_MILLIS = 30 * 60 * 1000;

    public enum Endpoint {
        RI("/RI"),

        Register("/register"),
        SetClickId("/setclickid"),
        SaveConversionEvent("/saveconversionevent"),
        GetCampaign("/getcampaign"),
        GetCampaignTerms("/campaignterms"),
        SetReferrerCode("/setreferrercode"),
        UpdateAppUserInfo("/updateappuserinfo"),

        DebugRegister("/debugregister"),
        RecordAppUserStats("/recordappuserstats"),
        RecordSocialActions("/recordsocialactions"),
        RecordImpressionsClicks("/recordimpressionsclicks"),
        SetCustomUrl("/setcustomurl"),

        GetUserBalance("/getuserbalance"),
        GetUserCoupons("/getusercoupons"),
        GetCouponPools("/getcouponpools"),
        RedeemFromPool("/redeemrewards"),

        UpdateUserLocationInfo("/updateuserlocationinfo"),

        RequestGetFriends("/getfriendslist"),

        ;

        /**
         * Path segment for the request, starting with a slash. The constant name and the path can
         * differ, for example RedeemFromPool maps to /redeemrewards.
         */
        String path;

        Endpoint(String path) {
            this.path = path;
        }
    }

    public enum SocialApp {

        /**
         * CustomLink carries a plain tag instead of a package name, so fromPackageName finds it
         * only when given that exact tag, ignoring case.
         */
        CustomLink ("CustomLink"),
        Facebook ("com.facebook.katana"),
        Twitter ("com.twitter.android"),
        WhatsApp ("com.whatsapp"),
        Messaging ("com.android.mms"),
        Mail ("com.android.email"),
        Instagram ("com.instagram.android"),
        WeChat ("com.tencent.mm"),
        GooglePlus ("com.google.android.apps.plus"),
        GMail ("com.google.android.gm"),
        Pinterest ("com.pinterest"),
        HangOuts ("com.google.android.talk"),
        Messenger ("com.facebook.orca"),
        Line ("jp.naver.line.android"),
        AppInvite("com.facebook.invite"),
        InviteContacts("com.android.contacts"),

        ;
        String packageName;

        SocialApp(String packageName){
            this.packageName = packageName;
        }

        /**
         * Matches the enum constant name ignoring case, so "customlink" gives CustomLink. The key
         * must not be null because equalsIgnoreCase is called on it.
         */
        public static SocialApp fromName(String key) {
            for (SocialApp socialApp : SocialApp.values()) {
                if (key.equalsIgnoreCase(socialApp.name())) {
                    return socialApp;
                }
            }
            return null;
        }

        /**
         * Same scan, but by package name ignoring case. The first match wins, and value must not
         * be null.
         */
        public static SocialApp fromPackageName(String value) {
            for (SocialApp socialApp : SocialApp.values()) {
                if (value.equalsIgnoreCase(socialApp.packageName)) {
                    return socialApp;
                }
            }
            return null;
        }
    }

    public enum GrowthHackType {
        All,
        Word_of_Mouth,
        Loyalty_Program,
    }

    public static final String NO_SELECTED_SOCIAL_ACTIONS = "You don't have any apps to share this message. \nPlease copy this message and share in any social medias.";

}
