/*
 * Main screen: onCreate reads recognized-activity settings, the language and the log preference
 * from the database helper, then registers a non-exported receiver and starts BlueWayService, in
 * the foreground from Android 8. It also builds five tabs, each hosting an ActivityFragment for
 * one activity, and a popup menu for settings and help. ActivityReceiver handles two broadcasts: a
 * refresh moves the arc progress bar and sets the label and icon from an activity name and a
 * probability, and a restart relaunches the app. Static helpers switch Bluetooth on or off and
 * query the adapter and profile state, logging to one of two loggers chosen by a caller string.
 * Leaving takes two back presses within the window kept open by ExitTimerThread.
 */
package com.tools.netgel.blueway;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTabHost;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BlueWayBaseActivity {

    /**
     * Kept so that the second back press can cancel the hint toast shown by the first.
     */
    private Toast toast;
    /**
     * Written by ExitTimerThread and read on the UI thread in onKeyDown, hence volatile.
     */
    private volatile boolean exitPending = false;
    private ArcProgressBar progressBar;

    private TextView activityLabel;
    private ImageView activityIcon;
    private BroadcastReceiver activityReceiver;

    /**
     * The receiver is registered as not exported, so these actions come from within the app.
     */
    public static String actionRefresh = "com.tools.netgel.blueway.ACTION_REFRESH_MAIN";
    public static String actionRestart = "com.tools.netgel.blueway.ACTION_RESTART_APP";

    /**
     * Reloaded from the database on every tab change; it can be null, which is only logged.
     */
    public Map<Integer, SettingsState> activitiesRecognized;

    /**
     * Converts density-independent pixels with the screen's metrics; for example 5 dp on a screen
     * with density 2.0 gives 10 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    //show tips to prevent BlueWay closure by the system battery optimization
    private void showBatteryTips(Context context) {
        final Dialog dialog = new Dialog(context); //custom dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //remove caption
        dialog.setContentView(R.layout.dialog_app_tips);

        TextView textViewBatteryOptimization = dialog.findViewById(R.id.textViewBatteyOptimization);
        textViewBatteryOptimization.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    //manage Bluetooth
    public static void setBluetoothEnabled(boolean enable, String call) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            boolean isEnabled = bluetoothAdapter.isEnabled();
            if (enable && !isEnabled) //force on bluetooth
            {
                boolean ok = bluetoothAdapter.enable();

                if (call.equals("Activity")) { //from Main Activity
                    if (!ok)
                        Logger.writeLog("MainActivity.setBluetooth enable", "Bluetooth disabled");
                    else
                        Logger.writeLog("MainActivity.setBluetooth enable", "Bluetooth enabled");
                }
                else if (call.equals("Service")) {//from Detection Service
                    if (!ok)
                        ActivityRecognizedService.Logger.writeLog("MainActivity.setBluetooth enable", "Bluetooth disabled");
                    else
                        ActivityRecognizedService.Logger.writeLog("MainActivity.setBluetooth enable", "Bluetooth enabled");
                }
            } else if (!enable && isEnabled) //force off bluetooth
            {
                boolean ok = bluetoothAdapter.disable();

                if (call.equals("Activity")) { //from Main Activity
                    if (ok)
                        Logger.writeLog("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        Logger.writeLog("MainActivity.setBluetooth disable", "Bluetooth enabled");
                }
                else if (call.equals("Service")) {//from Detection Service
                    if (ok)
                        ActivityRecognizedService.Logger.writeLog("MainActivity.setBluetooth disable", "Bluetooth disabled");
                    else
                        ActivityRecognizedService.Logger.writeLog("MainActivity.setBluetooth disable", "Bluetooth enabled");
                }
            }
        }
    }

    /**
     * True only on Android 6.0 or later with a PowerManager present and the app not exempt from
     * battery optimization; on older versions it always returns false.
     */
    private boolean isBatteryOptimized() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String packageName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName))
            return true;
        else
            return false;
    }

    /**
     * Checks headset, then A2DP, then health, returning true at the first one in STATE_CONNECTED;
     * with no adapter or Bluetooth off it returns false.
     */
    public static boolean isBluetoothProfileConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
                return true;
            else if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
                return true;
            else
                return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED;
        }
        else
            return false;
    }

    public static boolean isBluetoothEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Finishes this screen, then starts the package's launch intent with CLEAR_TOP; if no launch
     * intent exists, the app only finishes.
     */
    private void restartApp() {
        finish();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before each step so the catch block can log where setup failed.
        String place = "";

        //set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        // Any exception stops the rest of setup at that point, so later views and listeners are
        // left unset; it is logged together with place.
        try {

            // Assigned here and used later by the tab listener, so it must exist before the tabs
            // are built.
            helper = new ActivityDatabaseHelper(this);

            //load activity Recognized object
            place = "load activity Recognized object";
            activitiesRecognized = helper.getActivities();
            if (activitiesRecognized == null)
                Logger.writeLog("MainActivity.OnCreate", "activitiesRecognized is null");

            //load app language
            place = "load app language";
            languageTag = helper.getLanguage();

            //load local language
            place = "load local language";
            // Depends on languageTag, which is read one step earlier.
            currentLocale = parseLocale(languageTag);

            //load activity log
            place = "load activity log";
            hideLog = helper.getHideLog();

            applyLanguage(languageTag);

            //receiver detection service
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(actionRefresh);
            intentFilter.addAction(actionRestart);
            activityReceiver = new ActivityReceiver();
            // Registered as not exported and unregistered in onDestroy.
            ContextCompat.registerReceiver(this, activityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            //start the service in foreground from Android 8
            Intent intent = new Intent(this, BlueWayService.class);
            intent.putExtra("call", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else
                startService(intent);

            //create BlueWay folder for save log file
            place = "create BlueWay folder";
            // The log folder lives under external storage; mkdirs creates any missing parent
            // folders, and its result is not checked.
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            //load Arc Progress Bar
            place = "load Arc Progress Bar";
            progressBar = findViewById(R.id.mainProgressBar);
            // The arc starts at zero with a 5 dp stroke; refresh broadcasts move it afterwards.
            progressBar.setStrokeWidth(dpToPx(this, 5));
            progressBar.setProgress(0);
            progressBar.setSuffixTextSize(ArcProgressBar.spToPx(getResources(), 10));
            progressBar.setTextColor(getResources().getColor(R.color.white));
            progressBar.setTextSize(ArcProgressBar.spToPx(getResources(), 26));

            activityLabel = findViewById(R.id.activityTextView);
            activityLabel.setText(getResources().getString(R.string.unknown));
            activityIcon = findViewById(R.id.activityImageView);
            activityIcon.setImageResource(R.drawable.unknown);

            //set probability label
            TextView probabilityTextView = findViewById(R.id.probabilityTextView);
            probabilityTextView.setText(getResources().getString(R.string.probability));

            //load TabHost
            place = "load TabHost";

            final FragmentTabHost tabHost = findViewById(R.id.tabHost);
            // setup must run before any addTab call, since it binds the host to the fragment
            // manager and the content container.
            tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

            //Vehicle
            place = "load Vehicle";
            Bundle bundle = new Bundle();
            // Each tab passes its activity name to ActivityFragment under the key
            // "activityRecognized"; the tab tag uses the same string.
            bundle.putString("activityRecognized", "Vehicle");
            tabHost.addTab(tabHost.newTabSpec("Vehicle").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.vehicle, null)),
                    ActivityFragment.class, bundle);

            //Still
            place = "load Still";
            // A new Bundle per tab gives each fragment its own arguments instead of sharing the
            // previous one.
            bundle = new Bundle();
            bundle.putString("activityRecognized", "Still");
            tabHost.addTab(tabHost.newTabSpec("Still").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.still, null)),
                    ActivityFragment.class, bundle);

            //Walking
            place = "load Walking";
            bundle = new Bundle();
            bundle.putString("activityRecognized", "Walking");
            tabHost.addTab(tabHost.newTabSpec("Walking").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.walking, null)),
                    ActivityFragment.class, bundle);

            //Running
            place = "load Running";
            bundle = new Bundle();
            bundle.putString("activityRecognized", "Running");
            tabHost.addTab(tabHost.newTabSpec("Running").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.running, null)),
                    ActivityFragment.class, bundle);

            //Bicycle
            place = "load Bicycle";
            bundle = new Bundle();
            bundle.putString("activityRecognized", "Bicycle");
            tabHost.addTab(tabHost.newTabSpec("Bicycle").setIndicator("", ResourcesCompat.getDrawable(getResources(), R.drawable.bike, null)),
                    ActivityFragment.class, bundle);

            final TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.setDividerDrawable(null);

            // On every switch the selected icon is tinted white and the others translucent dark
            // blue, then the activity map is reloaded so edits made in a fragment show up.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {

                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        View view = tabWidget.getChildAt(i);

                        ImageView imageView = view.findViewById(android.R.id.icon);

                        if (i == tabHost.getCurrentTab())
                            imageView.setColorFilter(getResources().getColor(R.color.white));
                        else
                            imageView.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));
                    }

                    //reload activity properties
                    activitiesRecognized = helper.getActivities();
                    if (activitiesRecognized == null)
                        Logger.writeLog("MainActivity.OnCreate", "activitiesRecognized is null");
                }
            });

            //set layout for TabWidget
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                View view = tabWidget.getChildAt(i);
                int height = (int) dpToPx(this, 38);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 1);
                view.setLayoutParams(layoutParams);

                ImageView imageView = view.findViewById(android.R.id.icon);
                int size = (int) dpToPx(this, 30);
                int top = (int) dpToPx(this, 5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(0, top, 0, 0);
                imageView.setLayoutParams(params);

                if (i == tabHost.getCurrentTab())
                    imageView.setColorFilter(getResources().getColor(R.color.white));
                else
                    imageView.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));

                view.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            }

            //menu for help and settings
            final ImageView menuView = findViewById(R.id.menuImageView);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(MainActivity.this, menuView);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            int id = item.getItemId();
                            switch (id) {
                                case R.id.settings:
                                    Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.help:
                                    // The help page follows the app language: "it-IT" selects the
                                    // Italian page and any other tag the English one.
                                    WebActivity.url = languageTag.equals("it-IT") ? "https://help.example/it/" : "https://help.example/en/";

                                    UrlCheckTask urlCheckTask = new UrlCheckTask(WebActivity.url, true);

                                    BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
                                    // A pool of 60 core and 80 maximum threads, with a queue of
                                    // 80, runs the one check task; shutdown lets that task finish
                                    // but accepts no new ones.
                                    final ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, queue);
                                    urlCheckTask.executeOnExecutor(executor);
                                    executor.shutdown();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });

                    popup.show(); //showing popup menu
                }
            });

            findBluetoothProfiles();
            findBluetoothProfiles();

            //show popup device battery optimization
            if (isBatteryOptimized())
                showBatteryTips(MainActivity.this);

        } catch (Exception e) {
            e.printStackTrace();
            // The log entry joins the exception message with the step name, for example "... :
            // load TabHost".
            Logger.writeLog("MainActivity.OnCreate", e.getMessage() + " : " + place);
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate failed before registration, in which case there is nothing to
        // unregister.
        if (activityReceiver != null)
            unregisterReceiver(activityReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // The first press shows the hint and opens the exit window; a press while
                // exitPending is true cancels the hint and finishes.
                if (!exitPending) {
                    toast = Toast.makeText(
                            this,
                            getResources().getString(
                                    R.string.press_again_exit),
                            Toast.LENGTH_LONG);
                    toast.show();

                    new ExitTimerThread().start();
                } else {
                    toast.cancel();
                    finish();
                }
                return true;
            // The menu key is consumed and does nothing.
            case KeyEvent.KEYCODE_MENU:

                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The loop runs for i = 0 to 3, so four 1000 ms sleeps keep exitPending true for about four
     * seconds before it is cleared. An interrupted sleep is only printed, and the loop goes on.
     */
    private class ExitTimerThread extends Thread {
        @Override
        public void run() {

            try {
                for (int i = 0; i <= 3; i++) {
                    exitPending = true;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                exitPending = false;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.writeLog("MainActivity.Back.run", e.getMessage());
            }
        }
    }

    /**
     * Handles both actions registered in onCreate; they are checked one after the other in the
     * same call.
     */
    private class ActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (actionRefresh.equals(intent.getAction())) {
                    // The extra "act" holds the activity name and "prob" the probability as a
                    // decimal string.
                    final String activityName = intent.getStringExtra("act");
                    final String probability = intent.getStringExtra("prob");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example "75" sets the arc to 75.
                            progressBar.setProgress(Integer.valueOf(probability));

                            // Separate checks on known names; a name matching none of them leaves
                            // the previous label and icon in place.
                            if (activityName.equals("Unknown")) {
                                activityLabel.setText(getResources().getString(R.string.unknown));
                                activityIcon.setImageResource(R.drawable.unknown);
                            }
                            if (activityName.equals("Vehicle")) {
                                activityLabel.setText(getResources().getString(R.string.vehicle));
                                activityIcon.setImageResource(R.drawable.vehicle);
                            }
                            if (activityName.equals("Walking")) {
                                activityLabel.setText(getResources().getString(R.string.walking));
                                activityIcon.setImageResource(R.drawable.walking);
                            }
                            if (activityName.equals("Running")) {
                                activityLabel.setText(getResources().getString(R.string.running));
                                activityIcon.setImageResource(R.drawable.running);
                            }
                            if (activityName.equals("Bicycle")) {
                                activityLabel.setText(getResources().getString(R.string.bicycle));
                                activityIcon.setImageResource(R.drawable.bike);
                            }
                            if (activityName.equals("Still")) {
                                activityLabel.setText(getResources().getString(R.string.still));
                                activityIcon.setImageResource(R.drawable.still);
                            }
                            if (activityName.equals("Tilting")) {
                                activityLabel.setText(getResources().getString(R.string.tilting));
                                activityIcon.setImageResource(R.drawable.tilting);
                            }
                        }
                    });
                }
                // A restart broadcast finishes this screen and relaunches the app through its
                // launch intent.
                if (actionRestart.equals(intent.getAction())) {
                        restartApp();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
