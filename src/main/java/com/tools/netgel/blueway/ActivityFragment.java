/*
 * Shows and edits the settings of one recognized phone activity: whether the service is on, how
 * Bluetooth is handled, which app to start, and a probability threshold. onCreateView reads the
 * activity name from the fragment arguments and looks up its SettingsState in the hosting
 * MainActivity's activitiesRecognized map. It then binds the views and copies the status,
 * Bluetooth state and probability into fields. Click and seek-bar listeners change those fields,
 * redraw through updateActivityView, updateBluetoothView and updateProbabilityView, and store the
 * new value through BlueWayBaseActivity.helper. A RefreshReceiver, registered in onCreate and
 * unregistered in onDestroy, takes broadcasts that carry a newer SettingsState and redraws the
 * device list or the app section when the activity id matches.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.DetectedActivity;
import com.tools.netgel.blueway.BlueWayBaseActivity.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ActivityFragment extends Fragment {

    /**
     * Intent actions the receiver filters for. A sender must use these exact strings and put a
     * serializable SettingsState under the extra "activityRecognized", because onReceive casts
     * that extra.
     */
    static String refreshActivityAction = "com.tools.netgel.blueway.ACTION_REFRESH_ACTIVITY";
    static String refreshAppActivityAction = "com.tools.netgel.blueway.ACTION_REFRESH_APP_ACTIVITY";

    /**
     * Current on/off state shown by this screen. It is seeded in onCreateView from getStatus() !=
     * 0 and flipped by each tap on onOffImageView.
     */
    private boolean serviceEnabled;
    /**
     * Current Bluetooth handling mode. Each tap on bluetoothImageView advances it through a fixed
     * cycle of five ConnectionState values, and the result is stored through the helper.
     */
    private ConnectionState bluetoothState;
    /**
     * Threshold in percent, kept as seek-bar progress plus 30. It is changed on every seek-bar
     * step but stored only when the drag ends.
     */
    private Integer probability;
    /**
     * Settings of the activity this fragment shows. It stays null until onCreateView finds a
     * match. Broadcasts with the same activity id replace it, so listeners that read it at click
     * time always pass the latest settings on.
     */
    private SettingsState recognizedActivity = null;

    /**
     * View references are assigned only in onCreateView, and only when recognizedActivity was
     * found for the argument name.
     */
    private ImageView onOffImageView;
    private TextView onOffTextView;
    private ImageView bluetoothImageView;
    private TextView bluetoothTextView;
    private TextView bluetoothDetailsTextView;
    private TextView deviceConnectedTextView;
    private ImageView appImageView;
    private TextView appTextView;
    private TextView appRunTextView;
    private TextView probabilityTextView;
    private SeekBar probabilitySeekBar;
    private TextView activityTextView;
    /**
     * Held in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private RefreshReceiver refreshReceiver;


    /**
     * Receives the two refresh actions. For each one it redraws only the part of the screen that
     * the sending screen can change: the connected-device list for refreshActivityAction, and the
     * app name and icon for refreshAppActivityAction.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Fonts are loaded once per broadcast and captured by the runnables below.
                final Typeface googleSansRegular = ResourcesCompat.getFont(context, R.font.google_sans_regular);
                final Typeface googleSansMedium = ResourcesCompat.getFont(context, R.font.google_sans_medium);
                if (refreshActivityAction.equals(intent.getAction())) {
                    // A new SettingsState for some activity. It may belong to a different activity
                    // than the one this fragment shows.
                    final SettingsState settings = (SettingsState) intent.getSerializableExtra("activityRecognized");
                    // Views are only touched through the hosting activity's UI thread. When the
                    // fragment is not attached, the update is skipped entirely.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // refresh only if it is the same activity
                                if (recognizedActivity.getActivityId().equals(settings.getActivityId())) {
                                    recognizedActivity = settings;
                                    StringBuilder deviceText = new StringBuilder();
                                    if (recognizedActivity.getBluetoothDevicesSettings() != null) {
                                        // The names shown must be both flagged connected in the
                                        // settings and still bonded to the default adapter. For
                                        // example, with A (connected, bonded), B (connected, no
                                        // longer bonded) and C (bonded, not connected), only "A"
                                        // is listed.
                                        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                                        ArrayList<String> deviceAddress = new ArrayList<String>();
                                        for (BluetoothDevice blueDev : pairedDevices)
                                            deviceAddress.add(blueDev.getAddress());
                                        // j counts the names already written, so a newline goes
                                        // between names but never before the first one. Two
                                        // matches give "A\nB".
                                        int j = 0;
                                        for (DeviceEntry deviceEntry : recognizedActivity.getBluetoothDevicesSettings().values())
                                            if (deviceEntry.isDeviceConnected() && deviceAddress.contains(deviceEntry.getAddress())) {
                                                if (j != 0)
                                                    deviceText.append("\n");
                                                deviceText.append(deviceEntry.getName());
                                                j++;
                                            }
                                    }

                                    // An empty builder means no device qualified, so the prompt to
                                    // choose a device is shown in light grey regular type instead.
                                    if (deviceText.toString().equals("")) {
                                        deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                                        deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                                        deviceConnectedTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                                    } else {
                                        deviceConnectedTextView.setText(deviceText.toString());
                                        deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                                        deviceConnectedTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                                    }
                                }    // refresh only if it is the same activity
                            }
                        });
                }    // if (refreshActivityAction.equals(intent.getAction())) {
                // This is a separate if rather than an else, so an intent matching either action
                // is handled on its own.
                if (refreshAppActivityAction.equals(intent.getAction())) {
                    final SettingsState settings = (SettingsState) intent.getSerializableExtra("activityRecognized");
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // refresh only if it is the same activity
                                if (recognizedActivity.getActivityId().equals(settings.getActivityId())) {
                                    recognizedActivity = settings;
                                    // A null app value means no app is chosen. The else branch
                                    // then restores the default "no apps" text and icon.
                                    if (recognizedActivity.getApp().getValue() != null) {
                                        try {
                                            PackageManager packageManager = getActivity().getPackageManager();
                                            // The package name is resolved to its label and icon.
                                            // If the package is not installed,
                                            // NameNotFoundException is printed and the app views
                                            // keep what they showed before.
                                            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(recognizedActivity.getApp().getValue(), PackageManager.GET_META_DATA);
                                            String appName = (String) packageManager.getApplicationLabel(applicationInformation);
                                            Drawable icon = packageManager.getApplicationIcon(applicationInformation);
                                            appRunTextView.setVisibility(View.VISIBLE);
                                            appTextView.setText(appName);
                                            appTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                                            appTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                                            appImageView.setImageDrawable(icon);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // GONE rather than INVISIBLE, so the "run" caption also
                                        // gives up its space in the layout when there is no app.
                                        appRunTextView.setVisibility(View.GONE);
                                        appTextView.setText(getResources().getString(R.string.no_apps));
                                        appTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                                        appTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                                        appImageView.setImageDrawable(getResources().getDrawable(R.drawable.apps));
                                    }

                                }    // refresh only if it is the same activity
                            }
                        });
                }    // if (refreshAppActivityAction.equals(intent.getAction())) {
            } catch (Exception e) {
                // Any exception while loading fonts or reading the extra is printed, and that
                // broadcast is dropped.
                e.printStackTrace();
            }
        } // onReceive(...

    }


    /**
     * Recolors a seek bar. The progress, secondary-progress and background layers of its current
     * LayerDrawable are tinted with SRC_ATOP, which keeps each layer's shape but replaces its
     * color. The thumb gets the progress color. If the drawable is not a LayerDrawable or a layer
     * is missing, the exception is printed and logged, and the bar keeps its earlier colors.
     */
    private void changeSeekbarColor(SeekBar seekBar, int progressColor, int secondaryProgressColor, int backgroundColor) {
        try {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
            LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable().getCurrent();
            Drawable progressBarProgressDrawable = progressDrawable.findDrawableByLayerId(android.R.id.progress);
            Drawable progressBarSecondaryProgressDrawable = progressDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            Drawable progressBarBackgroundDrawable = progressDrawable.findDrawableByLayerId(android.R.id.background);
            Drawable progressBarThumb = seekBar.getThumb();
            progressBarProgressDrawable.setColorFilter(progressColor, mode);
            progressBarSecondaryProgressDrawable.setColorFilter(secondaryProgressColor, mode);
            progressBarBackgroundDrawable.setColorFilter(backgroundColor, mode);
            progressBarThumb.setColorFilter(progressColor, mode);
            // The tinted layers are written back under the same ids they were read from.
            progressDrawable.setDrawableByLayerId(android.R.id.progress, progressBarProgressDrawable);
            progressDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, progressBarSecondaryProgressDrawable);
            progressDrawable.setDrawableByLayerId(android.R.id.background, progressBarBackgroundDrawable);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.writeLog("ActivityFragment.changeSeekbarColor", e.getMessage());
        }
    }

    /**
     * Redraws the whole screen. It first builds the header text from the activity id and the
     * service state, then delegates the Bluetooth and app sections and the probability section. An
     * id other than the five handled constants leaves activityText null.
     */
    private void updateActivityView(Integer activityRecognized, boolean isServiceEnabled, ConnectionState bluetoothState, Map<String, DeviceEntry> deviceEntries, Integer probability, TextValue appIntroduced) {
        // phone activity
        String activityText = null;
        switch (activityRecognized) {
            case DetectedActivity.IN_VEHICLE:
                activityText = getResources().getString(R.string.vehicle);
                break;
            case DetectedActivity.ON_BICYCLE:
                activityText = getResources().getString(R.string.bicycle);
                break;
            case DetectedActivity.RUNNING:
                activityText = getResources().getString(R.string.running);
                break;
            case DetectedActivity.WALKING:
                activityText = getResources().getString(R.string.walking);
                break;
            case DetectedActivity.STILL:
                // This is the last case, so it needs no break.
                activityText = getResources().getString(R.string.still);
        }

        // active/deactivate service
        if (!isServiceEnabled) {
            onOffImageView.setImageResource(R.drawable.power_off);
            // The activity label and the state text are joined by a space: for example, the
            // "walking" string followed by the service_disabled string.
            onOffTextView.setText(String.format("%s %s", activityText, getResources().getString(R.string.service_disabled)));
        } else {
            onOffImageView.setImageResource(R.drawable.power_on);
            onOffTextView.setText(String.format("%s %s", activityText, getResources().getString(R.string.service_enabled)));
        }

        updateBluetoothView(isServiceEnabled, bluetoothState, deviceEntries, appIntroduced);
        updateProbabilityView(isServiceEnabled, probability);
    }

    /**
     * Draws the Bluetooth section for one of five states, then the app section. Each state sets
     * the icon, label and details text, and decides whether the device list is visible. The device
     * list is only shown in the two connected states. When the service is off, every element is
     * drawn light grey and the icon is disabled. A state other than the five leaves the Bluetooth
     * views as they were. Fonts stay null when the fragment is detached, which is why every
     * setTypeface call is guarded.
     */
    private void updateBluetoothView(boolean isServiceEnabled, ConnectionState bluetoothState, Map<String, DeviceEntry> deviceEntries, TextValue appIntroduced) {

        Typeface googleSansRegular = null;
        Typeface googleSansMedium = null;

        if (getActivity() != null) {
            googleSansRegular = ResourcesCompat.getFont(getActivity(), R.font.google_sans_regular);
            googleSansMedium = ResourcesCompat.getFont(getActivity(), R.font.google_sans_medium);
        }

        // bluetooth state
        if (bluetoothState == ConnectionState.Enabled) {
            bluetoothImageView.setImageResource(R.drawable.bluetooth_enabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_enabled));
            // INVISIBLE hides the details and device list but keeps their space, so the layout
            // does not shift between states.
            bluetoothDetailsTextView.setVisibility(View.INVISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE);
            if (isServiceEnabled) {
                bluetoothImageView.setEnabled(true);
                // Enabled and ConnectedNoForce tint the icon dark blue. The Force variants below
                // use dark grey.
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
            }
        } else if (bluetoothState == ConnectionState.ConnectedNoForce) {
            bluetoothImageView.setImageResource(R.drawable.bluetooth_connected);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.VISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.leave_bluetooth_enable));
            if (googleSansRegular != null)
                bluetoothDetailsTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
            // Newline-separated names of the entries flagged connected. Unlike the receiver, this
            // path does not check the adapter's bonded devices.
            StringBuilder deviceText = new StringBuilder();
            if (deviceEntries != null) {
                int j = 0;
                for (DeviceEntry deviceEntry : deviceEntries.values())
                    if (deviceEntry.isDeviceConnected()) {
                        if (j != 0)
                            deviceText.append("\n");
                        deviceText.append(deviceEntry.getName());
                        j++;
                    }
            }
            if (isServiceEnabled) {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                // With the service on, a non-empty list is drawn dark blue bold. An empty one
                // shows the choose-device prompt in light grey.
                if (!deviceText.toString().equals("")) {
                    deviceConnectedTextView.setText(deviceText.toString());
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                    if (googleSansMedium != null)
                        deviceConnectedTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                } else {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                    if (googleSansRegular != null)
                        deviceConnectedTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                }
            } else {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
                // With the service off, only the text and typeface change here. The light-grey
                // color set just above stays for both the list and the prompt.
                if (!deviceText.toString().equals("")) {
                    deviceConnectedTextView.setText(deviceText.toString());
                    if (googleSansMedium != null)
                        deviceConnectedTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                } else {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    if (googleSansRegular != null)
                        deviceConnectedTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                }
            }
        } else if (bluetoothState == ConnectionState.ConnectedForce) {
            bluetoothImageView.setImageResource(R.drawable.bluetooth_connected);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.VISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.disable_bluetooth));
            if (googleSansRegular != null)
                bluetoothDetailsTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
            StringBuilder deviceText = new StringBuilder();
            if (deviceEntries != null) {
                int j = 0;
                for (DeviceEntry deviceEntry : deviceEntries.values())
                    if (deviceEntry.isDeviceConnected()) {
                        if (j != 0)
                            deviceText.append("\n");
                        deviceText.append(deviceEntry.getName());
                        j++;
                    }
            }
            if (isServiceEnabled) {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                if (!deviceText.toString().equals("")) {
                    deviceConnectedTextView.setText(deviceText.toString());
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.dark_blue));
                    if (googleSansMedium != null)
                        deviceConnectedTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                } else {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                    if (googleSansRegular != null)
                        deviceConnectedTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                }
            } else {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
                if (!deviceText.toString().equals("")) {
                    deviceConnectedTextView.setText(deviceText.toString());
                    if (googleSansMedium != null)
                        deviceConnectedTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                } else {
                    deviceConnectedTextView.setText(getResources().getString(R.string.choose_device));
                    if (googleSansRegular != null)
                        deviceConnectedTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
                }
            }
        } else if (bluetoothState == ConnectionState.DisabledNoForce) {
            // Both disabled states hide the device list, because no device is kept connected in
            // them.
            bluetoothImageView.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.no_force_disconnection));
            if (googleSansRegular != null)
                bluetoothDetailsTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
            if (isServiceEnabled) {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
            }
        } else if (bluetoothState == ConnectionState.DisabledForce) {
            bluetoothImageView.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothTextView.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsTextView.setVisibility(View.VISIBLE);
            deviceConnectedTextView.setVisibility(View.INVISIBLE);
            bluetoothDetailsTextView.setText(getResources().getString(R.string.force_disconnection));
            if (googleSansRegular != null)
                bluetoothDetailsTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
            if (isServiceEnabled) {
                bluetoothImageView.setEnabled(true);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            } else {
                bluetoothImageView.setEnabled(false);
                bluetoothImageView.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothTextView.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsTextView.setTextColor(getResources().getColor(R.color.light_grey));
            }
        }

        // un/set app to start
        if (appIntroduced.getValue() ==  null) {
            appRunTextView.setVisibility(View.GONE);
            appTextView.setText(getResources().getString(R.string.no_apps));
            if (googleSansRegular != null)
                appTextView.setTypeface(googleSansRegular, Typeface.NORMAL);
            appImageView.setImageDrawable(getResources().getDrawable(R.drawable.apps));
        }    // if (appIntroduced.getValue() ==  null) {
        else {
            // get app information and show it
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                // appIntroduced holds a package name. If it is not installed, the views keep their
                // previous content.
                ApplicationInfo applicationInformation = packageManager.getApplicationInfo(appIntroduced.getValue(), PackageManager.GET_META_DATA);
                String appName = (String) packageManager.getApplicationLabel(applicationInformation);
                Drawable icon = packageManager.getApplicationIcon(applicationInformation);
                appRunTextView.setVisibility(View.VISIBLE);
                appTextView.setText(appName);
                if (googleSansMedium != null)
                    appTextView.setTypeface(googleSansMedium, Typeface.BOLD);
                appImageView.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }    // else {


        // With the service off, a chosen app's own icon gets a translucent white tint, while the
        // default icon is greyed. With the service on, clearColorFilter restores the icon's
        // original colors.
        if (!isServiceEnabled) {
            appImageView.setEnabled(false);
            if (appIntroduced.getValue() !=  null)
                appImageView.setColorFilter(getResources().getColor(R.color.white_less_transparent));
            else
                appImageView.setColorFilter(getResources().getColor(R.color.light_grey));
            appRunTextView.setTextColor(getResources().getColor(R.color.light_grey));
            appTextView.setTextColor(getResources().getColor(R.color.light_grey));
        }
        else {
            appImageView.setEnabled(true);
            appImageView.clearColorFilter();
            appRunTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            if (appIntroduced.getValue() !=  null)
                appTextView.setTextColor(getResources().getColor(R.color.dark_blue));
            else
                appTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     * Shows the threshold as text and as a seek-bar position offset by 30. For example,
     * probability 75 gives the text "75%" and progress 45, and progress 0 stands for 30%. The "%%"
     * in the format writes a literal percent sign.
     */
    private void updateProbabilityView(boolean isServiceEnabled, Integer probability) {
        probabilityTextView.setText(String.format("%s%%", String.valueOf(probability)));
        probabilitySeekBar.setProgress(probability - 30);
        activityTextView.setText(getResources().getString(R.string.actualize_configuration));
        if (!isServiceEnabled) {
            probabilitySeekBar.setEnabled(false);
            probabilityTextView.setTextColor(getResources().getColor(R.color.light_grey));
            // With the service off, every layer and the thumb are light grey. With it on, the
            // progress and thumb are dark blue over light-grey tracks.
            changeSeekbarColor(probabilitySeekBar, getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityTextView.setTextColor(getResources().getColor(R.color.light_grey));
        }
        else {
            probabilitySeekBar.setEnabled(true);
            probabilityTextView.setTextColor(getResources().getColor(R.color.dark_grey));
            changeSeekbarColor(probabilitySeekBar, getResources().getColor(R.color.dark_blue), getResources().getColor(R.color.light_grey), getResources().getColor(R.color.light_grey));
            activityTextView.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    /**
     * Registers the refresh receiver on the hosting activity's context for both actions.
     * RECEIVER_NOT_EXPORTED keeps other apps from delivering to it. If no activity is attached
     * yet, nothing is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filter
        refreshReceiver = new RefreshReceiver();
        // One filter covers both actions, so one receiver instance handles both.
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction(refreshActivityAction);
        refreshFilter.addAction(refreshAppActivityAction);
        if (getActivity() != null)
            ContextCompat.registerReceiver(getActivity(), refreshReceiver, refreshFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters from the same activity context used in onCreate, before the fragment's own
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null)
            getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Inflates the layout and binds it to one activity's settings. The argument name is mapped to
     * an index from 0 to 4, then to the matching DetectedActivity constant, which keys
     * MainActivity's activitiesRecognized map. An unknown name stays -1 and matches no case, so
     * recognizedActivity stays null. The layout is then returned with no views bound and no
     * listeners set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String activityStr = bundle.getString("activityRecognized");
            if (activityStr != null) {
                if (getActivity() != null) {
                    int activity = -1;
                    switch (activityStr) {
                        case "Vehicle":
                            activity = 0;
                            break;
                        case "Bicycle":
                            activity = 1;
                            break;
                        case "Running":
                            activity = 2;
                            break;
                        case "Walking":
                            activity = 3;
                            break;
                        case "Still":
                            activity = 4;
                    }
                    switch (activity) {
                        case 0:
                            // The cast requires the hosting activity to be a MainActivity.
                            recognizedActivity = ((MainActivity)getActivity()).activitiesRecognized.get(DetectedActivity.IN_VEHICLE);
                            break;
                        case 1:
                            recognizedActivity = ((MainActivity)getActivity()).activitiesRecognized.get(DetectedActivity.ON_BICYCLE);
                            break;
                        case 2:
                            recognizedActivity = ((MainActivity)getActivity()).activitiesRecognized.get(DetectedActivity.RUNNING);
                            break;
                        case 3:
                            recognizedActivity = ((MainActivity)getActivity()).activitiesRecognized.get(DetectedActivity.WALKING);
                            break;
                        case 4:
                            recognizedActivity = ((MainActivity)getActivity()).activitiesRecognized.get(DetectedActivity.STILL);
                    }
                    if (recognizedActivity != null) {
                        onOffImageView = view.findViewById(R.id.onOffImageView);
                        onOffTextView = view.findViewById(R.id.onOffTextView);
                        bluetoothImageView = view.findViewById(R.id.bluetoothImageView);
                        bluetoothTextView = view.findViewById(R.id.bluetoothTextView);
                        bluetoothDetailsTextView = view.findViewById(R.id.bluetoothDetailsTextView);
                        appImageView = view.findViewById(R.id.appImageView);
                        appTextView = view.findViewById(R.id.appTextView);
                        appRunTextView = view.findViewById(R.id.appRunTextView);
                        probabilityTextView = view.findViewById(R.id.probabilityTextView);
                        probabilitySeekBar = view.findViewById(R.id.probabilitySeekBar);
                        activityTextView = view.findViewById(R.id.activityTextView);
                        deviceConnectedTextView = view.findViewById(R.id.deviceConnectedTextView);
                        // ScrollingMovementMethod lets a long device list scroll inside its text
                        // view.
                        deviceConnectedTextView.setMovementMethod(new ScrollingMovementMethod());
                        // Opens the device chooser with the current settings as a serializable
                        // extra. Its result is expected to come back through the
                        // refreshActivityAction broadcast.
                        deviceConnectedTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), BluetoothDevicesActivity.class);
                                intent.putExtra("activityRecognized", recognizedActivity);
                                startActivity(intent);
                            }
                        });    // deviceConnectedTextView.setOnClickListener(new View.OnClickListener()

                        // Status 0 means the service is off, and any other value means it is on.
                        serviceEnabled = recognizedActivity.getStatus() != 0;
                        bluetoothState = ConnectionState.fromCode(recognizedActivity.getBluetoothStatus());
                        probability = recognizedActivity.getProbability();

                        onOffImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // set the new value
                                serviceEnabled = !serviceEnabled;

                                updateActivityView(recognizedActivity.getActivityId(), serviceEnabled, bluetoothState, recognizedActivity.getBluetoothDevicesSettings(), probability, recognizedActivity.getApp());

                                // store the status
                                BlueWayBaseActivity.helper.setActivityStatus(recognizedActivity.getActivityId(), serviceEnabled);
                            }
                        });    // onOffImageView.setOnClickListener(new View.OnClickListener()

                        // The cycle order is Enabled, ConnectedNoForce, ConnectedForce,
                        // DisabledNoForce, DisabledForce, then back to Enabled. For example, a tap
                        // in DisabledForce gives Enabled. Only the Bluetooth and app sections are
                        // redrawn, because the header does not depend on this state.
                        bluetoothImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // set the new value
                                if (bluetoothState == ConnectionState.Enabled)
                                    bluetoothState = ConnectionState.ConnectedNoForce;
                                else if (bluetoothState == ConnectionState.ConnectedNoForce)
                                    bluetoothState = ConnectionState.ConnectedForce;
                                else if (bluetoothState == ConnectionState.ConnectedForce)
                                    bluetoothState = ConnectionState.DisabledNoForce;
                                else if (bluetoothState == ConnectionState.DisabledNoForce)
                                    bluetoothState = ConnectionState.DisabledForce;
                                else if (bluetoothState == ConnectionState.DisabledForce)
                                    bluetoothState = ConnectionState.Enabled;

                                updateBluetoothView(serviceEnabled, bluetoothState, recognizedActivity.getBluetoothDevicesSettings(), recognizedActivity.getApp());

                                // store the status
                                BlueWayBaseActivity.helper.setBluetoothStatus(recognizedActivity.getActivityId(), bluetoothState);
                            }
                        });    // bluetoothImageView.setOnClickListener(new View.OnClickListener()

                        // The icon and the name below both open the app chooser with the current
                        // settings. Its result is expected through the refreshAppActivityAction
                        // broadcast.
                        appImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), AppsActivity.class);
                                intent.putExtra("activityRecognized", recognizedActivity);
                                startActivity(intent);
                            }
                        });    // appImageView.setOnClickListener(new View.OnClickListener()

                        appTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), AppsActivity.class);
                                intent.putExtra("activityRecognized", recognizedActivity);
                                startActivity(intent);
                            }
                        });    // appTextView.setOnClickListener(new View.OnClickListener()

                        probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }

                            // The value is stored only when the drag ends, so one gesture writes
                            // once instead of once per progress step.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // store the new probability
                                BlueWayBaseActivity.helper.setProbability(recognizedActivity.getActivityId(), probability);
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Progress is turned back into percent. For example, progress 20
                                // gives 50.
                                probability = 30 + progress;
                                // show the new value
                                updateProbabilityView(serviceEnabled, probability);
                            }
                        });    // probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()

                        // Initial draw from the seeded fields. The listeners above redraw on later
                        // changes.
                        updateActivityView(recognizedActivity.getActivityId(), serviceEnabled, bluetoothState, recognizedActivity.getBluetoothDevicesSettings(), probability, recognizedActivity.getApp());
                    }
                }
            }
        }

        // The inflated view is returned whether or not it was bound to settings.
        return view;
    }

}
