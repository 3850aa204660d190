/*
 * JPA entity for a named group of users. It is the inverse side of a many-to-many association
 * whose owning side is User.userGroups. The two named queries look up groups by exact name, either
 * to count matches or to fetch them.
 */
package com.alsalor.base.security.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@NamedQueries({ 
    // Both queries compare nombre by equality, so a count above zero tells a caller that the name
    // is already used.
    @NamedQuery(name = "UserGroup.count.nombre", query = "Select count(l) FROM UserGroup as l WHERE l.nombre=:nombre  ")
    ,@NamedQuery(name = "UserGroup.find.nombre", query = "Select l FROM UserGroup as l WHERE l.nombre=:nombre  ")
})
@EntityInfo(gender=Gender.MALE,name="grupo de usuarios",namePlural="grupos de usuario")
public class UserGroup extends AuditableEntity {

    private static final long serialVersionUID = 1L;
    // A null name fails @NotNull, and an empty string fails the minimum of 1 in @Size.
    @NotNull(message = "Debes ingresar el nombre del grupo.")
    @Size(min=1,max=255,message="El nombre del grupo no puede ser vacío y puede tener como máximo <b>255</b> caracteres.")
    private String nombre;
    
    // Because of mappedBy, JPA writes the join rows from User.userGroups; changing only this set,
    // including through addUser or removeUser, is not persisted unless the User side changes too.
    @ManyToMany(mappedBy = "userGroups")
    private Set<User> users = new HashSet<>();

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public void addUser(User user) {
        users.add(user);
    }

    public void removeUser(User user) {
        users.remove(user);
    }

   
    // The group is labelled by its name, which may be null before validation runs.
    @Override
    public String myName() {
        return getNombre();
    }
}
