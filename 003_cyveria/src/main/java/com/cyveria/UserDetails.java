/*
 * Holds user profile values that the registration and profile-update requests read. Each string
 * setter trims its input and stores it only when the trimmed text is not empty, "null" or "na" in
 * any letter case, so raw form values can be passed directly. Because the fields are public,
 * assigning them directly skips this filter. No setter can clear a field, since null and
 * placeholder inputs leave the old value in place.
 */
package com.cyveria;

public class UserDetails {

    public String referralCode;
    public String appUserId;
    public String pushToken;
    public String userEmail;
    public String profileImage;
    public String userName;
    public String mobileNo;
    public String city;
    public String state;
    public String country;
    public boolean existingUser;

    /**
     * For example, "  NA " trims to "NA", which matches "na" and is ignored, while " abc " is
     * stored as "abc".
     */
    public void setPushToken(String pushToken) {
        if (pushToken != null) {
            pushToken = pushToken.trim();
            if (!pushToken.equals("") && !pushToken.toLowerCase().equals("null") && !pushToken.toLowerCase().equals("na"))
                this.pushToken = pushToken;
        }
    }

    /**
     * Only placeholders are filtered; the text is not checked to be an email address.
     */
    public void setUserEmail(String userEmail) {
        if (userEmail != null) {
            userEmail = userEmail.trim();
            if (!userEmail.equals("") && !userEmail.toLowerCase().equals("null") && !userEmail.toLowerCase().equals("na"))
                this.userEmail = userEmail;
        }
    }

    public void setUserName(String userName) {
        if (userName != null) {
            userName = userName.trim();
            if (!userName.equals("") && !userName.toLowerCase().equals("null") && !userName.toLowerCase().equals("na"))
                this.userName = userName;
        }
    }

    public void setProfileImage(String profileImage) {
        if (profileImage != null) {
            profileImage = profileImage.trim();
            if (!profileImage.equals("") && !profileImage.toLowerCase().equals("null") && !profileImage.toLowerCase().equals("na"))
                this.profileImage = profileImage;
        }
    }

    public void setAppUserId(String appUserId) {
        if (appUserId != null) {
            appUserId = appUserId.trim();
            if (!appUserId.equals("") && !appUserId.toLowerCase().equals("null") && !appUserId.toLowerCase().equals("na"))
                this.appUserId = appUserId;
        }
    }

    /**
     * The number is stored as text with no digit or length check.
     */
    public void setMobileNo(String mobileNo) {
        if (mobileNo != null) {
            mobileNo = mobileNo.trim();
            if (!mobileNo.equals("") && !mobileNo.toLowerCase().equals("null") && !mobileNo.toLowerCase().equals("na"))
                this.mobileNo = mobileNo;
        }
    }

    public void setCity(String city) {
        if (city != null) {
            city = city.trim();
            if (!city.equals("") && !city.toLowerCase().equals("null") && !city.toLowerCase().equals("na"))
                this.city = city;
        }
    }

    public void setState(String state) {
        if (state != null) {
            state = state.trim();
            if (!state.equals("") && !state.toLowerCase().equals("null") && !state.toLowerCase().equals("na"))
                this.state = state;
        }
    }

    public void setCountry(String country) {
        if (country != null) {
            country = country.trim();
            if (!country.equals("") && !country.toLowerCase().equals("null") && !country.toLowerCase().equals("na"))
                this.country = country;
        }
    }

    /**
     * When set, the registration request sends this instead of the stored referrer code.
     */
    public void setReferralCode(String referralCode) {
        if (referralCode != null) {
            referralCode = referralCode.trim();
            if (!referralCode.equals("") && !referralCode.toLowerCase().equals("null") && !referralCode.toLowerCase().equals("na"))
                this.referralCode = referralCode;
        }
    }

    /**
     * Stored without filtering; the default is false, and the registration request sends the flag
     * only when it is true.
     */
    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    @Override
    public String toString() {
        // Prints each field in single quotes, with null shown as 'null'; profileImage does not
        // appear.
        return "UserDetails{" +
                "referralCode='" + referralCode + '\'' +
                ", appUserId='" + appUserId + '\'' +
                ", pushToken='" + pushToken + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userName='" + userName + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", existingUser=" + existingUser +
                '}';
    }
}
