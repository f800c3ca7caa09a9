/*
 * Provides a shared base for the app's activities: a file logger that appends to a per-weekday
 * text file under external storage, locale switching, a toast helper, a background URL check that
 * either opens WebActivity or shows a toast, and an asynchronous scan that fills static address
 * lists for each Bluetooth profile. The static fields and lists belong to the class, so every
 * subclass instance reads and writes the same values. applyLanguage and parseLocale parse a
 * language tag with the same split-on-hyphen rule.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class BlueWayBaseActivity extends androidx.fragment.app.FragmentActivity {

    public static ActivityDatabaseHelper helper;
    /**
     * Logging switch: writeLog writes only while this is 0, and any other value silences it.
     */
    public static Integer hideLog = 0;
    public static Locale currentLocale;
    public static String languageTag;
    /**
     * Static file logger: callers pass a source label and a message, and each call does its own
     * folder cleanup before appending.
     */
    static class Logger {

        /**
         * Does nothing when the directory is missing or listFiles returns null; a file that cannot
         * be deleted is reported on stderr and the loop moves on to the next one.
         */
        private static void deleteOldFiles(String path) {
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                // log files older than five days are removed
                long fiveDaysAgo = System.currentTimeMillis() - (5 * 24 * 60 * 60 * 1000);
                if (files != null) {
                    for (File f : files) {
                        if (f.lastModified() < fiveDaysAgo) {
                            if (!f.delete()) {
                                System.err.println("Unable to delete file: " + f);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Cleans the log folder, then appends one line to activityLog_<weekday>.txt, for example
         * activityLog_Monday.txt. The day name is formatted in English, so the file name does not
         * depend on the device locale. Because deleteOldFiles runs first, last week's file for the
         * same weekday is already more than five days old and is deleted before a new line is
         * written.
         */
        static void writeLog(String activity, String message) {
            try {
                if (hideLog == 0) {
                    deleteOldFiles(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");
                    SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                    String currentDay = sdf.format(new Date());
                    File logFile = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log", "activityLog_" + currentDay + ".txt");
                    // Reuses an existing file or else creates it, and the line is written only if
                    // one of the two succeeded.
                    boolean fileOk = logFile.exists();
                    if (!fileOk) {
                        fileOk = logFile.createNewFile();
                    }
                    if (fileOk) {
                        // FileWriter opens in append mode (true) so the day's earlier lines are
                        // kept, and each call opens and closes the file.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
                        // Produces a line like '<Date.toString()> [label]:message' ending in CRLF;
                        // the 1, 2 and 3 in the specifiers are minimum widths, not argument
                        // indexes.
                        bw.write(String.format("%1s [%2s]:%3s\r\n", new java.util.Date(), activity, message));
                        bw.close();
                    }
                }
            } catch (IOException ex) {
                // Any IO error is printed and swallowed, so a logging failure never reaches the
                // caller.
                ex.printStackTrace();
            }
        }
    }
    /**
     * Switches the app resources to the given tag: 'it-IT' splits into language 'it' and country
     * 'IT', while a tag with no hyphen or more than one becomes the language part as a whole. A
     * null tag leaves the configuration untouched, and failures are logged rather than thrown.
     */
    protected void applyLanguage(String language){
        if (language != null){
            try {
                String[] langCtry = language.split("-");
                Locale newLocale;
                if (langCtry.length == 2){
                    newLocale = new Locale(langCtry[0], langCtry[1]);
                }
                else{
                    newLocale = new Locale(language);
                }
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                // Mutates the current configuration and pushes it back with updateConfiguration,
                // so later resource lookups use the new locale.
                conf.locale = newLocale;
                res.updateConfiguration(conf, dm);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Logger.writeLog("BlueWayActivity.fillLanguage", ex.getMessage());
            }
        }
    }

    protected void showToast(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Background check of a help or privacy-policy URL; showHelp selects which 'not available'
     * message is toasted when the check fails.
     */
    @SuppressLint("StaticFieldLeak")
    protected class UrlCheckTask extends AsyncTask<Void, Void, Void> {

        private String url;
        private Boolean showHelp;

        UrlCheckTask(String _url, Boolean _showHelp){
            url = _url;
            showHelp = _showHelp;
        }

        /**
         * Sends a HEAD request and treats every response code except 404 as reachable, so 200, 301
         * or 500 all return true. A malformed URL, no network or any other exception returns
         * false.
         */
        private boolean isUrlReachable(String urlString) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                return responseCode != HttpURLConnection.HTTP_NOT_FOUND;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        /**
         * Runs the network check off the main thread, then posts the outcome through
         * runOnUiThread, because starting an activity and showing a toast belong on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (isUrlReachable(url)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent browserIntent = new Intent(BlueWayBaseActivity.this, WebActivity.class);
                        startActivity(browserIntent);
                    }
                });
            }
            else{
                runOnUiThread(new Runnable(){
                    public void run() {
                        if (showHelp){
                            showToast(getResources().getString(R.string.no_help_available));
                        }
                        else {
                            showToast(getResources().getString(R.string.no_privacy_policy_available));
                        }
                    }
                });
            }

            return null;
        }
    }
    /**
     * Address lists filled asynchronously by findBluetoothProfiles. They are static, so all
     * activities of this base class share them, and each list holds whatever the last callback
     * wrote.
     */
    protected static List<String> connectedAddresses = new ArrayList<>();
    protected static List<String> headsetAddresses = new ArrayList<>();
    protected static List<String> healthAddresses = new ArrayList<>();
    /**
     * Requests one profile proxy each for A2DP, HEADSET, HEALTH and GATT. Results arrive later in
     * onServiceConnected, so the lists are not yet updated when this method returns. On a device
     * with no Bluetooth adapter, getDefaultAdapter returns null and the resulting exception is
     * caught and logged.
     */
    protected void findBluetoothProfiles(){
        try {
            // All four connection states are included, so the lists take every device the proxy
            // reports in any of these states, not only connected ones.
            final int[] states = {
                    BluetoothProfile.STATE_DISCONNECTING,
                    BluetoothProfile.STATE_DISCONNECTED,
                    BluetoothProfile.STATE_CONNECTED,
                    BluetoothProfile.STATE_CONNECTING
            };
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The A2DP callback resets connectedAddresses, which the GATT callback also
                    // appends to without clearing, so if the GATT callback lands first this clear
                    // drops its entries.
                    connectedAddresses.clear();
                    for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(states)) {
                        if (profile == BluetoothProfile.A2DP) {
                            connectedAddresses.add(device.getAddress());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.A2DP);

            mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    headsetAddresses.clear();
                    for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(states)) {
                        if (profile == BluetoothProfile.HEADSET) {
                            headsetAddresses.add(device.getAddress());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEADSET);

            mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    healthAddresses.clear();
                    for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(states)) {
                        if (profile == BluetoothProfile.HEALTH) {
                            healthAddresses.add(device.getAddress());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEALTH);

            mBluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // No clear here: GATT addresses are added to the same list the A2DP callback
                    // rebuilds.
                    for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(states)) {
                        if (profile == BluetoothProfile.GATT) {
                            connectedAddresses.add(device.getAddress());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.GATT);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.writeLog("BlueWayActivity.findBluetoothDeviceProfile", ex.getMessage());
        }
    }
    /**
     * Uses the same hyphen split as applyLanguage but only builds the Locale: 'pt-BR' gives
     * language 'pt' and country 'BR', and null input returns null.
     */
    protected Locale parseLocale(String language){
        if (language != null){
            String[] langCtry = language.split("-");
            Locale newLocale;
            if (langCtry.length == 2){
                newLocale = new Locale(langCtry[0], langCtry[1]);
            }
            else{
                newLocale = new Locale(language);
            }
            return newLocale;
        }
        return null;
    }
}
