package com.alsalor.base.security.cont;

import com.alsalor.base.security.tran.OAuthTran;
import com.alsalor.base.security.tran.OAuthUserInfoTran;

/**
 * One implementation per login provider. Every implementation calls token from userInfo.
 */
public interface IOAuthCont {

    public String token(OAuthTran tran) throws Exception;

    public OAuthUserInfoTran userInfo(OAuthTran tran) throws Exception;

}
