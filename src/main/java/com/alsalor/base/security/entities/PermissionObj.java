/*
 * Describes a single permission: its code, a display name, the action it stands for and optionally
 * the entity class it applies to. The constructors differ in how they set the name. The
 * class-based one builds it from the action label and the class's EntityInfo annotation. Equality
 * and hashing use the code alone, so two objects with the same code but different names or actions
 * are equal. List.remove in PermissionList compares entries this way.
 */
package com.alsalor.base.security.entities;

import com.alsalor.base.security.jconf.PermissionObjRunListener;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.ex.Ex;
import com.alsalor.jconf.annot.JConfEntity;

import java.util.Objects;

@JConfEntity(
        beforeAddRun = PermissionObjRunListener.class
)
public class PermissionObj {
    
    private String code;
    private String name;
    private PermissionAction action;
    private Class clazz;

    public PermissionObj() {
    }
    
    public PermissionObj(String code, PermissionAction action) throws Ex {
        this.code = code;
        this.action = action;
        // The name comes straight from the action label, e.g. ADD gives "Agregar"; a null action
        // throws NullPointerException here.
        this.name = action.getTextPresent();
    }
    
    public PermissionObj(String code, Class clazz, PermissionAction action) throws Ex {
        this.code = code;
        this.action = action;
        this.clazz = clazz;
        // Without the annotation the name stays null. With Verify's annotation, ADD yields
        // "Agregar tipo de verificación" and LIST yields "Listar tipos de verificaciones".
        if (clazz.isAnnotationPresent(EntityInfo.class)) {
            EntityInfo annotation = (EntityInfo) clazz.getAnnotation(EntityInfo.class);
            // PermissionAction does not override equals, so this matches only the registered LIST
            // instance, not another object with code "LIST"; an empty namePlural falls back to the
            // singular name.
            if (action.equals(PermissionAction.LIST) && !annotation.namePlural().isEmpty()) {
                this.name = action.getTextPresent() + " " + annotation.namePlural();
            } else {
                this.name = action.getTextPresent() + " " + annotation.name();
            }
        }
    }
    
    public PermissionObj(String code, String name, PermissionAction action) {
        this.code = code;
        this.name = name;
        this.action = action;
    }
    
    /**
     * Leaves action and clazz null.
     */
    public PermissionObj(String code, String name) {
        this.code = code;
        this.name = name;
    }
    
    public static PermissionObj build(String code, String name, PermissionAction action) {
        return new PermissionObj(code, name, action);
    }
    
    public static PermissionObj build(String code, Class clazz, PermissionAction action) throws Ex {
        return new PermissionObj(code, clazz, action);
    }
    
    public static PermissionObj build(String code, PermissionAction action) throws Ex {
        return new PermissionObj(code, action);
    }
    
    public static PermissionObj build(String code, String name) {
        return new PermissionObj(code, name);
    }
    
    public PermissionAction getAction() {
        return action;
    }
    
    public void setAction(PermissionAction action) {
        this.action = action;
    }
    
    public String getCode() {
        return code;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Class getClazz() {
        return clazz;
    }
    
    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Only the code feeds the hash, matching equals; a null code gives 89 * 7 + 0 = 623.
        hash = 89 * hash + Objects.hashCode(this.code);
        return hash;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PermissionObj other = (PermissionObj) obj;
        // Name, action and clazz take no part in equality.
        if (!Objects.equals(this.code, other.code)) {
            return false;
        }
        return true;
    }
    
}
