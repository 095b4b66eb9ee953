package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * An advertisement of the home page: BANNER_1 rows feed the carousel, BANNER_2 rows the bottom
 * banner. uid holds the server's ad id.
 */
@Table(name = "ADInfo2")
public class ADInfo2 extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "type")
    public String type;
    @Column(column = "bsPicUrl")
    public String bsPicUrl;
    @Column(column = "bsFileName")
    public String bsFileName;
}
