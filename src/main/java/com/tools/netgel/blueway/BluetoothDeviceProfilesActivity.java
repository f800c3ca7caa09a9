/*
 * Shows the stored profile settings of one Bluetooth device and lets the user toggle them or
 * unpair the device. onCreate takes three things from the launching intent: a DeviceEntry, a list
 * of profile ids as strings and the BluetoothDevice. It hands the ids to ProfilesAdapter, which
 * maps each id onto an icon, a title, a description and a checkbox bound to that DeviceEntry.
 * Checkbox clicks update the in-memory DeviceEntry and also write through the database helper. The
 * back button then broadcasts the edited entry so the device list can refresh.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceProfilesActivity extends BlueWayBaseActivity {

    /**
     * Stays null when the intent has no extras, so every use below checks it first.
     */
    private BluetoothDevice device;
    /**
     * Shared by the adapter rows and the back-button broadcast; checkbox clicks change this same
     * object in place, so the broadcast carries the user's edits.
     */
    private DeviceEntry deviceSettings;

    /**
     * removeBond is a hidden BluetoothDevice method, so it is looked up and invoked by reflection;
     * any failure, such as the method not being found, is printed and swallowed, so the caller
     * goes on and closes the screen either way.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_profiles);

        //set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        applyLanguage(languageTag);

        //get registered bluetooth profiles
        Intent intent = getIntent();
        this.deviceSettings = (DeviceEntry) intent.getSerializableExtra("bluetoothDeviceSettings");
        // Each entry is later parsed with Integer.valueOf in getView, so it must be the decimal
        // form of a BluetoothProfile constant.
        ArrayList<String> profiles = intent.getStringArrayListExtra("bluetoothProfile");

        // The device is read through the extras Bundle only when extras exist; otherwise it stays
        // null and the name label keeps its layout text.
        if (getIntent().getExtras() != null)
            this.device = getIntent().getExtras().getParcelable("bluetoothDevice");

        //back
        ImageView imageViewBack = findViewById(R.id.backImageView);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //send broadcast to Devices Activity
                Intent intent = new Intent();
                // The broadcast is sent before finish so the devices screen receives the entry
                // with any checkbox changes made here.
                intent.setAction(BluetoothDevicesActivity.ACTION_REFRESH_BLUETOOTH_DEVICES);
                intent.putExtra("bluetoothDeviceSettings", deviceSettings);
                sendBroadcast(intent);

                finish();
            }
        });

        //bluetooth device unpair
        TextView textViewUnpairDevice = findViewById(R.id.bluetoothUnpairDeviceTextView);
        textViewUnpairDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With no device there is nothing to unpair, but the screen still closes.
                if (device != null) {
                    unpairDevice(device);
                }
                finish();
            }
        });


        TextView textViewDeviceName = findViewById(R.id.textViewApp);
        if (device != null) {
            textViewDeviceName.setText(device.getName());
        }

        ListView listViewProfiles = findViewById(R.id.bluetoothDeviceProfilesListView);
        // Removes both the divider drawable and its height so the rows sit flush.
        listViewProfiles.setDivider(null);
        listViewProfiles.setDividerHeight(0);
        ProfilesAdapter adapter = new ProfilesAdapter(this, R.layout.bluetooth_device_profile_item, profiles); //adapter for the device profiles
        listViewProfiles.setAdapter(adapter);
    }

    /**
     * Copies the given ids into its own list at construction, so later changes to the caller's
     * list do not change the rows shown.
     */
    private class ProfilesAdapter extends BaseAdapter {
        private Context context;
        private int layoutResource;
        private List<String> profiles;

        ProfilesAdapter(Context context, int layoutResource, ArrayList<String> profile_ids) {

            this.context = context;
            this.layoutResource = layoutResource;
            profiles = new ArrayList<>();
            profiles.addAll(profile_ids);
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public String getItem(int position) {
            return profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // View-holder pattern: a fresh row is inflated once and its child views are cached in
            // the tag; a recycled row reuses that cache instead of calling findViewById again.
            View view = convertView;
            ViewHolder holder = null;
            if (view == null) {
                LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
                view = layoutInflater.inflate(layoutResource, parent, false);
                holder = new ViewHolder();

                holder.icon = view.findViewById(R.id.imageViewProfile);
                holder.title = view.findViewById(R.id.textviewProfileName);
                holder.description = view.findViewById(R.id.textviewProfileDescription);
                holder.checkBox = view.findViewById(R.id.checkBoxProfile);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // For example the string "2" parses to BluetoothProfile.A2DP and selects the
            // media-audio icon, text and checkbox state.
            Integer profileType = Integer.valueOf(getItem(position));
            switch (profileType) {
                case BluetoothProfile.HEADSET:
                    holder.icon.setImageResource(R.drawable.headset);
                    holder.title.setText(getResources().getString(R.string.call_audio));
                    holder.description.setText(getResources().getString(R.string.call_audio_details));
                    // The checkbox shows the saved setting from deviceSettings, not the live
                    // connection state of the device.
                    holder.checkBox.setChecked(deviceSettings.isHeadsetProfileConnected());
                    break;

                case BluetoothProfile.A2DP:
                    holder.icon.setImageResource(R.drawable.a2dp);
                    holder.title.setText(getResources().getString(R.string.media_audio));
                    holder.description.setText(getResources().getString(R.string.media_audio_details));
                    holder.checkBox.setChecked(deviceSettings.isA2dpProfileConnected());
                    break;

                case BluetoothProfile.HEALTH:
                    holder.icon.setImageResource(R.drawable.health);
                    holder.title.setText(getResources().getString(R.string.health));
                    holder.description.setText(getResources().getString(R.string.health_details));
                    holder.checkBox.setChecked(deviceSettings.isHealthProfileConnected());
                    break;
            }

            // A final copy is needed because holder is assigned in two branches and cannot be
            // captured by the anonymous listener.
            final ViewHolder holderRef = holder;
            // The listener is set again on every getView call, so a recycled checkbox always
            // writes to the profile of the row it now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (profileType) {
                        case BluetoothProfile.HEADSET: //profile headset
                            // isChecked already reflects the toggle this click caused, so the new
                            // value is stored in memory and then persisted.
                            deviceSettings.setHeadsetProfileConnected(holderRef.checkBox.isChecked());
                            // The database row is keyed by the entry's activity id and device
                            // address, matching the in-memory update above.
                            helper.setHeadsetProfileConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(), holderRef.checkBox.isChecked());
                            break;

                        case BluetoothProfile.A2DP: //profile audio
                            deviceSettings.setA2dpProfileConnected(holderRef.checkBox.isChecked());
                            helper.setA2dpProfileConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(), holderRef.checkBox.isChecked());
                            break;

                        case BluetoothProfile.HEALTH: //health
                            deviceSettings.setHealthProfileConnected(holderRef.checkBox.isChecked());
                            helper.setHealthProfileConnected(deviceSettings.getActivityId(), deviceSettings.getAddress(), holderRef.checkBox.isChecked());
                            break;
                    }
                }
            });

            return view;
        }

        /**
         * Cached child views of one row, stored as that row's tag.
         */
        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView description;
            CheckBox checkBox;
        }
    }

}
