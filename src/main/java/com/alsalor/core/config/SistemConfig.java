/*
 * Holds the general system settings, stored as JSON under the name "sistem" and filled by Jackson
 * through the setters. DEFAULT holds the values used when no file exists yet. It is one shared,
 * mutable instance, so a setter called on it, or on the object readOrSave returns in its place,
 * changes it for every holder. On new instances publicPermissions and thumbnail start non-null,
 * while the other object fields stay null until set.
 */
package com.alsalor.core.config;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * General settings, file "sistem".
 */
public class SistemConfig {

    /**
     * Shared default instance: readOrSave returns it itself when the file is missing.
     */
    public static SistemConfig DEFAULT = new SistemConfig();

    static {
        // Wrapped in a LinkedList so the list can later grow or shrink; the list from
        // Arrays.asList alone is fixed-size.
        DEFAULT.setPublicPermissions(new LinkedList<>(Arrays.asList(
                "USER_LOGIN",
                "USER_LOGIN_ELTEBEX",
                "USER_LOGIN_CODE_ELTEBEX",
                "USER_REGISTER",
                "USER_PASS_RESET_SEND_MAIL",
                "USER_PASS_RESET_SEND_MAIL_CUIT",
                "USER_PASS_RESET",
                "USER_CONFIRM_EMAIL")));
        DEFAULT.setFacebook_secret("");
        DEFAULT.setGoogle_secret("");
        DEFAULT.setFrontPath("http://localhost:8080/");
        // 3600000 ms is one hour: 60 × 60 × 1000.
        DEFAULT.setPassRememberTimeExpiration(3600000L);
        DEFAULT.setSystemName("Alsalor");
        DEFAULT.setUserNeedVerication(false);
        DEFAULT.setHttps(false);
        DEFAULT.setThumbnail(new Thumbnail(200, 200));
        DEFAULT.setRecaptcha_secret("");
        DEFAULT.setRecaptcha_url("https://www.google.com/recaptcha/api/siteverify");
    }

    /**
     * Permission codes that pass without a session.
     */
    private List<String> publicPermissions = new LinkedList<>();
    private String facebook_secret;
    private String google_secret;
    /**
     * URL of the front end, ending in "/".
     */
    private String frontPath;
    /**
     * Validity of mailed codes, in milliseconds.
     */
    private long passRememberTimeExpiration;
    private String systemName;
    /**
     * New users wait for a manual approval before they can log in.
     */
    private boolean userNeedVerication;
    private boolean https;
    /**
     * New instances, including ones Jackson builds from a file without a thumbnail key, get 200 by
     * 200; a file with thumbnail set to null leaves it null.
     */
    private Thumbnail thumbnail = new Thumbnail(200, 200);
    private String recaptcha_secret;
    private String recaptcha_url;

    /**
     * Thumbnail size in pixels.
     */
    public static class Thumbnail {

        /**
         * Integer rather than int, so either size stays null when a thumbnail object in the JSON
         * leaves it out.
         */
        private Integer ancho;
        private Integer alto;

        /**
         * Lets Jackson create the object before calling the setters; both sizes stay null until
         * set.
         */
        public Thumbnail() {
        }

        public Thumbnail(Integer ancho, Integer alto) {
            this.ancho = ancho;
            this.alto = alto;
        }

        public Integer getAncho() {
            return ancho;
        }

        public void setAncho(Integer ancho) {
            this.ancho = ancho;
        }

        public Integer getAlto() {
            return alto;
        }

        public void setAlto(Integer alto) {
            this.alto = alto;
        }
    }

    public List<String> getPublicPermissions() {
        // Returns the list itself, not a copy, so changes made through it reach the instance,
        // DEFAULT included.
        return publicPermissions;
    }

    public void setPublicPermissions(List<String> publicPermissions) {
        this.publicPermissions = publicPermissions;
    }

    public String getFacebook_secret() {
        return facebook_secret;
    }

    public void setFacebook_secret(String facebook_secret) {
        this.facebook_secret = facebook_secret;
    }

    public String getGoogle_secret() {
        return google_secret;
    }

    public void setGoogle_secret(String google_secret) {
        this.google_secret = google_secret;
    }

    public String getFrontPath() {
        return frontPath;
    }

    public void setFrontPath(String frontPath) {
        this.frontPath = frontPath;
    }

    /**
     * Primitive long, so a file without this key leaves it at 0.
     */
    public long getPassRememberTimeExpiration() {
        return passRememberTimeExpiration;
    }

    public void setPassRememberTimeExpiration(long passRememberTimeExpiration) {
        this.passRememberTimeExpiration = passRememberTimeExpiration;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * Primitive boolean, so a file without this key leaves it false; the same holds for https.
     */
    public boolean isUserNeedVerication() {
        return userNeedVerication;
    }

    public void setUserNeedVerication(boolean userNeedVerication) {
        this.userNeedVerication = userNeedVerication;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRecaptcha_secret() {
        return recaptcha_secret;
    }

    public void setRecaptcha_secret(String recaptcha_secret) {
        this.recaptcha_secret = recaptcha_secret;
    }

    public String getRecaptcha_url() {
        return recaptcha_url;
    }

    public void setRecaptcha_url(String recaptcha_url) {
        this.recaptcha_url = recaptcha_url;
    }
}
