/*
 * Carries a country name and copies it onto the Pais entity that build gets from getMe, with
 * create-only setup. faker fills the name with a random country from the shared CoreGlobal faker,
 * so faker then build gives sample data.
 */
package com.alsalor.base.direccion.tran;

import com.alsalor.base.direccion.entities.Pais;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.Fakerizable;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.LinkedList;

public class PaisTran extends GenericTran<Pais> implements Fakerizable {

    private String nombre;

    public PaisTran() {
    }

    public PaisTran(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public PaisTran faker() {
        setNombre(CoreGlobal.faker.address().country());
        // Returning this lets calls chain, as in new PaisTran().faker().build(Op.CREATE).
        return this;
    }

    /**
     * On CREATE this starts an empty provincias list and copies the id. Other ops only overwrite
     * nombre.
     */
    public Pais build(Op op) {
        Pais res = getMe();
        if (Op.CREATE.equals(op)) {
            res.setProvincias(new LinkedList<>());
            res.setId(getId());
        }
        // This runs for every op, so a null nombre overwrites the entity's name with null.
        res.setNombre(nombre);
        return res;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

}
