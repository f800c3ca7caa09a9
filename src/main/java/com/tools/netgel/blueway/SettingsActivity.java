/*
 * Builds the settings screen, where two spinners backed by custom adapters pick a display language
 * and a polling interval, and five checkboxes toggle the service, auto-start, sound, notification
 * icon and log flags. Each checkbox change is saved at once through helper and copied into static
 * fields of BlueWayService and ActivityRecognizedService. The chosen language and interval are
 * only held in languageCode and intervalSeconds. On back, finishOrConfirm compares those pending
 * values and settingsChanged against the current ones, then either closes or shows a dialog that
 * saves them and broadcasts a restart action. The screen also has about, rating, privacy and mail
 * actions.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <h1>Application activity</h1> Settings class
 * <p>
 */

public class SettingsActivity extends BlueWayBaseActivity {

    /**
     * Language code picked in the spinner but not yet saved; finishOrConfirm compares it with
     * languageTag, and only the restart dialog's positive button saves it.
     */
    private String languageCode;
    private BlueWaySpinner languageSpinner;
    private BlueWaySpinner intervalSpinner;
    /**
     * Becomes true only when the disable-service checkbox changes, which forces the restart dialog
     * even when language and interval are unchanged.
     */
    private Boolean settingsChanged = false;
    /**
     * Pending interval in seconds; the default of 10 is replaced in onCreate by the stored value
     * from helper.getInterval().
     */
    private Integer intervalSeconds = 10;

    /**
     * Pairs an interval length in seconds with the localized label shown in its row.
     */
    private class IntervalItem {
        Integer seconds;
        String label;

        IntervalItem(Integer seconds, String label) {
            this.seconds = seconds;
            this.label = label;
        }
    }

    /**
     * Spinner adapter that copies the map's entries into a list, so a row's position is its index
     * in that list; with the TreeMap built in onCreate, index and key match.
     */
    private class IntervalAdapter extends BaseAdapter {
        private Context context;
        private int layoutId;
        private ArrayList<Map.Entry<Integer, IntervalItem>> items;

        IntervalAdapter(Context context, int layoutId, Map<Integer, IntervalItem> values) {
            this.context = context;
            this.layoutId = layoutId;
            items = new ArrayList<>();
            items.addAll(values.entrySet());
        }

        /**
         * clear and addEntries only change the list, so callers must call notifyDataSetChanged
         * afterwards for the spinner to redraw.
         */
        void clear () {
            items.clear();
        }

