/*
 * Runs the SDK calls as a chain, each starting inside the callback of the one before, so they
 * happen in a fixed order. The first session lists campaigns and keeps the referral code and id of
 * the Word_of_Mouth one. Then logout ends it, a second session submits that code, saves a SignUp
 * conversion and reads the balance for that campaign id. The last callback sets the static done
 * flag, which a host on another thread polls.
 */
package com.cyveria.example;

import android.app.Activity;
import android.os.Bundle;

import com.cyveria.CampaignDetail;
import com.cyveria.Config;
import com.cyveria.CyveRia;
import com.cyveria.UserDetails;

/**
 * A host app as an app developer writes it: it starts a CyveRia session for Ann, reads the
 * campaigns, then logs in Ben, who applies Ann's referral code, converts and reads his balance.
 * It prints what each SDK call returned.
 */
public class ExampleActivity extends Activity {
    /** Set when the last call has answered. */
    public static volatile boolean done;

    private CyveRia cyveRia;
    /**
     * Both are set only from a Word_of_Mouth campaign; if none is returned they are still null
     * when secondUser uses them.
     */
    private String annReferralCode;
    private String campaignId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cyveRia = CyveRia.getInstance(this, new Config());
        cyveRia.init(user("Ann", "ann@example.com"), (success, details, error) -> {
            print("init (Ann)", success + ", user key " + cyveRia.getUserKey(), error);
            cyveRia.getCampaigns(null, (campaigns, refreshImages, campaignsError) -> {
                for (CampaignDetail campaign : campaigns) {
                    print("campaign", campaign.growthHackType + " \"" + campaign.campaignName + "\", Ann's referral code "
                            + campaign.referralCode + ", share url " + campaign.shareUrl, null);
                    if (campaign.growthHackType == com.cyveria.Constants.GrowthHackType.Word_of_Mouth) {
                        annReferralCode = campaign.referralCode;
                        campaignId = campaign.campaignId;
                    }
                }
                if (campaignsError != null)
                    print("campaigns", null, campaignsError);
                // Called whether or not the campaigns call reported an error, so the second user's
                // chain always runs.
                secondUser();
            });
        });
    }

    private void secondUser() {
        // The first session is ended before the second user's init, so the printed user key and
        // every later call belong to the second user.
        cyveRia.logout();
        cyveRia.init(user("Ben", "ben@example.com"), (success, details, error) -> {
            print("init (Ben)", success + ", user key " + cyveRia.getUserKey(), error);
            cyveRia.submitReferralCode(annReferralCode, (accepted, referrer, referralError) -> {
                print("submitReferralCode " + annReferralCode, accepted + ", referred by "
                        + (referrer != null ? referrer.optString("referrerName") : null), referralError);
                cyveRia.saveConversionEvent("SignUp", null, null, null, null, (converted, message, conversionError) -> {
                    print("saveConversionEvent SignUp", converted + ", " + message, conversionError);
                    cyveRia.getUserRewardDetail(campaignId, (balance, balanceError) -> {
                        print("getUserRewardDetail", String.valueOf(balance), balanceError);
                        done = true;
                    });
                });
            });
        });
    }

    private static UserDetails user(String name, String email) {
        UserDetails details = new UserDetails();
        details.setUserName(name);
        details.setUserEmail(email);
        return details;
    }

    private static void print(String call, String result, String error) {
        // A non-null error replaces the result: print("init", "true", null) prints "init: true",
        // while a non-null error e prints "init: error: e".
        System.out.println(call + ": " + (error == null ? result : "error: " + error));
    }
}
