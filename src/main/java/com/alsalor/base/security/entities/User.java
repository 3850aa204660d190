/*
 * JPA entity for the users table that ties one login account to its identifiers (name, correo,
 * cuit, eltebex), its email-confirmation and password-reset codes with their expirations, a
 * Persona, roles and user groups. Access checks go through isPermission, which reads the eagerly
 * loaded roles and each role's permission codes. The named queries look users up by each
 * identifier, page text searches over the search column, and clear expired reset codes in bulk.
 * Everything else is plain state set through setters.
 */
package com.alsalor.base.security.entities;

import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.security.extras.UserRunListener;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.session.SessionUser;
import com.alsalor.jconf.annot.JConfEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

/**
 * A user of the system and the user of a session. The password is stored as entered: register
 * logs in again with it and "GET security/user/password" returns it.
 */
@Entity
@Table(name = "users")
@JConfEntity(beforeAddRun = UserRunListener.class)
@NamedQueries({
    // The name, cuit and eltebex lookups can return several rows and sort them by id, so when a
    // value repeats the lowest id comes first.
    @NamedQuery(name = "User.find.name", query = "Select u FROM User as u WHERE u.name=:name ORDER BY u.id"),
    // The parameter is passed lower-cased, so the match ignores case.
    @NamedQuery(name = "User.find.correo", query = "Select u FROM User as u WHERE LOWER(u.correo)=:correo ORDER BY u.id"),
    @NamedQuery(name = "User.find.cuit", query = "Select u FROM User as u WHERE u.cuit=:cuit ORDER BY u.id"),
    @NamedQuery(name = "User.find.eltebex", query = "Select u FROM User as u WHERE u.eltebex=:eltebex ORDER BY u.id"),
    @NamedQuery(name = "User.find.root", query = "Select u FROM User as u WHERE u.root = true ORDER BY u.id"),
    @NamedQuery(name = "User.find.code_confirmation", query = "Select u FROM User as u WHERE u.confirmationCode=:code"),
    // nombre is a lower-case LIKE pattern; users without persona are left out.
    @NamedQuery(name = "User.find.nombrePersona", query = "Select u FROM User as u JOIN u.persona p WHERE LOWER(p.nombres) LIKE :nombre OR LOWER(p.apellido) LIKE :nombre ORDER BY p.apellido, p.nombres, u.id"),
    @NamedQuery(name = "User.count.nombrePersona", query = "Select count(u) FROM User as u JOIN u.persona p WHERE LOWER(p.nombres) LIKE :nombre OR LOWER(p.apellido) LIKE :nombre"),
    // search is a LIKE pattern built with SearchUtil.toStore.
    @NamedQuery(name = "User.find.search", query = "Select u FROM User as u WHERE COALESCE(u.search, '') LIKE :search ORDER BY u.name, u.id"),
    @NamedQuery(name = "User.count.search", query = "Select count(u) FROM User as u WHERE COALESCE(u.search, '') LIKE :search"),
    @NamedQuery(name = "User.update.cleanPassReset", query = "UPDATE User u SET u.passResetCode = NULL, u.passResetExpiration = NULL WHERE u.passResetExpiration < :now")
})
@EntityInfo(gender = Gender.MALE, name = "usuario", namePlural = "usuarios")
public class User extends AuditableEntity implements SessionUser {

    private static final long serialVersionUID = 1L;

    // No @NotNull here, so name may be null; myName and toString then return null too.
    @Size(max = 255, message = "El nombre de usuario puede tener como máximo <b>255</b> caracteres.")
    private String name;

    @Size(max = 255, message = "El correo puede tener como máximo <b>255</b> caracteres.")
    private String correo;

    // Digits only.
    @Size(max = 255, message = "El cuit puede tener como máximo <b>255</b> caracteres.")
    private String cuit;

    @Size(max = 255, message = "La contraseña puede tener como máximo <b>255</b> caracteres.")
    private String password;

    // Contenido id as text, or an image URL.
    @Size(max = 255, message = "La imagen de perfil puede tener como máximo <b>255</b> caracteres.")
    @Column(name = "profile_img")
    private String profileImg;

    // When true, isPermission answers true for any code, null included, without looking at roles.
    private boolean root;

    // Id of the user at the sign-in provider / identity server.
    @Column(name = "eltebex")
    private String eltebex;

    // Stored as the constant's name, so renaming a UserEmailStatus constant leaves existing rows
    // unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "emailstatus")
    private UserEmailStatus emailstatus;

