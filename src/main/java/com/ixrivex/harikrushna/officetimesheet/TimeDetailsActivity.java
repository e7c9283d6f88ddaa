/*
 * Tracks office attendance by watching for one chosen Wi-Fi network: a timer requests a scan every
 * five minutes, and each scan-results broadcast records the first and last time that network was
 * seen each day in a local SQLite table. The same broadcast handler reloads every stored row,
 * folds the IN and OUT rows into one TimingDetail per date and network, and redraws the on-screen
 * table through addData. The chosen network name is held in the static wifiNameStr and saved in a
 * settings table, and a button lets the user pick it from the scan results. A second button
 * exports one month's rows to a CSV file on external storage and opens it in a viewer.
 */
package com.ixrivex.harikrushna.officetimesheet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timer thread and the scan receiver work on this instance's fields. The exception is
 * wifiNameStr, which is static and so shared by every instance.
 */
public class TimeDetailsActivity extends ActionBarActivity {

    /**
     * The same ID is used on every post, so posting again replaces the notification instead of
     * adding another one.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private TextView tvStatus;
    private TextView officeWifiNameTv;
    private StringBuilder sb = new StringBuilder();
    /**
     * Opened in onCreate and used by every query. In MyTimeSheetAll, the writes in this class only
     * ever add one IN row and one OUT row per date and network. MyTimeSheetSettings holds
     * key/value pairs such as WIFI_NAME.
     */
    SQLiteDatabase mydatabase = null;
    WifiManager wifiManager = null;
    Button button = null;
    /**
     * Set from the export dialog as MM/yyyy and matched as a substring of the stored dd/MM/yyyy
     * dates.
     */
    String monthYearStrToExport = "";
    TableLayout tl;
    TableRow tr;
    TextView wifiNameTV;
    TextView dateTV;
    TextView inTV;
    TextView outTV;
    /**
     * Both dialogs are kept in fields so that their own item listeners can dismiss them.
     */
    AlertDialog selectWifiDialog;
    AlertDialog exportMonthYearDialog;
    Timer timer;
    BroadcastReceiver receiver;
    /**
     * Starts at a default and is replaced in onCreate by the saved WIFI_NAME setting, or when the
     * user picks a network. Scan SSIDs are compared against it after single quotes are removed.
     */
    static String wifiNameStr = "MyOfficeWifi";

    /**
     * Both collections are rebuilt on each scan broadcast. The map finds the detail for a
     * date+network key, and the list keeps the details in the order their keys first appear in the
     * cursor, which is the order they are displayed.
     */
    List<TimingDetail> allTimingDetails = new ArrayList<TimingDetail>();
    Map<String, TimingDetail> allTimingDetailsmap = new HashMap<String, TimingDetail>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Wifi");

        AlertDialog.Builder monthYearbuilder = new AlertDialog.Builder(this);
        monthYearbuilder.setTitle("Select Month and Year To Export");

        // Column order used by every getString index below: 0 wifiName, 1 date as dd/MM/yyyy, 2
        // time as HH:mm:ss, 3 status IN or OUT.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Creating a database and writing sql to store the data in the table
        mydatabase = openOrCreateDatabase("your database name", MODE_PRIVATE, null);
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS MyTimeSheetAll(wifiName VARCHAR,date VARCHAR,time VARCHAR,status VARCHAR);");
        // Holds configName/value pairs; only WIFI_NAME is read or written here.
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS MyTimeSheetSettings(configName VARCHAR,value VARCHAR);");
        setContentView(R.layout.activity_time_details);
        tvStatus = (TextView) findViewById(R.id.txtStatus);
        officeWifiNameTv = (TextView) findViewById(R.id.textView);
        officeWifiNameTv.setText(wifiNameStr);
        tl = (TableLayout) findViewById(R.id.maintable);
        tl.setHorizontalScrollBarEnabled(true);
        tl.setStretchAllColumns(true);
        // Scan the wifi networks every 5 minutes

        timer = new Timer();
        TimerTask scanTask = new TimerTask() {
            @Override
            public void run() {
                getWifiNetworksList();
            }
        };
        // The first run is immediate and later runs come every 300000 ms (1000 × 60 × 5). They run
        // on the timer's own background thread, while other callers of getWifiNetworksList run on
        // the UI thread.
        timer.schedule(scanTask, 0l, 1000 * 60 * 5);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_office_time_not;
        CharSequence tickerText = "Office Time Sheet";
        long when = System.currentTimeMillis();

        // Posted once at start-up. Tapping it opens this activity through the PendingIntent built
        // below.
        Notification notification = new Notification(icon, tickerText, when);

