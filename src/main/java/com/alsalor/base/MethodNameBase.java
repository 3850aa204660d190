/*
 * Holds string keys for operations, grouped by entity in editor folds. Each constant's value is
 * the exact text of its own identifier, for example PERSONA_SEARCH is "PERSONA_SEARCH".
 * InitSecurity reads a subset of these (persona, user, role, content and error-notification keys)
 * as both permission keys and action keys, and some literals there, such as "DIRECCION_GENSTR",
 * repeat a value held here.
 */
package com.alsalor.base;

/**
 * Only public static final Strings, with no instances or methods. The values are compile-time
 * constants, so Java inlines the text into the classes that use them, and a changed value needs
 * those callers recompiled.
 */
public class MethodNameBase {

    // <editor-fold defaultstate="collapsed" desc="PAIS">
    public static final String PAIS_ADD = "PAIS_ADD";
    /**
     * Country keys follow the ADD/UPD/REM pattern plus DIS and ENA; no permission built in
     * InitSecurity uses any of them.
     */
    public static final String PAIS_UPD = "PAIS_UPD";
    public static final String PAIS_REM = "PAIS_REM";
    public static final String PAIS_DIS = "PAIS_DIS";
    public static final String PAIS_ENA = "PAIS_ENA";
    // </editor-fold>

    public static final String PROVINCIA_ADD = "PROVINCIA_ADD";
    public static final String PROVINCIA_UPD = "PROVINCIA_UPD";
    public static final String PROVINCIA_REM = "PROVINCIA_REM";

    // <editor-fold defaultstate="collapsed" desc="LOCALIDAD">
    public static final String LOCALIDAD_ADD = "LOCALIDAD_ADD";
    public static final String LOCALIDAD_UPD = "LOCALIDAD_UPD";
    public static final String LOCALIDAD_REM = "LOCALIDAD_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DEPARTAMENTO">
    public static final String DEPARTAMENTO_ADD = "DEPARTAMENTO_ADD";
    public static final String DEPARTAMENTO_UPD = "DEPARTAMENTO_UPD";
    public static final String DEPARTAMENTO_REM = "DEPARTAMENTO_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="DIRECCION">
    public static final String DIRECCION_ADD = "DIRECCION_ADD";
    public static final String DIRECCION_UPD = "DIRECCION_UPD";
    /**
     * The one address key InitSecurity registers, and it does so through the literal
     * "DIRECCION_GENSTR" rather than this constant, so the two must keep the same text.
     */
    public static final String DIRECCION_GENSTR = "DIRECCION_GENSTR";
    public static final String DIRECCION_REM = "DIRECCION_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CONTACTO">
    public static final String CONTACTO_ADD = "CONTACTO_ADD";
    public static final String CONTACTO_UPD = "CONTACTO_UPD";
    public static final String CONTACTO_REM = "CONTACTO_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PERSONA">
    public static final String PERSONA_ADD = "PERSONA_ADD";
    public static final String PERSONA_UPD = "PERSONA_UPD";
    public static final String PERSONA_REM = "PERSONA_REM";
    /**
     * PERSONA_ME, PERSONA_SEARCH and the two PERSONA_USER keys each serve in InitSecurity as both
     * the PermissionObj key and the key of its custom PermissionAction; PERSONA_ADD/UPD/REM use
     * stock actions on Persona.
     */
    public static final String PERSONA_ME = "PERSONA_ME";
    public static final String PERSONA_SEARCH = "PERSONA_SEARCH";
    public static final String PERSONA_USER_ADD = "PERSONA_USER_ADD";
    public static final String PERSONA_USER_UPD = "PERSONA_USER_UPD";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CONTENIDO">
    public static final String CONTENIDO_ADD = "CONTENIDO_ADD";
    public static final String CONTENIDO_UPD = "CONTENIDO_UPD";
    public static final String CONTENIDO_REM = "CONTENIDO_REM";
    /**
     * CONTENIDO_FISICO_REM and CONTENIDO_SEARCH get custom actions in InitSecurity, while
     * CONTENIDO_ADD, CONTENIDO_UPD and CONTENIDO_REM use stock actions bound to Contenido.
     */
    public static final String CONTENIDO_FISICO_REM = "CONTENIDO_FISICO_REM";
    public static final String CONTENIDO_SEARCH = "CONTENIDO_SEARCH";

