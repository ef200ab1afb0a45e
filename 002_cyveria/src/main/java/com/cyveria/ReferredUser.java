/*
 * Plain holder of one referred user's name, email, image and registration date strings.
 */
package com.cyveria;

public class ReferredUser {

    public String UserName;
    public String UserEmailID;
    public String ProfileImage;
    public String RegDate;
}
