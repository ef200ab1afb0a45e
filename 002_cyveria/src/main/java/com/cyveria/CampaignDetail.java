/*
 * Serializable data holder for one campaign: display texts and colors, launch-prompt settings,
 * link and referral codes, and three lists of share targets. It has no logic of its own, and
 * SdkUtils.findCampaignByGrowthHackType picks one of several of these by growthHackType.
 */
package com.cyveria;

import java.io.Serializable;
import java.util.ArrayList;

public class CampaignDetail implements Serializable {

    public String campaignId;
    public String campaignName;
    public Constants.GrowthHackType growthHackType;

    /**
     * Every one of these is a String, including those whose names suggest numbers or dates, so
     * callers must parse them before doing arithmetic or comparison.
     */
    public String offerTitle,
                    offerDescription,
                    offerTitleColor,
                    offerDescriptionColor,
                    launchMessage,
                    launchBgColor,
                    launchMsgColor,
                    launchBtnBgColor,
                    launchBtnTxt,
                    launchBtnTxtColor,
                    remindBtnTxt,
                    campaignImgUrl,
                    campaignBgImgUrl,
                    lastModifiedDate,
                    campaignBgColor,
                    daysAfterLaunch,
                    forEveryNDays,
                    onRemindMeLater,
                    showCampaignFor,
                    userCustomLink,
                    shareUrl,
                    customDomain;
    public int launchIconId;
    public boolean enableMini,
                    enablePopUp,
                    isRewardExists,
                    showCustomLink,
                    userWillChoose,
                    isCustomTemplate;
    public String referralCode,
                    shortCode,
                    noOfLaunches,
                    noSocialActionsMessage;
    public boolean noSocialActionsFound;
    /**
     * Serializing this object also serializes these lists, so their element types must stay
     * Serializable, as Items and SocialAction are.
     */
    public ArrayList<Items> allSocialActions;
    public ArrayList<Items> topSocialActions;
    public ArrayList<SocialAction> campaignSocialActions;
}
