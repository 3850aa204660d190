package com.alsalor.base.direccion.tran;

import com.alsalor.base.direccion.entities.Departamento;
import com.alsalor.base.direccion.entities.Localidad;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

public class LocalidadTran extends GenericTran<Localidad> {

    private String externalId;
    private String nombre;
    private String codigo;
    private Long departamentoId;
    /**
     * Transient, so only departamentoId is carried with the tran. LocalidadCont.assign sets it on
     * CREATE; without it the new Localidad gets a null departamento.
     */
    private transient Departamento _departamento;

    public LocalidadTran() {
    }

    /**
     * CREATE fills a fresh entity with the departamento, the id and the externalId. nombre and
     * codigo are copied on every op, nulls included.
     */
    public Localidad build(Op op) {
        Localidad res = getMe();
        if (Op.CREATE.equals(op)) {
            res.setDepartamento(_departamento);
            res.setId(getId());
            res.setExternalId(externalId);
        }
        res.setNombre(nombre);
        res.setCodigo(codigo);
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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public Long getDepartamentoId() {
        return departamentoId;
    }

    public void setDepartamentoId(Long departamentoId) {
        this.departamentoId = departamentoId;
    }

    public Departamento getDepartamento() {
        return _departamento;
    }

    public void setDepartamento(Departamento _departamento) {
        this._departamento = _departamento;
    }

}
