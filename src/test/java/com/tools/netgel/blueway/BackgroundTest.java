/*
 * Robolectric tests of the background side of the app. BlueWayService registers
 * activity-recognition updates and shows its notification or toast. ActivityRecognizedService
 * takes a recognition result, picks the activity to show and broadcasts it to MainActivity. It
 * also writes the service log and applies that activity's rule: Bluetooth on or off, profile
 * connections, vibration and launching an app. A further test covers the 1x1 widget that toggles
 * the service. Each test sets its rules through ActivityDatabaseHelper, feeds intents through
 * Robolectric's controllers, and reads the outcome from shadows and from the log files on external
 * storage.
 */
package com.tools.netgel.blueway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Vibrator;
import android.widget.ImageView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.tools.netgel.blueway.TestSupport.adapter;
import static com.tools.netgel.blueway.TestSupport.app;
import static com.tools.netgel.blueway.TestSupport.bluetoothOn;
import static com.tools.netgel.blueway.TestSupport.headset;
import static com.tools.netgel.blueway.TestSupport.install;
import static com.tools.netgel.blueway.TestSupport.installApp;
import static com.tools.netgel.blueway.TestSupport.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The helper shares the database with the code under test, so values it sets are what the
     * services read.
     */
    private ActivityDatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        install();
        helper = new ActivityDatabaseHelper(app());
        // Made up front because File.listFiles returns null for a missing directory, and
        // serviceLog's loop would then throw.
        new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").mkdirs();
        // the service keeps what it last did across intents: each test starts from a fresh process
        for (String field : new String[]{"lastActivity", "lastLaunchedPackage", "lastProfileTag"})
            ReflectionHelpers.setStaticField(ActivityRecognizedService.class, field, field.equals("lastActivity") ? "Unknown" : null);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notificationTitle() {
        // Null when nothing is posted under the service's id, so tests can assert both absence and
        // the exact title.
        Notification notification = shadowOf(notifications()).getNotification(BlueWayService.notificationId);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    // what Google Play services sends: an ActivityRecognitionResult with every activity it detected
    private static Intent recognition(int... typeAndConfidence) {
        // Arguments are read in (type, confidence) pairs: (STILL, 10, IN_VEHICLE, 80) gives two
        // detected activities. An odd count would index past the end on its last pair.
        List<DetectedActivity> detected = new ArrayList<>();
        for (int i = 0; i < typeAndConfidence.length; i += 2)
            detected.add(new DetectedActivity(typeAndConfidence[i], typeAndConfidence[i + 1]));
        Intent intent = new Intent(app(), ActivityRecognizedService.class);
        // The result is serialized under the extra it is read back from; 1000 and 500 are its time
        // and elapsed-realtime values.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(detected, 1000L, 500L), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        return intent;
    }

    private static void recognise(Intent intent) {
        // The controller runs the IntentService lifecycle synchronously on the test thread; idling
        // the main looper then runs whatever it posted there.
        Robolectric.buildIntentService(ActivityRecognizedService.class, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    private static Intent lastRefresh() {
        // Keeps the last refresh, since refreshes pile up across a test's recognitions; null if
        // none was sent.
        Intent refresh = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents())
            if (MainActivity.actionRefresh.equals(sent.getAction())) refresh = sent;
        return refresh;
    }

    private static String serviceLog() throws Exception {
        StringBuilder log = new StringBuilder();
        // Every file starting with serviceLog_ is appended, so the assertions need not know the
        // rest of the file name.
        File[] files = new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").listFiles();
        for (File file : files)
            if (file.getName().startsWith("serviceLog_"))
                log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return log.toString();
    }

    @Test
    public void theServiceAsksForUpdatesAndShowsItsNotification() throws Exception {
        // Set before the service is built, so the run below reads 20 and exposes it in the static
        // intervalSeconds.
        helper.setInterval(20);
        IntentServiceController<BlueWayService> controller = Robolectric.buildIntentService(BlueWayService.class,
                new Intent(app(), BlueWayService.class).putExtra("call", true)).create();
        BlueWayService service = controller.get();
        // create() alone already puts the service in the foreground, under id 11.
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("BlueWay is running", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        controller.handleIntent();
        assertEquals(Integer.valueOf(20), BlueWayService.intervalSeconds);
        Intent updates = new Intent(app(), ActivityRecognizedService.class);
        // FLAG_NO_CREATE returns an existing PendingIntent or null. A non-null result means the
        // run created the request-code-0 intent for ActivityRecognizedService.
        assertNotNull(PendingIntent.getService(app(), 0, updates, PendingIntent.FLAG_NO_CREATE));
        assertEquals("BlueWay", notificationTitle());
        // With call=true the service shows its notification and no toast.
        assertNull(ShadowToast.getLatestToast());

        // hidden icon: no ongoing notification; from the widget: the running toast
        notifications().cancelAll();
        // After cancelAll, a null title below can only mean this run posted nothing.
        helper.setHideIcon(1);
        Robolectric.buildIntentService(BlueWayService.class, new Intent(app(), BlueWayService.class).putExtra("call", false)).create().handleIntent();
        assertNull(notificationTitle());
        assertEquals("BlueWay is running", ShadowToast.getTextOfLatestToast());

        // disabled: the updates are removed, nothing is shown
        helper.setHideIcon(0);
        helper.setDisableService(1);
        // Toasts are reset so the null check below refers to this run only.
        ShadowToast.reset();
        Robolectric.buildIntentService(BlueWayService.class, new Intent(app(), BlueWayService.class).putExtra("call", false)).create().handleIntent();
        // The service copies the stored disable flag into its static field.
        assertEquals(Integer.valueOf(1), BlueWayService.disableService);
        assertNull(notificationTitle());
        assertNull(ShadowToast.getLatestToast());

        // from the widget with autostart disabled: nothing at all
        helper.setDisableService(0);
        helper.setDisableAutoStart(1);
        // The static flag set to 1 stands for an already stopped service; with autostart off, the
        // widget start leaves it at 1.
        BlueWayService.disableService = 1;
        Robolectric.buildIntentService(BlueWayService.class, new Intent(app(), BlueWayService.class).putExtra("call", false)).create().handleIntent();
        assertEquals(Integer.valueOf(1), BlueWayService.disableService);
        assertNull(notificationTitle());

        // ... but a stop from the widget goes through: the updates' intent is made again to remove them
        helper.setDisableService(1);
        // Cancelled first, so a non-null intent afterwards proves this run created it again.
        PendingIntent.getService(app(), 0, updates, PendingIntent.FLAG_NO_CREATE).cancel();
        Robolectric.buildIntentService(BlueWayService.class, new Intent(app(), BlueWayService.class).putExtra("call", false)).create().handleIntent();
        assertNotNull(PendingIntent.getService(app(), 0, updates, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void aRecognisedActivityRunsItsRule() throws Exception {
        bluetoothOn();
        shadowOf(adapter()).setEnabled(false);
        BluetoothDevice car = pair("00:00:00:00:01:01", "Car", BluetoothProfile.A2DP);
        BluetoothDevice phones = pair("00:00:00:00:01:02", "Phones", BluetoothProfile.HEADSET);
        pair("00:00:00:00:01:03", "Other", BluetoothProfile.HEADSET);
        helper.addBluetoothDeviceSettings(0, new DeviceEntry(0, "Car", car.getAddress(), true, false, false, true));
        helper.addBluetoothDeviceSettings(0, new DeviceEntry(0, "Phones", phones.getAddress(), false, true, false, true));
        helper.addBluetoothDeviceSettings(0, new DeviceEntry(0, "Other", "00:00:00:00:01:03", false, true, false, false));
        helper.setActivityStatus(0, true);
        helper.setBluetoothStatus(0, ConnectionState.ConnectedNoForce);
        installApp("org.example.maps", "Maps");
        helper.setApp(0, "org.example.maps");
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // IN_VEHICLE at 80 outweighs STILL 10 and ON_FOOT/WALKING 6, so Vehicle is chosen. The
        // vibrate ringer mode set above goes with the 500 ms vibration asserted below.
        recognise(recognition(DetectedActivity.STILL, 10, DetectedActivity.IN_VEHICLE, 80, DetectedActivity.ON_FOOT, 6, DetectedActivity.WALKING, 6));
        assertEquals("Vehicle", lastRefresh().getStringExtra("act"));
        // The probability travels as a string extra.
        assertEquals("80", lastRefresh().getStringExtra("prob"));
        assertTrue(serviceLog().contains("Vehicle: 80%"));
        assertEquals("You are in a vehicle", notificationTitle());
        assertTrue(adapter().isEnabled());
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Car is mapped with A2DP and Phones with headset, so each is connected through its own
        // profile.
        assertTrue(serviceLog().contains("connectA2DPProfile: Car"));
        assertEquals(List.of(phones), headset.getConnectedDevices());
        assertEquals("org.example.maps", shadowOf(app()).getNextStartedActivity().getPackage());

        // the app is launched once
        recognise(recognition(DetectedActivity.IN_VEHICLE, 90));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aDisabledActivityOrOneBelowItsThresholdOnlyShowsIt() throws Exception {
        // The walking rule (activity 7) has threshold 60 and Bluetooth Enabled but is still
        // switched off, so recognition only displays it.
        helper.setBluetoothStatus(7, ConnectionState.Enabled);
        helper.setProbability(7, 60);
        recognise(recognition(DetectedActivity.ON_FOOT, 90, DetectedActivity.WALKING, 85));
        assertEquals("Walking", lastRefresh().getStringExtra("act"));
        assertEquals("BlueWay", notificationTitle());
        assertFalse(adapter().isEnabled());

        helper.setActivityStatus(7, true);
        // The rule is now on, but 59 is under the threshold of 60, so the adapter stays off.
        recognise(recognition(DetectedActivity.ON_FOOT, 90, DetectedActivity.WALKING, 59));
        assertEquals("59", lastRefresh().getStringExtra("prob"));
        assertEquals("BlueWay", notificationTitle());
        assertFalse(adapter().isEnabled());

        // at the threshold the rule runs; the alert sound plays and the app is still launched
        installApp("org.example.steps", "Steps");
        helper.setApp(7, "org.example.steps");
        // 60 equals the threshold and the rule runs, so the comparison includes equality.
        recognise(recognition(DetectedActivity.ON_FOOT, 90, DetectedActivity.WALKING, 60));
        assertEquals("You are walking", notificationTitle());
        assertTrue(adapter().isEnabled());
        assertEquals("org.example.steps", shadowOf(app()).getNextStartedActivity().getPackage());
    }

    @Test
    public void theMostLikelyActivityIsTheOneShown() throws Exception {
        // Expected choices traced through the cases. ON_FOOT 80 yields its sub-activity RUNNING
        // 70. WALKING 90 on its own loses to STILL 30. TILTING 45 beats ON_BICYCLE 40. The
        // STILL/IN_VEHICLE tie at 55 goes to STILL, the one listed first. A lone UNKNOWN is
        // reported as Unknown 30.
        int[][] cases = {
                {DetectedActivity.ON_FOOT, 80, DetectedActivity.WALKING, 20, DetectedActivity.RUNNING, 70},
                {DetectedActivity.WALKING, 90, DetectedActivity.STILL, 30},
                {DetectedActivity.ON_BICYCLE, 40, DetectedActivity.TILTING, 45},
                {DetectedActivity.STILL, 55, DetectedActivity.IN_VEHICLE, 55},
                {DetectedActivity.UNKNOWN, 30}};
        String[] labels = {"Running 70", "Still 30", "Tilting 45", "Still 55", "Unknown 30"};
        for (int i = 0; i < cases.length; i++) {
            recognise(recognition(cases[i]));
            assertEquals(labels[i], lastRefresh().getStringExtra("act") + " " + lastRefresh().getStringExtra("prob"));
        }
    }

    @Test
    public void eachBluetoothModeHasItsOwnBranch() throws Exception {
        // Only the bicycle rule (activity 1) is switched on, with sound off, and every step below
        // recognises ON_BICYCLE at 90.
        helper.setActivityStatus(1, true);
        helper.setEnableSound(0);
        bluetoothOn();

        // DisabledNoForce: off only when no profile is connected
        helper.setBluetoothStatus(1, ConnectionState.DisabledNoForce);
        // A connected A2DP profile keeps the adapter on under DisabledNoForce.
        shadowOf(adapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        recognise(recognition(DetectedActivity.ON_BICYCLE, 90));
        assertTrue(adapter().isEnabled());
        shadowOf(adapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        recognise(recognition(DetectedActivity.ON_BICYCLE, 90));
        assertFalse(adapter().isEnabled());

        // DisabledForce: off anyway
        shadowOf(adapter()).setEnabled(true);
        shadowOf(adapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        helper.setBluetoothStatus(1, ConnectionState.DisabledForce);
        recognise(recognition(DetectedActivity.ON_BICYCLE, 90));
        assertFalse(adapter().isEnabled());

        // ConnectedForce: on, and off again after its tries with nothing connected
        shadowOf(adapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        // Bike is mapped with A2DP, but the shadow keeps A2DP disconnected, so no try succeeds.
        // Each recognise builds a new service, so the count of tries carries over between
        // instances. It takes three on-results, then off on the fourth.
        BluetoothDevice bike = pair("00:00:00:00:02:01", "Bike", BluetoothProfile.A2DP);
        helper.addBluetoothDeviceSettings(1, new DeviceEntry(1, "Bike", bike.getAddress(), true, false, false, true));
        helper.setBluetoothStatus(1, ConnectionState.ConnectedForce);
        for (int i = 0; i < 3; i++) {
            recognise(recognition(DetectedActivity.ON_BICYCLE, 90));
            assertTrue(adapter().isEnabled());
        }
        recognise(recognition(DetectedActivity.ON_BICYCLE, 90));
        assertFalse(adapter().isEnabled());
        assertTrue(serviceLog().contains("connectA2DPProfile: Bike"));
    }

    @Test
    public void theWidgetTogglesTheService() throws Exception {
        // The widget is inflated from the 1x1 layout; before any toggle its image is
        // R.drawable.blueway.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int widget = widgets.createWidget(BlueWayWidget1x1.class, R.layout.blueway_widget_1x1);
        ImageView icon = widgets.getViewFor(widget).findViewById(R.id.appwidget_image);
        assertEquals(R.drawable.blueway, shadowOf(icon.getDrawable()).getCreatedFromResId());

        notifications().notify(BlueWayService.notificationId, new Notification());
        // The click flips the stored disable flag from 0 to 1, shows the toast and starts
        // BlueWayService.
        icon.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(1), helper.getDisableService());
        assertEquals("BlueWay disabled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notifications()).getNotification(BlueWayService.notificationId));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        // The default passed to getBooleanExtra is true, so false proves the widget put call=false
        // explicitly.
        assertFalse(service.getBooleanExtra("call", true));
        // Robolectric's widget host draws only per-id updates: the launcher's next update shows the new icon
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), BlueWayWidget1x1.class);
        // The update names this widget's id, so the host redraws it with the current icon.
        app().sendBroadcast(update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        ShadowLooper.idleMainLooper();
        icon = widgets.getViewFor(widget).findViewById(R.id.appwidget_image);
        // blueway_widget is the icon shown while the service is disabled.
        assertEquals(R.drawable.blueway_widget, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(0), helper.getDisableService());
        assertEquals("BlueWay enabled", ShadowToast.getTextOfLatestToast());
        // Exactly one receiver matches an updateAction intent addressed to the widget class.
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(BlueWayWidget1x1.updateAction).setClass(app(), BlueWayWidget1x1.class)).size());
    }
}
