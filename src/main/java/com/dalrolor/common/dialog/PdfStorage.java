/*
 * Stores per-user PDF records through DbUtil, with each row identified by a userFlag and fileName
 * pair. Values are quoted with DatabaseUtils.sqlEscapeString before they go into the WHERE text,
 * so a name like a'b.pdf becomes 'a''b.pdf'. The cursor helpers map rows to PdfModel objects by
 * column position.
 */
package com.dalrolor.common.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.PdfModel;
import com.dalrolor.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class PdfStorage {

    public static void savePdf(PdfModel pdfModel) {
        Context context = MyApplication.getAppContext();
        DbUtil.insert(context, pdfModel);
    }

    public static void deletePdf(String fileName, String userFlag) {
        Context context = MyApplication.getAppContext();
        DbUtil.execSQL(context, "delete from PdfModel WHERE userFlag=" + DatabaseUtils.sqlEscapeString(userFlag)
                + " and fileName=" + DatabaseUtils.sqlEscapeString(fileName));
    }

    public static void savePdfEncrypted(String fileName, String userFlag) {
        // The model is built from fileName, "1" and userFlag, and only its jiaMi column is written
        // below.
        PdfModel pdfModel = new PdfModel(fileName, "1", userFlag);
        Context context = MyApplication.getAppContext();
        String selection = "userFlag=" + DatabaseUtils.sqlEscapeString(userFlag)
                + " and fileName=" + DatabaseUtils.sqlEscapeString(fileName);
        // The row must already exist, for example one written by savePdf; a null result fails when
        // its id is read.
        PdfModel pdfModelTemp = DbUtil.queryOne(context, selection, null, false);
        // Copying the existing row's id makes the update target that row.
        pdfModel.id = pdfModelTemp.id;
        DbUtil.update(context, pdfModel, "jiaMi");
    }

    public static String loadJiaMi(String fileName, String userFlag) {
        String selection = "userFlag=" + DatabaseUtils.sqlEscapeString(userFlag)
                + " and fileName=" + DatabaseUtils.sqlEscapeString(fileName);
        Context context = MyApplication.getAppContext();
        PdfModel pdfModel = DbUtil.queryOne(context, selection, null, false);
        // A missing row gives an empty string rather than null.
        return pdfModel != null ? pdfModel.getJiaMi() : "";
    }

    protected static PdfModel cursorToPdfModel(Cursor cursor) {
        PdfModel pdfModel = new PdfModel();
        // Reads by position, with column 1 as fileName and column 2 as jiaMi, so the query must
        // return its columns in that order.
        pdfModel.setFileName(cursor.getString(1));
        pdfModel.setJiaMi(cursor.getString(2));
        return pdfModel;
    }

    protected static void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    protected static List<PdfModel> cursorToPdfList(Cursor cursor) {
        List<PdfModel> mList = new ArrayList<PdfModel>();
        if (null != cursor) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
            // and the list is empty; the cursor stays open for closeCursor.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PdfModel tag = cursorToPdfModel(cursor);
                mList.add(tag);
                cursor.moveToNext();
            }
        }
        return mList;
    }
}
