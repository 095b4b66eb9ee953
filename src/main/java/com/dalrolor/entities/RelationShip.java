package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A relation a family member can have to the user, such as 本人.
 */
@Table(name = "RelationShip")
public class RelationShip extends BaseEntity {
    @Column(column = "name")
    public String name;

    public RelationShip() {
        super();
    }

    public RelationShip(String name) {
        super();
        this.name = name;
    }
}
