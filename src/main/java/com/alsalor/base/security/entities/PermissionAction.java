/*
 * Defines the kinds of action a permission can describe, each with a code, a past-tense text and
 * an imperative label. A shared map holds them keyed by code. The static block registers the seven
 * standard actions when the class loads. build refuses a second registration of the same code, so
 * the first entry for a code is never replaced through it. Other code reaches the standard actions
 * through the static fields or by looking up the map.
 */
package com.alsalor.base.security.entities;

import com.alsalor.core.ex.Ex;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PermissionAction {

    private static Logger logger = Logger.getLogger(PermissionAction.class.getName());
    /**
     * Keyed by code; build is the method that fills it, and the constructors register nothing.
     */
    public static Map<String, PermissionAction> actions = new HashMap<>();

    /*
     * Agrega una nueva accion al map
     */
    public static PermissionAction build(String code, String textPast, String textPresent) throws Ex {
        // A duplicate code throws Ex, e.g. a second build("ADD", ...) fails and the first ADD
        // entry stays in the map.
        if (actions.containsKey(code)) {
            throw new Ex("Ya existe un permissionAction de codigo:" + code);
        }
        PermissionAction pa = new PermissionAction(code, textPast, textPresent);
        actions.put(code, pa);
        return pa;
    }

    public PermissionAction() {
    }

    /**
     * Creates an unregistered action; only actions made through build can be found in actions.
     */
    public PermissionAction(String code, String textPast, String textPresent) {
        this.code = code;
        this.textPast = textPast;
        this.textPresent = textPresent;
    }

    private String code;
    private String textPast;
    private String textPresent;

    public String getTextPast() {
        return textPast;
    }

    public void setTextPast(String textPast) {
        this.textPast = textPast;
    }

    public String getTextPresent() {
        return textPresent;
    }

    public void setTextPresent(String textPresent) {
        this.textPresent = textPresent;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public static PermissionAction ADD;
    public static PermissionAction UPD;
    public static PermissionAction REM;
    public static PermissionAction LIST;
    public static PermissionAction IMPORT;
    public static PermissionAction DIS;
    public static PermissionAction ENA;
    
    static {
        // Runs once when the class loads, setting the fields before other code can read them;
        // textPast reads as a past verb ("agregó") and textPresent as a label ("Agregar").
        try {
            ADD = build("ADD", "agregó", "Agregar");
            UPD = build("UPD", "modificó", "Modificar");
            REM = build("REM", "eliminó", "Eliminar");
            LIST = build("LIST", "listó", "Listar");
            DIS = build("DIS", "dio de baja", "Enviar a papelera");
            ENA = build("ENA", "restauró", "Restaurar");
            IMPORT = build("IMPORT", "importó", "Importar");
        } catch (Exception ex) {

        }
    }

}