        void addEntries(Map<Integer, IntervalItem> entries) {
            items.addAll(entries.entrySet());
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Map.Entry<Integer, IntervalItem> getItem(int i) { return items.get(i); }

        /**
         * Every row reports id 0, so row ids cannot tell entries apart; rows are found by
         * position.
         */
        @Override
        public long getItemId(int i) { return 0; }

        /**
         * Caches the row's child views in the row's tag, so findViewById runs once per inflated
         * row rather than on every bind.
         */
        class IntervalHolder {
            TextView valueView;
            TextView positionView;
            LinearLayout container;
        }

        // Closes the spinner's open dropdown by calling its hidden onDetachedFromWindow
        private void detachSpinner(Spinner spinner) {
            try {
                Class<?>[] paramTypes = new Class<?>[0];
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow", paramTypes);
                method.setAccessible(true);
                method.invoke(spinner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reuses the recycled row when one is given; otherwise it inflates the layout and stores a
         * new holder in its tag.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            IntervalHolder holder;
            if (view == null) {
                LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
                view = layoutInflater.inflate(layoutId, viewGroup, false);
                holder = new IntervalHolder();
                holder.valueView = view.findViewById(R.id.textViewInterval);
                holder.positionView = view.findViewById(R.id.textViewIntervalPosition);
                holder.container = view.findViewById(R.id.linearLayoutInterval);
                view.setTag(holder);
            }
            else holder = (IntervalHolder) view.getTag();
            final Map.Entry<Integer, IntervalItem> entry = getItem(i);
            holder.valueView.setText(entry.getValue().label);
            // The label color reads BlueWayService.disableService at bind time, which is why the
            // disable-service listener reloads this adapter to recolor the rows.
            if (BlueWayService.disableService == 0) holder.valueView.setTextColor(getResources().getColor(R.color.dark_grey));
            else holder.valueView.setTextColor(getResources().getColor(R.color.light_grey));
            holder.positionView.setText(String.valueOf(i));
            // The listener is set again on every bind, so a recycled row always acts on the entry
            // it now shows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Stores the row's seconds as the pending interval and selects the row. A
                    // posted runnable then calls performClick on the spinner if isClickPending is
                    // false, and detachSpinner otherwise.
                    intervalSeconds = entry.getValue().seconds;
                    intervalSpinner.setSelection(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!intervalSpinner.isClickPending()) {
                                intervalSpinner.performClick();
                            }
                            else
                                detachSpinner(getSettingsActivity().intervalSpinner);
                        }
                    });
                }
            });
            return view;
        }
        /**
         * Lets the anonymous Runnable reach the enclosing activity's spinner field.
         */
        final SettingsActivity getSettingsActivity() {
            return SettingsActivity.this;
        }
    }

    /**
     * One language choice: a flag drawable resource id, a code such as "fr-FR", and a localized
     * display name.
     */
    private class LanguageItem {
        int flagResId;
        String code;
        String name;

        LanguageItem(int flagResId, String code, String name) {
            this.flagResId = flagResId;
            this.code = code;
            this.name = name;
        }
    }

    /**
     * Same list-backed pattern as IntervalAdapter, with rows that also show a flag and a code.
     */
    private class LanguageAdapter extends BaseAdapter {
        private Context context;
        private int layoutId;
        private ArrayList<Map.Entry<Integer, LanguageItem>> items;

        LanguageAdapter(Context context, int layoutId, Map<Integer, LanguageItem> values) {
            this.context = context;
            this.layoutId = layoutId;
            items = new ArrayList<>();
            items.addAll(values.entrySet());
        }

        void clear () {
            items.clear();
        }

        void addEntries(Map<Integer, LanguageItem> entries) {
            items.addAll(entries.entrySet());
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Map.Entry<Integer, LanguageItem> getItem(int i) { return items.get(i); }

        @Override
        public long getItemId(int i) { return 0; }

        class LanguageHolder {
            ImageView flagView;
            TextView nameView;
            TextView codeView;
            TextView positionView;
            LinearLayout container;
        }

        // Closes the spinner's open dropdown by calling its hidden onDetachedFromWindow
        private void detachSpinner(Spinner spinner) {
            try {
                Class<?>[] paramTypes = new Class<?>[0];
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow", paramTypes);
                method.setAccessible(true);
                method.invoke(spinner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Binds the flag, name, code and position of entry i into a recycled or newly inflated
         * row.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LanguageHolder holder;
            if (view == null) {
                LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
                view = layoutInflater.inflate(layoutId, viewGroup, false);
                holder = new LanguageHolder();
                holder.flagView = view.findViewById(R.id.imageViewCountry);
                holder.nameView = view.findViewById(R.id.textViewLanguageName);
                holder.codeView = view.findViewById(R.id.textViewLanguageCode);
                holder.positionView = view.findViewById(R.id.textViewLanguagePosition);
                holder.container = view.findViewById(R.id.linearLayoutLanguage);
                view.setTag(holder);
            }
            else holder = (LanguageHolder) view.getTag();
            final Map.Entry<Integer, LanguageItem> entry = getItem(i);
            holder.flagView.setImageResource(entry.getValue().flagResId);
            holder.nameView.setText(entry.getValue().name);
            holder.codeView.setText(entry.getValue().code);
            holder.positionView.setText(String.valueOf(i));
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Only the pending languageCode changes here; nothing is saved until the
                    // restart dialog's positive button is pressed.
                    languageCode = entry.getValue().code;
                    languageSpinner.setSelection(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!languageSpinner.isClickPending()) {
                                languageSpinner.performClick();
                            }
                            else
                                detachSpinner(getSettingsActivity().languageSpinner);
                        }
                    });
                }
            });
            return view;
        }
        final SettingsActivity getSettingsActivity() {
            return SettingsActivity.this;
        }
    }

    /**
     * Closes at once only when all three checks pass: languageCode equals languageTag,
     * intervalSeconds equals BlueWayService.intervalSeconds, and settingsChanged is false. For
     * example, opening the screen and pressing back closes it, while changing the interval from 10
     * to 15 shows the dialog.
     */
    private void finishOrConfirm() {
        boolean finished = false;
        if (languageTag.equals(languageCode)) {
            if (BlueWayService.intervalSeconds.equals(intervalSeconds)) {
                if (!settingsChanged) {
                    finished = true;
                    finish();
                }
            }
        }
        if (!finished) showRestartDialog();
    }

    /**
     * Shows a confirmation dialog that uses a custom TextView title. Any exception while building
     * or showing it is printed and logged.
     */
    private void showRestartDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView textView = new TextView(this);
            textView.setText(R.string.restart_app_message);
            textView.setTextSize(14);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setPadding(70, 70, 70, 0);
            textView.setGravity(Gravity.FILL);
            builder.setCustomTitle(textView);
            builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the pending language and interval, and saves disableService again,
                    // before the restart broadcast goes out.
                    helper.setLanguage(languageCode);
                    helper.setInterval(intervalSeconds);
                    helper.setDisableService(BlueWayService.disableService);
                    dialog.dismiss();
                    finish();
                    Intent intent = new Intent(MainActivity.actionRestart);
                    sendBroadcast(intent);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel drops the pending language and interval. Checkbox settings stay saved
                // because their listeners already wrote them.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            // The background is set only when the dialog has a window, so getWindow cannot cause a
            // null dereference here.
            if (alertDialog.getWindow() != null) alertDialog.getWindow().setBackgroundDrawableResource(R.color.dark_blue);
            alertDialog.show();
            // The buttons are looked up after show(), and each is null-checked before its text
            // color is set.
            Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null) button.setTextColor(getResources().getColor(R.color.white));
            button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) button.setTextColor(getResources().getColor(R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.writeLog("SettingsActivity.showAlertDialogRestartApplication", e.getMessage());
        }
    }

    /**
     * Each public method below takes an unused View, which matches the signature of a click
     * handler.
     */
    public void AboutActivity(View view) {
        Intent intent = new Intent(getBaseContext(), AboutActivity.class);
        startActivity(intent);
    }
    public void Back(View view) {
        finishOrConfirm();
    }
    /**
     * Sets the static WebActivity.url and runs a UrlCheckTask on a new pool with 60 core threads,
     * 80 maximum threads, a 10-second keep-alive and a queue of 80. Calling shutdown right after
     * submitting lets the task finish but stops the pool from taking more work; each click builds
     * a new pool.
     */
    public void PrivacyPolicy(View view) {
        WebActivity.url = "https://privacy-policy.example/";
        UrlCheckTask urlCheckTask = new UrlCheckTask(WebActivity.url, false);
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(80);
        int KEEP_ALIVE_TIME = 10;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(60, 80, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, queue);
        urlCheckTask.executeOnExecutor(poolExecutor);
        poolExecutor.shutdown();
    }
    /**
     * Tries the store app's market: URI first, falls back to the web page when no activity handles
     * it, and shows a toast when neither can be opened.
     */
    public void RateApp(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + getPackageName())));
        }
        catch (android.content.ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            catch (android.content.ActivityNotFoundException z) {
                showToast("You don't have any app that can open this link");
            }
        }
    }
    /**
     * Wraps the mailto intent in a chooser titled with the send_mail string, so the user picks the
     * mail app.
     */
    public void SendMail(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", "contact@mail.example", null));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }

    /**
     * Builds the screen in a fixed order: window styling, language, adapters and their initial
     * selections, then each checkbox's stored state before its listener is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // setStatusBarColor exists only from API 21. Clearing the translucent flag and adding the
        // bar-background flag lets the color take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        applyLanguage(languageTag);

        findViewById(R.id.linearLayoutLanguage).setBackgroundResource(R.drawable.click_selector);
        findViewById(R.id.linearLayoutAbout).setBackgroundResource(R.drawable.click_selector);
        findViewById(R.id.linearLayoutRate).setBackgroundResource(R.drawable.click_selector);
        findViewById(R.id.linearLayoutPrivacyPolicy).setBackgroundResource(R.drawable.click_selector);
        findViewById(R.id.linearLayoutMail).setBackgroundResource(R.drawable.click_selector);

        final CheckBox checkBoxDisableAutoStart = findViewById(R.id.checkBoxDisableAutoStart);
        final CheckBox checkBoxDisableService = findViewById(R.id.checkBoxDisableService);
        final CheckBox checkBoxEnableSound = findViewById(R.id.checkBoxEnableSound);
        final CheckBox checkBoxHideIcon = findViewById(R.id.checkBoxHideIcon);
        final CheckBox checkBoxHideLog = findViewById(R.id.checkBoxHideLog);
        final TextView textViewInterval = findViewById(R.id.textViewInterval);
        final TextView textViewIntervalDetails = findViewById(R.id.textViewIntervalDetails);
        intervalSpinner = findViewById(R.id.spinnerInterval);

        // TreeMap keeps keys 0 to 9 in ascending order, so the adapter's rows line up with the
        // positions used in the switch below.
        Map<Integer, LanguageItem> languages = new TreeMap<>();
        languages.put(0, new LanguageItem(R.drawable.flag_de_de, "de-DE", getResources().getString(R.string.german)));
        languages.put(1, new LanguageItem(R.drawable.flag_el_gr, "el-GR", getResources().getString(R.string.greek)));
        languages.put(2, new LanguageItem(R.drawable.flag_en_gb, "en-GB", getResources().getString(R.string.english_gb)));
        languages.put(3, new LanguageItem(R.drawable.flag_en_us, "en-US", getResources().getString(R.string.english_us)));
        languages.put(4, new LanguageItem(R.drawable.flag_es_es, "es-ES", getResources().getString(R.string.spanish)));
        languages.put(5, new LanguageItem(R.drawable.flag_fr_fr, "fr-FR", getResources().getString(R.string.french)));
        languages.put(6, new LanguageItem(R.drawable.flag_it_it, "it-IT", getResources().getString(R.string.italian)));
        languages.put(7, new LanguageItem(R.drawable.flag_pl_pl, "pl-PL", getResources().getString(R.string.polish)));
        languages.put(8, new LanguageItem(R.drawable.flag_ru_ru, "ru-RU", getResources().getString(R.string.russian)));
        languages.put(9, new LanguageItem(R.drawable.flag_tr_tr, "tr-TR", getResources().getString(R.string.turkish)));
        LanguageAdapter languageAdapter = new LanguageAdapter(this, R.layout.language_item, languages);

        languageSpinner = findViewById(R.id.spinnerLanguage);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        // The adapter already holds these entries from its constructor; clearing and re-adding
        // them still leaves the same ten rows.
        languageAdapter.clear();
        languageAdapter.addEntries(languages);
        languageAdapter.notifyDataSetChanged();

        languageCode = helper.getLanguage();
        // Maps the stored code to its row. An unknown code selects row 2 (en-GB), but languageCode
        // keeps the stored value, so finishOrConfirm compares that value with languageTag.
        switch (languageCode) {
            case "de-DE":
                languageSpinner.setSelection(0);
                break;
            case "el-GR":
                languageSpinner.setSelection(1);
                break;
            case "en-GB":
                languageSpinner.setSelection(2);
                break;
            case "en-US":
                languageSpinner.setSelection(3);
                break;
            case "es-ES":
                languageSpinner.setSelection(4);
                break;
            case "fr-FR":
                languageSpinner.setSelection(5);
                break;
            case "it-IT":
                languageSpinner.setSelection(6);
                break;
            case "pl-PL":
                languageSpinner.setSelection(7);
                break;
            case "ru-RU":
                languageSpinner.setSelection(8);
                break;
            case "tr-TR":
                languageSpinner.setSelection(9);
                break;
            default:
                languageSpinner.setSelection(2);
                break;
        }

        // Five intervals (5, 10, 15, 20 and 30 seconds) at positions 0 to 4, in the same key order
        // as the languages.
        Map<Integer, IntervalItem> intervals = new TreeMap<>();
        intervals.put(0, new IntervalItem(5, getResources().getString(R.string.five_seconds)));
        intervals.put(1, new IntervalItem(10, getResources().getString(R.string.ten_seconds)));
        intervals.put(2, new IntervalItem(15, getResources().getString(R.string.fifteen_seconds)));
        intervals.put(3, new IntervalItem(20, getResources().getString(R.string.twenty_seconds)));
        intervals.put(4, new IntervalItem(30, getResources().getString(R.string.thirty_seconds)));
        IntervalAdapter intervalAdapter = new IntervalAdapter(this, R.layout.interval_item, intervals);
        intervalSpinner.setAdapter(intervalAdapter);
        intervalAdapter.clear();
        intervalAdapter.addEntries(intervals);
        intervalAdapter.notifyDataSetChanged();

        intervalSeconds = helper.getInterval();
        // Switches on the unboxed Integer. A stored value not in the list, such as 25, selects row
        // 2 (15 s), while intervalSeconds stays 25 until a row is clicked.
        switch (intervalSeconds) {
            case 5:
                intervalSpinner.setSelection(0);
                break;
            case 10:
                intervalSpinner.setSelection(1);
                break;
            case 15:
                intervalSpinner.setSelection(2);
                break;
            case 20:
                intervalSpinner.setSelection(3);
                break;
            case 30:
                intervalSpinner.setSelection(4);
                break;
            default:
                intervalSpinner.setSelection(2);
        }

        // A nonzero disableService shows the box checked, greys the interval text and disables the
        // interval spinner; zero does the opposite.
        BlueWayService.disableService = helper.getDisableService();
        settingsChanged = false;
        if (BlueWayService.disableService == 0) {
            checkBoxDisableService.setChecked(false);
            textViewInterval.setTextColor(getResources().getColor(R.color.dark_grey));
            textViewIntervalDetails.setTextColor(getResources().getColor(R.color.dark_grey));
            intervalSpinner.setEnabled(true);
            intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
        }
        else {
            checkBoxDisableService.setChecked(true);
            textViewInterval.setTextColor(getResources().getColor(R.color.light_grey));
            textViewIntervalDetails.setTextColor(getResources().getColor(R.color.light_grey));
            intervalSpinner.setEnabled(false);
            intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
        }
        // The listener is attached after the initial setChecked, so loading the stored state
        // neither sets settingsChanged nor saves anything.
        checkBoxDisableService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsChanged = true;
                if (isChecked) {
                    BlueWayService.disableService = 1;
                    textViewInterval.setTextColor(getResources().getColor(R.color.light_grey));
                    textViewIntervalDetails.setTextColor(getResources().getColor(R.color.light_grey));
                    intervalSpinner.setEnabled(false);
                    intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_ATOP);
                    // Turning the service off also removes its notification by
                    // BlueWayService.notificationId.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) notificationManager.cancel(BlueWayService.notificationId);
                }
                else {
                    BlueWayService.disableService = 0;
                    textViewInterval.setTextColor(getResources().getColor(R.color.dark_grey));
                    textViewIntervalDetails.setTextColor(getResources().getColor(R.color.dark_grey));
                    intervalSpinner.setEnabled(true);
                    intervalSpinner.getBackground().setColorFilter(getResources().getColor(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
                helper.setDisableService(BlueWayService.disableService);
                // Broadcasts the widget's update action with all placed 1x1 widget ids, so the
                // widgets show the new service state.
                Intent i = new Intent (getApplicationContext(), BlueWayWidget1x1.class);
                i.setAction(BlueWayWidget1x1.updateAction);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), BlueWayWidget1x1.class)));
                sendBroadcast(i);
                // Rebuilds the interval rows so getView reads the new disableService value and
                // recolors each label.
                intervalAdapter.clear();
                intervalAdapter.addEntries(intervals);
                intervalAdapter.notifyDataSetChanged();
            }
        });

        // Stored as an int flag, 0 or 1, and shown checked when nonzero; setChecked runs before
        // the listener so loading does not write the value back.
        BlueWayService.disableAutoStart = helper.getDisableAutoStart();
        settingsChanged = false;
        checkBoxDisableAutoStart.setChecked(BlueWayService.disableAutoStart != 0);
        checkBoxDisableAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int disableAutoStart = 0;
                if (isChecked) disableAutoStart = 1;
                BlueWayService.disableAutoStart = disableAutoStart;
                helper.setDisableAutoStart(disableAutoStart);
            }
        });

        // Sound flag, 0 or 1, loaded into ActivityRecognizedService's static field before the
        // checkbox shows it.
        ActivityRecognizedService.enableSound = helper.getEnableSound();
        checkBoxEnableSound.setChecked(ActivityRecognizedService.enableSound != 0);
        checkBoxEnableSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int enableSound = 0;
                if (isChecked) enableSound = 1;
                ActivityRecognizedService.enableSound = enableSound;
                helper.setEnableSound(enableSound);
            }
        });

        // Hide-icon flag, 0 or 1; toggling it removes the service notification or posts it again.
        ActivityRecognizedService.hideIcon = helper.getHideIcon();
        checkBoxHideIcon.setChecked(ActivityRecognizedService.hideIcon != 0);
        checkBoxHideIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (isChecked) {
                    ActivityRecognizedService.hideIcon = 1;
                    helper.setHideIcon(1);
                    if (notificationManager != null) notificationManager.cancel(BlueWayService.notificationId);
                }
                else {
                    ActivityRecognizedService.hideIcon = 0;
                    helper.setHideIcon(0);
                    // Rebuilds the notification on BlueWayService.channelId under the same id, so
                    // it replaces any current one. Tapping it opens MainActivity through a
                    // PendingIntent with request code 0 and FLAG_UPDATE_CURRENT.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), BlueWayService.channelId);
                    builder.setSmallIcon(R.drawable.blueway_neg);
                    builder.setContentTitle(getResources().getString(R.string.app_name));
                    builder.setContentText(getResources().getString(R.string.blueway_description));
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    Notification notification = builder.build();
                    // The ongoing and no-clear flags keep the notification from being swiped away
                    // or cleared in bulk.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
                    if (notificationManager != null) notificationManager.notify(BlueWayService.notificationId, notification);
                }
            }
        });

        // The chained assignment gives the base activity's hideLog and
        // ActivityRecognizedService.hideLog the same 0 or 1 value.
        hideLog = ActivityRecognizedService.hideLog = helper.getHideLog();
        checkBoxHideLog.setChecked(hideLog != 0);
        checkBoxHideLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int level = 0;
                if (isChecked) level = 1;
                hideLog = ActivityRecognizedService.hideLog = level;
                helper.setHideLog(level);
            }
        });
    }

    /**
     * The menu key is consumed with no action, and back goes through finishOrConfirm instead of
     * closing directly. All other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                finishOrConfirm();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }
}
