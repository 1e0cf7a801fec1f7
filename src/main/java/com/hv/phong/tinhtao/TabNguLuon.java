/*
 * Lets the user go to bed now: from the current time plus a 30-minute margin, the entered minutes
 * to fall asleep and 7 hours of sleep it works out a wake time, shows it, and schedules a daily
 * repeating broadcast to AlarmReceiverThucDay. onCreateView restores the state from the first row
 * of tblNguLuon, so the view opens either idle or armed with the saved wake time and a cancel
 * button. The button toggles between the two states through blNgu, and each press writes the row
 * with Ma=1 back. The database handle opened in onCreateView is shared by the click handlers and
 * closed in onDestroyView.
 */
package com.hv.phong.tinhtao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class TabNguLuon extends Fragment {

    Button btnBatDauNgu;
    Switch switchBaoThuc;
    TextView txtThongBao;
    EditText edtThoiGianDiVaoGiacNgu;
    /**
     * True means idle (no wake alarm set here), false means armed. Being static, one value is
     * shared by every instance of this fragment, and onCreateView reloads it from the database
     * each time.
     */
    public static boolean blNgu = true;
    boolean blBaoThuc = true;
    /**
     * Minutes the user needs to fall asleep; it keeps the last good value, so it serves as the
     * fallback when the text field cannot be parsed.
     */
    int ThoiGianDiVaoGiacNgu;
    //Cơ sở dữ liệu
    SQLiteDatabase data;
    /**
     * Only read inside onCreateView and closed there before the listeners run.
     */
    Cursor cursor;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    String ThoiGianThucDay;
    private String IdBanner = "ca-app-pub-0000000000000000/0000000000";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_ngu_luon, container, false);
        btnBatDauNgu = (Button)rootView.findViewById(R.id.btnBatDauNgu);
        txtThongBao = (TextView)rootView.findViewById(R.id.txtThongBao);
        edtThoiGianDiVaoGiacNgu = (EditText)rootView.findViewById(R.id.edtThoiGianDiVaoGiacNgu);
        switchBaoThuc = (Switch)rootView.findViewById(R.id.switchBaoThuc);
        alarmManager = (AlarmManager)rootView.getContext().getSystemService(Context.ALARM_SERVICE);
        // One intent serves both arming and cancelling; it is final so the click listener can
        // capture it.
        final Intent it = new Intent(rootView.getContext(),AlarmReceiverThucDay.class);
        //==============Cơ sở dữ liệu===============
        MyDatabaseAdapter myDatabaseAdapter = new MyDatabaseAdapter(rootView.getContext());
        myDatabaseAdapter.open();
        data = myDatabaseAdapter.getMyDatabase();
        // Columns are read by position: 1 minutes, 2 the idle flag, 3 the wake time text, 4 the
        // alarm switch flag. The table must hold at least one row for the reads below to succeed.
        cursor = data.query("tblNguLuon",null,null,null,null,null,null);
        cursor.moveToFirst();
        ThoiGianDiVaoGiacNgu = Integer.parseInt(cursor.getString(1));
        // Flags are saved with ContentValues.put(Boolean), which SQLite stores as 1 or 0, so the
        // text "1" means true.
        blNgu = "1".equals(cursor.getString(2));
        // String.valueOf turns a null column into the text "null" rather than failing.
        ThoiGianThucDay = String.valueOf(cursor.getString(3));
        blBaoThuc = "1".equals(cursor.getString(4));
        cursor.close();
        edtThoiGianDiVaoGiacNgu.setText(String.valueOf(ThoiGianDiVaoGiacNgu));
        //=============Quảng cáo Admob==============
        MobileAds.initialize(rootView.getContext(), MainActivity.IdAdmobApp);
        TableLayout adMobContainer = (TableLayout) rootView.findViewById(R.id.adMobView);
        AdView adView = new AdView(rootView.getContext());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(IdBanner);
        adMobContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        //==========Xét xem đã đặt giấc ngủ chưa===========
        if(blNgu == true){
            txtThongBao.setText(getResources().getString(R.string.BanSeThucDayLuc));
            edtThoiGianDiVaoGiacNgu.setEnabled(true);
            switchBaoThuc.setEnabled(true);
            btnBatDauNgu.setText(getResources().getString(R.string.NguLuon));
        }else{
            txtThongBao.setText(getResources().getString(R.string.BanSeThucDayLuc)+ThoiGianThucDay);
            edtThoiGianDiVaoGiacNgu.setEnabled(false);
            switchBaoThuc.setEnabled(false);
            btnBatDauNgu.setText(getResources().getString(R.string.Huy));
        }
        //=====================cài đặt sự kiện cho switchtoggle=====================
        switchBaoThuc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the flag in step with the switch; in this class the flag is only written
                // into the saved row.
                if(switchBaoThuc.isChecked()==true) blBaoThuc = true;
                if(switchBaoThuc.isChecked()==false) blBaoThuc = false;
            }
        });
        //======================Button Bắt đầu ngủ==========================
        btnBatDauNgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (blNgu == true){
                    //====================Xét thời gian thức dậy==========================
                    Calendar calendar = Calendar.getInstance();
                    // Hour and minute are read from the same moment, so the wake time is based on
                    // when the button was pressed.
                    int gio = calendar.getTime().getHours();
                    int phut = calendar.getTime().getMinutes();
                    // Wake time is now + 30 min + minutes to fall asleep + 7 h. At 22:50 with 14
                    // minutes, 50+30+14 = 94 gives 23:34, plus 7 h is 30:34, wrapped to 06:34. An
                    // empty or non-numeric field is set back to the last minutes used.
                    try {
                        ThoiGianDiVaoGiacNgu = Integer.parseInt(edtThoiGianDiVaoGiacNgu.getText().toString());
                    }catch(NumberFormatException e){
                        edtThoiGianDiVaoGiacNgu.setText(String.valueOf(ThoiGianDiVaoGiacNgu));
                    }
                    // The sum can pass 60 more than once, so the loop carries every whole hour
                    // into gio.
                    phut = phut + 30 + ThoiGianDiVaoGiacNgu;
                    while(phut >= 60) {gio = gio + 1; phut = phut - 60;}
                    gio = gio + 7;
                        if(gio >= 24) gio = gio - 24;
                    String sGio = String.valueOf(gio);
                        // Pads single digits so the text is always two digits per part, e.g. 6
                        // becomes "06".
                        if(gio < 10) sGio = "0" + String.valueOf(gio);
                    String sPhut = String.valueOf(phut);
                        if(phut < 10) sPhut = "0" + String.valueOf(phut);
                    ThoiGianThucDay = sGio + " : " + sPhut;
                    txtThongBao.setText(getResources().getString(R.string.BanSeThucDayLuc) + ThoiGianThucDay);
                    //====================thông báo giờ thức dậy==========================
                    int gioCon = 7;
                    // The toast shows the planned duration rather than a difference of clock
                    // times: 7 h plus the minutes and margin, so 45 minutes gives 75 → 8 h 15 min.
                    int phutCon = ThoiGianDiVaoGiacNgu + 30;
                    while (phutCon >= 60){
                        gioCon = gioCon + 1; phutCon = phutCon - 60;
                    }
                    Toast.makeText(view.getContext(), getResources().getString(R.string.ConKhoang) + gioCon + getResources().getString(R.string.Gio) + phutCon + getResources().getString(R.string.PhutTinhTuBayGio),Toast.LENGTH_LONG).show();
                    //======================Đặt lịch thức dậy=============================
                        //Hiện tại chưa xét phút
                        if(gio <= calendar.getTime().getHours()){
                            calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)+1);
                        }
                            // Seconds are zeroed so the alarm lands at the start of the wake
                            // minute.
                            calendar.set(Calendar.SECOND,0);
                            calendar.set(Calendar.HOUR_OF_DAY,gio);
                            calendar.set(Calendar.MINUTE,phut);
                        // The receiver gets the wake time as display text under "Gio".
                        it.putExtra("Gio",ThoiGianThucDay);
                        // TabThoiGianDay's wake alarm uses request code 1, so the two tabs' alarms
                        // stay apart. Setting this one again replaces it, and FLAG_UPDATE_CURRENT
                        // swaps in the new "Gio" extra.
                        pendingIntent = PendingIntent.getBroadcast(view.getContext(),0,it,PendingIntent.FLAG_UPDATE_CURRENT);
                        // Fires at the wake time and then again every day until cancelled.
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY , pendingIntent);
                        edtThoiGianDiVaoGiacNgu.setEnabled(false);
                        switchBaoThuc.setEnabled(false);
                        btnBatDauNgu.setText(getResources().getString(R.string.Huy));
                        // Switches the button to its cancel role; the next press takes the else
                        // branch.
                        blNgu = false;
                        try {
                            //Câu lệnh cập nhật
                            ContentValues values = new ContentValues();
                            values.put("ThoiGianDiVaoGiacNgu", edtThoiGianDiVaoGiacNgu.getText().toString());
                            // Stored as 1 or 0, which onCreateView reads back as "1" for true.
                            values.put("blNgu", blNgu);
                            values.put("ThoiGianThucDay", ThoiGianThucDay);
                            values.put("blBaoThuc",blBaoThuc);
                            // Only the row with Ma=1 is written, while onCreateView reads the
                            // first row of the query.
                            String where = "Ma=1";
                            data.update("tblNguLuon", values, where, null);
                        }catch(Exception e){
                            Log.e("Lỗi: ", e.toString());
                        }

                }else{
                    //================Hủy bỏ thời gian thức dậy=========================
                    blNgu = true;
                    try {
                        // Made again from the same receiver and request code, so it matches the
                        // scheduled alarm even after the fragment is recreated.
                        pendingIntent = PendingIntent.getBroadcast(view.getContext(),0,it,PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntent);
                    }catch(Exception e){
                        Log.e("Lỗi: ","AlarmManager update was not canceled. " + e.toString());
                    }
                    txtThongBao.setText(getResources().getString(R.string.BanSeThucDayLuc));
                    edtThoiGianDiVaoGiacNgu.setEnabled(true);
                    switchBaoThuc.setEnabled(true);
                    btnBatDauNgu.setText(getResources().getString(R.string.NguLuon));
                    //Câu lệnh cập nhật
                    ContentValues values = new ContentValues();
                    values.put("ThoiGianDiVaoGiacNgu", edtThoiGianDiVaoGiacNgu.getText().toString());
                    values.put("blNgu", blNgu);
                    // The last wake time stays saved; with the flag back to idle, onCreateView
                    // does not show it.
                    values.put("ThoiGianThucDay", ThoiGianThucDay);
                    values.put("blBaoThuc",blBaoThuc);
                    String where = "Ma=1";
                    data.update("tblNguLuon", values, where, null);
                }
            }
        });
        return rootView;
    }

    // The database opened in onCreateView serves this view's buttons only.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        data.close();
    }

}
