package com.alsalor.core;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of the entities: a generated Long id. Two entities are equal when they are of the same
 * class and have the same non-null id.
 */
@MappedSuperclass
public abstract class PersistableEntity implements Serializable, MyName {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public abstract String myName();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PersistableEntity other = (PersistableEntity) obj;
        return id != null && id.equals(other.id);
    }

    // Constant per class, so an entity keeps its hash when the id is assigned on persist.
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
