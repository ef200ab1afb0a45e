/*
 * Mutable holder of the app user's profile, with plain getters and setters.
 * SdkUtils.hasUserDetailsChanged reads the fields directly and treats a null field as not
 * supplied, while an empty city, state or country falls back to LocationHelper values.
 * referralCode and existingUser take no part in that comparison.
 */
package com.cyveria;

public class UserDetails
{
    /**
     * Package-private, so code in the same package reads these fields without going through the
     * getters.
     */
    String userEmail;
    String pushRegId;
    String appUserId;
    String city;
    String state;
    String country;
    String mobileNo;
    String profileImage;
    String userName;
    /**
     * The only field that createDefaultUserDetails leaves unset, so it stays null there.
     */
    String referralCode;
    /**
     * Defaults to false until setExistingUser is called.
     */
    boolean existingUser;

    public String getPushRegId() {
        return pushRegId;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public boolean isExistingUser() {
        return existingUser;
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }
}
