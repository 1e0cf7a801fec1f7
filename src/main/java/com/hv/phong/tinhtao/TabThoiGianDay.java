/*
 * Lets the user pick a wake time and works back to a bedtime: the wake time minus 7 hours of
 * sleep, minus the entered minutes to fall asleep and a 30-minute margin. Setting a time schedules
 * a daily repeating broadcast to AlarmReceiverThucDay at the wake time and, when the switch is on,
 * one to AlarmReceiverDiNgu 15 minutes before the bedtime. State lives in tblChonThoiGianThucDay:
 * onCreateView restores the view from its first row, and every pick or cancel writes the row with
 * Ma=1 back. blNgu selects what the button does, and the database handle opened in onCreateView is
 * closed in onDestroyView.
 */
package com.hv.phong.tinhtao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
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
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class TabThoiGianDay extends Fragment {

    Button btnChonThoiGian;
    TextView txtThoiGianDaChon,txtThoiGianDiNgu;
    String ThoiGianThucDay,ThoiGianDiNgu;
    int ThoiGianDiVaoGiacNgu;
    /**
     * True means idle, false means the alarms of this tab are armed. It is a separate static from
     * the flag of the same name in TabNguLuon and is reloaded from this tab's row on each
     * onCreateView.
     */
    public static boolean blNgu = true;
    /**
     * Whether the bedtime reminder is wanted; it decides both scheduling and cancelling of that
     * reminder.
     */
    boolean blBaoThuc = true;
    AlarmManager alarmManager;
    /**
     * The first is rebuilt with request code 1 for the wake alarm, the second with code 0 for the
     * bedtime reminder.
     */
    PendingIntent pendingIntentThucDay,pendingIntentDiNgu;
    EditText edtThoiGianDiVaoGiacNgu2;
    Switch switchBaoThucDiNgu;
    //Cơ sở dữ liệu
    SQLiteDatabase data;
    Cursor cursor;
    private String IdBanner = "ca-app-pub-0000000000000000/0000000000";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_thoi_gian_day, container, false);
        btnChonThoiGian = (Button) rootView.findViewById(R.id.btnChonThoiGian);
        txtThoiGianDaChon = (TextView)rootView.findViewById(R.id.txtThoiGianDaChon);
        txtThoiGianDiNgu = (TextView)rootView.findViewById(R.id.txtThoiGianDiNgu);
        edtThoiGianDiVaoGiacNgu2 = (EditText)rootView.findViewById(R.id.edtThoiGianDiVaoGiacNgu2);
        switchBaoThucDiNgu = (Switch)rootView.findViewById(R.id.switchBaoThucDiNgu);
        alarmManager = (AlarmManager)rootView.getContext().getSystemService(Context.ALARM_SERVICE);
        // One intent per receiver, final so the listeners can capture them for both scheduling and
        // cancelling.
        final Intent itDiNgu = new Intent(rootView.getContext(), AlarmReceiverDiNgu.class);
        final Intent itThucDay = new Intent(rootView.getContext(), AlarmReceiverThucDay.class);
        //==============Cơ sở dữ liệu===============
        MyDatabaseAdapter myDatabaseAdapter = new MyDatabaseAdapter(rootView.getContext());
        myDatabaseAdapter.open();
        data = myDatabaseAdapter.getMyDatabase();
        // Columns are read by position: 1 minutes, 2 the idle flag, 3 wake time text, 4 bedtime
        // text, 5 reminder flag. The table must hold at least one row.
        cursor = data.query("tblChonThoiGianThucDay",null,null,null,null,null,null);
        cursor.moveToFirst();
        ThoiGianDiVaoGiacNgu = Integer.parseInt(cursor.getString(1));
        // Flags were saved as Booleans, which SQLite stores as 1 or 0, so the text "1" means true.
        blNgu = "1".equals(cursor.getString(2));
        ThoiGianThucDay = String.valueOf(cursor.getString(3));
        ThoiGianDiNgu = String.valueOf(cursor.getString(4));
        blBaoThuc = "1".equals(cursor.getString(5));
        cursor.close();
        edtThoiGianDiVaoGiacNgu2.setText(String.valueOf(ThoiGianDiVaoGiacNgu));
        //============Quảng cáo Admob================
        MobileAds.initialize(rootView.getContext(), MainActivity.IdAdmobApp);
        TableLayout adMobContainer = (TableLayout) rootView.findViewById(R.id.adMobView);
        AdView adView = new AdView(rootView.getContext());
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(IdBanner );
        adMobContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        //==========Xét xem đã đặt giấc ngủ chưa===========
        if(blNgu == true){
            edtThoiGianDiVaoGiacNgu2.setEnabled(true);
            switchBaoThucDiNgu.setEnabled(true);
            txtThoiGianDaChon.setText(getResources().getString(R.string.ThoiGianChonDeThucDay));
            txtThoiGianDiNgu.setText(getResources().getString(R.string.BanSeDiNguLuc));
            btnChonThoiGian.setText(getResources().getString(R.string.ChonThoiGianThucDay));
        }else{
            // Armed: shows both saved times and locks the inputs until the user cancels.
            txtThoiGianDaChon.setText(getResources().getString(R.string.ThoiGianChonDeThucDay) + ThoiGianThucDay);
            txtThoiGianDiNgu.setText(getResources().getString(R.string.BanSeDiNguLuc) + ThoiGianDiNgu);
            edtThoiGianDiVaoGiacNgu2.setEnabled(false);
            switchBaoThucDiNgu.setEnabled(false);
            btnChonThoiGian.setText(getResources().getString(R.string.Huy));
        }
        //=====================cài đặt sự kiện cho switchtoggle=====================
        if(blBaoThuc==true) switchBaoThucDiNgu.setChecked(true);
        else switchBaoThucDiNgu.setChecked(false);
        switchBaoThucDiNgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable while idle, since the switch is disabled once armed; the saved
                // flag therefore matches what was scheduled.
                if(switchBaoThucDiNgu.isChecked()==true) blBaoThuc = true;
                if(switchBaoThucDiNgu.isChecked()==false) blBaoThuc = false;
            }
        });
        btnChonThoiGian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(blNgu == true){
                    // Taken when the button is pressed, not when the time is set; the reminder
                    // block below uses it as now, and it is final so the picker listener can use
                    // it.
                    final Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            //======Giờ thức dậy======
                            String sGio = String.valueOf(selectedHour);
                            // Pads single digits so each part shows two digits, e.g. 7 becomes
                            // "07".
                            if(selectedHour < 10) sGio = "0" + String.valueOf(selectedHour);
                            String sPhut = String.valueOf(selectedMinute);
                            if(selectedMinute < 10) sPhut = "0" + String.valueOf(selectedMinute);
                            ThoiGianThucDay = sGio + " : " + sPhut;
                            txtThoiGianDaChon.setText(getResources().getString(R.string.ThoiGianChonDeThucDay) + ThoiGianThucDay);
                            //======Giờ đi ngủ======
                            //Trừ 7 giờ ngủ
                            int gio = selectedHour - 7;
                            if(gio < 0) gio = gio + 24;
                            //Trừ thời gian đi vào giấc ngủ cộng thêm 30 phút
                            // An empty or non-numeric field is set back to the last minutes used.
                            try {
                                ThoiGianDiVaoGiacNgu = Integer.parseInt(edtThoiGianDiVaoGiacNgu2.getText().toString());
                            }catch(NumberFormatException e){
                                edtThoiGianDiVaoGiacNgu2.setText(String.valueOf(ThoiGianDiVaoGiacNgu));
                            }
                            int phut = ThoiGianDiVaoGiacNgu + 30;
                            // Each full hour in the fall-asleep margin moves bedtime back one
                            // hour.
                            while(phut >= 60){
                                gio = gio - 1; phut = phut - 60;
                            }
                            // Minutes of the wake time minus the margin; each negative step
                            // borrows an hour from gio.
                            int phut2 = selectedMinute - phut;
                            while(phut2 < 0) {
                                gio = gio - 1; phut2 = phut2 + 60;
                            }
                            // Borrowing can take gio below zero again: wake 07:10 with 14 minutes
                            // gives gio 0, then 10 - 44 = -34 borrows to -1 and 26, wrapped here
                            // to 23:26.
                            if(gio < 0) gio = gio + 24;
                            String sGio2 = String.valueOf(gio);
                            if(gio < 10) sGio2 = "0" + String.valueOf(gio);
                            String sPhut2 = String.valueOf(phut2);
                            if(phut2 < 10) sPhut2 = "0" + String.valueOf(phut2);
                            ThoiGianDiNgu = sGio2 +" : " + sPhut2;
                            txtThoiGianDiNgu.setText(getResources().getString(R.string.BanSeDiNguLuc) + ThoiGianDiNgu);
                            //==========Đặt lịch đi ngủ================
                            if(blBaoThuc) {
                                // The reminder goes 15 minutes before bedtime; 22:36 gives 22:21,
                                // and 23:05 borrows to 22:50.
                                phut2 = phut2 - 15;
                                if (phut2 < 0) {
                                    gio = gio - 1; phut2 = phut2 + 60;
                                }
                                if(gio < 0) gio = gio + 24;
                             //Hiện tại chưa xét phút
                                if(gio <= mcurrentTime.getTime().getHours()){
                                    mcurrentTime.set(Calendar.DAY_OF_MONTH,mcurrentTime.get(Calendar.DAY_OF_MONTH)+1);
                                }
                                mcurrentTime.set(Calendar.SECOND,0);
                                mcurrentTime.set(Calendar.HOUR_OF_DAY,gio);
                                mcurrentTime.set(Calendar.MINUTE,phut2);
                                sGio2 = String.valueOf(gio);
                                    if(gio < 10) sGio2 = "0" + String.valueOf(gio);
                                sPhut2 = String.valueOf(phut2);
                                    if(phut2 < 10) sPhut2 = "0" + String.valueOf(phut2);
                                // This is the reminder time, 15 minutes before bedtime, not the
                                // bedtime shown on screen.
                                String Gio = sGio2 + " : " + sPhut2;
                                itDiNgu.putExtra("Gio",Gio);
                                // AlarmReceiverDiNgu is a different receiver from the wake alarms,
                                // so this PendingIntent stays separate even with request code 0.
                                pendingIntentDiNgu = PendingIntent.getBroadcast(view.getContext(),0,itDiNgu,PendingIntent.FLAG_UPDATE_CURRENT);
                                // Repeats daily from the first reminder until cancelled.
                                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mcurrentTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY , pendingIntentDiNgu);
                            }
                            //==========Đặt lịch thức dậy================
                            //Hiện tại chưa xét phút
                            // Back to now, as the reminder block may have moved mcurrentTime; the
                            // wake alarm goes today if its hour is still to come, else tomorrow.
                            mcurrentTime.setTime(Calendar.getInstance().getTime());
                            // Picking 06:30 at 22:00 gives 6 <= 22, so the wake alarm is set for
                            // tomorrow; Calendar's lenient mode rolls month ends over.
                            if(selectedHour <= mcurrentTime.getTime().getHours()){
                                mcurrentTime.set(Calendar.DAY_OF_MONTH,mcurrentTime.get(Calendar.DAY_OF_MONTH)+1);
                            }
                            mcurrentTime.set(Calendar.SECOND,0);
                            mcurrentTime.set(Calendar.HOUR_OF_DAY,selectedHour);
                            mcurrentTime.set(Calendar.MINUTE,selectedMinute);
                            // The receiver gets the wake time text under "Gio".
                            itThucDay.putExtra("Gio",ThoiGianThucDay);
                            // Request code 1 keeps it apart from TabNguLuon's wake alarm, which
                            // has the same receiver and request code 0.
                            pendingIntentThucDay = PendingIntent.getBroadcast(view.getContext(),1,itThucDay,PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mcurrentTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY , pendingIntentThucDay);
                            edtThoiGianDiVaoGiacNgu2.setEnabled(false);
                            switchBaoThucDiNgu.setEnabled(false);
                            btnChonThoiGian.setText("Hủy");
                            // Arms the tab; the next press takes the cancel branch.
                            blNgu = false;
                            //Câu lệnh cập nhật
                            ContentValues values = new ContentValues();
                            values.put("ThoiGianDiVaoGiacNgu", edtThoiGianDiVaoGiacNgu2.getText().toString());
                            // Stored as 1 or 0, read back in onCreateView as "1" for true.
                            values.put("blNgu", blNgu);
                            values.put("ThoiGianThucDay", ThoiGianThucDay);
                            values.put("ThoiGianDiNgu",ThoiGianDiNgu);
                            // The reminder flag is written under the column blBaoThucDiNgu.
                            values.put("blBaoThucDiNgu",blBaoThuc);
                            String where = "Ma=1";
                            data.update("tblChonThoiGianThucDay", values, where, null);
                        }
                    }, hour, minute, true);
                    mTimePicker.setTitle(getResources().getString(R.string.ChonThoiGian));
                    mTimePicker.show();
                }else{
                    //================Hủy bỏ thời gian thức dậy=========================
                    try {
                        // Made again from the same receivers and request codes, so they match the
                        // scheduled alarms even after the fragment is recreated.
                        pendingIntentThucDay = PendingIntent.getBroadcast(view.getContext(),1,itThucDay,PendingIntent.FLAG_UPDATE_CURRENT);
                        pendingIntentDiNgu = PendingIntent.getBroadcast(view.getContext(),0,itDiNgu,PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntentThucDay);
                        // The reminder is cancelled only if it was wanted; the switch stays locked
                        // while armed, so the flag still matches what was scheduled.
                        if(blBaoThuc) alarmManager.cancel(pendingIntentDiNgu);
                    }catch(Exception e){
                        Log.e("Lỗi: ","AlarmManager update was not canceled. " + e.toString());
                    }
                    edtThoiGianDiVaoGiacNgu2.setEnabled(true);
                    switchBaoThucDiNgu.setEnabled(true);
                    txtThoiGianDaChon.setText(getResources().getString(R.string.ThoiGianChonDeThucDay));
                    txtThoiGianDiNgu.setText(getResources().getString(R.string.BanSeDiNguLuc));
                    btnChonThoiGian.setText(getResources().getString(R.string.ChonThoiGianThucDay));
                    // Back to idle, so the next press opens the picker again.
                    blNgu = true;
                    //Câu lệnh cập nhật
                    ContentValues values = new ContentValues();
                    values.put("ThoiGianDiVaoGiacNgu", edtThoiGianDiVaoGiacNgu2.getText().toString());
                    values.put("blNgu", blNgu);
                    // The two time columns are blanked, while the minutes and the switch flag stay
                    // for the next pick.
                    values.put("ThoiGianThucDay", "");
                    values.put("ThoiGianDiNgu","");
                    values.put("blBaoThucDiNgu",blBaoThuc);
                    String where = "Ma=1";
                    data.update("tblChonThoiGianThucDay", values, where, null);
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
