/*
 * Lists the phone's bonded Bluetooth devices and the devices found by discovery in two lists, lets
 * the user pair a found device, and toggles per-device "configured" and per-profile flags inside
 * the SettingsState received in the launching intent, writing each change through helper as well.
 * onCreate reads that state, builds both adapters, registers two receivers and then either shows
 * the powered-off screen or calls showPoweredOn, which reconciles stored entries against the
 * bonded set, refills the lists and starts discovery. The system receiver then reacts to power
 * changes, found devices, discovery end and bond changes, while SettingsUpdateReceiver copies flag
 * updates sent by other screens into the same state. The activity's device lists are the source
 * data: each adapter keeps its own copy, so every refresh clears the adapter, re-adds the list and
 * notifies it.
 */
package com.tools.netgel.blueway;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class BluetoothDevicesActivity extends BlueWayBaseActivity {

    /**
     * Action string used both to filter SettingsUpdateReceiver and as the action other screens
     * must broadcast to push a device's updated flags back here.
     */
    public static String ACTION_REFRESH_BLUETOOTH_DEVICES = "com.tools.netgel.blueway.ACTION_REFRESH_BLUETOOTH_DEVICES";

    private ImageView enableBluetoothImageView;
    private TextView enableBluetoothText;
    private TextView searchTextView;
    private ProgressBar progressBar;
    private LinearLayout deviceListLayout;
    /**
     * Adapters copy the lists they are given, so pairedDevices and availableDevices must be
     * re-added to them after every change.
     */
    private DeviceListAdapter pairedAdapter;
    private DeviceListAdapter availableAdapter;
    private ArrayList<BluetoothDevice> pairedDevices;
    private ArrayList<BluetoothDevice> availableDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice selectedDevice;
    private BroadcastReceiver settingsReceiver;

    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult only handles results
     * carrying this code.
     */
    private int requestEnableCode = 99;
    /**
     * State passed in as the "activityRecognized" extra; its getBluetoothDevicesSettings() map,
     * keyed by device address, is read and changed by the adapter, the receivers and
     * showPoweredOn, and the whole object is sent back on the back button.
     */
    public SettingsState recognizedActivity;

    /**
     * Applies connection flags sent by another screen to the matching entry in recognizedActivity,
     * so rows drawn afterwards show the new state.
     */
    private class SettingsUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();

                if (action != null) {

                    if (action.equals(ACTION_REFRESH_BLUETOOTH_DEVICES)) {

                        // The sender must put a DeviceEntry under "bluetoothDeviceSettings"; its
                        // address selects which stored entry gets updated.
                        DeviceEntry settings = (DeviceEntry) intent.getSerializableExtra("bluetoothDeviceSettings");

                        // If the address has no entry in the map, get returns null, the call
                        // throws and the catch below swallows it, so no flag is updated.
                        recognizedActivity.getBluetoothDevicesSettings().get(settings.getAddress()).setA2dpProfileConnected(settings.isA2dpProfileConnected());
                        recognizedActivity.getBluetoothDevicesSettings().get(settings.getAddress()).setHeadsetProfileConnected(settings.isHeadsetProfileConnected());
                        recognizedActivity.getBluetoothDevicesSettings().get(settings.getAddress()).setHealthProfileConnected(settings.isHealthProfileConnected());
                        recognizedActivity.getBluetoothDevicesSettings().get(settings.getAddress()).setDeviceConnected(settings.isDeviceConnected());
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the four system actions registered at the end of onCreate; any exception is printed
     * and the broadcast is otherwise ignored.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                final String action = intent.getAction();

                if (action != null) {
                    switch (action) {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // Defaults to ERROR, so a missing extra matches neither case below;
                            // intermediate states such as turning on or turning off are ignored as
                            // well.
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);

                            switch (state) {
                                case BluetoothAdapter.STATE_OFF:
                                    showPoweredOff();
                                    break;

                                case BluetoothAdapter.STATE_ON:
                                    showPoweredOn();
                                    // Runs only after showPoweredOn has rebuilt the lists and
                                    // restarted discovery.
                                    findBluetoothProfiles();
                                    break;
                            }

                            break;

                        case BluetoothDevice.ACTION_FOUND:

                            // A device is added only if its address is in neither list, so a
                            // bonded device seen again by discovery stays only in the paired list
                            // and repeated ACTION_FOUND broadcasts for one device add it once.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                            Boolean isPaired = false;
                            Boolean isAvailable = false;

                            for (BluetoothDevice availableDevice : availableDevices) {
                                if (availableDevice.getAddress().equals(device.getAddress())) {
                                    isAvailable = true;
                                    break;
                                }
                            }

                            for (BluetoothDevice pairedDevice : pairedDevices) {
                                if (pairedDevice.getAddress().equals(device.getAddress())) {
                                    isPaired = true;
                                    break;
                                }
                            }

                            if (!isPaired && !isAvailable) {
                                availableDevices.add(device);
                            }

                            // The adapter holds its own copy, so the whole list is re-added rather
                            // than just the new device.
                            availableAdapter.clearDevices();
                            availableAdapter.addDevices(availableDevices);
                            availableAdapter.notifyDataSetChanged();
                            break;

                        case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                            // Arrives both when discovery ends on its own and after
                            // cancelDiscovery, so the button always returns to its scan label.
                            progressBar.setVisibility(View.INVISIBLE);
                            searchTextView.setText(getResources().getString(R.string.scan));
                            break;

                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                            final int currentBondState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_BOND_STATE,
                                    BluetoothDevice.ERROR
                            );

                            final int previousBondState = intent.getIntExtra(
                                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                    BluetoothDevice.ERROR
                            );

                            // Only the BONDING to BONDED transition counts as a new pairing and
                            // BONDED to NONE as an unpairing; any other transition, for example a
                            // pairing that goes back from BONDING to NONE, leaves the lists
                            // untouched.
                            if (currentBondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {

                                // The paired list is rebuilt from the adapter's bonded set and the
                                // available list is emptied, because the newly bonded device must
                                // move out of it; restarting discovery then refills the available
                                // list.
                                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

                                pairedAdapter.clearDevices();
                                availableAdapter.clearDevices();

                                pairedDevices.clear();
                                availableDevices.clear();

                                pairedDevices.addAll(devices);

                                pairedAdapter.addDevices(pairedDevices);
                                pairedAdapter.notifyDataSetChanged();

                                availableAdapter.addDevices(availableDevices);
                                availableAdapter.notifyDataSetChanged();

                                startDiscoveryWhenPermitted();

                                progressBar.setVisibility(View.VISIBLE);
                                searchTextView.setText(getResources().getString(R.string.stop));

                                findBluetoothProfiles();
                                showToast(getResources().getString(R.string.paired));
                            }
                            else {
                                if (currentBondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {

                                    Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

                                    pairedAdapter.clearDevices();
                                    availableAdapter.clearDevices();

                                    pairedDevices.clear();
                                    availableDevices.clear();

                                    pairedDevices.addAll(devices);

                                    pairedAdapter.addDevices(pairedDevices);
                                    pairedAdapter.notifyDataSetChanged();

                                    availableAdapter.addDevices(availableDevices);
                                    availableAdapter.notifyDataSetChanged();

                                    startDiscoveryWhenPermitted();

                                    progressBar.setVisibility(View.VISIBLE);
                                    searchTextView.setText(getResources().getString(R.string.stop));
                                    showToast(getResources().getString(R.string.unpaired));

                                    // Besides refreshing the lists, the unpaired device's stored
                                    // entry is dropped from the map and deleted through helper,
                                    // keyed by the address in the broadcast.
                                    BluetoothDevice unpaired = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                    recognizedActivity.getBluetoothDevicesSettings().remove(unpaired.getAddress());
                                    helper.deleteBluetoothDeviceSettings(recognizedActivity.getActivityId(), unpaired.getAddress());
                                }
                            }

                            break;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * One adapter class serves both lists: with paired true a row click toggles the device's
     * configured state and the settings button opens the profile screen; with paired false a click
     * starts pairing and the settings button is hidden.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private int layoutResId;
        private boolean paired;
        private ArrayList<BluetoothDevice> devices;

        private class ViewHolder {
            LinearLayout container;
            TextView nameView;
            TextView addressView;
            ImageView settingsButton;
        }

        DeviceListAdapter(Context context, int layoutResId, ArrayList<BluetoothDevice> devices, boolean paired) {
            this.context = context;
            this.layoutResId = layoutResId;
            // Copies the given list, so later changes to the activity's list are not seen until
            // clearDevices and addDevices are called.
            this.devices = new ArrayList<>();
            this.devices.addAll(devices);
            this.paired = paired;
        }

        // createBond is not reachable through the public API, so it is invoked reflectively
        private void pairDevice(BluetoothDevice device) {
            try {
                Method method = device.getClass().getMethod("createBond", (Class[]) null);
                method.invoke(device, (Object[]) null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        void clearDevices() {
            devices.clear();
        }

        void addDevices(ArrayList<BluetoothDevice> devices) {
            this.devices.addAll(devices);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list has no stable item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
                holder.container = convertView.findViewById(R.id.linearLayoutBluetooth);
                holder.nameView = convertView.findViewById(R.id.textviewBluetoothDeviceName);
                holder.addressView = convertView.findViewById(R.id.textviewPairDeviceAddress);
                holder.settingsButton = convertView.findViewById(R.id.imageViewSettings);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            BluetoothDevice device = getItem(position);
            DeviceEntry storedDevice = null;

            // Drawing a paired row guarantees a map entry for its address: on first sight a
            // default entry with all four flags false is put in the map and stored through helper.
            // Rows of the available list keep storedDevice null.
            if (paired) {
                storedDevice = new DeviceEntry(recognizedActivity.getActivityId(), device.getName(), device.getAddress(), false, false, false, false);

                if (recognizedActivity.getBluetoothDevicesSettings().containsKey(device.getAddress())) {
                    storedDevice = recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress());
                }
                else {
                    recognizedActivity.getBluetoothDevicesSettings().put(device.getAddress(), storedDevice);
                    helper.addBluetoothDeviceSettings(recognizedActivity.getActivityId(), storedDevice);
                }
            }

            // Both fonts are loaded on every getView call; the click listener below uses them to
            // restyle the row without redrawing the list.
            Typeface typefaceRegular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
            Typeface typefaceMedium = ResourcesCompat.getFont(context, R.font.google_sans_medium);

            // finalDevice is either the object already in the map or the one just put there, so
            // flag changes made through the map are visible to this listener on the next click.
            final DeviceEntry finalDevice = storedDevice;
            final ViewHolder capturedHolder = holder;

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Not yet configured: the profiles the device appears under in the inherited
                    // address collections are gathered in the order A2DP, HEADSET, HEALTH. With
                    // exactly one, that profile's flag is set here; with several, the profile
                    // screen is opened for the user to choose; with none, only the device flag is
                    // set.
                    if (paired) {
                        if (finalDevice != null) {
                            if (!finalDevice.isDeviceConnected()) {
                                ArrayList<String> profiles = new ArrayList<>();

                                if (connectedAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.A2DP));
                                }

                                if (headsetAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.HEADSET));
                                }

                                if (healthAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.HEALTH));
                                }

                                if (profiles.size() == 1) {

                                    if (profiles.contains(String.valueOf(BluetoothProfile.A2DP)))  {
                                        // The map lookup cannot return null here because getView
                                        // put an entry for every paired address before this
                                        // listener was attached.
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setA2dpProfileConnected(true);
                                        helper.setA2dpProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), true);
                                    }

                                    if (profiles.contains(String.valueOf(BluetoothProfile.HEADSET)))  {
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setHeadsetProfileConnected(true);
                                        helper.setHeadsetProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), true);
                                    }

                                    if (profiles.contains(String.valueOf(BluetoothProfile.HEALTH)))  {
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setHealthProfileConnected(true);
                                        helper.setHealthProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), true);
                                    }
                                }

                                // The device flag is set in every case, including when several
                                // profiles send the user on to the profile screen.
                                recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setDeviceConnected(true);
                                helper.setDeviceConnected(recognizedActivity.getActivityId(), device.getAddress(), true);

                                if (profiles.size() > 1) {
                                    final Intent intent = new Intent(view.getContext(), BluetoothDeviceProfilesActivity.class);

                                    intent.putExtra("activityRecognized", recognizedActivity);
                                    intent.putExtra("bluetoothDeviceSettings", finalDevice);
                                    intent.putStringArrayListExtra("bluetoothProfile", profiles);
                                    intent.putExtra("bluetoothDevice", device);

                                    startActivity(intent);
                                }

                                // The row is restyled in place rather than through
                                // notifyDataSetChanged; the next getView call gives the same
                                // result from the entry's flags.
                                capturedHolder.nameView.setTextColor(getResources().getColor(R.color.dark_blue));
                                capturedHolder.nameView.setTypeface(typefaceMedium, Typeface.BOLD);
                                capturedHolder.addressView.setText(getResources().getString(R.string.configured));
                                showToast(getResources().getString(R.string.configured));
                            }
                            else {

                                // Already configured: the same profile list is rebuilt, but a
                                // profile flag is cleared only when exactly one profile applies.
                                // With several profiles their flags are left as they are and only
                                // the device flag is cleared.
                                ArrayList<String> profiles = new ArrayList<>();

                                if (connectedAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.A2DP));
                                }

                                if (headsetAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.HEADSET));
                                }

                                if (healthAddresses.contains(device.getAddress())) {
                                    profiles.add(String.valueOf(BluetoothProfile.HEALTH));
                                }

                                if (profiles.size() == 1) {

                                    if (profiles.contains(String.valueOf(BluetoothProfile.A2DP)))  {
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setA2dpProfileConnected(false);
                                        helper.setA2dpProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), false);
                                    }

                                    if (profiles.contains(String.valueOf(BluetoothProfile.HEADSET)))  {
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setHeadsetProfileConnected(false);
                                        helper.setHeadsetProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), false);
                                    }

                                    if (profiles.contains(String.valueOf(BluetoothProfile.HEALTH)))  {
                                        recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setHealthProfileConnected(false);
                                        helper.setHealthProfileConnected(recognizedActivity.getActivityId(), device.getAddress(), false);
                                    }
                                }

                                recognizedActivity.getBluetoothDevicesSettings().get(device.getAddress()).setDeviceConnected(false);
                                helper.setDeviceConnected(recognizedActivity.getActivityId(), device.getAddress(), false);

                                capturedHolder.nameView.setTextColor(getResources().getColor(R.color.dark_grey));
                                capturedHolder.nameView.setTypeface(typefaceRegular, Typeface.NORMAL);
                                capturedHolder.addressView.setText(getResources().getString(R.string.paired));
                                showToast(getResources().getString(R.string.unconfigured));
                            }
                        }
                    }
                    else {
                        // Starts bonding only; the row moves to the paired list when the receiver
                        // sees the BONDING to BONDED broadcast.
                        pairDevice(device);
                        capturedHolder.addressView.setVisibility(View.VISIBLE);
                        capturedHolder.addressView.setText(getResources().getString(R.string.pairing));
                    }
                }
            });

            // Devices without a name fall back to showing their address.
            holder.nameView.setText(device.getName());

            if (device.getName() == null) {
                holder.nameView.setText(device.getAddress());
            }

            // Opens the profile screen for any number of profiles, including none; finalDevice is
            // null only on available-list rows, where this button is hidden.
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedDevice = device;

                    ArrayList<String> intentProfiles = new ArrayList<>();

                    if (connectedAddresses.contains(device.getAddress())) {
                        intentProfiles.add(String.valueOf(BluetoothProfile.A2DP));
                    }

                    if (headsetAddresses.contains(device.getAddress())) {
                        intentProfiles.add(String.valueOf(BluetoothProfile.HEADSET));
                    }

                    if (healthAddresses.contains(device.getAddress())) {
                        intentProfiles.add(String.valueOf(BluetoothProfile.HEALTH));
                    }

                    Intent intent = new Intent(view.getContext(), BluetoothDeviceProfilesActivity.class);

                    intent.putExtra("activityRecognized", recognizedActivity);
                    intent.putExtra("bluetoothDeviceSettings", finalDevice);
                    intent.putStringArrayListExtra("bluetoothProfile", intentProfiles);
                    intent.putExtra("bluetoothDevice", device);

                    startActivity(intent);
                }
            });

            // Both branches set the settings button's visibility and the address text, because a
            // recycled row may come from the other state.
            if (!paired) {
                holder.settingsButton.setVisibility(View.INVISIBLE);
                // A found device that is already bonding or bonded shows the pairing label;
                // otherwise the text is empty.
                holder.addressView.setText(device.getBondState() != BluetoothDevice.BOND_NONE ? getResources().getString(R.string.pairing) : "");
            }
            else {
                holder.addressView.setText(getResources().getString(R.string.paired));
                holder.settingsButton.setVisibility(View.VISIBLE);

                // Configured devices are drawn bold in dark blue with the configured label; others
                // stay regular grey and keep the paired label.
                if (finalDevice != null) {
                    if (finalDevice.isDeviceConnected()) {
                        holder.nameView.setTextColor(getResources().getColor(R.color.dark_blue));
                        holder.nameView.setTypeface(typefaceMedium, Typeface.BOLD);
                        holder.addressView.setText(getResources().getString(R.string.configured));
                    }
                    else {
                        holder.nameView.setTextColor(getResources().getColor(R.color.dark_grey));
                        holder.nameView.setTypeface(typefaceRegular, Typeface.NORMAL);
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Shows the device lists, removes stored entries for devices that are no longer bonded,
     * refills the paired list from the bonded set and restarts discovery; it reads
     * recognizedActivity and both adapters, so it must not run before onCreate has set them.
     */
    private void showPoweredOn() {

        enableBluetoothImageView.setImageResource(R.drawable.power_on);
        enableBluetoothText.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.VISIBLE);

        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        ArrayList<String> pairedAddresses = new ArrayList<>();

        for (BluetoothDevice pairedDevice : devices) {
            pairedAddresses.add(pairedDevice.getAddress());
        }

        // Entries are collected first and removed afterwards, because removing from the map while
        // looping over its values() would, for the usual java.util maps, throw
        // ConcurrentModificationException.
        ArrayList<DeviceEntry> entriesToRemove = new ArrayList<>();

        for (DeviceEntry entry : recognizedActivity.getBluetoothDevicesSettings().values()) {
            if (!pairedAddresses.contains(entry.getAddress())) {
                entriesToRemove.add(entry);
            }
        }

        for (DeviceEntry entry : entriesToRemove) {
            // Each stale entry is removed both from storage through helper and from the in-memory
            // map, keeping the two in step.
            helper.deleteBluetoothDeviceSettings(entry.getActivityId(), entry.getAddress());
            recognizedActivity.getBluetoothDevicesSettings().remove(entry.getAddress());
        }

        pairedAdapter.clearDevices();
        availableAdapter.clearDevices();

        // The available list is emptied and refilled only by the discovery started below.
        pairedDevices.clear();
        availableDevices.clear();

        pairedDevices.addAll(devices);

        pairedAdapter.addDevices(pairedDevices);
        pairedAdapter.notifyDataSetChanged();

        startDiscoveryWhenPermitted();

        progressBar.setVisibility(View.VISIBLE);
        searchTextView.setText(getResources().getString(R.string.stop));
    }

    /**
     * Only hides the lists and shows the enable prompt; the device lists keep their contents until
     * the next showPoweredOn.
     */
    private void showPoweredOff() {

        enableBluetoothImageView.setImageResource(R.drawable.power_off);
        enableBluetoothText.setVisibility(View.VISIBLE);
        deviceListLayout.setVisibility(View.GONE);
    }

    // on M and later discovery needs the location permission: it starts once that is answered
    private void startDiscoveryWhenPermitted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(BluetoothDevicesActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else {
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // discovery starts once the location permission it needs is answered
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == requestEnableCode) {
            // Any result other than a cancel is treated as Bluetooth being on.
            if (resultCode != RESULT_CANCELED) {
                showPoweredOn();
            }
        }
    }

    /**
     * The order matters: recognizedActivity, the adapter and both device lists must exist before
     * showPoweredOn runs near the end, and the system receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_devices);

        // setStatusBarColor exists only from Lollipop on, so the status bar is recoloured only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.dark_dark_blue));
        }

        applyLanguage(languageTag);

        settingsReceiver = new SettingsUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_BLUETOOTH_DEVICES);
        // Registered as not exported, so only broadcasts from this app reach the settings
        // receiver.
        ContextCompat.registerReceiver(this, settingsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        recognizedActivity = (SettingsState)this.getIntent().getSerializableExtra("activityRecognized");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        pairedDevices = new ArrayList<>();
        availableDevices = new ArrayList<>();

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dark_blue),
                PorterDuff.Mode.SRC_IN);

        ImageView backImageView = findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The updated state is broadcast back only while Bluetooth is marked enabled; the
                // screen closes either way.
                if (MainActivity.isBluetoothEnabled()) {
                    Intent intent = new Intent();
                    intent.setAction(ActivityFragment.refreshActivityAction);
                    intent.putExtra("activityRecognized", recognizedActivity);
                    sendBroadcast(intent);
                }

                finish();
            }
        });

        enableBluetoothImageView = findViewById(R.id.enableBluetoothImageView);
        enableBluetoothText = findViewById(R.id.textViewEnableBluetooth);
        deviceListLayout = findViewById(R.id.linearLayout);

        searchTextView = findViewById(R.id.textViewSearch);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles discovery: a new scan first empties the available list so results from
                // the previous scan disappear; stopping cancels discovery and restores the scan
                // label at once.
                if (!bluetoothAdapter.isDiscovering()) {
                    availableDevices.clear();

                    availableAdapter.clearDevices();
                    availableAdapter.notifyDataSetChanged();

                    startDiscoveryWhenPermitted();

                    progressBar.setVisibility(View.VISIBLE);
                    searchTextView.setText(getResources().getString(R.string.stop));
                }
                else {
                    bluetoothAdapter.cancelDiscovery();
                    progressBar.setVisibility(View.INVISIBLE);
                    searchTextView.setText(getResources().getString(R.string.scan));
                }
            }
        });

        ListView pairedListView = findViewById(R.id.bluetoothPairedDeviceListView);
        pairedListView.setDivider(null);
        pairedListView.setDividerHeight(0);
        pairedAdapter = new DeviceListAdapter(this, R.layout.bluetooth_device_item, pairedDevices, true);
        pairedListView.setAdapter(pairedAdapter);

        ListView availableListView = findViewById(R.id.bluetoothAvailableDeviceListView);
        availableListView.setDivider(null);
        availableListView.setDividerHeight(0);
        availableAdapter = new DeviceListAdapter(this, R.layout.bluetooth_device_item, availableDevices, false);
        availableListView.setAdapter(availableAdapter);

        // The first screen is chosen from MainActivity's enabled flag rather than from the adapter
        // itself.
        if (!MainActivity.isBluetoothEnabled()) {
            showPoweredOff();
        }
        else {
            showPoweredOn();
        }

        enableBluetoothImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the flag says off: with no adapter the screen closes; with the adapter off
                // the system enable dialog opens and its answer comes back in onActivityResult;
                // with the adapter already on nothing happens. When the flag says on, MainActivity
                // is told to switch off and the off screen is shown.
                if (!MainActivity.isBluetoothEnabled()) {
                    if (bluetoothAdapter == null) {
                        finish();
                        return;
                    }

                    if (!bluetoothAdapter.isEnabled()) {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(intent, requestEnableCode);
                    }
                }
                else {
                    MainActivity.setBluetoothEnabled(false, "Activity");
                    showPoweredOff();
                }
            }
        });

        // Registered only after the initial showPoweredOn, so these broadcasts are handled from
        // this point on.
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothDevice.ACTION_FOUND);
        stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        stateFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(bluetoothStateReceiver, stateFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(settingsReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any running discovery is cancelled whenever the activity leaves the foreground.
        bluetoothAdapter.cancelDiscovery();
    }
}