    // <editor-fold defaultstate="collapsed" desc="CONTENIDO LIST">
    public static final String CONTENIDO_LIST_ADD = "CONTENIDO_LIST_ADD";
    /**
     * These list keys sit in a fold nested inside the CONTENIDO fold. Of the four, only
     * CONTENIDO_LIST_REM is registered in InitSecurity, bound to ContenidoList with REM.
     */
    public static final String CONTENIDO_LIST_UPD = "CONTENIDO_LIST_UPD";
    public static final String CONTENIDO_LIST_REM = "CONTENIDO_LIST_REM";
    public static final String CONTENIDO_LIST_APPEND = "CONTENIDO_LIST_APPEND";
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="USUARIO">
    public static final String USER_ADD = "USER_ADD";
    public static final String USER_REGISTER = "USER_REGISTER";
    public static final String USER_VERIFY = "USER_VERIFY";
    public static final String USER_LOGIN = "USER_LOGIN";
    /**
     * The login, registration, verification and password-reset keys in this fold have no entry in
     * any InitSecurity group. Each variant, such as USER_LOGIN_ELTEBEX or
     * USER_PASS_RESET_SEND_MAIL_CUIT, is a separate value and has to be referenced by its own
     * constant.
     */
    public static final String USER_LOGIN_ELTEBEX = "USER_LOGIN_ELTEBEX";
    public static final String USER_LOGIN_CODE_ELTEBEX = "USER_LOGIN_CODE_ELTEBEX";
    public static final String USER_PASS_RESET_SEND_MAIL = "USER_PASS_RESET_SEND_MAIL";
    public static final String USER_PASS_RESET_SEND_MAIL_CUIT = "USER_PASS_RESET_SEND_MAIL_CUIT";
    public static final String USER_PASS_RESET = "USER_PASS_RESET";
    public static final String USER_REGISTER_FACEBOOK = "USER_REGISTER_FACEBOOK";
    public static final String USER_REGISTER_ELTEBEX = "USER_REGISTER_ELTEBEX";
    public static final String USER_UPD = "USER_UPD";
    public static final String USER_REM = "USER_REM";
    /**
     * USER_CM_ADD and USER_CM_UPD are registered in the security group, each with both a
     * description and a custom action.
     */
    public static final String USER_CM_ADD = "USER_CM_ADD";
    public static final String USER_CM_UPD = "USER_CM_UPD";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="USUARIO PERFIL">
    public static final String USER_CHANGE_PROFILE = "USER_CHANGE_PROFILE";
    public static final String USER_PROFILEIMG = "USER_PROFILEIMG";
    public static final String USER_PROFILEIMG_CONTENIDO = "USER_PROFILEIMG_CONTENIDO";
    public static final String USER_CHANGE_PASS_ME = "USER_CHANGE_PASS_ME";
    /**
     * USER_CHANGE_PASS_ANY and USER_SEARCH sit in the profile fold but are registered in the
     * security group, while USER_CHANGE_PASS_ME stays in the profile group; the fold does not
     * decide which group a key joins.
     */
    public static final String USER_CHANGE_PASS_ANY = "USER_CHANGE_PASS_ANY";
    public static final String USER_SEND_CONFIRM_EMAIL = "USER_SEND_CONFIRM_EMAIL";
    public static final String USER_SEARCH = "USER_SEARCH";
    public static final String USER_CONFIRM_EMAIL = "USER_CONFIRM_EMAIL";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ROL">
    public static final String ROL_ADD = "ROL_ADD";
    public static final String ROL_UPD = "ROL_UPD";
    public static final String ROL_REM = "ROL_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GRUPO DE USUARIO">
    public static final String USERGROUP_ADD = "USERGROUP_ADD";
    /**
     * InitSecurity does not register USERGROUP_ADD, UPD or REM; the matching list key is
     * USERGROUP_LIST in PermissionsBase.
     */
    public static final String USERGROUP_UPD = "USERGROUP_UPD";
    public static final String USERGROUP_REM = "USERGROUP_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NOTIFICATION_ERROR_ACCOUNT">
    public static final String NOTIFICATION_ERROR_ACCOUNT_ADD = "NOTIFICATION_ERROR_ACCOUNT_ADD";
    /**
     * The list counterparts of these add/update/remove keys live in PermissionsBase, and
     * InitSecurity puts both halves into one notification group.
     */
    public static final String NOTIFICATION_ERROR_ACCOUNT_UPD = "NOTIFICATION_ERROR_ACCOUNT_UPD";
    public static final String NOTIFICATION_ERROR_ACCOUNT_REM = "NOTIFICATION_ERROR_ACCOUNT_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NOTIFICATION_ERROR_CASE">
    public static final String NOTIFICATION_ERROR_CASE_ADD = "NOTIFICATION_ERROR_CASE_ADD";
    public static final String NOTIFICATION_ERROR_CASE_UPD = "NOTIFICATION_ERROR_CASE_UPD";
    public static final String NOTIFICATION_ERROR_CASE_REM = "NOTIFICATION_ERROR_CASE_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="VERIFY">
    public static final String VERIFY_ADD = "VERIFY_ADD";
    public static final String VERIFY_UPD = "VERIFY_UPD";
    public static final String VERIFY_REM = "VERIFY_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GENERAR">
    public static final String CONTENIDO_REGENERATE_THUMBNAILS = "CONTENIDO_REGENERATE_THUMBNAILS";
        // </editor-fold>
        
    // <editor-fold defaultstate="collapsed" desc="ELIMINAR">
    public static final String CONTENIDO_REMOVE_UNUSED = "CONTENIDO_REMOVE_UNUSED";
    
    // </editor-fold>   
    
    // <editor-fold defaultstate="collapsed" desc="NOMBRE USUARIO">
    public static final String ADD_NAME_USER_ESPACIO_USADO = "ADD_NAME_USER_ESPACIO_USADO";
    // </editor-fold>  

    // <editor-fold defaultstate="collapsed" desc="COMMENT_PLAIN">
    public static final String COMMENTPLAIN_ADD = "COMMENTPLAIN_ADD";
    /**
     * The comment, calendar and calendar-event keys follow the same ADD/UPD/REM naming, but none
     * of them appears in InitSecurity.
     */
    public static final String COMMENTPLAIN_UPD = "COMMENTPLAIN_UPD";
    public static final String COMMENTPLAIN_REM = "COMMENTPLAIN_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CALENDARIO">
    public final static String CALENDARIO_ADD = "CALENDARIO_ADD";
    /**
     * Written final static rather than static final; Java gives the two modifier orders the same
     * meaning.
     */
    public final static String CALENDARIO_UPD = "CALENDARIO_UPD";
    public final static String CALENDARIO_REM = "CALENDARIO_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CALENDARIO EVENTO">
    public final static String CALENDARIOEVENTO_ADD = "CALENDARIOEVENTO_ADD";
    public final static String CALENDARIOEVENTO_UPD = "CALENDARIOEVENTO_UPD";
    public final static String CALENDARIOEVENTO_REM = "CALENDARIOEVENTO_REM";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="mAILING">
    public final static String MAILING_SEND = "MAILING_SEND";
    // </editor-fold>
}
