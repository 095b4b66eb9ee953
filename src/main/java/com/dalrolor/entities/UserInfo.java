/*
 * Holds one stored account and offers its fields under several getter names: four getters return
 * uid, three return mobile and two return nickname, so callers using different names all read the
 * same value. The setters change fields only in memory; nothing here writes the row back.
 */
package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * An account that has logged in on this device. uid is the server's user id and token the ticket
 * sent with requests; state is 0 for the account in use and 1 for the others.
 */
@Table(name = "UserInfo")
public class UserInfo extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "token")
    public String token;
    @Column(column = "devicenum")
    public String deviceNum;
    @Column(column = "mobile")
    public String mobile;
    @Column(column = "password")
    public String password;
    @Column(column = "nickname")
    public String nickname;
    @Column(column = "headshoturl")
    public String headshotUrl;
    @Column(column = "is_recommend")
    public String isRecommend;
    @Column(column = "recommend_number")
    public String recommendNumber;
    @Column(column = "recommend_qr_code_url")
    public String recommendQrCodeUrl;
    @Column(column = "state")
    public int state;
    @Column(column = "logintype")
    public String loginType;
    /**
     * No getter reads cardCount or defaultPatient, so callers read these public fields directly.
     */
    @Column(column = "cardcount")
    public int cardCount;
    /** List position of the patient chosen by default. */
    @Column(column = "defaultpatient")
    public int defaultPatient;

    public String getUid() {
        return uid;
    }

    public String getUserId() {
        return uid;
    }

    public String getMemberId() {
        return uid;
    }

    /**
     * getId returns uid, not the inherited int row id, so it can't be used to find the row by its
     * id column.
     */
    public String getId() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * getTicket reads the token field that setToken writes.
     */
    public String getTicket() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserPhone() {
        return mobile;
    }

    /** The login account, which is the mobile number. */
    public String getAccount() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickname;
    }

    public String getUserName() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setHeadShotUrl(String headshotUrl) {
        this.headshotUrl = headshotUrl;
    }

    /**
     * getRecommendFlag and setRecommend both work on isRecommend, which is kept as text.
     */
    public String getRecommendFlag() {
        return isRecommend;
    }

    public void setRecommend(String isRecommend) {
        this.isRecommend = isRecommend;
    }

    public void setRecommendNumber(String recommendNumber) {
        this.recommendNumber = recommendNumber;
    }

    public void setRecommendQrCodeUrl(String recommendQrCodeUrl) {
        this.recommendQrCodeUrl = recommendQrCodeUrl;
    }

    public int getState() {
        return state;
    }

    /**
     * setState changes only this object; keeping one account at 0 and the rest at 1 is up to the
     * caller.
     */
    public void setState(int state) {
        this.state = state;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    /**
     * The position is not checked against any list here, so a value past the end is stored as
     * given.
     */
    public void setDefaultPatient(int defaultPatient) {
        this.defaultPatient = defaultPatient;
    }
}
