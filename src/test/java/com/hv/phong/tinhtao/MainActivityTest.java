/*
 * Robolectric tests that drive the real MainActivity through its tab views and then check three
 * outcomes: what the views show, which alarms the shadow AlarmManager holds, and the rows stored
 * through MyDatabaseAdapter. Helpers find a view in the fragment the activity currently holds for
 * a tab, click it and idle the main looper, so posted work has run before the assertions. reopen
 * destroys the activity and builds a new one, which lets tests check that state comes back from
 * the database. Tests that change the default time zone or locale restore it in a finally block.
 */
package com.hv.phong.tinhtao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Each job of the three tabs, run from MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AlarmManager alarmManager;

    @Before
    public void open() {
        // setup() runs create, start and resume and makes the activity visible, so the tab
        // fragments have views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the pager attach its fragments and run posted work before any helper looks for
        // them.
        ShadowLooper.idleMainLooper();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private void reopen() {
        // Runs the lifecycle through destroy, so the next activity can rely only on what the app
        // saved.
        controller.pause().stop().destroy();
        open();
    }

    /**
     * ViewPager holds only the current page and its neighbours, so the info tab (page 2) is absent
     * until the pager moves to it, and this throws.
     */
    private View view(Class<? extends Fragment> tab, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(id);
        }
        throw new AssertionError(tab.getSimpleName() + " is not shown");
    }

    private String text(Class<? extends Fragment> tab, int id) {
        return ((TextView) view(tab, id)).getText().toString();
    }

    /**
     * Idling after the click lets handlers, dialogs and toasts the click posts appear before the
     * next check.
     */
    private void click(Class<? extends Fragment> tab, int id) {
        view(tab, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The wake-time button opens the picker only while no time is set; once a time is set, the
     * same click cancels it.
     */
    private TimePickerDialog openPicker() {
        click(TabThoiGianDay.class, R.id.btnChonThoiGian);
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Only the hour and minute reach the dialog, so the app itself chooses the day the alarm falls
     * on.
     */
    private void pick(Calendar wake) {
        TimePickerDialog dialog = openPicker();
        dialog.updateTime(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Same "HH : MM" form, with spaces around the colon, that the app writes to the screen, the
     * database and the "Gio" extra, so the strings compare directly.
     */
    private static String hhmm(Calendar time) {
        return String.format(Locale.US, "%02d : %02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    /**
     * Formats in the current default time zone, so it follows the changes made by localHour.
     */
    private static String hhmm(long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return hhmm(time);
    }

    /**
     * Works on a clone, so the caller's Calendar stays unchanged.
     */
    private static Calendar plusMinutes(Calendar time, int minutes) {
        Calendar moved = (Calendar) time.clone();
        moved.add(Calendar.MINUTE, minutes);
        return moved;
    }

    /** The daily alarm scheduled for that receiver, checked to carry its time of day as "Gio". */
    private ScheduledAlarm alarm(Class<?> receiver) {
        // Matches on the receiver class in the saved intent's component; null when none matches,
        // which tests use to show that an alarm is absent.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                // For example, an alarm at 06:30 must carry "06 : 30".
                assertEquals(hhmm(alarm.getTriggerAtMs()), shadowOf(alarm.operation).getSavedIntent().getStringExtra("Gio"));
                return alarm;
            }
        }
        return null;
    }

    /**
     * Accepts only a time strictly after now and at most one day ahead, which is the next
     * occurrence of a time of day and not a past one.
     */
    private static void assertWithinADay(long triggerAtMs) {
        long now = System.currentTimeMillis();
        assertTrue("not in the next 24 h: " + hhmm(triggerAtMs), triggerAtMs > now && triggerAtMs <= now + AlarmManager.INTERVAL_DAY);
    }

    /**
     * Reads the first row in column order through a fresh adapter that it then closes; getString
     * turns the INTEGER columns into "0" or "1".
     */
    private String[] row(String table) {
        MyDatabaseAdapter adapter = new MyDatabaseAdapter(activity);
        adapter.open();
        Cursor cursor = adapter.getMyDatabase().query(table, null, null, null, null, null, null);
        cursor.moveToFirst();
        String[] values = new String[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) values[i] = cursor.getString(i);
        cursor.close();
        adapter.close();
        return values;
    }

    @Test
    public void opensOnThreeTitledTabsWithTheirControlsAndAdSlots() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals("Sleep now", pager.getAdapter().getPageTitle(0));
        assertEquals("Wake-up time", pager.getAdapter().getPageTitle(1));
        assertEquals("Info", pager.getAdapter().getPageTitle(2));
        // 14 is the minutes-to-fall-asleep default stored on first run.
        assertEquals("14", text(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu));
        assertEquals("Sleep now", text(TabNguLuon.class, R.id.btnBatDauNgu));
        assertEquals("14", text(TabThoiGianDay.class, R.id.edtThoiGianDiVaoGiacNgu2));
        assertEquals("Pick a wake-up time", text(TabThoiGianDay.class, R.id.btnChonThoiGian));
        assertTrue(((TableLayout) view(TabNguLuon.class, R.id.adMobView)).getChildAt(0) instanceof AdView);
        assertTrue(((TableLayout) view(TabThoiGianDay.class, R.id.adMobView)).getChildAt(0) instanceof AdView);
        // The info tab is created only once the pager reaches its page.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(view(TabThongTin.class, R.id.imageView).getBackground() != null);
    }

    @Test
    public void sleepNowSchedulesTheWakeAlarmLocksTheTabAndSavesIt() {
        ((TextView) view(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu)).setText("45");
        // Wake = now + 45 min to fall asleep + 7 h 30 min, which the toast shows as 8 h 15 min.
        Calendar wake = plusMinutes(Calendar.getInstance(), 30 + 45 + 7 * 60);
        click(TabNguLuon.class, R.id.btnBatDauNgu);

        assertEquals("You will wake up at: " + hhmm(wake), text(TabNguLuon.class, R.id.txtThongBao));
        assertEquals("About 8 h 15 min from now", ShadowToast.getTextOfLatestToast());
        // The one-minute delta absorbs the clock moving between computing wake and the click.
        assertEquals(wake.getTimeInMillis(), alarm(AlarmReceiverThucDay.class).getTriggerAtMs(), 60_000d);
        assertFalse(view(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu).isEnabled());
        assertFalse(view(TabNguLuon.class, R.id.switchBaoThuc).isEnabled());
        assertEquals("Cancel", text(TabNguLuon.class, R.id.btnBatDauNgu));
        // Columns: Ma, minutes, blNgu (0 once a wake alarm is scheduled), wake time, alarm switch.
        assertArrayEquals(new String[]{"1", "45", "0", hhmm(wake), "1"}, row("tblNguLuon"));
    }

    @Test
    public void cancelOnSleepNowUnsetsTheAlarmTheScreenAndTheRow() {
        click(TabNguLuon.class, R.id.btnBatDauNgu);
        // A second click on the same button cancels.
        click(TabNguLuon.class, R.id.btnBatDauNgu);

        assertNull(alarm(AlarmReceiverThucDay.class));
        assertEquals("You will wake up at: ", text(TabNguLuon.class, R.id.txtThongBao));
        assertEquals("Sleep now", text(TabNguLuon.class, R.id.btnBatDauNgu));
        assertTrue(view(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu).isEnabled());
        assertTrue(view(TabNguLuon.class, R.id.switchBaoThuc).isEnabled());
        assertEquals("1", row("tblNguLuon")[2]);

        ((TextView) view(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu)).setText("");
        click(TabNguLuon.class, R.id.btnBatDauNgu);
        assertEquals("14", text(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu));
        assertEquals("About 7 h 44 min from now", ShadowToast.getTextOfLatestToast());
        assertEquals("14", row("tblNguLuon")[1]);
    }

    @Test
    public void cancelOnSleepNowAfterReopeningLeavesNoAlarm() {
        click(TabNguLuon.class, R.id.btnBatDauNgu);
        // The new activity knows the schedule only from the saved row, yet its cancel must still
        // remove the alarm.
        reopen();
        click(TabNguLuon.class, R.id.btnBatDauNgu);

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals("Sleep now", text(TabNguLuon.class, R.id.btnBatDauNgu));
        assertEquals("1", row("tblNguLuon")[2]);
    }

    @Test
    public void pickedWakeTimeShowsBedtimeAndSchedulesTheReminderAndTheWakeAlarm() {
        Calendar wake = plusMinutes(Calendar.getInstance(), 4 * 60);
        pick(wake);
        // Bedtime = wake - 7 h 44 min (7 h 30 min of sleep plus the default 14 min).
        Calendar bedtime = plusMinutes(wake, -(7 * 60 + 14 + 30));

        assertEquals("Wake-up time: " + hhmm(wake), text(TabThoiGianDay.class, R.id.txtThoiGianDaChon));
        assertEquals("Go to bed at: " + hhmm(bedtime), text(TabThoiGianDay.class, R.id.txtThoiGianDiNgu));
        ScheduledAlarm reminder = alarm(AlarmReceiverDiNgu.class);
        assertEquals(hhmm(plusMinutes(bedtime, -15)), hhmm(reminder.getTriggerAtMs()));
        // Bedtime falls 3 h 44 min in the past here, so the reminder must move to the next day,
        // about 20 h ahead.
        assertWithinADay(reminder.getTriggerAtMs());
        assertEquals(hhmm(wake), hhmm(alarm(AlarmReceiverThucDay.class).getTriggerAtMs()));
        assertFalse(view(TabThoiGianDay.class, R.id.edtThoiGianDiVaoGiacNgu2).isEnabled());
        assertFalse(view(TabThoiGianDay.class, R.id.switchBaoThucDiNgu).isEnabled());
        // Columns: Ma, minutes, blNgu, wake time, bedtime, reminder switch.
        assertArrayEquals(new String[]{"1", "14", "0", hhmm(wake), hhmm(bedtime), "1"}, row("tblChonThoiGianThucDay"));
    }

    @Test
    public void dismissedPickerSetsNothingAndReminderOffSetsOnlyTheWakeAlarm() {
        // Dismissing without confirming must leave the alarms and the row untouched.
        openPicker().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertArrayEquals(new String[]{"1", "14", "1", "", "", "1"}, row("tblChonThoiGianThucDay"));

        // Turns the bedtime reminder off; a later pick then sets only the wake alarm, and column 5
        // stores 0.
        click(TabThoiGianDay.class, R.id.switchBaoThucDiNgu);
        pick(Calendar.getInstance());
        assertNull(alarm(AlarmReceiverDiNgu.class));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals("0", row("tblChonThoiGianThucDay")[5]);
    }

    /** Sets the default time zone so that the local hour is now the given one. */
    private static void localHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Keeps the offset in -12..11. Example: for hour 22 at 03 UTC, floorMod(31, 24) - 12 = -5,
        // giving GMT-05:00.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    @Test
    public void wakeAlarmGoesToTheNextTimeThePickedHourComes() {
        TimeZone before = TimeZone.getDefault();
        try {
            Calendar wake = Calendar.getInstance();
            wake.set(Calendar.HOUR_OF_DAY, 6);
            wake.set(Calendar.MINUTE, 30);
            // The zone changes after wake is filled, so the picker still receives 06:30, now
            // picked at a local time of 22:00.
            localHour(22);
            pick(wake);
            // The next 06:30 after 22:00 falls on the following day.
            assertEquals("06 : 30", hhmm(alarm(AlarmReceiverThucDay.class).getTriggerAtMs()));
            assertWithinADay(alarm(AlarmReceiverThucDay.class).getTriggerAtMs());

            click(TabThoiGianDay.class, R.id.btnChonThoiGian);
            // Cancels the first pick, then switches the reminder off before a second pick made at
            // a local time of 21:00.
            click(TabThoiGianDay.class, R.id.switchBaoThucDiNgu);
            localHour(21);
            pick(wake);
            assertWithinADay(alarm(AlarmReceiverThucDay.class).getTriggerAtMs());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void cancelOnWakeUpTabUnsetsBothAlarmsTheScreenAndTheRow() {
        pick(Calendar.getInstance());
        click(TabThoiGianDay.class, R.id.btnChonThoiGian);

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals("Wake-up time: ", text(TabThoiGianDay.class, R.id.txtThoiGianDaChon));
        assertEquals("Go to bed at: ", text(TabThoiGianDay.class, R.id.txtThoiGianDiNgu));
        assertEquals("Pick a wake-up time", text(TabThoiGianDay.class, R.id.btnChonThoiGian));
        assertTrue(view(TabThoiGianDay.class, R.id.edtThoiGianDiVaoGiacNgu2).isEnabled());
        assertArrayEquals(new String[]{"1", "14", "1", "", "", "1"}, row("tblChonThoiGianThucDay"));

        ((TextView) view(TabThoiGianDay.class, R.id.edtThoiGianDiVaoGiacNgu2)).setText("");
        Calendar wake = Calendar.getInstance();
        // With the field empty again, the bedtime uses the 14-minute default.
        pick(wake);
        assertEquals("Go to bed at: " + hhmm(plusMinutes(wake, -(7 * 60 + 44))), text(TabThoiGianDay.class, R.id.txtThoiGianDiNgu));
        assertEquals("14", row("tblChonThoiGianThucDay")[1]);
    }

    @Test
    public void cancelOnWakeUpTabAfterReopeningLeavesNoAlarm() {
        pick(Calendar.getInstance());
        reopen();
        click(TabThoiGianDay.class, R.id.btnChonThoiGian);

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals("Pick a wake-up time", text(TabThoiGianDay.class, R.id.btnChonThoiGian));
        assertArrayEquals(new String[]{"1", "14", "1", "", "", "1"}, row("tblChonThoiGianThucDay"));
    }

    @Test
    public void reopenedAppShowsEachTabsSavedState() {
        Calendar wake = Calendar.getInstance();
        pick(wake);
        click(TabNguLuon.class, R.id.btnBatDauNgu);
        String sleepNow = text(TabNguLuon.class, R.id.txtThongBao);
        // Both tabs' wake alarms and the bedtime reminder are held at once, so the tabs' alarms do
        // not replace one another.
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        reopen();

        assertEquals(sleepNow, text(TabNguLuon.class, R.id.txtThongBao));
        assertEquals("Cancel", text(TabNguLuon.class, R.id.btnBatDauNgu));
        assertFalse(view(TabNguLuon.class, R.id.edtThoiGianDiVaoGiacNgu).isEnabled());
        assertEquals("Wake-up time: " + hhmm(wake), text(TabThoiGianDay.class, R.id.txtThoiGianDaChon));
        // Bedtime uses the default 14 minutes: wake - 7 h 44 min.
        assertEquals("Go to bed at: " + hhmm(plusMinutes(wake, -(7 * 60 + 44))), text(TabThoiGianDay.class, R.id.txtThoiGianDiNgu));
        assertEquals("Cancel", text(TabThoiGianDay.class, R.id.btnChonThoiGian));
        assertFalse(view(TabThoiGianDay.class, R.id.switchBaoThucDiNgu).isEnabled());
    }

    @Test
    public void infoTabShowsTheImageOfTheLocalesLanguage() {
        Locale before = Locale.getDefault();
        try {
            assertEquals(R.drawable.nenthongtin_eg, infoImage());
            Locale.setDefault(new Locale("vi", "VN"));
            reopen();
            // Reopening rebuilds the tab, which now picks its image under the Vietnamese locale.
            assertEquals(R.drawable.nenthongtin, infoImage());
        } finally {
            Locale.setDefault(before);
        }
    }

    private int infoImage() {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Tells which drawable resource the background was loaded from.
        return shadowOf(view(TabThongTin.class, R.id.imageView).getBackground()).getCreatedFromResId();
    }

    @Test
    public void deliveredAlarmsPostTheirNotificationsWithTheTime() throws Exception {
        pick(Calendar.getInstance());
        List<String> expected = new ArrayList<>();
        expected.add("Time to wake up: " + hhmm(alarm(AlarmReceiverThucDay.class).getTriggerAtMs()));
        expected.add("Bedtime is in 15 minutes. It is now " + hhmm(alarm(AlarmReceiverDiNgu.class).getTriggerAtMs()));
        // Sending each stored PendingIntent delivers its broadcast, and idling runs each
        // receiver's onReceive.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) alarm.operation.send();
        ShadowLooper.idleMainLooper();

        List<String> posted = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
            posted.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Exactly two notifications appear, because the two receivers post under different ids (1
        // and 2).
        assertTrue(posted + " lacks " + expected, posted.containsAll(expected) && posted.size() == 2);
    }
}
