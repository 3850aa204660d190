package com.alsalor.base.direccion.tran;

import com.alsalor.base.direccion.entities.Pais;
import com.alsalor.base.direccion.entities.Provincia;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.LinkedList;

public class ProvinciaTran extends GenericTran<Provincia> {

    private String externalId;
    private String nombre;
    private Long paisId;
    /**
     * Transient, so only paisId is carried with the tran. ProvinciaCont.assign sets it on CREATE;
     * without it the new Provincia gets a null pais.
     */
    private transient Pais _pais;

    public ProvinciaTran() {
    }

    /**
     * CREATE fills a fresh entity with an empty departamentos list, the pais, the id and the
     * externalId. Any other op copies only nombre, so those fields keep their stored values.
     */
    public Provincia build(Op op) {
        Provincia res = getMe();
        if (Op.CREATE.equals(op)) {
            res.setDepartamentos(new LinkedList<>());
            res.setPais(_pais);
            res.setId(getId());
            res.setExternalId(externalId);
        }
        res.setNombre(nombre);
        return res;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Long getPaisId() {
        return paisId;
    }

    public void setPaisId(Long paisId) {
        this.paisId = paisId;
    }

    public Pais getPais() {
        return _pais;
    }

    public void setPais(Pais _pais) {
        this._pais = _pais;
    }

}
