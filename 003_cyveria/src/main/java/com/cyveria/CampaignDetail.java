/*
 * Serializable holder for one campaign's display, launch-prompt, sharing and social settings.
 * Every field is public and mutable, so request handlers fill and change it directly. The
 * referral-code handler rewrites shareUrl, shortCode and referralCode in place, and the
 * image-refresh check compares campaignImgUrl and campaignSocialActions with fresh server data.
 */
package com.cyveria;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds basic details of a campaign
 */
public class CampaignDetail implements Serializable {
    public String campaignName = null;
    public String campaignId = null;
    public Constants.GrowthHackType growthHackType = null;
    public boolean isRewardExists = false;
    public String campaignTitle, campaignDescription;
    /**
     * campaignImgUrl must be non-null on any detail passed to CampaignsRequest.flagImageRefresh,
     * which calls methods on it without a null check.
     */
    public String campaignImgUrl, campaignTitleColor, campaignDescriptionColor, campaignBgColor;
    public String launchMessage, launchBgColor, launchMsgColor, launchBtnTxt, launchBtnTxtColor, launchBtnBgColor, remindBtnTxt;
    public int launchIconId = 0;
    public boolean enablePopUp, enableMini;
    public String daysAfterLaunch, noOfLaunches, forEveryNDays, onRemindMeLater;
    public String shareUrl, shortCode, qrShareUrl, referralCode, customDomain;
    public String showCampaignFor;
    public boolean showCustomLink;
    public boolean noSocialActionsFound;
    public String noSocialActionsMessage;

    public boolean userWillChoose;

    public String lastModifiedDate;

    public ArrayList<SocialItem> allSocialItems;
    public ArrayList<SocialItem> campaignSocialItems;
    public ArrayList<SocialAction> campaignSocialActions;
}
