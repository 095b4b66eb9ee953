package com.dalrolor.entities;

/**
 * A row of the recommendation ranking: the place, the referrer's mobile and how many people the
 * referrer brought in.
 */
public class RankInfo {
    public String rid;
    public String ranking;
    public String referrerNum;
    public String recommendNum;

    public RankInfo(String rid, String ranking, String referrerNum, String recommendNum) {
        this.rid = rid;
        this.ranking = ranking;
        this.referrerNum = referrerNum;
        this.recommendNum = recommendNum;
    }
}
