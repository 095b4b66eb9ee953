/*
 * Stores one collected item per uid in the MyCollectEntity table. It reuses the content column
 * names seen on InfoMessage, with uid in place of zid and an added sid. The constructor fills only
 * uid and the seven descriptive fields, and toString prints those same eight. As a result sid,
 * bsFileName and the count and flag strings appear neither in that construction nor in log output.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "MyCollectEntity")
public class MyCollectEntity extends BaseEntity {

    @Column(column = "uid")
    public String uid;
    @Column(column = "pkCmsCatalog")
    public String pkCmsCatalog;
    @Column(column = "bsTitle")
    public String bsTitle;
    @Column(column = "bsSubTitle")
    public String bsSubTitle;
    @Column(column = "bsPicUrl")
    public String bsPicUrl;
    @Column(column = "bsAuthor")
    public String bsAuthor;
    @Column(column = "bsSource")
    public String bsSource;
    @Column(column = "bsDescription")
    public String bsDescription;
    /**
     * Neither constructor sets sid, so it stays null until it is assigned directly or loaded from
     * a row.
     */
    @Column(column = "sid")
    public String sid;
    @Column(column = "bsFileName")
    public String bsFileName;
    @Column(column = "bsCountOfAgree")
    public String bsCountOfAgree;
    @Column(column = "bsCountOfCollection")
    public String bsCountOfCollection;
    @Column(column = "bsCountOfShare")
    public String bsCountOfShare;
    @Column(column = "bsCountOfRead")
    public String bsCountOfRead;
    @Column(column = "bsIsAgreed")
    public String bsIsAgreed;
    @Column(column = "bsIsCollected")
    public String bsIsCollected;

    /**
     * Takes uid first; the other seven arguments follow the content fields in declaration order,
     * pkCmsCatalog through bsDescription.
     */
    public MyCollectEntity(String uid, String pkCmsCatalog, String bsTitle, String bsSubTitle,
                           String bsPicUrl, String bsAuthor, String bsSource, String bsDescription) {
        super();
        this.uid = uid;
        this.pkCmsCatalog = pkCmsCatalog;
        this.bsTitle = bsTitle;
        this.bsSubTitle = bsSubTitle;
        this.bsPicUrl = bsPicUrl;
        this.bsAuthor = bsAuthor;
        this.bsSource = bsSource;
        this.bsDescription = bsDescription;

    }

    public MyCollectEntity() {
        super();
    }

    /**
     * Builds the text by hand with "', " separators, so each value appears in single quotes and a
     * null shows as 'null'.
     */
    @Override
    public String toString() {
        return "MyCollectEntity{uid='" + uid + "', pkCmsCatalog='" + pkCmsCatalog + "', bsTitle='" + bsTitle
                + "', bsSubTitle='" + bsSubTitle + "', bsPicUrl='" + bsPicUrl + "', bsAuthor='" + bsAuthor
                + "', bsSource='" + bsSource + "', bsDescription='" + bsDescription + "'}";
    }

}
