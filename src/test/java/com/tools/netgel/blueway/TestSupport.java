/*
 * Static helpers shared by the Robolectric tests: they launch the app, click views, switch cards,
 * query Activity.db, fake installed apps and fake Bluetooth devices. Each helper that acts on
 * views idles the main looper afterwards, so posted work has run before a caller asserts. The
 * Bluetooth helpers share static state: bluetoothOn creates the A2DP and headset proxies and
 * clears the health list, and pair adds devices to those, so bluetoothOn must run first.
 */
package com.tools.netgel.blueway;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Opens the app the way the launcher does and reads Activity.db back.
final class TestSupport {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // an installed app holds the permissions its manifest asks for
    static void install() throws Exception {
        // Grants every permission the package's manifest requests, read back from its PackageInfo.
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Fails unless the launch intent resolves to MainActivity. peekNextStartedService leaves the
     * service intent queued, so tests can still take it with getNextStartedService. handleIntent
     * runs the service's work at once on the test thread, and idling afterwards delivers anything
     * it posted to the main thread.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        install();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Android then runs the service that the main screen started
        Intent service = shadowOf(app()).peekNextStartedService();
        Robolectric.buildIntentService(BlueWayService.class, service).create().handleIntent();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    // a launchable app on the phone
    static void installApp(String packageName, String label) {
        // For package "a.b" this installs a package labelled with the given label and registers
        // "a.b.Main" with a MAIN/LAUNCHER filter, so queries for launchable apps find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    static View card(MainActivity main, String tab) {
        // Fragments are looked up by the tab's tag; idling lets the tab switch attach the fragment
        // before its view is read.
        main.<android.widget.TabHost>findViewById(R.id.tabHost).setCurrentTabByTag(tab);
        ShadowLooper.idleMainLooper();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tab);
        return fragment.getView();
    }

    // the first column of the first row, or null when there is none
    static String query(String sql) {
        // Opens a separate read-only connection for each call and closes it afterwards. The cursor
        // closes first through try-with-resources, then the database in finally. Values come back
        // as strings, so an integer column reads as "10", and an empty result gives null.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("Activity.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            db.close();
        }
    }

    // the row a list shows for a position, laid out as the screen draws it
    static View row(ListView list, int position) {
        // A ListView creates child views only during layout, so the list is measured and laid out
        // at 480×1600 first. Children are indexed from the first visible position: with the first
        // visible at 2, position 5 is child 3.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // Robolectric's A2DP and headset proxies; the health profile has none, so a plain one reports its devices
    static BluetoothA2dp a2dp;
    /**
     * Assigned by bluetoothOn; stays null until then.
     */
    static BluetoothHeadset headset;
    /**
     * Final and shared: the health proxy reads it on every call, so devices added later are seen
     * without replacing the proxy.
     */
    static final List<BluetoothDevice> healthDevices = new ArrayList<>();

    static void bluetoothOn() {
        // Each call makes new shadow proxies, dropping devices added before. The health proxy
        // answers any List-returning method with a copy of healthDevices, any int-returning method
        // with 0 (STATE_DISCONNECTED) and anything else with null.
        shadowOf(adapter()).setEnabled(true);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        healthDevices.clear();
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.HEALTH, (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) ->
                        method.getReturnType() == List.class ? new ArrayList<>(healthDevices) : method.getReturnType() == int.class ? 0 : null));
    }

    static BluetoothDevice pair(String address, String name, int... profiles) {
        // Merges the device into the adapter's current bonded set instead of replacing it, so
        // repeated calls build up the list. Each requested profile gets the device as
        // disconnected; the A2DP and headset steps need bluetoothOn to have created their proxies.
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
        for (int profile : profiles) {
            if (profile == BluetoothProfile.A2DP) shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
            if (profile == BluetoothProfile.HEADSET) shadowOf(headset).addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
            if (profile == BluetoothProfile.HEALTH) healthDevices.add(device);
        }
        return device;
    }

    static void click(View view) {
        // Idling after performClick runs whatever the click handler posted to the main looper
        // before the caller asserts.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
