package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A blood type offered on the blood type screen.
 */
@Table(name = "BloodType")
public class BloodType extends BaseEntity {
    @Column(column = "name")
    public String name;

    public BloodType() {
        super();
    }

    public BloodType(String name) {
        super();
        this.name = name;
    }
}
