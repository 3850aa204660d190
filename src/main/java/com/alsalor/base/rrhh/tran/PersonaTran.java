/*
 * Carries a person's form data to and from the Persona entity. fill merges stored values in, build
 * writes the held values out to the entity from getMe(), and faker fills random test data. Address
 * and contact travel as nested DireccionTran and ContactoTran objects, and build attaches them
 * only when they report isSet(). fill overwrites a field only when the stored value is present, so
 * values already held survive blanks from the entity. PersonaValidation checks an instance and
 * saves its address and contact against the entity.
 */
package com.alsalor.base.rrhh.tran;

import com.alsalor.base.direccion.tran.DireccionTran;
import com.alsalor.base.rrhh.entities.EstadoCivil;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.rrhh.entities.Sexo;
import com.alsalor.base.rrhh.entities.TipoDoc;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.Fakerizable;
import com.alsalor.core.GenericTran;
import com.alsalor.core.IsSetOmit;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;

import java.util.Date;

public class PersonaTran extends GenericTran<Persona> implements Fakerizable {

    private String documento;
    private String nombres;
    private String apellido;
    private String profileImg;
    private String cuit;
    /**
     * faker sets this to false, but neither build nor fill copies it.
     */
    private Boolean notificar;

    @IsSetOmit
    private TipoDoc tipoDoc;

    private Sexo sexo;
    private Date fechaNac;
    private EstadoCivil estadoCivil;

    /**
     * Either may be null; build treats a null or unset one as no related record.
     */
    private DireccionTran direccion;
    private ContactoTran contacto;

    @Override
    public PersonaTran faker() {
        setApellido(CoreGlobal.faker.name().lastName());
        setNombres(CoreGlobal.faker.name().firstName() + " " + CoreGlobal.faker.name().firstName());
        setContacto(new ContactoTran().faker());
        // Picks a random TipoDoc by index into values().
        setTipoDoc(TipoDoc.values()[CoreGlobal.faker.number().numberBetween(0, TipoDoc.values().length)]);
        // Ten random digits, e.g. "0481937265", which passes the alphanumeric check in
        // PersonaValidation.
        setDocumento(CoreGlobal.faker.number().digits(10).toString());
        setDireccion(new DireccionTran().faker());
        setNotificar(false);

        if (CoreGlobal.randomBoolean()) {
            setEstadoCivil(EstadoCivil.values()[CoreGlobal.faker.number().numberBetween(0, EstadoCivil.values().length)]);
        }
        if (CoreGlobal.randomBoolean()) {
            // A birthday for an age between 5 and 120 years, so it falls before today and passes
            // the future-date check.
            setFechaNac(CoreGlobal.faker.date().birthday(5, 120));
        }
        if (CoreGlobal.randomBoolean()) {
            setSexo(Sexo.values()[CoreGlobal.faker.number().numberBetween(0, Sexo.values().length)]);
        }

        return this;
    }

    /**
     * Copies the held values onto the object from getMe() and returns that object; the op argument
     * is not read.
     */
    public Persona build(Op op) throws Ex, IllegalArgumentException, IllegalAccessException {

        Persona res = this.getMe();
        res.setId(this.getId());
        res.setApellido(apellido);
        res.setSexo(sexo);

        res.setCuit(cuit);
        res.setDocumento(documento);
        res.setTipoDoc(tipoDoc);

        res.setFechaNac(fechaNac);
        res.setNombres(nombres);
        res.setEstadoCivil(estadoCivil);

        // A nested tran that is null or not isSet() sets the reference to null, e.g. an empty
        // address form unlinks the person's address.
        res.setDireccion(direccion != null && direccion.isSet()
                ? direccion.getMe() : null);
        res.setContacto(contacto != null && contacto.isSet()
                ? contacto.getMe() : null);
        res.setProfileImg(profileImg);

        // Runs after every field is copied, so the search data is computed from the final values.
        res.calcularSearch();
        return res;

    }