        Context context = getApplicationContext();
        CharSequence contentTitle = "Office Time Sheet";
        CharSequence contentText = "";

        Intent notificationIntent = new Intent(this, TimeDetailsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(TimeDetailsActivity.this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        notificationManager.notify(NOTIFICATION_ID, notification);

button = (Button) findViewById(R.id.button);
        button.setOnClickListener( new View.OnClickListener(){
            public void onClick(View view){
                // First pass: gathers the distinct months present by turning each dd/MM/yyyy date
                // into MMM-yyyy, so 05/03/2015 gives Mar-2015. A row whose date fails to parse is
                // skipped.
                Cursor resultSet = mydatabase.rawQuery("Select * from MyTimeSheetAll",null);
                Set<String> allAvailableMonths = new HashSet<String>();
                if (resultSet != null) {
                    resultSet.moveToFirst();
                    if (resultSet.getCount() > 0) {
                        do {

                            String dateStr = resultSet.getString(1);
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                            Date date;
                            try {
                                date = formatter.parse(dateStr);
                                String monthYearStr = new SimpleDateFormat("MMM-yyyy").format(date);
                                allAvailableMonths.add(monthYearStr);
                            } catch (ParseException e) {
                            }

                        }while(resultSet.moveToNext());
                    }

                    resultSet.close();
                }
                // HashSet order is not defined, so the months are not listed in date order.
                final CharSequence[] items = allAvailableMonths.toArray(new CharSequence[allAvailableMonths.size()]);
                // The builder is shared across clicks, and setting the items again replaces the
                // list from the previous click.
                monthYearbuilder.setSingleChoiceItems(items, -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                HashMap<String, String> allDatesMapping = new HashMap<String, String>();
                                // Reverses the first pass: Mar-2015 is parsed back and formatted
                                // as 03/2015, the form that appears inside stored dates.
                                String newMonthYear = items[item].toString();

                                SimpleDateFormat formatter = new SimpleDateFormat("MMM-yyyy");
                                Date date;
                                try {
                                    date = formatter.parse(newMonthYear);
                                    String monthYearStr = new SimpleDateFormat("MM/yyyy").format(date);
                                    monthYearStrToExport = monthYearStr;
                                } catch (ParseException e) {
                                }
                                // The dialog closes before the file work starts, so a slow write
                                // does not keep it on screen.
                                exportMonthYearDialog.dismiss();
                                int count = 1;
                                StringBuilder sbExport = new StringBuilder();
                                sbExport.append("Sr no,WifiName,Date,In Time,Out Time\n");

                                Cursor resultSet = mydatabase.rawQuery("Select * from MyTimeSheetAll", null);

                                if (resultSet != null) {
                                    resultSet.moveToFirst();
                                    if (resultSet.getCount() > 0) {
                                        do {

                                            String wifiname = resultSet.getString(0);
                                            String dateStr = resultSet.getString(1);
                                            // Substring match on the month and year: 03/2015
                                            // matches 05/03/2015.
                                            if (dateStr.contains(monthYearStrToExport)) {

                                                String timeStr = resultSet.getString(2);
                                                // Rows with the same date and network are joined
                                                // into one entry, with each time appended in cursor
                                                // order. With an IN row at 09:10:00 and an OUT row
                                                // at 18:05:00, the entry becomes
                                                // Office,05/03/2015,09:10:00,18:05:00.
                                                if (allDatesMapping.containsKey(dateStr + wifiname)) {
                                                    String entry = allDatesMapping.get(dateStr + wifiname);
                                                    entry = entry + "," + timeStr;
                                                    allDatesMapping.put(dateStr + wifiname, entry);

                                                } else {
                                                    String newEntry = wifiname + "," + dateStr + ",";
                                                    newEntry = newEntry + timeStr;
                                                    allDatesMapping.put(dateStr + wifiname, newEntry);
                                                }
                                            }
                                        } while (resultSet.moveToNext());
                                        // Each entry becomes a numbered line such as
                                        // 1,Office,05/03/2015,09:10:00,18:05:00. Lines follow
                                        // HashMap iteration order, not date order.
                                        Set<String> allKeys = allDatesMapping.keySet();
                                        for (String eachKey : allKeys) {
                                            sbExport.append(count + "," + allDatesMapping.get(eachKey));
                                            count++;
                                            sbExport.append("\n");
                                        }
                                    }
                                    resultSet.close();
                                }

                                try {
                                    File sdCard = Environment.getExternalStorageDirectory();
                                    // mkdirs creates any missing folders of the export path and
                                    // does nothing when they already exist.
                                    File dir = new File(sdCard.getAbsolutePath() + "/officeTimeSheet/exportedFile");
                                    dir.mkdirs();
                                    File myFile = new File(dir, "myTimeSheet.csv");

                                    // Deleting first means each export replaces the previous file,
                                    // so only one CSV is kept.
                                    if (myFile.exists()) {
                                        myFile.delete();
                                    }

                                    myFile.createNewFile();
                                    FileOutputStream fOut = new FileOutputStream(myFile);

                                    OutputStreamWriter myOutWriter =
                                            new OutputStreamWriter(fOut);

                                    myOutWriter.append(sbExport);

                                    myOutWriter.close();

                                    fOut.close();

                                    Toast.makeText(getBaseContext(),
                                            "Done writing SD 'myTimeSheet.csv'",
                                            Toast.LENGTH_SHORT).show();
                                    // Hands the written file to any app that can view text.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(myFile), "text/*");
                                    startActivity(intent);

                                } catch (Exception e) {
                                    // Any failure while writing or opening the file is reported
                                    // only as the exception message in a toast.
                                    Toast.makeText(getBaseContext(), e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                // The dialog is created after its items are set, so exportMonthYearDialog is
                // already assigned when an item click dismisses it.
                exportMonthYearDialog = monthYearbuilder.create();
                exportMonthYearDialog.show();

            }
        });

// Update Wifi

        Button buttonUpdateWifi = (Button) findViewById(R.id.button2);
        buttonUpdateWifi.setOnClickListener( new View.OnClickListener(){
            public void onClick(View view){

                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.startScan();
                // getScanResults returns the results the system already holds, so this list can
                // come from an earlier scan rather than the one just requested.
                scanList = wifiManager.getScanResults();

                // The set keeps each SSID once even when several access points broadcast it.
                Set<CharSequence> allAvailableWifi = new HashSet<CharSequence>();

                for (int i = 0; i < scanList.size(); i++) {
                    allAvailableWifi.add(scanList.get(i).SSID);

                }
                final CharSequence[] items = allAvailableWifi.toArray(new CharSequence[allAvailableWifi.size()]);
                builder.setSingleChoiceItems(items, -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Single quotes are removed because the name is spliced into SQL
                                // between single quotes. It is also compared with SSIDs that the
                                // scan receiver strips the same way.
                                String newWiFiName = items[item].toString().replace("'","");
                                wifiNameStr = newWiFiName;
                                officeWifiNameTv.setText(wifiNameStr);
                                // Inserts the WIFI_NAME setting when it is absent and updates it
                                // otherwise, so at most one such row is written by this code.
                                Cursor resultSetCheck = mydatabase.rawQuery("Select * from MyTimeSheetSettings where configName = 'WIFI_NAME'", null);
                                if (resultSetCheck != null) {
                                    resultSetCheck.moveToFirst();
                                    if (resultSetCheck.getCount() <= 0) {
                                        mydatabase.execSQL("INSERT INTO MyTimeSheetSettings VALUES('WIFI_NAME','" + newWiFiName + "');");
                                    } else {
                                        mydatabase.execSQL("UPDATE MyTimeSheetSettings SET value = '" + newWiFiName + "' WHERE configName = 'WIFI_NAME';");
                                    }
                                    resultSetCheck.close();
                                }
                                // Rescans at once so that the status line and the table reflect
                                // the newly chosen network.
                                getWifiNetworksList();
                                selectWifiDialog.dismiss();
                            }
                        });

                selectWifiDialog = builder.create();
                selectWifiDialog.show();
            }
        });
        // Restores the saved network name on start; column 1 is the value column. Without a saved
        // row, the default name stays in use.
        Cursor resultSetCheck = mydatabase.rawQuery("Select * from MyTimeSheetSettings where configName = 'WIFI_NAME'", null);
        if (resultSetCheck != null) {
            resultSetCheck.moveToFirst();
            if (resultSetCheck.getCount() > 0) {
                wifiNameStr = resultSetCheck.getString(1);
                officeWifiNameTv.setText(wifiNameStr);
            }
            resultSetCheck.close();
        }

        }
        /**
         * Clears the table and adds two rows: bold grey column titles, then a row of green dashes.
         * Each row has four cells, matching the four cells addData puts in every data row.
         */
        private void addHeaders(){


        tl.removeAllViews();
        tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView wifiNameTV = new TextView(this);
        wifiNameTV.setText("Wifi Name");
        wifiNameTV.setTextColor(Color.GRAY);
        wifiNameTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        wifiNameTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        wifiNameTV.setPadding(5, 5, 5, 0);
        tr.addView(wifiNameTV);

        TextView dateTV = new TextView(this);
        dateTV.setText("Date");
        dateTV.setTextColor(Color.GRAY);
        dateTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        dateTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        dateTV.setPadding(5, 5, 5, 0);
        tr.addView(dateTV);

        TextView inTV = new TextView(this);
        inTV.setText("In Time");
        inTV.setTextColor(Color.GRAY);
        inTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        inTV.setPadding(5, 5, 5, 0);
        inTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        tr.addView(inTV);
        TextView outTV = new TextView(this);
        outTV.setText("Out Time");
        outTV.setTextColor(Color.GRAY);
        outTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        outTV.setPadding(5, 5, 5, 0);
        outTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        tr.addView(outTV);
        tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TextView divider_w = new TextView(this);
            divider_w.setText("---");
            divider_w.setTextColor(Color.GREEN);
            divider_w.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            divider_w.setPadding(5, 0, 0, 0);
            divider_w.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            tr.addView(divider_w);
            TextView divider = new TextView(this);
            divider.setText("----");
            divider.setTextColor(Color.GREEN);
            divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            divider.setPadding(2, 0, 0, 0);
            divider.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            tr.addView(divider);

        TextView divider2 = new TextView(this);
        divider2.setText("----");
        divider2.setTextColor(Color.GREEN);
        divider2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        divider2.setPadding(2, 0, 0, 0);
        divider2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tr.addView(divider2);

        TextView divider3 = new TextView(this);
        divider3.setText("----");
        divider3.setTextColor(Color.GREEN);
        divider3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        divider3.setPadding(2, 0, 0, 0);
        divider3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tr.addView(divider3);
            tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Redraws the whole table from allTimingDetails. The headers come first, then one row per
     * detail with network, date, in time and out time.
     */
    private void addData() {

        tl.removeAllViews();
        addHeaders();
        for (TimingDetail eachTimingDetails: allTimingDetails) {
            tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView wifiNameTV = new TextView(this);
            wifiNameTV.setText(eachTimingDetails.getWifiName());
            wifiNameTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            wifiNameTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            wifiNameTV.setPadding(2, 0, 0, 0);
            tr.addView(wifiNameTV);
            TextView dateTV = new TextView(this);
            dateTV.setText(eachTimingDetails.getDate());

            dateTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            dateTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            dateTV.setPadding(2, 0, 0, 0);
            tr.addView(dateTV);
            TextView inTV = new TextView(this);
            inTV.setText(eachTimingDetails.getInTime());

            inTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            inTV.setPadding(2, 0, 0, 0);
            inTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tr.addView(inTV);
            TextView outTV = new TextView(this);
            outTV.setText(eachTimingDetails.getOutTime());

            outTV.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            outTV.setPadding(2, 0, 0, 0);
            outTV.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tr.addView(outTV);
            tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_time_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean cleanDB = false;
        if (item.getItemId() == R.id.clear_db) {
            // An empty where clause deletes every row of MyTimeSheetAll. The WIFI_NAME row in
            // MyTimeSheetSettings is left as is, so onCreate restores it on the next start, while
            // this screen shows the default name until then.
            mydatabase.delete("MyTimeSheetAll", "", new String[]{});

            wifiNameStr = "MyOfficeWifi";
            officeWifiNameTv.setText(wifiNameStr);
            // The rescan redraws the emptied table. The table refills only if the default network
            // is in range.
            getWifiNetworksList();
            cleanDB = true;
        }
        // Returning true marks the clear item as handled; any other item goes to the superclass.
        if (cleanDB) {
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }


    }

    /**
     * The timer and the scan receiver belong to this instance, so both end with it; a recreated
     * activity starts its own.
     */
    @Override
    protected synchronized void onDestroy() {
        timer.cancel();
        // The receiver is null only before the first scan request or after this cleanup, so
        // unregistering happens at most once per registration.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    List<ScanResult> scanList;

    /**
     * Requests a scan and registers a fresh receiver for the scan-results broadcast; that receiver
     * does the recording and redrawing. It is called from the timer thread, from the network
     * picker and from the clear item. Because it and onDestroy are both synchronized on the
     * activity, swapping and unregistering the receiver never interleave.
     */
    private synchronized void getWifiNetworksList() {

        IntentFilter intentFilter = new IntentFilter();
        // Wi-Fi is switched on first, because a scan cannot run while it is off.
        wifiManager.setWifiEnabled(true);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();

        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver of the previous call is replaced, so each scan result is handled once.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Registered without a handler, so onReceive runs on the main thread and can update the
        // views directly.
        receiver = new BroadcastReceiver() {
            @SuppressLint("UseValueOf")
            @Override
            public void onReceive(Context context, Intent intent) {

                sb = new StringBuilder();
                wifiManager.setWifiEnabled(true);
                scanList = wifiManager.getScanResults();

                sb.append("\n  Number Of Wifi connections : "
                        + scanList.size() + "\n\n");
                // Becomes true if any scan result matches the chosen network; it drives the status
                // text below.
                boolean atOffice = false;

                for (int i = 0; i < scanList.size(); i++) {
                    ScanResult result = scanList.get(i);

                    // The formats match those the export parses back: dd/MM/yyyy for the date and
                    // HH:mm:ss for the time.
                    String todayAsString = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                    String timeAsString = new SimpleDateFormat("HH:mm:ss").format(new Date());

                    // The first sighting of the day, say at 09:10:00, inserts both IN and OUT at
                    // 09:10:00. Each later sighting, say at 18:05:00, moves only OUT, so IN ends
                    // as the first time seen that day and OUT as the last. Several access points
                    // with the same SSID in one scan give one insert followed by updates with the
                    // same time.
                    if (result.SSID.replace("'","").equals(wifiNameStr)) {
                        atOffice = true;
                        Cursor resultSetCheck = mydatabase.rawQuery("Select * from MyTimeSheetAll where date = '" + todayAsString + "' AND wifiName = '" + wifiNameStr + "'", null);
                        if (resultSetCheck != null) {
                            resultSetCheck.moveToFirst();
                            if (resultSetCheck.getCount() <= 0) {
                                mydatabase.execSQL("INSERT INTO MyTimeSheetAll VALUES('" + result.SSID.replace("'","") + "','" + todayAsString + "','" + timeAsString + "','IN');");
                                mydatabase.execSQL("INSERT INTO MyTimeSheetAll VALUES('" + result.SSID.replace("'","") + "','" + todayAsString + "','" + timeAsString + "','OUT');");
                            } else {
                                mydatabase.execSQL("UPDATE MyTimeSheetAll SET time = '" + timeAsString + "' WHERE date = '" + todayAsString + "' AND status = 'OUT' AND wifiName = '" + wifiNameStr + "';");
                            }
                            resultSetCheck.close();
                        }
                    }
                }
                // Rebuilds both collections from every stored row, not just today's, so the table
                // shows the full history.
                Cursor resultSet = mydatabase.rawQuery("Select * from MyTimeSheetAll",null);
                allTimingDetails.clear();
                allTimingDetailsmap.clear();
                if (resultSet != null) {
                    resultSet.moveToFirst();
                    if (resultSet.getCount() > 0) {
                        do {

                            String wifiname = resultSet.getString(0);
                            String dateStr = resultSet.getString(1);
                            String timeStr = resultSet.getString(2);
                            String status = resultSet.getString(3);

                            TimingDetail timingDetail;
                            // The key is the date followed by the network name: 05/03/2015 and
                            // Office give 05/03/2015Office. The IN row and the OUT row for that
                            // day therefore fill the same detail.
                            if(allTimingDetailsmap.containsKey(dateStr+wifiname)){
                                timingDetail = allTimingDetailsmap.get(dateStr+wifiname);
                            }else{
                                timingDetail = new TimingDetail();
                                allTimingDetailsmap.put(dateStr+wifiname,timingDetail);
                                allTimingDetails.add(timingDetail);
                            }

                            timingDetail.setDate(dateStr);
                            timingDetail.setWifiName(wifiname);
                            // Rows whose status is neither OUT nor IN only set the date and
                            // network of their detail.
                            if(status.equals("OUT")){
                                timingDetail.setOutTime(timeStr);
                            }else if(status.equals("IN")){
                                timingDetail.setInTime(timeStr);
                            }


                        }while(resultSet.moveToNext());
                    }

                    resultSet.close();
                }


                if(atOffice){
                    tvStatus.setText("At Office");
                }else{
                    tvStatus.setText("Not at Office");
                }
               // The table is redrawn only after both collections are complete, so it never shows
               // a partial reload.
               addData();


            }
        };


        // Registered only after any previous receiver is removed, so at most one receiver listens
        // at a time.
        registerReceiver(receiver, intentFilter);

        // This second request comes after registration, so its result broadcast arrives while the
        // new receiver is in place.
        wifiManager.startScan();


    }
}
