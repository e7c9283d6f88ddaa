/*
 * Robolectric tests that drive TimeDetailsActivity the way the system would: they start it through
 * its lifecycle, fake Wi-Fi scans by setting scan results and sending the scan broadcast, click
 * its buttons and dialog items, and read or seed its tables by running SQL on its mydatabase. The
 * helpers at the end carry the shared steps. start must be used before any scan, because the scan
 * receiver is registered later from the activity's timer and a broadcast sent before that reaches
 * nothing. Each test idles the main looper after a broadcast or click so the posted work has run
 * before anything is asserted.
 */
package com.ixrivex.harikrushna.officetimesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TimeDetailsActivityTest {

    @Before
    public void resetOfficeName() {
        // Static in the activity, so it outlives one test in this JVM.
        TimeDetailsActivity.wifiNameStr = "MyOfficeWifi";
    }

    /**
     * Checks start-up output, the notification it posts, and that destroy undoes the receiver and
     * the timer.
     */
    @Test
    public void startShowsOfficeNameAndPostsNotificationThatOpensTheApp() {
        ActivityController<TimeDetailsActivity> controller = start();
        TimeDetailsActivity activity = controller.get();

        assertEquals("MyOfficeWifi", text(activity, R.id.textView));
        assertEquals("Office Time Sheet", activity.getSupportActionBar().getTitle());
        // The notification is looked up by id 1, and its content intent must bring the user back
        // to this activity.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TimeDetailsActivity.class.getName(), tap.getComponent().getClassName());

        controller.pause().stop().destroy();
        assertEquals(0, receivers());
        // java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // so this proves destroy cancelled the activity's timer.
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void officeSeenRecordsInAndOutAndDrawsTheTable() {
        TimeDetailsActivity activity = launch();
        // The office SSID is listed second, so the match must search the whole result list and not
        // just take the first entry.
        scan("Other", "MyOfficeWifi");

        assertEquals("At Office", text(activity, R.id.txtStatus));
        List<String> rows = rows(activity, "Select * from MyTimeSheetAll");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The recorded clock time can't be predicted, so it is read from the first row's third
        // column and then expected in both rows: on the first sighting of a day, IN and OUT get
        // the same time.
        String time = rows.get(0).split(",")[2];
        assertEquals(Arrays.asList("MyOfficeWifi," + today + "," + time + ",IN",
                "MyOfficeWifi," + today + "," + time + ",OUT"), rows);
        TableLayout table = (TableLayout) activity.findViewById(R.id.maintable);
        // An empty table has 2 child rows, as the no-office test shows, so 3 means exactly one day
        // row was drawn.
        assertEquals(3, table.getChildCount());
        assertEquals(time, ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(3)).getText());
    }

    @Test
    public void laterSightingMovesOutAndKeepsIn() {
        TimeDetailsActivity activity = launch();
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // IN and OUT are seeded at midnight so a new sighting can be told apart: only the OUT time
        // may change.
        insertTime(activity, "MyOfficeWifi", today, "00:00:00", "IN");
        insertTime(activity, "MyOfficeWifi", today, "00:00:00", "OUT");
        scan("MyOfficeWifi");

        assertEquals(Arrays.asList("00:00:00,IN"), rows(activity, "Select time, status from MyTimeSheetAll where status = 'IN'"));
        List<String> out = rows(activity, "Select time from MyTimeSheetAll where status = 'OUT'");
        assertEquals(1, out.size());
        assertNotEquals("00:00:00", out.get(0));
    }

    @Test
    public void scanWithoutOfficeRecordsNothing() {
        TimeDetailsActivity activity = launch();
        scan("Other");

        assertEquals("Not at Office", text(activity, R.id.txtStatus));
        assertTrue(rows(activity, "Select * from MyTimeSheetAll").isEmpty());
        // 2 is the child count of a table with no day rows.
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.maintable)).getChildCount());
    }

    @Test
    public void choosingWifiStripsQuotesSavesItAndComesBackOnNewStart() {
        TimeDetailsActivity activity = launch();
        // The apostrophe is dropped from the SSID before it is shown, so "Bob's Lab" becomes "Bobs
        // Lab".
        chooseWifi(activity, "Bob's Lab");
        assertEquals("Bobs Lab", text(activity, R.id.textView));
        chooseWifi(activity, "Lab");

        // Choosing twice still leaves one WIFI_NAME row, so saving the name replaces the old value
        // instead of adding a row.
        assertEquals(Arrays.asList("WIFI_NAME,Lab"), rows(activity, "Select * from MyTimeSheetSettings"));
        // The static is reset first, so the new launch can only show "Lab" if it read the name
        // back from the settings table.
        TimeDetailsActivity.wifiNameStr = "MyOfficeWifi";
        assertEquals("Lab", text(launch(), R.id.textView));
    }

    @Test
    public void exportListsEachParsedMonthOnceAndWritesOnlyTheChosenOne() throws Exception {
        TimeDetailsActivity activity = launch();
        // The rows cover two days in March, one in April and one date that can't be parsed; the
        // dialog lists 2 months, so the bad date adds nothing and March appears only once.
        insertTime(activity, "Lab", "05/03/2015", "09:00:00", "IN");
        insertTime(activity, "Lab", "05/03/2015", "18:00:00", "OUT");
        insertTime(activity, "Lab", "06/04/2015", "10:00:00", "IN");
        insertTime(activity, "Lab", "not a date", "11:00:00", "IN");
        activity.findViewById(R.id.button).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> months = Arrays.asList(dialog.getItems());
        assertEquals(2, months.size());
        assertTrue(months.contains("Apr-2015"));
        // The item is found by its label because the test does not assert the order of the months.
        dialog.clickOnItem(months.indexOf("Mar-2015"));

        File file = new File(Environment.getExternalStorageDirectory(), "officeTimeSheet/exportedFile/myTimeSheet.csv");
        // Only March is written: a header and then one numbered line that puts the IN and OUT
        // times of the same date side by side.
        assertEquals("Sr no,WifiName,Date,In Time,Out Time\n1,Lab,05/03/2015,09:00:00,18:00:00\n",
                new String(Files.readAllBytes(file.toPath())));
        assertEquals("Done writing SD 'myTimeSheet.csv'", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
    }

    @Test
    public void exportFailureShowsItsMessage() throws Exception {
        TimeDetailsActivity activity = launch();
        insertTime(activity, "Lab", "05/03/2015", "09:00:00", "IN");
        // A file where the export folder goes makes the export fail.
        new File(Environment.getExternalStorageDirectory(), "officeTimeSheet").createNewFile();
        activity.findViewById(R.id.button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertNotEquals("Done writing SD 'myTimeSheet.csv'", ShadowToast.getTextOfLatestToast());
        // Exactly one toast is shown and it is not the success text, and no viewer is started
        // afterwards.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearDeletesTimesResetsNameKeepsSettingsAndRescans() {
        TimeDetailsActivity activity = launch();
        chooseWifi(activity, "Lab");
        insertTime(activity, "Lab", "05/03/2015", "09:00:00", "IN");
        // Scan results are set before the clear, so the rescan that follows finds no office and
        // the status reads "Not at Office".
        setScanResults("Other");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.clear_db)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rows(activity, "Select * from MyTimeSheetAll").isEmpty());
        assertEquals(Arrays.asList("WIFI_NAME,Lab"), rows(activity, "Select * from MyTimeSheetSettings"));
        assertEquals("MyOfficeWifi", text(activity, R.id.textView));
        assertEquals("Not at Office", text(activity, R.id.txtStatus));
        // The scan receiver is still registered after clearing, so clearing does not tear down
        // scanning.
        assertEquals(1, receivers());
    }

    private static TimeDetailsActivity launch() {
        return start().get();
    }

    /** Starts the activity as the launcher does and waits for its timer to register the scan receiver. */
    private static ActivityController<TimeDetailsActivity> start() {
        ActivityController<TimeDetailsActivity> controller = Robolectric.buildActivity(TimeDetailsActivity.class).setup();
        // Polls every 10 ms, up to 500 times (about 5 seconds), and stops as soon as a receiver
        // exists; a timeout does not fail here, so later asserts show it.
        for (int i = 0; i < 500 && receivers() == 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return controller;
    }

    /**
     * Counts the receivers registered on the application for the scan-results action.
     */
    private static int receivers() {
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(scanned).size();
    }

    private static void setScanResults(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            // Only SSID is set on each result, and the shadow WifiManager then returns this list
            // as its scan results.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** The system's part of a scan: its results and the broadcast. */
    private static void scan(String... ssids) {
        setScanResults(ssids);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Runs the queued onReceive on the main looper so its effects are visible when the next
        // line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseWifi(TimeDetailsActivity activity, String ssid) {
        setScanResults(ssid);
        // button2 opens a dialog of the current scan results, and item 0 is the single SSID set
        // just before.
        activity.findViewById(R.id.button2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void insertTime(TimeDetailsActivity activity, String wifi, String date, String time, String status) {
        // Column order is wifi name, date, time, status, matching the rows the activity itself
        // writes; the values are passed as bound arguments.
        activity.mydatabase.execSQL("INSERT INTO MyTimeSheetAll VALUES(?,?,?,?)", new Object[]{wifi, date, time, status});
    }

    private static String text(TimeDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(TimeDetailsActivity activity, String sql) {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = activity.mydatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Each row becomes its columns read as strings and joined with commas; the cursor is
            // closed before returning.
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append(',').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }
}
