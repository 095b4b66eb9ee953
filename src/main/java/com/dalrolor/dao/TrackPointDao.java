package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MessageTrackPoint;

import java.util.List;

/** The stored times the message categories were last viewed. */
public class TrackPointDao {
    public static MessageTrackPoint query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MessageTrackPoint.class, where, orderBy, desc);
    }

    public static List<MessageTrackPoint> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MessageTrackPoint.class, where, orderBy, desc);
    }

    /** Writes the point over its stored row, so a category keeps one point; a new point gets a row. */
    public static void insert(Context context, MessageTrackPoint trackPoint) {
        DbUtil.save(context, trackPoint);
    }

    public static void save(Context context, MessageTrackPoint trackPoint) {
        DbUtil.save(context, trackPoint);
    }

    public static void saveAll(Context context, List<MessageTrackPoint> trackPoints) {
        DbUtil.saveAll(context, trackPoints);
    }

    public static void update(Context context, MessageTrackPoint trackPoint, String... columns) {
        DbUtil.update(context, trackPoint, columns);
    }
}
