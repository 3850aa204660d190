/*
 * Holds the input fields for a Departamento and turns them into that entity. build always copies
 * the name onto the entity from getMe(). On CREATE, build also gives the entity an empty list of
 * localidades, the Provincia held in _provincia, the id and the external id. faker fills the
 * object with a random existing provincia id and a fake city name.
 */
package com.alsalor.base.direccion.tran;

import com.alsalor.base.direccion.cont.ProvinciaCont;
import com.alsalor.base.direccion.entities.Departamento;
import com.alsalor.base.direccion.entities.Provincia;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.Fakerizable;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.LinkedList;

public class DepartamentoTran extends GenericTran<Departamento> implements Fakerizable {

    private String externalId;
    private String nombre;
    private Long provinciaId;
    /**
     * Transient, so Java serialization skips it. build reads this field rather than provinciaId,
     * so setProvincia must be called before a CREATE build, or the new entity gets a null
     * provincia.
     */
    private transient Provincia _provincia;

    public DepartamentoTran() {
    }

    public DepartamentoTran(String nombre, Long provinciaId) {
        super();

        this.nombre = nombre;
        this.provinciaId = provinciaId;
    }

    @Override
    public DepartamentoTran faker() {
        // ProvinciaCont is looked up at call time through CoreGlobal.injectEJB. Only the provincia
        // id is set here, so _provincia stays as it was.
        ProvinciaCont provinciaCont = CoreGlobal.injectEJB(ProvinciaCont.class);
        setProvinciaId(provinciaCont.findRandomId());
        setNombre(CoreGlobal.faker.address().city());
        return this;
    }

    public Departamento build(Op op) {
        Departamento res = getMe();
        // For any op other than CREATE, only nombre is overwritten. The entity's id, external id,
        // provincia and localidades are left untouched.
        if (Op.CREATE.equals(op)) {
            res.setLocalidades(new LinkedList<>());
            res.setProvincia(_provincia);
            res.setId(getId());
            res.setExternalId(externalId);
        }
        res.setNombre(nombre);

        return res;
    }

    /**
     * @return the externalId
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * @param externalId the externalId to set
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Long getProvinciaId() {
        return provinciaId;
    }

    public void setProvinciaId(Long provinciaId) {
        this.provinciaId = provinciaId;
    }

    public Provincia getProvincia() {
        return _provincia;
    }

    public void setProvincia(Provincia _provincia) {
        this._provincia = _provincia;
    }

    /**
     * @return the nombre
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * @param nombre the nombre to set
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

}
