/*
 * JPA entity stored in table task, holding only a generated id and a name; EntityInfo supplies its
 * display name, plural and grammatical gender.
 */
package com.alsalor.core.task;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named task (permission tokens CORE_TASK_*).
 */
@Entity
@Table(name = "task")
@EntityInfo(gender = Gender.FEMALE,
        name = "tarea",
        namePlural = "tareas")
public class Task implements Serializable {

    /**
     * The persistence provider picks the generation strategy (AUTO), so the id is unassigned until
     * the provider persists the entity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
