/*
 * Robolectric tests for the settings screen, which is reached through the main screen's popup
 * menu. The helpers chain together: menu presses a popup item, openSettings takes the activity
 * intent that press started and builds SettingsActivity from it, and choose clicks a spinner row
 * as the drop-down shows it. Assertions read each change back from the database, the notification
 * manager, the sent broadcasts and static fields. They also check the restart dialog shown when
 * Back follows a change. Address checks for the help and privacy pages run off the test thread, so
 * waitFor polls for their outcome, and one test answers a check with a local HTTP server.
 */
package com.tools.netgel.blueway;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static com.tools.netgel.blueway.TestSupport.app;
import static com.tools.netgel.blueway.TestSupport.click;
import static com.tools.netgel.blueway.TestSupport.launch;
import static com.tools.netgel.blueway.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opens the menu through its image and then calls the popup's item listener directly with the
     * item looked up in the popup's own menu; idling afterwards lets any posted work run.
     */
    private static void menu(MainActivity main, int item) {
        click(main.findViewById(R.id.menuImageView));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        menu(main, R.id.settings);
        // getNextStartedActivity removes the intent from the queue, so later calls see only newer
        // starts; setup takes the activity through create, start and resume.
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    }

    // clicks a spinner's row the way its drop-down shows it
    private static void choose(Spinner spinner, int position) {
        // getView with a null convert view inflates a new row. The click goes to the layout inside
        // the row; any spinner that is not the language spinner is treated as the interval
        // spinner.
        View row = spinner.getAdapter().getView(position, null, spinner);
        View container = row.findViewById(spinner.getId() == R.id.spinnerLanguage ? R.id.linearLayoutLanguage : R.id.linearLayoutInterval);
        click(container);
    }

    /**
     * Scans every broadcast the application has sent during the test; the list is not consumed, so
     * earlier broadcasts still count.
     */
    private static boolean hasBroadcast(String action) {
        for (Intent sent : shadowOf(app()).getBroadcastIntents())
            if (action.equals(sent.getAction())) return true;
        return false;
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time so
     * results posted back from background work get delivered. The final assertion fails if the
     * condition never became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachSettingIsShownAndStored() throws Exception {
        MainActivity main = launch().get();
        SettingsActivity settings = openSettings(main);
        CheckBox service = settings.findViewById(R.id.checkBoxDisableService);
        CheckBox autostart = settings.findViewById(R.id.checkBoxDisableAutoStart);
        CheckBox sound = settings.findViewById(R.id.checkBoxEnableSound);
        CheckBox hideIcon = settings.findViewById(R.id.checkBoxHideIcon);
        CheckBox hideLog = settings.findViewById(R.id.checkBoxHideLog);
        // The defaults have only sound checked.
        assertEquals("[false, false, true, false, false]", java.util.Arrays.toString(new boolean[]{
                service.isChecked(), autostart.isChecked(), sound.isChecked(), hideIcon.isChecked(), hideLog.isChecked()}));

        // Each click stores its column at once with no separate save; hiding the log is also
        // mirrored in the static BlueWayBaseActivity.hideLog.
        click(autostart);
        click(sound);
        click(hideLog);
        assertEquals("1", query("SELECT Settings_Disable_Autostart FROM Settings"));
        assertEquals("0", query("SELECT Settings_Enable_Sound FROM Settings"));
        assertEquals("1", query("SELECT Settings_Hide_Log FROM Settings"));
        assertEquals(Integer.valueOf(1), BlueWayBaseActivity.hideLog);

        // Hiding the icon removes the service notification under BlueWayService.notificationId,
        // and showing it again posts the notification anew with its title.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        click(hideIcon);
        assertEquals("1", query("SELECT Settings_Hide_Icon FROM Settings"));
        assertNull(shadowOf(notifications).getNotification(BlueWayService.notificationId));
        click(hideIcon);
        assertEquals("0", query("SELECT Settings_Hide_Icon FROM Settings"));
        assertEquals("BlueWay", shadowOf(shadowOf(notifications).getNotification(BlueWayService.notificationId)).getContentTitle());

        // Disabling the service greys out the interval spinner, stores 1 and broadcasts the widget
        // update action.
        click(service);
        assertFalse(settings.findViewById(R.id.spinnerInterval).isEnabled());
        assertEquals("1", query("SELECT Settings_Disable_Service FROM Settings"));
        assertTrue(hasBroadcast(BlueWayWidget1x1.updateAction));

        // Back with a change asks to restart; Cancel drops the new interval, the stored service state stays
        choose(settings.findViewById(R.id.spinnerInterval), 4);
        // Cancel in the restart dialog still finishes the screen, but the interval chosen at
        // position 4 is not stored (it stays 10). The service flag, stored at once on click, stays
        // 1 both in the table and in BlueWayService.disableService.
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        assertEquals("10", query("SELECT Settings_Interval_Time FROM Settings"));
        assertEquals("1", query("SELECT Settings_Disable_Service FROM Settings"));
        assertEquals(Integer.valueOf(1), BlueWayService.disableService);
    }

    @Test
    public void aNewLanguageAndIntervalRestartTheApp() throws Exception {
        MainActivity main = launch().get();
        SettingsActivity settings = openSettings(main);
        // With the stored defaults the language spinner sits at position 3 and the interval
        // spinner at 1, the entry for the stored 10.
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spinnerInterval)).getSelectedItemPosition());

        // Back with nothing changed just closes
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(settings.isFinishing());
        // Nothing changed, so Back finishes without building any alert dialog, and the latest one
        // stays null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        settings = openSettings(main);
        // Language position 6 and interval position 0 are stored as it-IT and 5 once the restart
        // is confirmed; the service flag stays 0.
        choose(settings.findViewById(R.id.spinnerLanguage), 6);
        choose(settings.findViewById(R.id.spinnerInterval), 0);
        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("it-IT", query("SELECT Settings_Language_Code FROM Settings"));
        assertEquals("5", query("SELECT Settings_Interval_Time FROM Settings"));
        assertEquals("0", query("SELECT Settings_Disable_Service FROM Settings"));

        // the main screen restarts with the language applied
        assertTrue(main.isFinishing());
        Intent restarted = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restarted).setup().get();
        assertEquals("it", again.getResources().getConfiguration().locale.getLanguage());
        settings = openSettings(again);
        assertEquals(6, ((Spinner) settings.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spinnerInterval)).getSelectedItemPosition());
    }

    @Test
    public void storedValuesOutsideTheListsSelectTheirDefaults() throws Exception {
        // Values written straight through the helper before launch that match no list entry leave
        // both spinners at position 2.
        ActivityDatabaseHelper helper = new ActivityDatabaseHelper(app());
        helper.setLanguage("pt-BR");
        helper.setInterval(7);
        MainActivity main = launch().get();
        SettingsActivity settings = openSettings(main);
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spinnerInterval)).getSelectedItemPosition());
    }

    @Test
    public void theRowsOpenAboutTheStoreAndMail() throws Exception {
        // The stored language picks the help page's path, which the menu writes to the static
        // WebActivity.url; the About screen's texts then come out in Italian.
        new ActivityDatabaseHelper(app()).setLanguage("it-IT");
        MainActivity main = launch().get();
        menu(main, R.id.help);
        assertEquals("https://help.example/it/", WebActivity.url);
        SettingsActivity settings = openSettings(main);

        click(settings.findViewById(R.id.linearLayoutAbout));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("Version 4.0.2.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals("Build 18 aprile 2020", ((TextView) about.findViewById(R.id.textViewBuild)).getText().toString());

        click(settings.findViewById(R.id.linearLayoutMail));
        // The mail row starts a chooser wrapping an ACTION_SENDTO intent with a mailto address.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());

        // The rate row first starts the store-scheme intent. Once checkActivities(true) is set,
        // Robolectric starts only intents that some activity resolves, and with only a browser
        // registered for http views, the click falls back to the web page; web is built only to
        // compare its data string.
        click(settings.findViewById(R.id.linearLayoutRate));
        assertEquals("market://details?id=com.tools.netgel.blueway", shadowOf(settings).getNextStartedActivity().getDataString());
        // with no store app, the web page
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.tools.netgel.blueway"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        click(settings.findViewById(R.id.linearLayoutRate));
        assertEquals(web.getDataString(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpAndPrivacyPagesAreShownOnlyWhenTheirAddressAnswers() throws Exception {
        // No server answers the default help address, so once the check finishes the screen shows
        // a toast instead of opening a page; the same holds for the privacy row.
        MainActivity main = launch().get();
        menu(main, R.id.help);
        assertEquals("https://help.example/en/", WebActivity.url);
        waitFor(() -> "No help is available".equals(ShadowToast.getTextOfLatestToast()));

        SettingsActivity settings = openSettings(main);
        click(settings.findViewById(R.id.linearLayoutPrivacyPolicy));
        waitFor(() -> "No privacy policy is available".equals(ShadowToast.getTextOfLatestToast()));

        // Port 0 binds a free loopback port; every request gets 200 with a length of -1, which
        // sends no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            WebActivity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/help/";
            // Runs the check task directly against the local address; when it answers, the main
            // screen starts WebActivity, whose content view's first child is a WebView that loaded
            // that address.
            main.new UrlCheckTask(WebActivity.url, true).execute();
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(WebActivity.url, shadowOf(view).getLastLoadedUrl());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
