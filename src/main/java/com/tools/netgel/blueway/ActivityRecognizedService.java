/*
 * Reacts to activity-recognition results by switching Bluetooth on or off, connecting configured
 * paired devices and launching an app for the detected activity. onHandleIntent reloads the global
 * switches and the settings for five activities from ActivityDatabaseHelper, posts the app
 * notification, and hands the result's probable activities to processActivities. processActivities
 * reduces them to one label, broadcasts it to MainActivity, and runs the matching activity's
 * block. That block toggles the adapter through MainActivity and may call connectDevices, which
 * requests A2DP, headset and health connections through hidden methods reached by reflection.
 * Static fields carry retry counters, previous states, the devices last connected and the last
 * launched package from one intent to the next, so each call's outcome depends on the calls before
 * it.
 */
package com.tools.netgel.blueway;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ActivityRecognizedService extends IntentService {
    /**
     * Settings for the in-vehicle activity, refilled by onHandleIntent from the database on each
     * intent that carries recognition data. The walking, running, bicycle and still groups below
     * have the same layout and are used the same way by their own blocks in processActivities.
     */
    public Map<String, DeviceEntry> vehicleDevices = null;
    public boolean vehicleActive = false;
    /**
     * Minimum confidence, in the percent scale of DetectedActivity.getConfidence, at which the
     * vehicle block runs; the 75 here applies only until the first database load.
     */
    public Integer vehicleThreshold = 75;
    /**
     * True makes the vehicle block turn Bluetooth on; false lets it turn Bluetooth off instead.
     */
    public boolean vehicleConnect = true;
    /**
     * Read only when vehicleConnect is true: also match bonded devices against vehicleDevices and
     * request profile connections for them.
     */
    public boolean vehicleForceConnect = false;
    /**
     * Read only when vehicleConnect is false: turn Bluetooth off even while a profile is
     * connected.
     */
    public boolean vehicleForceDisable = false;
    /**
     * Read only on the force-connect path: when false, repeated failed connection checks end with
     * Bluetooth being switched off.
     */
    public boolean vehicleKeepConnected = true;
    /**
     * Package whose launch activity is started when the vehicle block runs; null means nothing is
     * launched and the shared launch record is cleared.
     */
    public String vehicleLaunchPackage = null;

    public Map<String, DeviceEntry> walkingDevices = null;
    public boolean walkingActive = false;
    public Integer walkingThreshold = 75;
    public boolean walkingConnect = true;
    public boolean walkingForceConnect = false;
    public boolean walkingForceDisable = false;
    public boolean walkingKeepConnected = true;
    public String walkingLaunchPackage = null;

    public Map<String, DeviceEntry> runningDevices = null;
    public boolean runningActive = false;
    public Integer runningThreshold = 75;
    public boolean runningConnect = true;
    public boolean runningForceConnect = false;
    public boolean runningForceDisable = false;
    public boolean runningKeepConnected = true;
    public String runningLaunchPackage = null;

    public Map<String, DeviceEntry> bicycleDevices = null;
    public boolean bicycleActive = false;
    public Integer bicycleThreshold = 75;
    public boolean bicycleConnect = true;
    public boolean bicycleForceConnect = false;
    public boolean bicycleForceDisable = false;
    public boolean bicycleKeepConnected = true;
    public String bicycleLaunchPackage = null;

    public Map<String, DeviceEntry> stillDevices = null;
    public boolean stillActive = false;
    public Integer stillThreshold = 75;
    public boolean stillConnect = true;
    public boolean stillForceConnect = false;
    public boolean stillForceDisable = false;
    public boolean stillKeepConnected = true;
    public String stillLaunchPackage = null;

    /**
     * Global switches compared against 0 or 1 by Logger, showNotification and playAlert, reloaded
     * from the database per intent. They are static so the static Logger can read hideLog without
     * a service instance.
     */
    public static Integer hideLog = 0;
    public static Integer hideIcon = 0;
    public static Integer enableSound = 1;

    /**
     * Per-activity run state kept in static fields so it outlives each service instance: the
     * decoded state now and at the previous matching run, a done flag that stops further Bluetooth
     * and launch actions, and a count of failed connection checks. A change of label or of state
     * between runs clears the counter and the done flag.
     */
    private static ConnectionState vehicleState = ConnectionState.Unknown;
    private static ConnectionState lastVehicleState = ConnectionState.Unknown;
    private static boolean vehicleDone = false;
    private static Integer vehicleCounter = 0;

    private static ConnectionState walkingState = ConnectionState.Unknown;
    private static ConnectionState lastWalkingState = ConnectionState.Unknown;
    private static boolean walkingDone = false;
    private static Integer walkingCounter = 0;

    private static ConnectionState runningState = ConnectionState.Unknown;
    private static ConnectionState lastRunningState = ConnectionState.Unknown;
    private static boolean runningDone = false;
    private static Integer runningCounter = 0;

    private static ConnectionState bicycleState = ConnectionState.Unknown;
    private static ConnectionState lastBicycleState = ConnectionState.Unknown;
    private static boolean bicycleDone = false;
    private static Integer bicycleCounter = 0;

    private static ConnectionState stillState = ConnectionState.Unknown;
    private static ConnectionState lastStillState = ConnectionState.Unknown;
    private static boolean stillDone = false;
    private static Integer stillCounter = 0;

    /**
     * Activity tag of the previous connectDevices call; when the next call carries a different
     * tag, it disconnects the device held from that earlier activity before connecting its own.
     */
    private static String lastProfileTag = null;

    /**
     * Address and device of the last A2DP connection request. The address stops the same device
     * from being requested again while A2DP reports connected; the headset and health pairs below
     * work the same way.
     */
    private static String lastA2dpAddress = null;
    private static BluetoothDevice a2dpDevice = null;

    private static String lastHeadsetAddress = null;
    private static BluetoothDevice headsetDevice = null;

    private static String lastHealthAddress = null;
    private static BluetoothDevice healthDevice = null;

    /**
     * Last of the five handled labels. Tilting and Unknown never overwrite it, so a tilting
     * reading between two vehicle readings does not reset the vehicle counter.
     */
    private static String lastActivity = "Unknown";
    /**
     * Package most recently launched by any block, shared by all five so the same app is not
     * started again while it stays the configured one; a block with no package clears it.
     */
    private static String lastLaunchedPackage = null;

    /**
     * Pairs a bonded BluetoothDevice with the stored DeviceEntry whose address matched it, so
     * connectDevices can read the profile choices from the entry and pass the platform device to
     * the connect calls.
     */
    private class ConnectTarget {
        private BluetoothDevice device;
        private DeviceEntry config;

        ConnectTarget(BluetoothDevice device, DeviceEntry config) {
            this.device = device;
            this.config = config;
        }

        BluetoothDevice getDevice() {
            return this.device;
        }

        DeviceEntry getConfig() {
            return this.config;
        }
    }

    /**
     * Requests an A2DP connection to device. getProfileProxy returns at once and the connect call
     * runs later in onServiceConnected, so a caller checking the connection right after this
     * returns still sees the earlier state. Any failure, including a missing hidden method, is
     * only logged.
     */
    private void connectA2dp(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // The listener was registered for A2DP only; the check still guards the
                        // cast to BluetoothA2dp.
                        if (profile == BluetoothProfile.A2DP) {
                            BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                            try {
                                // connect() is hidden API, so it is invoked via reflection
                                Class<?> classBluetoothA2dp = BluetoothA2dp.class;
                                Method method_connect = classBluetoothA2dp.getDeclaredMethod("connect",
                                        BluetoothDevice.class);
                                method_connect.setAccessible(true);
                                method_connect.invoke(a2dp, device);
                            } catch (Exception e) {
                                // Only the operation name is logged, not the exception or the
                                // device.
                                Logger.writeLog("", "connectA2DPProfile");
                            }
                        }
                    }

                    // Nothing to release: the proxy is used once, inside onServiceConnected.
                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.A2DP);
    }

    /**
     * Gives feedback for a Bluetooth toggle when enableSound is 1, chosen by the ringer mode:
     * silent does nothing, vibrate buzzes for 500 ms, and normal plays the raw resource named by
     * sound. The blocks in processActivities pass the enabled and disabled sounds.
     */
    private void playAlert(String sound) {
        if (enableSound == 1) {
            AudioManager alertAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (alertAudioManager != null) {
                switch (alertAudioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(500);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        // The android.resource URI points at a raw resource of this app, so sound
                        // must be a resource name under res/raw.
                        Uri alertSound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sound);
                        Ringtone alertTone = RingtoneManager.getRingtone(getApplicationContext(), alertSound);
                        if (alertTone != null) alertTone.play(); // null when the sound can't be opened
                        break;
                }
            }
        }
    }

    /**
     * Posts or replaces the app's single status notification when hideIcon is 0. Every call uses
     * BlueWayService.notificationId, so the latest title, text and icon overwrite the previous
     * ones; the ongoing and no-clear flags keep it from being swiped away, and tapping it opens
     * MainActivity.
     */
    private void showNotification(String title, String message, int icon) {
        if (hideIcon == 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, BlueWayService.channelId);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse and update one
            // PendingIntent rather than add another.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                            MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setSmallIcon(icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentIntent(pendingNotificationIntent);
            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
            if (notificationManager != null) {
                notificationManager.notify(BlueWayService.notificationId, notification);
            }
        }
    }

    /**
     * Reduces the probable activities to one label and confidence, reports them, then runs the
     * Bluetooth and launch actions of the activity whose label, enabled flag and threshold all
     * match. At most one of the five blocks runs per call, since each requires a different label.
     * Everything sits in one try, so any exception, an interrupted sleep included, skips the
     * remaining blocks and the lastActivity update.
     */
    private void processActivities(List<DetectedActivity> detectedActivities) {
        try {
            // Running best confidence. Starting at 0 means an activity reported at 0 never
            // replaces Unknown, and on ties the strict comparisons keep the first activity seen.
            Integer confidence = 0;
            String label = "Unknown";
            // Example: for STILL 70, ON_FOOT 80, WALKING 60 the result is Still 70, because
            // ON_FOOT only scans for a walking or running entry above 70 and finds none. For
            // ON_FOOT 80, WALKING 60, STILL 20 the result is Walking 60, and STILL 20 then loses
            // to 60.
            for (DetectedActivity activity : detectedActivities) {
                switch (activity.getType()) {
                    case DetectedActivity.ON_BICYCLE: {
                        if (activity.getConfidence() > confidence) {
                            confidence = activity.getConfidence();
                            label = "Bicycle";
                        }
                        break;
                    }
                    // ON_FOOT never becomes the label itself. When it beats the current best it
                    // scans the whole list for walking or running entries above that best, keeping
                    // the higher of them; ON_FOOT's own confidence is never stored.
                    case DetectedActivity.ON_FOOT: {
                        if (activity.getConfidence() > confidence) {
                            for (DetectedActivity entry : detectedActivities) {
                                if ((entry.getType() == DetectedActivity.RUNNING ||
                                        entry.getType() == DetectedActivity.WALKING) &&
                                        entry.getConfidence() > confidence) {
                                    confidence = entry.getConfidence();
                                    if (entry.getType() == DetectedActivity.WALKING) {
                                        label = "Walking";
                                    }
                                    if (entry.getType() == DetectedActivity.RUNNING) {
                                        label = "Running";
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case DetectedActivity.IN_VEHICLE: {
                        if (activity.getConfidence() > confidence) {
                            confidence = activity.getConfidence();
                            label = "Vehicle";
                        }
                        break;
                    }
                    // RUNNING and WALKING entries are only taken through the ON_FOOT scan; reached
                    // directly they change nothing.
                    case DetectedActivity.RUNNING: {
                        break;
                    }
                    case DetectedActivity.STILL: {
                        if (activity.getConfidence() > confidence) {
                            confidence = activity.getConfidence();
                            label = "Still";
                        }
                        break;
                    }
                    // Tilting and Unknown can win and are broadcast and logged, but no block below
                    // handles them.
                    case DetectedActivity.TILTING: {
                        if (activity.getConfidence() > confidence) {
                            confidence = activity.getConfidence();
                            label = "Tilting";
                        }
                        break;
                    }
                    case DetectedActivity.UNKNOWN: {
                        if (activity.getConfidence() > confidence) {
                            confidence = activity.getConfidence();
                            label = "Unknown";
                        }
                        break;
                    }
                    case DetectedActivity.WALKING: {
                        break;
                    }
                }
            }

            // The label goes under act and the confidence, as text, under prob, sent to
            // MainActivity.actionRefresh on every result whether or not any threshold is met.
            Intent activityIntent = new Intent(MainActivity.actionRefresh);
            activityIntent.putExtra("act", label);
            activityIntent.putExtra("prob", confidence.toString());
            sendBroadcast(activityIntent);

            Logger.writeLog("", label + ": " + confidence + "%");

            // Vehicle block: runs only if the activity is enabled, won the label and reached its
            // threshold, for example confidence 80 against threshold 75 runs while 74 does not.
            // The walking, running, bicycle and still blocks repeat the same steps with their own
            // fields.
            if (vehicleActive && label.equals("Vehicle") && confidence >= vehicleThreshold) {
                showNotification(getResources().getString(R.string.vehicle_notification),
                        getResources().getString(R.string.probability) + " " + confidence + "%", R.drawable.vehicle);

                // A different previous label, or a state changed in the settings since the last
                // vehicle run, starts a fresh attempt with the counter at 0 and done cleared.
                // lastActivity still holds the previous result's label here because it is only
                // updated at the end of the method.
                if (!label.equals(lastActivity) || vehicleState != lastVehicleState) {
                    vehicleCounter = 0;
                    vehicleDone = false;
                }

                // Stored now so the next vehicle run compares against the state used this time.
                lastVehicleState = vehicleState;
                // Once done is set, later vehicle results only refresh the notification until the
                // label or the state changes.
                if (!vehicleDone) {
                    if (vehicleConnect) {
                        // Connect mode first turns Bluetooth on through MainActivity, tagged with
                        // Service, and sounds the enabled alert only when it had been off.
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        if (vehicleForceConnect) {
                            // Each bonded device is compared with every configured vehicle entry
                            // by address, so configured devices that are not paired with this
                            // phone are never tried.
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<ConnectTarget> targets = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    // The entry name is logged for every comparison, so three
                                    // bonded devices and two entries write six lines before any
                                    // address match is logged.
                                    for (DeviceEntry entry : vehicleDevices.values()) {
                                        Logger.writeLog("", "Vehicle device to connect: " + entry.getName());
                                        if (entry.getAddress().equals(device.getAddress())) {
                                            Logger.writeLog("", "Vehicle device to connect: " + entry.getName()
                                                    + " " + entry.getAddress());
                                            targets.add(new ConnectTarget(device, entry));
                                        }
                                    }
                                }
                                // In this block connectDevices and the retry counting run only
                                // when getBondedDevices returned a set; the other four blocks call
                                // connectDevices even with an empty target list.
                                connectDevices(targets, "Vehicle");
                                // connectDevices only queues proxy requests whose connect calls
                                // run later, so the check below sees what they reached within this
                                // one-second pause.
                                Thread.sleep(1000);
                                // Retry rule when keep-connected is off: each run finding no
                                // profile connected adds one to the counter, and the run that
                                // finds it already at 3, the fourth failing run since the last
                                // reset, turns Bluetooth off and sets done. A run with a profile
                                // connected leaves the counter unchanged.
                                if (!MainActivity.isBluetoothProfileConnected() && !vehicleKeepConnected) {
                                    if (vehicleCounter >= 3) {
                                        if (MainActivity.isBluetoothEnabled()) {
                                            MainActivity.setBluetoothEnabled(false, "Service");
                                            playAlert("disabled");
                                        }
                                        vehicleDone = true;
                                    }
                                    vehicleCounter++;
                                }
                            }
                        }
                    } else {
                        // Outside connect mode Bluetooth is switched off when no profile is
                        // connected, and with force-disable even when one is; the disabled alert
                        // plays with each switch-off.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (vehicleForceDisable) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }
                    // The app is launched once per change of package: a package equal to
                    // lastLaunchedPackage is skipped, and one without a launch intent is still
                    // recorded, so it is not tried again.
                    if (vehicleLaunchPackage != null) {
                        if (!vehicleLaunchPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(vehicleLaunchPackage);
                            if (launchIntent != null) getApplicationContext().startActivity(launchIntent);
                            lastLaunchedPackage = vehicleLaunchPackage;
                        }
                    } else {
                        // No package for this activity clears the shared record, so the next block
                        // with a package launches it even if that package was launched before.
                        lastLaunchedPackage = null;
                    }
                }
            }

            // Walking block: same steps as the vehicle block, driven by the walking fields and
            // counters.
            if (walkingActive && label.equals("Walking") && confidence >= walkingThreshold) {
                showNotification(getResources().getString(R.string.walking_notification),
                        getResources().getString(R.string.probability) + " " + confidence + "%", R.drawable.walking);

                // Reset rule as for vehicle: a new walking episode or a changed walking state
                // restarts the retry count.
                if (!label.equals(lastActivity) || walkingState != lastWalkingState) {
                    walkingCounter = 0;
                    walkingDone = false;
                }

                lastWalkingState = walkingState;
                if (!walkingDone) {
                    if (walkingConnect) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        // Bonded devices are matched against walkingDevices by address exactly as
                        // in the vehicle block.
                        if (walkingForceConnect) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<ConnectTarget> targets = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (DeviceEntry entry : walkingDevices.values()) {
                                        Logger.writeLog("", "Walking device to connect: " + entry.getName());
                                        if (entry.getAddress().equals(device.getAddress())) {
                                            Logger.writeLog("", "Walking device to connect: " + entry.getName()
                                                    + " " + entry.getAddress());
                                            targets.add(new ConnectTarget(device, entry));
                                        }
                                    }
                                }
                            }
                            // Called even when getBondedDevices returned null; the target list is
                            // then empty and only lastProfileTag changes.
                            connectDevices(targets, "Walking");
                            Thread.sleep(1000);
                            // Same four-failure rule as vehicle, counted in walkingCounter.
                            if (!MainActivity.isBluetoothProfileConnected() && !walkingKeepConnected) {
                                if (walkingCounter >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    walkingDone = true;
                                }
                                walkingCounter++;
                            }
                        }
                    } else {
                        // Switch-off rules as for vehicle, with walkingForceDisable deciding the
                        // connected case.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (walkingForceDisable) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }

                    }
                    // Launch rule as for vehicle; a walking package equal to the one last launched
                    // by any block is not started again.
                    if (walkingLaunchPackage != null) {
                        if (!walkingLaunchPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(walkingLaunchPackage);
                            if (launchIntent != null) getApplicationContext().startActivity(launchIntent);
                            lastLaunchedPackage = walkingLaunchPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }

            // Running block: same steps as the vehicle block, driven by the running fields and
            // counters.
            if (runningActive && label.equals("Running") && confidence >= runningThreshold) {
                showNotification(getResources().getString(R.string.running_notification),
                        getResources().getString(R.string.probability) + " " + confidence + "%", R.drawable.running);

                // A new running episode or a changed running state restarts the running retry
                // count.
                if (!label.equals(lastActivity) || runningState != lastRunningState) {
                    runningCounter = 0;
                    runningDone = false;
                }

                lastRunningState = runningState;
                if (!runningDone) {
                    if (runningConnect) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        // Bonded devices are matched against runningDevices by address as in the
                        // vehicle block.
                        if (runningForceConnect) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<ConnectTarget> targets = new ArrayList<>();

                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (DeviceEntry entry : runningDevices.values()) {
                                        Logger.writeLog("", "Running device to connect: " + entry.getName());
                                        if (entry.getAddress().equals(device.getAddress())) {
                                            Logger.writeLog("", "Running device to connect: " + entry.getName()
                                                    + " " + entry.getAddress());
                                            targets.add(new ConnectTarget(device, entry));
                                        }
                                    }
                                }
                            }
                            connectDevices(targets, "Running");
                            Thread.sleep(1000);
                            // Same four-failure rule as vehicle, counted in runningCounter.
                            if (!MainActivity.isBluetoothProfileConnected() && !runningKeepConnected) {
                                if (runningCounter >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    runningDone = true;
                                }
                                runningCounter++;
                            }
                        }
                    } else {
                        // Switch-off rules as for vehicle, with runningForceDisable deciding the
                        // connected case.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (runningForceDisable) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }
                    // Launch rule as for vehicle, using runningLaunchPackage against the shared
                    // record.
                    if (runningLaunchPackage != null) {
                        if (!runningLaunchPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(runningLaunchPackage);
                            if (launchIntent != null) getApplicationContext().startActivity(launchIntent);
                            lastLaunchedPackage = runningLaunchPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }

            // Bicycle block: same steps as the vehicle block, driven by the bicycle fields and
            // counters.
            if (bicycleActive && label.equals("Bicycle") && confidence >= bicycleThreshold) {
                showNotification(getResources().getString(R.string.bicycle_notification),
                        getResources().getString(R.string.probability) + " " + confidence + "%", R.drawable.bike);

                // A new bicycle episode or a changed bicycle state restarts the bicycle retry
                // count.
                if (!label.equals(lastActivity) || bicycleState != lastBicycleState) {
                    bicycleCounter = 0;
                    bicycleDone = false;
                }

                lastBicycleState = bicycleState;
                if (!bicycleDone) {
                    if (bicycleConnect) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        // Bonded devices are matched against bicycleDevices by address as in the
                        // vehicle block.
                        if (bicycleForceConnect) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<ConnectTarget> targets = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (DeviceEntry entry : bicycleDevices.values()) {
                                        Logger.writeLog("", "Bicycle device to connect: " + entry.getName());
                                        if (entry.getAddress().equals(device.getAddress())) {
                                            Logger.writeLog("", "Bicycle device to connect: " + entry.getName()
                                                    + " " + entry.getAddress());
                                            targets.add(new ConnectTarget(device, entry));
                                        }
                                    }
                                }
                            }
                            connectDevices(targets, "Bicycle");
                            Thread.sleep(1000);
                            // Same four-failure rule as vehicle, counted in bicycleCounter.
                            if (!MainActivity.isBluetoothProfileConnected() && !bicycleKeepConnected) {
                                if (bicycleCounter >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    bicycleDone = true;
                                }
                                bicycleCounter++;
                            }
                        }
                    } else {
                        // Switch-off rules as for vehicle, with bicycleForceDisable deciding the
                        // connected case.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (bicycleForceDisable) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }
                    // Launch rule as for vehicle, using bicycleLaunchPackage against the shared
                    // record.
                    if (bicycleLaunchPackage != null) {
                        if (!bicycleLaunchPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(bicycleLaunchPackage);
                            if (launchIntent != null) getApplicationContext().startActivity(launchIntent);
                            lastLaunchedPackage = bicycleLaunchPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }

            // Still block: same steps as the vehicle block, driven by the still fields and
            // counters.
            if (stillActive && label.equals("Still") && confidence >= stillThreshold) {
                showNotification(getResources().getString(R.string.still_notification),
                        getResources().getString(R.string.probability) + " " + confidence + "%", R.drawable.still);

                // A new still episode or a changed still state restarts the still retry count.
                if (!label.equals(lastActivity) || stillState != lastStillState) {
                    stillCounter = 0;
                    stillDone = false;
                }

                lastStillState = stillState;
                if (!stillDone) {
                    if (stillConnect) {
                        if (!MainActivity.isBluetoothEnabled()) {
                            MainActivity.setBluetoothEnabled(true, "Service");
                            playAlert("enabled");
                        }

                        // Bonded devices are matched against stillDevices by address as in the
                        // vehicle block.
                        if (stillForceConnect) {
                            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                            List<ConnectTarget> targets = new ArrayList<>();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    for (DeviceEntry entry : stillDevices.values()) {
                                        Logger.writeLog("", "Still device to connect: " + entry.getName());
                                        if (entry.getAddress().equals(device.getAddress())) {
                                            Logger.writeLog("", "Still device to connect: " + entry.getName()
                                                    + " " + entry.getAddress());
                                            targets.add(new ConnectTarget(device, entry));
                                        }
                                    }
                                }
                            }
                            connectDevices(targets, "Still");
                            Thread.sleep(1000);
                            // Same four-failure rule as vehicle, counted in stillCounter.
                            if (!MainActivity.isBluetoothProfileConnected() && !stillKeepConnected) {
                                if (stillCounter >= 3) {
                                    if (MainActivity.isBluetoothEnabled()) {
                                        MainActivity.setBluetoothEnabled(false, "Service");
                                        playAlert("disabled");
                                    }
                                    stillDone = true;
                                }
                                stillCounter++;
                            }
                        }
                    } else {
                        // Switch-off rules as for vehicle, with stillForceDisable deciding the
                        // connected case.
                        if (MainActivity.isBluetoothEnabled()) {
                            if (!MainActivity.isBluetoothProfileConnected()) {
                                MainActivity.setBluetoothEnabled(false, "Service");
                                playAlert("disabled");
                            } else {
                                if (stillForceDisable) {
                                    MainActivity.setBluetoothEnabled(false, "Service");
                                    playAlert("disabled");
                                }
                            }
                        }
                    }
                    // Launch rule as for vehicle, using stillLaunchPackage against the shared
                    // record.
                    if (stillLaunchPackage != null) {
                        if (!stillLaunchPackage.equals(lastLaunchedPackage)) {
                            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(stillLaunchPackage);
                            if (launchIntent != null) getApplicationContext().startActivity(launchIntent);
                            lastLaunchedPackage = stillLaunchPackage;
                        }
                    } else {
                        lastLaunchedPackage = null;
                    }
                }
            }

            // Runs after the blocks, so they compared against the previous result; the label is
            // stored even when its block was disabled or under threshold, which keeps that
            // activity's counter from being reset.
            if (label.equals("Vehicle") || label.equals("Still") || label.equals("Walking") || label.equals("Running") || label.equals("Bicycle")) {
                lastActivity = label;
            }
        } catch (Exception ex) {
            // Errors are only printed; the service goes on handling later intents.
            ex.printStackTrace();
        }
    }

    /**
     * Brings each target's profiles in line with its DeviceEntry, for entries whose device flag is
     * set. For each of A2DP, headset and health: if the entry wants the profile and it is not
     * connected, or was last requested for another address, this device is connected, after the
     * previously held device is disconnected when the activity tag changed. If the entry does not
     * want it and any device holds that profile, this target's device is disconnected and the
     * stored record cleared.
     */
    private void connectDevices(List<ConnectTarget> targets, String profileTag) {
        for (ConnectTarget target : targets) {
            Logger.writeLog("", "device to connect: " + target.getConfig().getName());
            // Entries without the device flag are skipped, leaving their profiles as they are.
            if (target.getConfig().isDeviceConnected()) {
                if (target.getConfig().isA2dpProfileConnected()) {
                    Logger.writeLog("", "A2DP device to connect: " + target.getConfig().getName());
                    // Example: after a Vehicle call connected A2DP to address A, a Walking call
                    // whose entry has address B finds B different from lastA2dpAddress,
                    // disconnects A because Walking differs from Vehicle, then connects B and
                    // stores B.
                    if (!isA2dpConnected() || !target.getConfig().getAddress().equals(lastA2dpAddress)) {
                        if (a2dpDevice != null && !profileTag.equals(lastProfileTag)) {
                            disconnectA2dp(a2dpDevice);
                            Logger.writeLog("", "disconnectA2DPProfile: " + a2dpDevice.getName());
                        }
                        connectA2dp(target.getDevice());
                        Logger.writeLog("", "connectA2DPProfile: " + target.getConfig().getName());
                        lastA2dpAddress = target.getConfig().getAddress();
                        a2dpDevice = target.getDevice();
                    }
                } else {
                    // The check covers any A2DP connection on the adapter while the disconnect
                    // names this entry's device; the stored A2DP record is cleared in either case.
                    if (isA2dpConnected()) {
                        disconnectA2dp(target.getDevice());
                        lastA2dpAddress = null;
                        a2dpDevice = null;
                    }
                }
                // Headset handling mirrors A2DP with its own stored address and device.
                if (target.getConfig().isHeadsetProfileConnected()) {
                    Logger.writeLog("", "HEADSET device to connect: " + target.getConfig().getName());
                    if (!isHeadsetConnected() || !target.getConfig().getAddress().equals(lastHeadsetAddress)) {
                        if (headsetDevice != null && !profileTag.equals(lastProfileTag)) {
                            disconnectHeadset(headsetDevice);
                            Logger.writeLog("", "disconnectHEADSETProfile: " + headsetDevice.getName());
                        }
                        connectHeadset(target.getDevice());
                        Logger.writeLog("", "connectHEADSETProfile: " + target.getConfig().getName());
                        lastHeadsetAddress = target.getConfig().getAddress();
                        headsetDevice = target.getDevice();
                    }
                } else {
                    if (isHeadsetConnected()) {
                        disconnectHeadset(target.getDevice());
                        lastHeadsetAddress = null;
                        headsetDevice = null;
                    }
                }
                // Health handling mirrors A2DP with its own stored address and device.
                if (target.getConfig().isHealthProfileConnected()) {
                    Logger.writeLog("", "HEALTH device to connect: " + target.getConfig().getName());
                    if (!isHealthConnected() || !target.getConfig().getAddress().equals(lastHealthAddress)) {
                        if (healthDevice != null && !profileTag.equals(lastProfileTag)) {
                            disconnectHealth(healthDevice);
                            Logger.writeLog("", "disconnectHEALTHProfile: " + healthDevice.getName());
                        }
                        connectHealth(target.getDevice());
                        Logger.writeLog("", "connectHEALTHProfile: " + target.getConfig().getName());
                        lastHealthAddress = target.getConfig().getAddress();
                        healthDevice = target.getDevice();
                    }
                } else {
                    if (isHealthConnected()) {
                        disconnectHealth(target.getDevice());
                        lastHealthAddress = null;
                        healthDevice = null;
                    }
                }
            }
        }
        // Updated only after the loop, so every target in one call compares against the previous
        // call's tag rather than this one.
        lastProfileTag = profileTag;
    }

    /**
     * True only when an adapter exists, is on, and reports A2DP connected to some device; it does
     * not say which device.
     */
    private boolean isA2dpConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Headset counterpart of connectA2dp: the proxy arrives asynchronously, connect is invoked by
     * reflection, and failures are only logged.
     */
    private void connectHeadset(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            BluetoothHeadset headset = (BluetoothHeadset) proxy;
                            try {
                                Class<?> classBluetoothHeadset = BluetoothHeadset.class;
                                Method method_connect = classBluetoothHeadset.getDeclaredMethod("connect",
                                        BluetoothDevice.class);
                                method_connect.setAccessible(true);
                                method_connect.invoke(headset, device);
                            } catch (Exception e) {
                                Logger.writeLog("", "connectHeadsetProfile");
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.HEADSET);
    }

    /**
     * True only when an adapter exists, is on, and reports the headset profile connected to some
     * device.
     */
    private boolean isHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Health counterpart of connectA2dp, with the same asynchronous proxy and reflective connect
     * call.
     */
    private void connectHealth(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEALTH) {
                            BluetoothHealth health = (BluetoothHealth) proxy;
                            try {
                                Class<?> classBluetoothHealth = BluetoothHealth.class;
                                Method method_connect = classBluetoothHealth.getDeclaredMethod("connect",
                                        BluetoothDevice.class);
                                method_connect.setAccessible(true);
                                method_connect.invoke(health, device);
                            } catch (Exception e) {
                                Logger.writeLog("", "connectHealthProfile");
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.HEALTH);
    }

    /**
     * True only when an adapter exists, is on, and reports the health profile connected to some
     * device.
     */
    private boolean isHealthConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Reverse of connectA2dp: once the proxy arrives, the hidden disconnect method is invoked for
     * device, and failures are only logged.
     */
    private void disconnectA2dp(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.A2DP) {
                            BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                            try {
                                Class<?> classBluetoothA2dp = BluetoothA2dp.class;
                                Method method_disconnect = classBluetoothA2dp.getDeclaredMethod("disconnect",
                                        BluetoothDevice.class);
                                method_disconnect.setAccessible(true);
                                method_disconnect.invoke(a2dp, device);
                            } catch (Exception e) {
                                Logger.writeLog("", "disconnectA2DPProfile");
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.A2DP);
    }

    /**
     * Reverse of connectHeadset, calling the hidden disconnect method on the headset proxy.
     */
    private void disconnectHeadset(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            BluetoothHeadset headset = (BluetoothHeadset) proxy;
                            try {
                                Class<?> classBluetoothHeadset = BluetoothHeadset.class;
                                Method method_disconnect = classBluetoothHeadset.getDeclaredMethod("disconnect",
                                        BluetoothDevice.class);
                                method_disconnect.setAccessible(true);
                                method_disconnect.invoke(headset, device);
                            } catch (Exception e) {
                                Logger.writeLog("", "disconnectHeadsetProfile");
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.HEADSET);
    }

    /**
     * Reverse of connectHealth, calling the hidden disconnect method on the health proxy.
     */
    private void disconnectHealth(final BluetoothDevice device) {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEALTH) {
                            BluetoothHealth health = (BluetoothHealth) proxy;
                            try {
                                Class<?> classBluetoothHealth = BluetoothHealth.class;
                                Method method_disconnect = classBluetoothHealth.getDeclaredMethod("disconnect",
                                        BluetoothDevice.class);
                                method_disconnect.setAccessible(true);
                                method_disconnect.invoke(health, device);
                            } catch (Exception e) {
                                Logger.writeLog("", "disconnectHealthProfile");
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {

                    }
                }, BluetoothProfile.HEALTH);
    }

    /**
     * IntentService requires the no-argument constructor; the name passed up labels its worker
     * thread.
     */
    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Intents without recognition
     * data produce only the handle log line. With data, it reloads the switches and activity
     * settings, refreshes the notification, then passes the probable activities to
     * processActivities, so decisions there use the settings read for this same result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Written before hideLog is reloaded below, so this line follows the previous setting.
            Logger.writeLog("", "handle");
            if (ActivityRecognitionResult.hasResult(intent)) {
                // Settings are read again for every result, so a change in the database applies
                // from the next recognition result on.
                ActivityDatabaseHelper databaseHelper = new ActivityDatabaseHelper(this);
                enableSound = databaseHelper.getEnableSound();
                hideLog = databaseHelper.getHideLog();
                hideIcon = databaseHelper.getHideIcon();

                Map<Integer, SettingsState> activitiesRecognized = databaseHelper.getActivities();
                // With no activity settings the instance fields keep their current values and
                // processing continues; on a fresh instance all five activities are off, so only
                // the broadcast and log happen.
                if (activitiesRecognized == null) {
                    Logger.writeLog("", "activitiesRecognized is null");
                } else {
                    // A map missing any of the five activity keys makes get return null and throw,
                    // and the outer catch then skips this whole result, processActivities
                    // included.
                    vehicleActive = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getStatus() != 0;
                    vehicleThreshold = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getProbability();
                    vehicleLaunchPackage = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getApp().getValue();
                    vehicleDevices = activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getBluetoothDevicesSettings();
                    // The stored code maps to flags: Enabled only turns Bluetooth on;
                    // ConnectedNoForce and ConnectedForce also force device connections, with
                    // keep-connected on and off; DisabledNoForce and DisabledForce switch
                    // Bluetooth off, the latter even with a profile connected. Any other decoded
                    // state, Unknown included, leaves the flags from before.
                    vehicleState = ConnectionState.fromCode(activitiesRecognized.get(DetectedActivity.IN_VEHICLE).getBluetoothStatus());

                    // Enabled leaves forceDisable and keepConnected untouched; neither is read on
                    // the plain connect path.
                    if (vehicleState == ConnectionState.Enabled) {
                        vehicleConnect = true;
                        vehicleForceConnect = false;
                    }
                    if (vehicleState == ConnectionState.DisabledNoForce) {
                        vehicleConnect = false;
                        vehicleForceConnect = false;
                        vehicleForceDisable = false;
                    }
                    if (vehicleState == ConnectionState.DisabledForce) {
                        vehicleConnect = false;
                        vehicleForceConnect = false;
                        vehicleForceDisable = true;
                    }
                    if (vehicleState == ConnectionState.ConnectedNoForce) {
                        vehicleConnect = true;
                        vehicleForceConnect = true;
                        vehicleKeepConnected = true;
                    }
                    if (vehicleState == ConnectionState.ConnectedForce) {
                        vehicleConnect = true;
                        vehicleForceConnect = true;
                        vehicleKeepConnected = false;
                    }

                    // Walking settings, decoded the same way as the vehicle ones.
                    walkingActive = activitiesRecognized.get(DetectedActivity.WALKING).getStatus() != 0;
                    walkingThreshold = activitiesRecognized.get(DetectedActivity.WALKING).getProbability();
                    walkingLaunchPackage = activitiesRecognized.get(DetectedActivity.WALKING).getApp().getValue();
                    walkingDevices = activitiesRecognized.get(DetectedActivity.WALKING).getBluetoothDevicesSettings();
                    walkingState = ConnectionState.fromCode(activitiesRecognized.get(DetectedActivity.WALKING).getBluetoothStatus());

                    if (walkingState == ConnectionState.Enabled) {
                        walkingConnect = true;
                        walkingForceConnect = false;
                    }
                    if (walkingState == ConnectionState.DisabledNoForce) {
                        walkingConnect = false;
                        walkingForceConnect = false;
                        walkingForceDisable = false;
                    }
                    if (walkingState == ConnectionState.DisabledForce) {
                        walkingConnect = false;
                        walkingForceConnect = false;
                        walkingForceDisable = true;
                    }
                    if (walkingState == ConnectionState.ConnectedNoForce) {
                        walkingConnect = true;
                        walkingForceConnect = true;
                        walkingKeepConnected = true;
                    }
                    if (walkingState == ConnectionState.ConnectedForce) {
                        walkingConnect = true;
                        walkingForceConnect = true;
                        walkingKeepConnected = false;
                    }

                    // Running settings, decoded the same way as the vehicle ones.
                    runningActive = activitiesRecognized.get(DetectedActivity.RUNNING).getStatus() != 0;
                    runningThreshold = activitiesRecognized.get(DetectedActivity.RUNNING).getProbability();
                    runningLaunchPackage = activitiesRecognized.get(DetectedActivity.RUNNING).getApp().getValue();
                    runningDevices = activitiesRecognized.get(DetectedActivity.RUNNING).getBluetoothDevicesSettings();
                    runningState = ConnectionState.fromCode(activitiesRecognized.get(DetectedActivity.RUNNING).getBluetoothStatus());

                    if (runningState == ConnectionState.Enabled) {
                        runningConnect = true;
                        runningForceConnect = false;
                    }
                    if (runningState == ConnectionState.DisabledNoForce) {
                        runningConnect = false;
                        runningForceConnect = false;
                        runningForceDisable = false;
                    }
                    if (runningState == ConnectionState.DisabledForce) {
                        runningConnect = false;
                        runningForceConnect = false;
                        runningForceDisable = true;
                    }
                    if (runningState == ConnectionState.ConnectedNoForce) {
                        runningConnect = true;
                        runningForceConnect = true;
                        runningKeepConnected = true;
                    }
                    if (runningState == ConnectionState.ConnectedForce) {
                        runningConnect = true;
                        runningForceConnect = true;
                        runningKeepConnected = false;
                    }

                    // Bicycle settings, decoded the same way as the vehicle ones.
                    bicycleActive = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getStatus() != 0;
                    bicycleThreshold = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getProbability();
                    bicycleLaunchPackage = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getApp().getValue();
                    bicycleDevices = activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getBluetoothDevicesSettings();
                    bicycleState = ConnectionState.fromCode(activitiesRecognized.get(DetectedActivity.ON_BICYCLE).getBluetoothStatus());

                    if (bicycleState == ConnectionState.Enabled) {
                        bicycleConnect = true;
                        bicycleForceConnect = false;
                    }
                    if (bicycleState == ConnectionState.DisabledNoForce) {
                        bicycleConnect = false;
                        bicycleForceConnect = false;
                        bicycleForceDisable = false;
                    }
                    if (bicycleState == ConnectionState.DisabledForce) {
                        bicycleConnect = false;
                        bicycleForceConnect = false;
                        bicycleForceDisable = true;
                    }
                    if (bicycleState == ConnectionState.ConnectedNoForce) {
                        bicycleConnect = true;
                        bicycleForceConnect = true;
                        bicycleKeepConnected = true;
                    }
                    if (bicycleState == ConnectionState.ConnectedForce) {
                        bicycleConnect = true;
                        bicycleForceConnect = true;
                        bicycleKeepConnected = false;
                    }

                    // Still settings, decoded the same way as the vehicle ones.
                    stillActive = activitiesRecognized.get(DetectedActivity.STILL).getStatus() != 0;
                    stillThreshold = activitiesRecognized.get(DetectedActivity.STILL).getProbability();
                    stillLaunchPackage = activitiesRecognized.get(DetectedActivity.STILL).getApp().getValue();
                    stillDevices = activitiesRecognized.get(DetectedActivity.STILL).getBluetoothDevicesSettings();
                    stillState = ConnectionState.fromCode(activitiesRecognized.get(DetectedActivity.STILL).getBluetoothStatus());

                    if (stillState == ConnectionState.Enabled) {
                        stillConnect = true;
                        stillForceConnect = false;
                    }
                    if (stillState == ConnectionState.DisabledNoForce) {
                        stillConnect = false;
                        stillForceConnect = false;
                        stillForceDisable = false;
                    }
                    if (stillState == ConnectionState.DisabledForce) {
                        stillConnect = false;
                        stillForceConnect = false;
                        stillForceDisable = true;
                    }
                    if (stillState == ConnectionState.ConnectedNoForce) {
                        stillConnect = true;
                        stillForceConnect = true;
                        stillKeepConnected = true;
                    }
                    if (stillState == ConnectionState.ConnectedForce) {
                        stillConnect = true;
                        stillForceConnect = true;
                        stillKeepConnected = false;
                    }
                }
                // Resets the shared notification to the generic app text; a matching block in
                // processActivities then replaces it with its activity and confidence.
                showNotification(getResources().getString(R.string.app_name),
                        getResources().getString(R.string.blueway_description), R.drawable.blueway_neg);

                // hasResult was checked above, so extraction yields a result here.
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                processActivities(result.getProbableActivities());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends timestamped lines to a per-weekday text file under BlueWay/Log on external storage,
     * only while hideLog is 0.
     */
    static class Logger {
        static void writeLog(String method, String datum) {
            try {
                if (hideLog == 0) {
                    // The English day name gives seven rotating files such as
                    // serviceLog_Monday.txt; the same file is appended to again a week later, so
                    // each keeps growing.
                    String dayOfTheWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());

                    File log = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "BlueWay/Log", "serviceLog_" + dayOfTheWeek + ".txt");
                    // createNewFile throws an IOException when the BlueWay/Log directory does not
                    // exist, which the catch prints, so nothing is written until that folder is
                    // present.
                    if (!log.exists()) {
                        log.createNewFile();
                    }

                    if (log.exists()) {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(log, true));
                        // The 1, 2 and 3 in the format are minimum widths, not argument positions,
                        // so the date, method and datum still appear in order; with the empty
                        // method passed everywhere here, a line reads as the date, then [], then
                        // the text.
                        writer.write(String.format("%1s [%2s]:%3s" + "\r\n", new Date(), method, datum));
                        writer.close();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