    // User.find.code_confirmation matches this exactly and does not look at the expiration; the
    // caller must compare confirmationCodeExpiration itself.
    @Column(name = "confirmation_code")
    private String confirmationCode;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "confirmation_code_expiration")
    private Date confirmationCodeExpiration;

    @Column(name = "pass_reset_code")
    private String passResetCode;

    // User.update.cleanPassReset nulls both reset fields when this date is before :now; a row with
    // a null expiration is not matched, since a comparison with NULL is never true.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "pass_reset_expiration")
    private Date passResetExpiration;

    // Like emailstatus, kept as the enum constant's name.
    @Enumerated(EnumType.STRING)
    @Column(name = "verify")
    private Verify verify;

    // SearchUtil.toStore(name, correo, cuit, persona nombres, apellido, documento).
    @Column(name = "search_col", length = 1024)
    private String search;

    // Owning side; Persona.user is mappedBy "persona".
    @OneToOne
    @JoinColumn(name = "persona_id")
    private Persona persona;

    // Eager fetch loads roles together with the user, and Rol.permissions is eager as well, so
    // isPermission can run on the session user without a lazy load.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "users_rol",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "rol_id"))
    private Set<Rol> roles = new HashSet<>();

    // Owning side; UserGroup.users is mappedBy "userGroups".
    @ManyToMany
    @JoinTable(name = "users_usergroup",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "usergroup_id"))
    private Set<UserGroup> userGroups = new HashSet<>();

    // The no-argument constructor is what JPA uses; roles and userGroups start as empty sets from
    // their field initializers.
    public User() {
    }

    /**
     * Root holds every permission; any other user holds the codes of its roles.
     */
    public boolean isPermission(String code) {
        // The root test comes first, so a root user passes even with null roles or a null code.
        if (root) {
            return true;
        }
        // A null code returns false here instead of being looked up in the role sets.
        if (roles == null || code == null) {
            return false;
        }
        // Any role holding the code grants it and nothing denies it, e.g. roles {A:{"X"}, B:{"Y"}}
        // with code "Y" returns true on B.
        for (Rol rol : roles) {
            if (rol.getPermissions() != null && rol.getPermissions().contains(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The correo with the middle of its local part hidden, e.g. "ju***@dominio.com".
     */
    public String getMaskedEmail() {
        if (correo == null) {
            return null;
        }
        int at = correo.indexOf('@');
        // indexOf gives -1 when there is no '@' and 0 when it comes first; both cases return
        // correo unchanged.
        if (at <= 0) {
            return correo;
        }
        String local = correo.substring(0, at);
        int visible = local.length() > 2 ? 2 : 1;
        // substring(at) keeps the '@' together with the domain.
        return local.substring(0, visible) + "***" + correo.substring(at);
    }

    public void addUserGroup(UserGroup userGroup) {
        // The set is recreated if setUserGroups(null) cleared it. Only this side changes; the
        // in-memory UserGroup.users is left as it was.
        if (userGroups == null) {
            userGroups = new HashSet<>();
        }
        userGroups.add(userGroup);
    }

    public void removeUserGroup(UserGroup userGroup) {
        // A null set makes removal a no-op.
        if (userGroups != null) {
            userGroups.remove(userGroup);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public String getEltebex() {
        return eltebex;
    }

    public void setEltebex(String eltebex) {
        this.eltebex = eltebex;
    }

    public UserEmailStatus getEmailstatus() {
        return emailstatus;
    }

    public void setEmailstatus(UserEmailStatus emailstatus) {
        this.emailstatus = emailstatus;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public Date getConfirmationCodeExpiration() {
        return confirmationCodeExpiration;
    }

    public void setConfirmationCodeExpiration(Date confirmationCodeExpiration) {
        this.confirmationCodeExpiration = confirmationCodeExpiration;
    }

    public String getPassResetCode() {
        return passResetCode;
    }

    public void setPassResetCode(String passResetCode) {
        this.passResetCode = passResetCode;
    }

    public Date getPassResetExpiration() {
        return passResetExpiration;
    }

    public void setPassResetExpiration(Date passResetExpiration) {
        this.passResetExpiration = passResetExpiration;
    }

    public Verify getVerify() {
        return verify;
    }

    public void setVerify(Verify verify) {
        this.verify = verify;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    // Left out of Jackson (JsonObject.mapFrom in UserConfirmationEmailCont): Persona.user points
    // back here.
    @JsonIgnore
    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    // Returns the set itself, so adding or removing roles on it changes what isPermission sees
    // right away.
    public Set<Rol> getRoles() {
        return roles;
    }

    public void setRoles(Set<Rol> roles) {
        this.roles = roles;
    }

    // Left out of Jackson: UserGroup.users points back here.
    @JsonIgnore
    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

    @Override
    public String myName() {
        return getName();
    }

    // Returns name as is, so it may print null.
    @Override
    public String toString() {
        return name;
    }

}
