/*
 * Robolectric tests that drive ActivityDatabaseHelper against the app context's database and check
 * what its getters return. They cover the settings defaults and their round trip through the
 * setters, the per-activity rows with their app and device mappings, the upgrade of a version-1
 * file and the code table of ConnectionState. Each test builds its own helper on app(). The
 * defaults asserted first hold only for a database nothing has written yet. The upgrade test
 * writes its old-schema file before any helper opens it, so the helper finds that file rather than
 * creating a new one.
 */
package com.tools.netgel.blueway;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static com.tools.netgel.blueway.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the Android framework on the JVM, including SQLite and the
 * application context behind app().
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDatabaseHelperTest {

    @Test
    public void settingsHaveTheirDefaultsAndKeepWhatIsStored() {
        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        // Defaults of a new database: language "en-US", interval 10, sound 1 and every other flag
        // 0.
        assertEquals("en-US", helper.getLanguage());
        assertEquals(Integer.valueOf(0), helper.getDisableService());
        assertEquals(Integer.valueOf(10), helper.getInterval());
        assertEquals(Integer.valueOf(0), helper.getHideLog());
        assertEquals(Integer.valueOf(0), helper.getHideIcon());
        assertEquals(Integer.valueOf(0), helper.getDisableAutoStart());
        assertEquals(Integer.valueOf(1), helper.getEnableSound());

        // Each setting is moved away from its default, so a setter that stored nothing would fail
        // its read-back below.
        helper.setLanguage("it-IT");
        helper.setDisableService(1);
        helper.setInterval(30);
        helper.setHideLog(1);
        helper.setHideIcon(1);
        helper.setDisableAutoStart(1);
        helper.setEnableSound(0);
        assertEquals("it-IT", helper.getLanguage());
        assertEquals(Integer.valueOf(1), helper.getDisableService());
        assertEquals(Integer.valueOf(30), helper.getInterval());
        assertEquals(Integer.valueOf(1), helper.getHideLog());
        assertEquals(Integer.valueOf(1), helper.getHideIcon());
        assertEquals(Integer.valueOf(1), helper.getDisableAutoStart());
        assertEquals(Integer.valueOf(0), helper.getEnableSound());
    }

    @Test
    public void activitiesAreKeptEachUnderItsOwnId() {
        // Only activity 1 is changed; activity 3 is left alone, so its values below are the row
        // defaults.
        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        helper.setActivityStatus(1, true);
        helper.setBluetoothStatus(1, ConnectionState.DisabledForce);
        helper.setProbability(1, 90);
        helper.setApp(1, "org.example.maps");

        Map<Integer, SettingsState> activities = helper.getActivities();
        // Comparing the key set's text checks both which five ids exist and the order the map
        // yields them in.
        assertEquals("[0, 1, 3, 7, 8]", activities.keySet().toString());
        SettingsState bicycle = activities.get(1);
        assertEquals(Integer.valueOf(1), bicycle.getStatus());
        // The status is stored as an integer code; fromCode turns it back into the enum.
        assertEquals(ConnectionState.DisabledForce, ConnectionState.fromCode(bicycle.getBluetoothStatus()));
        assertEquals(Integer.valueOf(90), bicycle.getProbability());
        assertEquals("org.example.maps", bicycle.getApp().getValue());
        SettingsState still = activities.get(3);
        assertEquals(Integer.valueOf(0), still.getStatus());
        assertEquals(ConnectionState.Enabled, ConnectionState.fromCode(still.getBluetoothStatus()));
        // 75 is the default threshold of a row that was never written.
        assertEquals(Integer.valueOf(75), still.getProbability());
        assertNull(still.getApp().getValue());
        assertTrue(still.getBluetoothDevicesSettings().isEmpty());
    }

    @Test
    public void deviceRowsKeepEachProfileForTheirActivity() {
        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        helper.addBluetoothDeviceSettings(8, new DeviceEntry(8, "Car", "00:00:00:00:00:0A", true, true, false, true));
        helper.addBluetoothDeviceSettings(7, new DeviceEntry(7, "Watch", "00:00:00:00:00:0A", false, false, true, false));
        DeviceEntry car = helper.getActivities().get(8).getBluetoothDevicesSettings().get("00:00:00:00:00:0A");
        assertEquals("Car", car.getName());
        assertEquals(Integer.valueOf(8), car.getActivityId());
        assertEquals("[true, true, false, true]", Arrays.toString(new boolean[]{car.isA2dpProfileConnected(), car.isHeadsetProfileConnected(), car.isHealthProfileConnected(), car.isDeviceConnected()}));

        // Each setter changes one flag of the (8, address) row only.
        helper.setA2dpProfileConnected(8, "00:00:00:00:00:0A", false);
        helper.setHeadsetProfileConnected(8, "00:00:00:00:00:0A", false);
        helper.setHealthProfileConnected(8, "00:00:00:00:00:0A", true);
        helper.setDeviceConnected(8, "00:00:00:00:00:0A", false);
        car = helper.getActivities().get(8).getBluetoothDevicesSettings().get("00:00:00:00:00:0A");
        assertEquals("[false, false, true, false]", Arrays.toString(new boolean[]{car.isA2dpProfileConnected(), car.isHeadsetProfileConnected(), car.isHealthProfileConnected(), car.isDeviceConnected()}));

        // The delete is scoped to activity 8: the watch row under activity 7, with the same
        // address, keeps its flags.
        helper.deleteBluetoothDeviceSettings(8, "00:00:00:00:00:0A");
        assertTrue(helper.getActivities().get(8).getBluetoothDevicesSettings().isEmpty());
        DeviceEntry watch = helper.getActivities().get(7).getBluetoothDevicesSettings().get("00:00:00:00:00:0A");
        assertEquals("[false, false, true, false]", Arrays.toString(new boolean[]{watch.isA2dpProfileConnected(), watch.isHeadsetProfileConnected(), watch.isHealthProfileConnected(), watch.isDeviceConnected()}));
    }

    @Test
    public void anOlderDatabaseIsUpgradedKeepingItsValues() {
        // The file is written straight through SQLiteDatabase under the name the helper uses,
        // before any helper exists. It has no activity 3, no app or mapping table, and only four
        // settings columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("Activity.db"), null);
        old.execSQL("CREATE TABLE Activity (Activity_Id INTEGER PRIMARY KEY, Activity_Status INTEGER, Activity_Bluetooth_Status INTEGER, Activity_Probability INTEGER)");
        for (int id : new int[]{0, 1, 7, 8})
            old.execSQL("INSERT INTO Activity VALUES (" + id + ", 1, 4, 60)");
        old.execSQL("CREATE TABLE Settings (Settings_Language_Code TEXT, Settings_Disable_Service INTEGER, Settings_Interval_Time INTEGER, Settings_Hide_Log INTEGER)");
        old.execSQL("INSERT INTO Settings VALUES ('de-DE', 1, 20, 1)");
        // Version 1 marks the file as older, so the helper finds an existing schema to bring
        // forward.
        old.setVersion(1);
        // Closed so the helper's open is the only connection to the file.
        old.close();

        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        Map<Integer, SettingsState> activities = helper.getActivities();
        // Activity 3, absent from the old file, is added with the default threshold 75. The old
        // rows keep 60, and their code 4 reads back as ConnectedForce.
        assertEquals("[0, 1, 3, 7, 8]", activities.keySet().toString());
        assertEquals(Integer.valueOf(60), activities.get(8).getProbability());
        assertEquals(ConnectionState.ConnectedForce, ConnectionState.fromCode(activities.get(8).getBluetoothStatus()));
        assertEquals(Integer.valueOf(75), activities.get(3).getProbability());
        assertNull(activities.get(0).getApp().getValue());
        assertTrue(activities.get(0).getBluetoothDevicesSettings().isEmpty());
        // Language and interval carry over; the settings columns the old file lacked take the
        // defaults 0, 0 and 1.
        assertEquals("de-DE", helper.getLanguage());
        assertEquals(Integer.valueOf(20), helper.getInterval());
        assertEquals(Integer.valueOf(0), helper.getHideIcon());
        assertEquals(Integer.valueOf(0), helper.getDisableAutoStart());
        assertEquals(Integer.valueOf(1), helper.getEnableSound());
    }

    @Test
    public void connectionStatesKeepTheirStoredCodes() {
        // The array index is the stored code: "DisabledNoForce" is 0 and "Unknown" is 5.
        String[] names = {"DisabledNoForce", "Enabled", "ConnectedNoForce", "DisabledForce", "ConnectedForce", "Unknown"};
        for (int code = 0; code < names.length; code++) {
            assertEquals(names[code], ConnectionState.fromCode(code).name());
            assertEquals(code, ConnectionState.fromCode(code).getCode());
        }
        // A code one past the table gives null rather than an exception.
        assertNull(ConnectionState.fromCode(6));
    }
}
