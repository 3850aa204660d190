package com.alsalor.base.direccion.entities;

import ar.gob.misiones.direccion.localidad.Localidad;
import ar.gob.misiones.direccion.localidad.LocalidadRepo;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.VertxUtil;

import io.vertx.core.Future;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Transient;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

@Entity
@NamedQueries({
    // Rows whose address text was never generated; DireccionCont.updateEmptyDireccion fills them.
    @NamedQuery(name = "Direccion.find.empty",
            query = "Select d FROM Direccion as d WHERE d.direccion IS NULL OR d.direccion = ''")
})
@EntityInfo(gender = Gender.FEMALE, name = "dirección", namePlural = "direcciones")
public class Direccion extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Size(max = 255, message = "La longitud m\u00e1xima de la calle es 255 caracteres")
    private String calle;

    private Integer altura;

    private Integer piso;

    @Size(max = 255, message = "La longitud m\u00e1xima del departamento es 255 caracteres")
    private String depto;

    @Size(max = 255, message = "La longitud m\u00e1xima del barrio es 255 caracteres")
    private String barrio;

    @Size(max = 255, message = "La longitud m\u00e1xima del detalle es 255 caracteres")
    private String detalle;

    private Double latitud;

    private Double longitud;

    // Id of the localidad of the remote direccion service; only the id is stored.
    private Long localidadId;

    // Address text from generateStringDireccion, with the localidad name.
    @Column(length = 1024)
    private String direccion;

    // Set by DireccionTran.build after DireccionCont looked it up; not persisted.
    @Transient
    private transient Localidad localidad;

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

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setLocalidad(Localidad localidad) {
        this.localidad = localidad;
    }

    /**
     * Builds the address text, e.g. "San Martín 1234, Piso 2, Depto B, Barrio Centro, Posadas".
     * Blank parts are skipped. When the localidad set on this instance is not the one of localidadId
     * (rows loaded by DireccionCont.updateDireccion) it is looked up by localidadId; a failed lookup
     * leaves the name out.
     */
    public String generateStringDireccion() {
        List<String> partes = new LinkedList<>();
        if (StringUtils.isNotBlank(calle)) {
            partes.add(altura != null ? calle.trim() + " " + altura : calle.trim());
        } else if (altura != null) {
            partes.add(altura.toString());
        }
        if (piso != null) {
            partes.add("Piso " + piso);
        }
        if (StringUtils.isNotBlank(depto)) {
            partes.add("Depto " + depto.trim());
        }
        if (StringUtils.isNotBlank(barrio)) {
            partes.add("Barrio " + barrio.trim());
        }
        // Copies of cached rows carry the transient localidad of an earlier localidadId along.
        Localidad loc = localidad != null && Objects.equals(localidad.getId(), localidadId) ? localidad : null;
        if (loc == null && localidadId != null) {
            loc = findLocalidad(localidadId);
        }
        if (loc != null && StringUtils.isNotBlank(loc.getNombre())) {
            partes.add(loc.getNombre().trim());
        }
        return String.join(", ", partes);
    }

    private static Localidad findLocalidad(Long id) {
        try {
            Future<Localidad> f = VertxUtil.getMs(LocalidadRepo.class).findId(id);
            VertxUtil.wait(f);
            return f.result();
        } catch (Exception e) {
            Logger.getLogger(Direccion.class.getName()).log(Level.WARNING, "No se encontró la localidad " + id, e);
            return null;
        }
    }

    @Override
    public String myName() {
        // Never null; no lookup here.
        return direccion == null ? "" : direccion;
    }

}
