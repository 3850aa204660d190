/*
 * Carries content for a User, adding a profile image beside what GenericContenidoTran already
 * holds.
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.base.contenido.tran.GenericContenidoTran;
import com.alsalor.base.security.entities.User;

public class UserImgContenidoTran extends GenericContenidoTran<User> {

    /**
     * Holds the image as a ContenidoTran, unlike UserImgTran, which keeps only a String.
     */
    private ContenidoTran profileImg;

    public ContenidoTran getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(ContenidoTran profileImg) {
        this.profileImg = profileImg;
    }

}
