package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * Base of the entities that DbUtil stores: the row id, assigned by SQLite on insert.
 */
public abstract class BaseEntity implements Serializable {
    @Id(column = "id")
    public int id;
}
