/*
 * JPA entity with one text column, nombre, limited by @Size to 255 characters; the id and audit
 * fields come from AuditableEntity and its parent.
 */
package com.alsalor.base.test.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.validation.constraints.Size;

/**
 * Entity of the "test" resource; TestCont refuses every write.
 */
@Entity
@EntityInfo(gender = Gender.MALE, name = "test", namePlural = "tests")
public class Test extends AuditableEntity {

    @Size(max = 255, message = "El nombre puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String myName() {
        return getNombre();
    }

}
