/*
 * Copies a profile image string from the request onto the user entity held by GenericTran.
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.security.entities.User;
import com.alsalor.core.GenericTran;

public class UserImgTran extends GenericTran<User> {

    private String profileImg;

    @Override
    public User build() {
        // The value is written even when null, so a request without profileImg clears the user's
        // existing image.
        getMe().setProfileImg(this.profileImg);
        return this.getMe();
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

}
