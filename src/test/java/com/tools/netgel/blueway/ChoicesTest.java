/*
 * Robolectric tests of the screens that set an activity's rule, reached from MainActivity's
 * activity cards. AppsActivity picks the app to launch, BluetoothDevicesActivity picks, scans for
 * and pairs devices, and BluetoothDeviceProfilesActivity picks a device's profiles. Each test
 * builds the next screen from the intent the previous one started, so it gets the same extras. It
 * clicks through TestSupport's helpers, then checks what the views show and what the Activity_App
 * and Activity_Mapping rows hold, read back with query.
 */
package com.tools.netgel.blueway;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.tools.netgel.blueway.TestSupport.adapter;
import static com.tools.netgel.blueway.TestSupport.app;
import static com.tools.netgel.blueway.TestSupport.bluetoothOn;
import static com.tools.netgel.blueway.TestSupport.card;
import static com.tools.netgel.blueway.TestSupport.click;
import static com.tools.netgel.blueway.TestSupport.installApp;
import static com.tools.netgel.blueway.TestSupport.launch;
import static com.tools.netgel.blueway.TestSupport.pair;
import static com.tools.netgel.blueway.TestSupport.query;
import static com.tools.netgel.blueway.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoicesTest {

    /**
     * Returns the text of the TextView with the given id under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAppToLaunchIsChosenFromTheLaunchableApps() throws Exception {
        // Installed out of alphabetical order, so the list's sorting by label shows.
        installApp("org.example.zebra", "Zebra");
        installApp("org.example.atlas", "Atlas");
        MainActivity main = launch().get();
        View bicycle = card(main, "Bicycle");
        click(bicycle.findViewById(R.id.appTextView));
        Intent open = shadowOf(main).getNextStartedActivity();
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, open).setup().get();

        ListView list = apps.findViewById(R.id.bluetoothPairedDeviceListView);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Three rows: the two installed apps plus BlueWay itself, ordered by label.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Atlas", text(row(list, 0), R.id.textviewAppName));
        assertEquals("BlueWay", text(row(list, 1), R.id.textviewAppName));
        assertEquals("Zebra", text(row(list, 2), R.id.textviewAppName));

        // The first tap on Zebra stores it for activity 1 (Bicycle) and colours its label dark
        // blue. The second tap deletes the row, so query returns null.
        click(row(list, 2).findViewById(R.id.linearLayout));
        assertEquals("Zebra configured", ShadowToast.getTextOfLatestToast());
        assertEquals("org.example.zebra", query("SELECT Activity_App_Package_Name FROM Activity_App WHERE Activity_App_Activity_Id = 1"));
        assertEquals(apps.getResources().getColor(R.color.dark_blue), ((TextView) row(list, 2).findViewById(R.id.textviewAppName)).getCurrentTextColor());
        click(row(list, 2).findViewById(R.id.linearLayout));
        assertEquals("Zebra unconfigured", ShadowToast.getTextOfLatestToast());
        assertNull(query("SELECT Activity_App_Package_Name FROM Activity_App WHERE Activity_App_Activity_Id = 1"));
        // Atlas is left configured, and the Bicycle card shows it after returning.
        click(row(list, 0).findViewById(R.id.linearLayout));

        click(apps.findViewById(R.id.backImageView));
        assertTrue(apps.isFinishing());
        assertEquals("Atlas", text(bicycle, R.id.appTextView));
        assertEquals(View.VISIBLE, bicycle.findViewById(R.id.appRunTextView).getVisibility());
        // The Still card was never touched and still shows the empty text.
        assertEquals("No apps", text(card(main, "Still"), R.id.appTextView));
    }

    @Test
    public void theBluetoothDevicesAreChosenFromThePairedOnes() throws Exception {
        bluetoothOn();
        BluetoothDevice car = pair("00:00:00:00:00:01", "Car", BluetoothProfile.A2DP);
        BluetoothDevice watch = pair("00:00:00:00:00:02", "Watch", BluetoothProfile.HEALTH);
        BluetoothDevice phones = pair("00:00:00:00:00:03", "Headphones", BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        // A mapping for an address that is not among the paired devices.
        helper.addBluetoothDeviceSettings(0, new DeviceEntry(0, "Gone", "00:00:00:00:00:09", true, false, false, true));
        MainActivity main = launch().get();
        View vehicle = card(main, "Vehicle");
        click(vehicle.findViewById(R.id.bluetoothImageView));
        click(vehicle.findViewById(R.id.deviceConnectedTextView));
        BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Opening the screen removed the mapping for the address that is no longer paired.
        assertNull(query("SELECT * FROM Activity_Mapping WHERE Activity_Mapping_Paired_Device_Address = '00:00:00:00:00:09'"));
        // discovery waits for the answer on the location permission it needs
        ShadowActivity.PermissionsRequest asked = shadowOf(devices).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertFalse(adapter().isDiscovering());
        // Only the granted answer starts discovery; before it the adapter was not discovering.
        devices.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter().isDiscovering());
        ListView paired = devices.findViewById(R.id.bluetoothPairedDeviceListView);
        assertEquals(3, paired.getAdapter().getCount());
        // Row order is not assumed, so each device's row is found by matching the adapter's item.
        int carRow = -1, watchRow = -1, phonesRow = -1;
        for (int i = 0; i < 3; i++) {
            BluetoothDevice device = (BluetoothDevice) paired.getAdapter().getItem(i);
            if (device.equals(car)) carRow = i;
            if (device.equals(watch)) watchRow = i;
            if (device.equals(phones)) phonesRow = i;
            assertEquals("Paired", text(row(paired, i), R.id.textviewPairDeviceAddress));
        }

        // one profile: selected with it
        click(row(paired, carRow).findViewById(R.id.linearLayoutBluetooth));
        assertEquals("Configured", text(row(paired, carRow), R.id.textviewPairDeviceAddress));
        assertEquals("Configured", ShadowToast.getTextOfLatestToast());
        String car0 = "FROM Activity_Mapping WHERE Activity_Mapping_Activity_Id = 0 AND Activity_Mapping_Paired_Device_Address = '00:00:00:00:00:01'";
        assertEquals("1", query("SELECT Activity_Mapping_Connected " + car0));
        assertEquals("1", query("SELECT Activity_Mapping_A2DP " + car0));
        // Unselecting keeps the row but zeroes its flags: query returns "0", not null.
        click(row(paired, carRow).findViewById(R.id.linearLayoutBluetooth));
        assertEquals("Paired", text(row(paired, carRow), R.id.textviewPairDeviceAddress));
        assertEquals("Unconfigured", ShadowToast.getTextOfLatestToast());
        assertEquals("0", query("SELECT Activity_Mapping_Connected " + car0));
        assertEquals("0", query("SELECT Activity_Mapping_A2DP " + car0));

        // health alone: the entry carries health, as the DB does
        click(row(paired, watchRow).findViewById(R.id.linearLayoutBluetooth));
        assertEquals("1", query("SELECT Activity_Mapping_HEALTH FROM Activity_Mapping WHERE Activity_Mapping_Paired_Device_Address = '00:00:00:00:00:02'"));
        assertEquals("0", query("SELECT Activity_Mapping_HEADSET FROM Activity_Mapping WHERE Activity_Mapping_Paired_Device_Address = '00:00:00:00:00:02'"));
        // The screen's in-memory activity carries the same flags as the stored row.
        DeviceEntry watchEntry = devices.recognizedActivity.getBluetoothDevicesSettings().get("00:00:00:00:00:02");
        assertTrue(watchEntry.isHealthProfileConnected());
        assertFalse(watchEntry.isHeadsetProfileConnected());

        // two profiles: the profiles screen opens
        click(row(paired, phonesRow).findViewById(R.id.linearLayoutBluetooth));
        Intent profiles = shadowOf(devices).getNextStartedActivity();
        assertEquals(BluetoothDeviceProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // The profiles travel as string codes, A2DP then HEADSET, in the order the device was
        // paired with them.
        assertEquals(Arrays.asList("2", "1"), profiles.getStringArrayListExtra("bluetoothProfile"));

        // scan: found devices that aren't paired are listed, and a tap pairs one
        BluetoothDevice speaker = adapter().getRemoteDevice("00:00:00:00:00:04");
        shadowOf(speaker).setName("Speaker");
        shadowOf(speaker).setCreatedBond(true);
        // Car is already paired, so only Speaker shows among the found devices.
        for (BluetoothDevice found : new BluetoothDevice[]{speaker, car}) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            ShadowLooper.idleMainLooper();
        }
        ListView available = devices.findViewById(R.id.bluetoothAvailableDeviceListView);
        assertEquals(1, available.getAdapter().getCount());
        assertEquals("Speaker", text(row(available, 0), R.id.textviewBluetoothDeviceName));
        // The shadow's created-bond setting makes the bond request succeed, so the device ends up
        // bonded while its row shows "Pairing…".
        click(row(available, 0).findViewById(R.id.linearLayoutBluetooth));
        assertEquals("Pairing…", text(row(available, 0), R.id.textviewPairDeviceAddress));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());

        // Back: the card lists the selected paired devices
        click(devices.findViewById(R.id.backImageView));
        // The card lists the selected devices' names one per line. Car was unselected, and
        // Headphones is expected in the list as well.
        assertEquals("Watch\nHeadphones", text(vehicle, R.id.deviceConnectedTextView));

        // the power icon turns Bluetooth off, then asks to turn it on
        click(vehicle.findViewById(R.id.deviceConnectedTextView));
        devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The first click turns Bluetooth off and hides the list layout; the second asks the user
        // to enable it, for a result.
        click(devices.findViewById(R.id.enableBluetoothImageView));
        assertFalse(adapter().isEnabled());
        assertEquals(View.GONE, devices.findViewById(R.id.linearLayout).getVisibility());
        click(devices.findViewById(R.id.enableBluetoothImageView));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(devices).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aDevicesProfilesAreChosenOneByOne() throws Exception {
        bluetoothOn();
        // Paired with three profiles, so its settings icon leads to the profile screen.
        BluetoothDevice phones = pair("00:00:00:00:00:05", "Headphones", BluetoothProfile.A2DP, BluetoothProfile.HEADSET, BluetoothProfile.HEALTH);
        MainActivity main = launch().get();
        View still = card(main, "Still");
        // The Still card belongs to activity 3, which the where clause below queries.
        click(still.findViewById(R.id.deviceConnectedTextView));
        BluetoothDevicesActivity devices = Robolectric.buildActivity(BluetoothDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView paired = devices.findViewById(R.id.bluetoothPairedDeviceListView);
        click(row(paired, 0).findViewById(R.id.imageViewSettings));
        Intent open = shadowOf(devices).getNextStartedActivity();
        assertEquals(new ArrayList<>(Arrays.asList("2", "1", "3")), open.getStringArrayListExtra("bluetoothProfile"));
        BluetoothDeviceProfilesActivity profiles = Robolectric.buildActivity(BluetoothDeviceProfilesActivity.class, open).setup().get();

        assertEquals("Headphones", text(profiles.getWindow().getDecorView(), R.id.textViewApp));
        ListView list = profiles.findViewById(R.id.bluetoothDeviceProfilesListView);
        String[] names = {"Media audio", "Call audio", "Health"};
        String[] columns = {"Activity_Mapping_A2DP", "Activity_Mapping_HEADSET", "Activity_Mapping_HEALTH"};
        String where = " FROM Activity_Mapping WHERE Activity_Mapping_Activity_Id = 3 AND Activity_Mapping_Paired_Device_Address = '00:00:00:00:00:05'";
        // The profile rows follow the codes' order. Every box starts unchecked, and the headset
        // box is skipped so its column stays "0".
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(list, i), R.id.textviewProfileName));
            CheckBox box = row(list, i).findViewById(R.id.checkBoxProfile);
            assertFalse(box.isChecked());
            if (i == 1) continue;
            click(box);
            assertEquals("1", query("SELECT " + columns[i] + where));
        }
        assertEquals("0", query("SELECT Activity_Mapping_HEADSET" + where));

        // Going back updates the device screen's in-memory entry to match the stored row.
        click(profiles.findViewById(R.id.backImageView));
        DeviceEntry entry = devices.recognizedActivity.getBluetoothDevicesSettings().get("00:00:00:00:00:05");
        assertTrue(entry.isA2dpProfileConnected());
        assertFalse(entry.isHeadsetProfileConnected());
        assertTrue(entry.isHealthProfileConnected());

        // reopened, the boxes show what is stored; unpair removes the bond
        profiles = Robolectric.buildActivity(BluetoothDeviceProfilesActivity.class, open).setup().get();
        // Unpairing finishes the screen and removes the device's bond.
        click(profiles.findViewById(R.id.bluetoothUnpairDeviceTextView));
        assertTrue(profiles.isFinishing());
        assertEquals(BluetoothDevice.BOND_NONE, phones.getBondState());
    }
}
