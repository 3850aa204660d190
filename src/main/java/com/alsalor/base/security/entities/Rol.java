package com.alsalor.base.security.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * A named set of permission codes (codes of PermissionList). Users hold roles through
 * User.roles; the role has no link back to its users.
 */
@Entity
@NamedQueries({
    @NamedQuery(name = "Rol.count.name", query = "Select count(r) FROM Rol as r WHERE r.name=:name"),
    @NamedQuery(name = "Rol.find.name", query = "Select r FROM Rol as r WHERE r.name=:name")
})
@EntityInfo(gender = Gender.MALE, name = "rol", namePlural = "roles")
public class Rol extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @NotNull(message = "Debes ingresar el nombre del rol.")
    @Size(min = 1, max = 255, message = "El nombre del rol no puede ser vacío y puede tener como máximo <b>255</b> caracteres.")
    private String name;

    // Stored one code per row in rol_permissions(rol_id, permission). The getter hands out the
    // live set, so RolCont.createOrUpdate adds to it directly.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rol_permissions", joinColumns = @JoinColumn(name = "rol_id"))
    @Column(name = "permission")
    private Set<String> permissions = new HashSet<>();

    public Rol() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String myName() {
        return getName();
    }

}