    /**
     * Merges a stored Persona into this tran and returns this. The id is always taken from the
     * entity; the other fields are copied only when the entity has a value. Documento, tipoDoc,
     * cuit and profileImg are not read here.
     */
    public PersonaTran fill(Persona persona) throws IllegalArgumentException, IllegalAccessException {

        setId(persona.getId());

        // The address is copied only when the entity has one with an id and this tran has none or
        // an unset one, so an address already entered on the form is kept.
        if (persona.getDireccion() != null && (getDireccion() == null || !getDireccion().isSet())
                && persona.getDireccion().getId() != null) {

            if (getDireccion() == null) {
                setDireccion(new DireccionTran());
            }

            getDireccion().setId(persona.getDireccion().getId());
            getDireccion().setAltura(persona.getDireccion().getAltura());
            getDireccion().setBarrio(persona.getDireccion().getBarrio());
            getDireccion().setCalle(persona.getDireccion().getCalle());
            getDireccion().setDepto(persona.getDireccion().getDepto());
            getDireccion().setDetalle(persona.getDireccion().getDetalle());
            getDireccion().setLatitud(persona.getDireccion().getLatitud());
            getDireccion().setLongitud(persona.getDireccion().getLongitud());
            getDireccion().setLocalidadId(persona.getDireccion().getLocalidadId());
            getDireccion().setPiso(persona.getDireccion().getPiso());
        }

        // The contact is also refilled when the current one has a null or blank correo. Each stored
        // contact field replaces the current one only if it is non-blank.
        if ((getContacto() == null || !getContacto().isSet() || getContacto().getCorreo() == null || getContacto().getCorreo().trim().isEmpty())
                && persona.getContacto() != null && persona.getContacto().getId() != null) {

            if (getContacto() == null) {
                setContacto(new ContactoTran());
            }
            getContacto().setId(persona.getContacto().getId());

            if (persona.getContacto().getCorreo() != null && !persona.getContacto().getCorreo().trim().isEmpty()) {
                getContacto().setCorreo(persona.getContacto().getCorreo());
            }

            if (persona.getContacto().getTel1() != null && !persona.getContacto().getTel1().trim().isEmpty()) {
                getContacto().setTel1(persona.getContacto().getTel1());
            }

            if (persona.getContacto().getTel2() != null && !persona.getContacto().getTel2().trim().isEmpty()) {
                getContacto().setTel2(persona.getContacto().getTel2());
            }
        }

        // A non-blank stored name replaces the held one, e.g. held "Gómez" and stored "Pérez"
        // gives "Pérez", but a stored "  " leaves "Gómez".
        if (persona.getApellido() != null && !persona.getApellido().trim().isEmpty()) {
            apellido = persona.getApellido();
        }

        if (persona.getNombres() != null && !persona.getNombres().trim().isEmpty()) {
            nombres = persona.getNombres();
        }

        // Enum and date fields are copied whenever they are non-null, with no blank check.
        if (persona.getEstadoCivil() != null) {
            estadoCivil = persona.getEstadoCivil();
        }

        if (persona.getFechaNac() != null) {
            fechaNac = persona.getFechaNac();
        }

        if (persona.getSexo() != null) {
            sexo = persona.getSexo();
        }

        return this;
    }


    public TipoDoc getTipoDoc() {
        return tipoDoc;
    }

    public void setTipoDoc(TipoDoc tipoDoc) {
        this.tipoDoc = tipoDoc;
    }

    public Sexo getSexo() {
        return sexo;
    }

    public void setSexo(Sexo sexo) {
        this.sexo = sexo;
    }

    public Date getFechaNac() {
        return fechaNac;
    }

    public void setFechaNac(Date fechaNac) {
        this.fechaNac = fechaNac;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public DireccionTran getDireccion() {
        return direccion;
    }

    public void setDireccion(DireccionTran direccion) {
        this.direccion = direccion;
    }

    public ContactoTran getContacto() {
        return contacto;
    }

    public void setContacto(ContactoTran contacto) {
        this.contacto = contacto;
    }

    public EstadoCivil getEstadoCivil() {
        return estadoCivil;
    }

    public void setEstadoCivil(EstadoCivil estadoCivil) {
        this.estadoCivil = estadoCivil;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public Boolean getNotificar() {
        return notificar;
    }

    public void setNotificar(Boolean notificar) {
        this.notificar = notificar;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    /**
     * id, cuit, profileImg and notificar are left out, and nested address and contact print
     * through their own toString.
     */
    @Override
    public String toString() {
        return "{documento:" + documento + ", nombres:" + nombres + ", apellido:" + apellido + ", tipoDoc:" + tipoDoc + ", sexo:" + sexo + ", fechaNac:" + fechaNac + ", estadoCivil:" + estadoCivil + ", direccion:" + direccion + ", contacto:" + contacto + '}';
    }

}
