/*
 * Plain greenDAO entity: the nullable Long id is the row key, so a null id lets the DAO take
 * SQLite's row id on insert, and the name is stored as given.
 */
package com.renrivex.models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A device calendar the user picked, kept by its name.
 */
@Entity
public class Calendar {

    @Id
    private Long id;
    private String name;

    public Calendar(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Calendar() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
