package com.hv.phong.tinhtao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite state: one row (Ma=1) for each tab, created with its defaults on first use.
 * The tabs read the columns by index, so their order matters.
 */
public class MyDatabaseAdapter extends SQLiteOpenHelper {

    SQLiteDatabase myDatabase;

    public MyDatabaseAdapter(Context context) {
        super(context, "TinhTao.db", null, 1);
    }

    public void open() {
        myDatabase = getWritableDatabase();
    }

    public SQLiteDatabase getMyDatabase() {
        return myDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblNguLuon (Ma INTEGER PRIMARY KEY, ThoiGianDiVaoGiacNgu TEXT,"
                + " blNgu INTEGER, ThoiGianThucDay TEXT, blBaoThuc INTEGER)");
        db.execSQL("CREATE TABLE tblChonThoiGianThucDay (Ma INTEGER PRIMARY KEY, ThoiGianDiVaoGiacNgu TEXT,"
                + " blNgu INTEGER, ThoiGianThucDay TEXT, ThoiGianDiNgu TEXT, blBaoThucDiNgu INTEGER)");
        // 14 minutes to fall asleep, nothing scheduled (blNgu 1), no times, switch on.
        db.execSQL("INSERT INTO tblNguLuon VALUES (?, ?, ?, ?, ?)", new Object[]{1, "14", 1, "", 1});
        db.execSQL("INSERT INTO tblChonThoiGianThucDay VALUES (?, ?, ?, ?, ?, ?)", new Object[]{1, "14", 1, "", "", 1});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
