/*
 * Reads, writes and deletes stored MedicalCard rows, each method one DbUtil call with the
 * MedicalCard class. Most calls come under several names: query, queryOne and queryMedicalCard
 * return one card; queryList, queryCards and queryMedicalCards return a list; deleteAll,
 * deleteCards and clearMedicalCards take a list of cards. Single-card and list forms go to
 * different DbUtil calls, such as save to DbUtil.save and saveCards to DbUtil.saveAll.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MedicalCard;

import java.util.List;

/** The stored medical cards of the family members. */
public class MedicalCardDao {
    public static MedicalCard query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MedicalCard.class, where, orderBy, desc);
    }

    public static MedicalCard queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MedicalCard.class, where, orderBy, desc);
    }

    public static MedicalCard queryMedicalCard(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MedicalCard.class, where, orderBy, desc);
    }

    /**
     * The three list reads pass where, orderBy and desc on unchanged, so they return the same rows
     * for the same arguments.
     */
    public static List<MedicalCard> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalCard.class, where, orderBy, desc);
    }

    public static List<MedicalCard> queryCards(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalCard.class, where, orderBy, desc);
    }

    public static List<MedicalCard> queryMedicalCards(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalCard.class, where, orderBy, desc);
    }

    /**
     * insertMedicalCard adds one card and insertAll a list; neither looks for a stored card first.
     */
    public static void insertMedicalCard(Context context, MedicalCard card) {
        DbUtil.insert(context, card);
    }

    public static void insertAll(Context context, List<MedicalCard> cards) {
        DbUtil.insertAll(context, cards);
    }

    /**
     * save goes to DbUtil.save, a separate call from the DbUtil.insert and DbUtil.update used by
     * insertMedicalCard and updateMedicalCard.
     */
    public static void save(Context context, MedicalCard card) {
        DbUtil.save(context, card);
    }

    public static void saveCards(Context context, List<MedicalCard> cards) {
        DbUtil.saveAll(context, cards);
    }

    public static void updateMedicalCard(Context context, MedicalCard card) {
        DbUtil.update(context, card);
    }

    /**
     * Deletes the one card given; the list forms below go to DbUtil.deleteAll.
     */
    public static void delete(Context context, MedicalCard card) {
        DbUtil.delete(context, card);
    }

    public static void deleteAll(Context context, List<MedicalCard> cards) {
        DbUtil.deleteAll(context, cards);
    }

    public static void deleteCards(Context context, List<MedicalCard> cards) {
        DbUtil.deleteAll(context, cards);
    }

    /**
     * Takes a list of cards like deleteAll and makes the same DbUtil.deleteAll call.
     */
    public static void clearMedicalCards(Context context, List<MedicalCard> cards) {
        DbUtil.deleteAll(context, cards);
    }
}
