/*
 * Carries the fields of an address request and copies them onto a Direccion entity. build takes
 * the entity from getMe(), writes every field over it, attaches the transient localidad and then
 * regenerates the stored address text from the new values. If the localidad is not set before
 * build, or its id differs from localidadId, the text generation falls back to a blocking remote
 * lookup by localidadId. faker fills street, number and neighbourhood with random values, and
 * sometimes floor and apartment.
 */
package com.alsalor.base.direccion.tran;

import ar.gob.misiones.direccion.localidad.Localidad;

import com.alsalor.base.direccion.entities.Direccion;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.Fakerizable;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

public class DireccionTran extends GenericTran<Direccion> implements Fakerizable {

    private String calle;
    private Integer altura;
    private Integer piso;
    private String depto;
    private String barrio;
    private String detalle;
    private Double latitud;
    private Double longitud;
    /**
     * Stored on the entity even when _localidad is null; generateStringDireccion then looks the
     * name up remotely by this id.
     */
    private Long localidadId;
    /**
     * Transient, so only localidadId is carried with the tran. DireccionCont.assign sets it from
     * the remote lookup of localidadId.
     */
    private transient Localidad _localidad;

    public DireccionTran() {
    }

    /**
     * No localidad: localidadId would have to exist in the remote service.
     */
    @Override
    public DireccionTran faker() {
        setCalle(CoreGlobal.faker.address().streetName());
        setAltura(CoreGlobal.faker.number().numberBetween(1, 5000));
        setBarrio(CoreGlobal.faker.address().cityName());
        // Piso and depto are set together or not at all, so a fake address never has one without
        // the other.
        if (CoreGlobal.randomBoolean()) {
            setPiso(CoreGlobal.faker.number().numberBetween(1, 20));
            // The offset from 'A' gives a single capital letter; with offset 3 the depto is "D".
            setDepto(String.valueOf((char) ('A' + CoreGlobal.faker.number().numberBetween(0, 8))));
        }
        return this;
    }

    /**
     * Edits the entity from getMe() (loaded by DireccionCont.assign on UPDATE); the id is copied
     * only on CREATE. Every field is copied, nulls included, and the address text is regenerated.
     */
    public Direccion build(Op op) {
        Direccion res = getMe();
        if (Op.CREATE.equals(op)) {
            // Only CREATE takes the id from the tran; on other ops the loaded entity keeps its own
            // id.
            res.setId(getId());
        }
        // Fields missing from the request arrive as null and clear the stored value, so an update
        // must resend every field it wants to keep.
        res.setCalle(calle);
        res.setAltura(altura);
        res.setPiso(piso);
        res.setDepto(depto);
        res.setBarrio(barrio);
        res.setDetalle(detalle);
        res.setLatitud(latitud);
        res.setLongitud(longitud);
        res.setLocalidadId(localidadId);
        // Must come before the text is generated: generateStringDireccion reuses this localidad
        // only when its id equals localidadId.
        res.setLocalidad(_localidad);
        // Runs last, after every part is set, so the text never mixes old and new field values.
        res.setDireccion(res.generateStringDireccion());
        return res;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public Integer getAltura() {
        return altura;
    }

    public void setAltura(Integer altura) {
        this.altura = altura;
    }

    public Integer getPiso() {
        return piso;
    }

    public void setPiso(Integer piso) {
        this.piso = piso;
    }

    public String getDepto() {
        return depto;
    }

    public void setDepto(String depto) {
        this.depto = depto;
    }

    public String getBarrio() {
        return barrio;
    }

    public void setBarrio(String barrio) {
        this.barrio = barrio;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public Long getLocalidadId() {
        return localidadId;
    }

    public void setLocalidadId(Long localidadId) {
        this.localidadId = localidadId;
    }

    public void setLocalidad(Localidad _localidad) {
        this._localidad = _localidad;
    }

    @Override
    public String toString() {
        // Lists the request fields only; the id and the transient localidad are left out.
        return "{calle:" + calle + ", altura:" + altura + ", piso:" + piso + ", depto:" + depto + ", barrio:" + barrio + ", detalle:" + detalle + ", latitud:" + latitud + ", longitud:" + longitud + ", localidadId:" + localidadId + '}';
    }

}
