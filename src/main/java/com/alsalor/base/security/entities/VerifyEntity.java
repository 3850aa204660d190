/*
 * JPA entity that links one User to a Verify value, storing the enum by its constant name.
 */
package com.alsalor.base.security.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToOne;

@Entity
@EntityInfo(gender=Gender.MALE,name="verificacion de cuenta",namePlural="verificaciones de cuenta")
public class VerifyEntity extends AuditableEntity {
    
    @OneToOne
    private User user;
    
    /**
     * STRING storage keeps stored values valid if the Verify constants are reordered, but renaming
     * a constant leaves rows that no longer match it.
     */
    @Enumerated(EnumType.STRING)
    private Verify verify;
    
    
    public User getUser() {
        return user;
    }
    
    public void setUser(User user) {
        this.user=user;
    }
    
    public Verify getVerify() {
        return this.verify;
    }
    
    public void setVerify(Verify verify) {
        this.verify=verify;
    }

    /**
     * Throws a NullPointerException when verify has not been set.
     */
    @Override
    public String myName() {
        return getVerify().toString();
    }

    
    
}
