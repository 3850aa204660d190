/*
 * Keeps the permission keys that are not operation names, mostly *_LIST keys, plus the nested
 * Groups class whose keys InitSecurity passes to PermissionGroup.build. As in MethodNameBase, each
 * value repeats its identifier, with one exception in Groups.
 */
package com.alsalor.base;

public class PermissionsBase {

    // <editor-fold defaultstate="collapsed" desc="LIST">
    public static final String CONTACTO_LIST = "CONTACTO_LIST";
    /**
     * InitSecurity registers the persona list through the literal "PERSONA_LIST", and ROL_LIST the
     * same way through "ROL_LIST", so these values must stay equal to those literals.
     */
    public static final String PERSONA_LIST = "PERSONA_LIST";
    public static final String CONTENIDO_LIST = "CONTENIDO_LIST";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="USUARIO">
    public static final String USER_LIST = "USER_LIST";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ROL">
    public static final String ROL_LIST = "ROL_LIST";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GRUPO DE USUARIO">
    public static final String USERGROUP_LIST = "USERGROUP_LIST";
    /**
     * InitSecurity binds PERMISSION_LIST to Permission.class with LIST and places it in the
     * security group beside USERGROUP_LIST.
     */
    public static final String PERMISSION_LIST = "PERMISSION_LIST";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NOTIFICATION_ERROR_ACCOUNT">
    public static final String NOTIFICATION_ERROR_ACCOUNT_LIST = "NOTIFICATION_ERROR_ACCOUNT_LIST";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NOTIFICATION_ERROR_CASE">
    public static final String NOTIFICATION_ERROR_CASE_LIST = "NOTIFICATION_ERROR_CASE_LIST";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ACTION_LOG">
    public static final String ACTION_LOG_LIST = "ACTION_LOG_LIST";
    // </editor-fold>    

    // <editor-fold defaultstate="collapsed" desc="CIUDADANOMISIONES">
    public static final String USER_CIUDADANOMISIONES = "USER_CIUDADANOMISIONES";
    // </editor-fold>    

    public static class Groups {

        /**
         * There are ten constants, and each one keys exactly one of the ten PermissionGroup
         * objects built in InitSecurity.
         */
        public static final String GESTION_DIRECCION = "GESTION_DIRECCION";
        public static final String GESTION_PERFIL = "GESTION_PERFIL";
        /**
         * The value is "GESTION_PERSONA", without the trailing S of the identifier; any code
         * comparing group keys as text must use this value.
         */
        public static final String GESTION_PERSONAS = "GESTION_PERSONA";
        public static final String GESTION_SEGURIDAD = "GESTION_SEGURIDAD";
        public static final String GESTION_CONTENIDO = "GESTION_CONTENIDO";
        public static final String ELIMINACION_LOGICA = "ELIMINACION_LOGICA";
        public static final String GESTION_NOTIFICACION_ERROR = "GESTION_NOTIFICACION_ERROR";
        public static final String GESTION_LOGS = "GESTION_LOGS";
        public static final String GESTION_TASK = "GESTION_TASK";
        public static final String SERVERCONFIG = "SERVERCONFIG";
    }
}
