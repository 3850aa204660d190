/*
 * JPA entity for a person's identity data: names, document and type, cuit, sex, birth date and
 * marital status. It also holds optional one-to-one links to an address and a contact, plus the
 * user that points back to it. The named queries look a persona up by documento, by documento and
 * tipoDoc, by linked user, or find those with no user. The stored search column is only refreshed
 * when calcularSearch is called. getNombreCompleto builds the display name that myName returns.
 */
package com.alsalor.base.rrhh.entities;

import com.alsalor.base.direccion.entities.Direccion;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.util.SearchUtil;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

@Entity
@NamedQueries({
    // Nothing here makes documento unique, so this query can match personas of different tipoDoc.
    // The next query narrows the match by type.
    @NamedQuery(name = "Persona.find.documento",
            query = "Select p FROM Persona as p WHERE p.documento=:documento"),
    @NamedQuery(name = "Persona.find.documento&tipo",
            query = "Select p FROM Persona as p WHERE p.documento=:documento AND p.tipoDoc=:tipo"),
    @NamedQuery(name = "Persona.find.user",
            query = "Select p FROM Persona as p WHERE p.user=:user"),
    // Personas that no user points to.
    @NamedQuery(name = "Persona.find.userNull",
            query = "Select p FROM Persona as p WHERE p.user IS NULL")
})
@EntityInfo(gender = Gender.FEMALE, name = "persona", namePlural = "personas")
public class Persona extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    // Each @Size check caps the text at 255 characters and reports its Spanish message when
    // exceeded. A null value passes @Size.
    @Size(max = 255, message = "La longitud m\u00e1xima del apellido es 255 caracteres")
    private String apellido;

    @Size(max = 255, message = "La longitud m\u00e1xima de los nombres es 255 caracteres")
    private String nombres;

    @Size(max = 255, message = "La longitud m\u00e1xima del documento es 255 caracteres")
    private String documento;

    // Enums are stored by constant name, so renaming a TipoDoc constant orphans existing rows,
    // while reordering constants is harmless.
    @Enumerated(EnumType.STRING)
    private TipoDoc tipoDoc;

    @Size(max = 255, message = "La longitud m\u00e1xima del cuit es 255 caracteres")
    private String cuit;

    @Enumerated(EnumType.STRING)
    private Sexo sexo;

    // TemporalType.DATE keeps only the calendar date, so any time of day set on fechaNac is lost
    // when stored.
    @Temporal(TemporalType.DATE)
    private Date fechaNac;

    @Enumerated(EnumType.STRING)
    private EstadoCivil estadoCivil;

    // Contenido id as text, or an image URL.
    @Size(max = 255, message = "La longitud m\u00e1xima de la imagen de perfil es 255 caracteres")
    private String profileImg;

    // Field names "direccion" and "contacto" are used by reflection in PersonaValidation.assign.
    @OneToOne
    @JoinColumn(name = "direccion_id")
    private Direccion direccion;

    // Like direccion, this side owns its foreign key, here contacto_id, so setting contacto here
    // is what persists the link.
    @OneToOne
    @JoinColumn(name = "contacto_id")
    private Contacto contacto;

    // Inverse side; User.persona owns the link.
    @OneToOne(mappedBy = "persona")
    private User user;

    // Built by calcularSearch from apellido, nombres and documento.
    @Column(name = "search_col", length = 1024)
    private String search;

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    public TipoDoc getTipoDoc() {
        return tipoDoc;
    }

    public void setTipoDoc(TipoDoc tipoDoc) {
        this.tipoDoc = tipoDoc;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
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

    public Direccion getDireccion() {
        return direccion;
    }

    public void setDireccion(Direccion direccion) {
        this.direccion = direccion;
    }

    public Contacto getContacto() {
        return contacto;
    }

    public void setContacto(Contacto contacto) {
        this.contacto = contacto;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * Same text as BaseFixCont.fixSearchPersona writes.
     */
    public void calcularSearch() {
        // The setters never update search, so callers must run this after changing apellido,
        // nombres or documento, or searches go stale.
        setSearch(SearchUtil.toStore(apellido, nombres, documento));
    }

    /**
     * Nombres and apellido joined by a space, skipping nulls; read by the ciudadano jconf.
     */
    public String getNombreCompleto() {
        // With nombres "Ana María" and apellido "Pérez" the result is "Ana María Pérez". Only
        // apellido gives "Pérez", and both null give "".
        StringBuilder sb = new StringBuilder();
        if (nombres != null) {
            sb.append(nombres);
        }
        if (apellido != null) {
            // The space is added only when nombres was appended, so there is never a leading
            // space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(apellido);
        }
        return sb.toString();
    }

    @Override
    public String myName() {
        // ActionLogCont appends this text after entityInfoEl when the logged result is a MyName,
        // so audit messages show the full name.
        return getNombreCompleto();
    }

}
