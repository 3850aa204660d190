package com.alsalor.base.test.tran;

import com.alsalor.base.test.entities.Test;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

public class TestTran extends GenericTran<Test> {

    private String nombre;

    /**
     * Copies nombre onto the entity from getMe(); the id only on CREATE. TestCont does not call
     * it.
     */
    @Override
    public Test build(Op op) {
        Test res = getMe();
        if (Op.CREATE.equals(op)) {
            res.setId(getId());
        }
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
