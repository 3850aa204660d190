/*
 * Maps a user request onto a User entity. The ids arrive with the request and the matching objects
 * are set afterwards through their setters; build then copies both kinds of data onto the entity.
 * Because build reads the objects, they must be set before build runs, or null is written wherever
 * an id was sent.
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.UserGroup;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.Set;

/**
 * A user as sent by the admin screens (POST/PUT security/user/admin) or inside PersonaUserTran.
 * persona, roles and userGroups are resolved from the ids by UserCont.
 */
public class UserTran extends GenericTran<User> {

    private String name;
    private String correo;
    private String password;
    private String cuit;
    private String profileImg;
    private Long personaId;
    private Set<Long> rolesId;
    private Set<Long> userGroupsId;

    /**
     * Transient, so Java serialization skips them, and so does Gson by default; only the ids
     * travel with a request.
     */
    private transient Persona persona;
    private transient Set<Rol> roles;
    private transient Set<UserGroup> userGroups;

    /**
     * Writes onto getMe() (a new user on CREATE, the stored one on UPDATE). name, correo and cuit
     * are always copied; password and profileImg only when sent; persona, roles and userGroups
     * only when their ids were sent.
     */
    @Override
    public User build(Op op) {
        User res = getMe();
        // Copied even when null, so on UPDATE a request without name, correo or cuit clears the
        // stored value.
        res.setName(name);
        res.setCorreo(correo);
        res.setCuit(cuit);
        // Both null and "" keep the stored password, but a value of only spaces is not empty and
        // is written.
        if (password != null && !password.isEmpty()) {
            res.setPassword(password);
        }
        // Unlike password, an empty string here is written; only null keeps the stored image.
        if (profileImg != null) {
            res.setProfileImg(profileImg);
        }
        // The id only decides whether the copy happens; with personaId sent but persona left null,
        // the stored persona becomes null.
        if (personaId != null) {
            res.setPersona(persona);
        }
        // An empty rolesId set is not null, so the roles are still replaced with whatever roles
        // holds, for example an empty set that removes them all; the same holds for userGroupsId
        // below.
        if (rolesId != null) {
            res.setRoles(roles);
        }
        if (userGroupsId != null) {
            res.setUserGroups(userGroups);
        }
        return res;
    }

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public Long getPersonaId() {
        return personaId;
    }

    public void setPersonaId(Long personaId) {
        this.personaId = personaId;
    }

    public Set<Long> getRolesId() {
        return rolesId;
    }

    public void setRolesId(Set<Long> rolesId) {
        this.rolesId = rolesId;
    }

    public Set<Long> getUserGroupsId() {
        return userGroupsId;
    }

    public void setUserGroupsId(Set<Long> userGroupsId) {
        this.userGroupsId = userGroupsId;
    }

    public Persona getPersona() {
        return persona;
    }

    public void setPersona(Persona persona) {
        this.persona = persona;
    }

    public Set<Rol> getRoles() {
        return roles;
    }

    public void setRoles(Set<Rol> roles) {
        this.roles = roles;
    }

    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }

}
