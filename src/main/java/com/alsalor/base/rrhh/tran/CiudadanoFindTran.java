package com.alsalor.base.rrhh.tran;

/**
 * Plain holder for four values. The no-arg constructor leaves them all null; the other constructor
 * sets them in the order appId, secret, eltebex, jconf.
 */
public class CiudadanoFindTran {

    private Long appId;
    private String secret;
    private String eltebex;
    private String jconf;

    public CiudadanoFindTran() {
    }

    public CiudadanoFindTran(Long appId, String secret, String eltebex, String jconf) {
        this.appId = appId;
        this.secret = secret;
        this.eltebex = eltebex;
        this.jconf = jconf;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getEltebex() {
        return eltebex;
    }

    public void setEltebex(String eltebex) {
        this.eltebex = eltebex;
    }

    public String getJconf() {
        return jconf;
    }

    public void setJconf(String jconf) {
        this.jconf = jconf;
    }

}
