/*
 * JPA entity that holds two parallel access rules, one for viewing and one for editing. Each rule
 * has three parts: a set of users linked through its own join table, and two sets of integer role
 * codes, one marked "or" and one marked "and". Each set of role codes is stored in a single column
 * through SetIntConverter. The getters and setters expose these sets directly, and myName labels
 * the entity by its id.
 */
package com.alsalor.base.security.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.converters.SetIntConverter;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

@Entity
@EntityInfo(gender = Gender.MALE, name = "permiso", namePlural = "permisos")
public class Permission extends AuditableEntity {

    /**
     * A user can sit in the view and edit sets of several Permissions.
     */
    @ManyToMany
    @JoinTable(name = "permission_lst_view")
    private Set<User> view = new HashSet<>();

    /**
     * The whole set is converted into one column value by SetIntConverter, not stored as rows. So
     * the column holds every code in the set at once, and each of the four role-code fields
     * follows this same pattern.
     */
    @Convert(converter = SetIntConverter.class)
    @Column(name = "view_requiered_roles_or")
    private Set<Integer> viewRequieredRolesOr = new HashSet<Integer>();

    @Convert(converter = SetIntConverter.class)
    @Column(name = "view_requiered_roles_and")
    private Set<Integer> viewRequieredRolesAnd = new HashSet<Integer>();

    /**
     * The edit rule uses a separate join table from the view rule, so a user may appear in either
     * set without the other.
     */
    @ManyToMany
    @JoinTable(name = "permission_lst_edit")
    private Set<User> edit = new HashSet<>();

    @Convert(converter = SetIntConverter.class)
    @Column(name = "edit_requiered_roles_or")
    private Set<Integer> editRequieredRolesOr = new HashSet<Integer>();

    @Convert(converter = SetIntConverter.class)
    @Column(name = "edit_requiered_roles_and")
    private Set<Integer> editRequieredRolesAnd = new HashSet<Integer>();

    public Set<Integer> getViewRequieredRolesOr() {
        return viewRequieredRolesOr;
    }

    /**
     * Setters replace the field reference rather than copying into the existing set, so passing
     * null replaces the empty default with null.
     */
    public void setViewRequieredRolesOr(Set<Integer> viewRequieredRolesOr) {
        this.viewRequieredRolesOr = viewRequieredRolesOr;
    }

    public Set<Integer> getViewRequieredRolesAnd() {
        return viewRequieredRolesAnd;
    }

    public void setViewRequieredRolesAnd(Set<Integer> viewRequieredRolesAnd) {
        this.viewRequieredRolesAnd = viewRequieredRolesAnd;
    }

    public Set<Integer> getEditRequieredRolesOr() {
        return editRequieredRolesOr;
    }

    public void setEditRequieredRolesOr(Set<Integer> editRequieredRolesOr) {
        this.editRequieredRolesOr = editRequieredRolesOr;
    }

    public Set<Integer> getEditRequieredRolesAnd() {
        return editRequieredRolesAnd;
    }

    public void setEditRequieredRolesAnd(Set<Integer> editRequieredRolesAnd) {
        this.editRequieredRolesAnd = editRequieredRolesAnd;
    }

    /**
     * The live set is returned, so adding or removing users through it changes the persisted
     * association directly.
     */
    public Set<User> getView() {
        return view;
    }

    public void setView(Set<User> view) {
        this.view = view;
    }

    public Set<User> getEdit() {
        return edit;
    }

    public void setEdit(Set<User> edit) {
        this.edit = edit;
    }

    /**
     * The label is the id as text; if getId() returns null, calling toString on it throws a
     * NullPointerException.
     */
    @Override
    public String myName() {
        return getId().toString();
    }

}
