/*
 * Robolectric tests that drive the main screen through the TestSupport helpers and check what it
 * shows and what it stores in the Activity database. Each test starts with launch, which opens the
 * app as the launcher does and runs the service the screen started. Assertions then read widgets
 * directly and read stored columns back with query. One test covers the startup defaults, the
 * service start, the battery tips dialog, back-to-exit and how receivers are removed on destroy.
 * Another sends refresh broadcasts and checks the live activity display. The third works one
 * card's controls, then launches again to see the stored values read back.
 */
package com.tools.netgel.blueway;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.tools.netgel.blueway.TestSupport.app;
import static com.tools.netgel.blueway.TestSupport.card;
import static com.tools.netgel.blueway.TestSupport.click;
import static com.tools.netgel.blueway.TestSupport.launch;
import static com.tools.netgel.blueway.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Casts the view found under root to TextView, so an id naming any other kind of view fails
     * with a ClassCastException instead of a wrong comparison.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's drawable shadow records the resource the drawable was inflated from, so icons
     * can be compared with R.drawable constants rather than pixels.
     */
    private static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openingTheAppShowsTheMainScreenWithItsDefaults() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();

        // A fresh install holds five Activity rows, the same count as the tabs checked below, and
        // an interval of 10.
        assertEquals("5", query("SELECT count(*) FROM Activity"));
        assertEquals("10", query("SELECT Settings_Interval_Time FROM Settings"));
        // No refresh broadcast has arrived yet, so the arc is at 0 and the label and icon show the
        // unknown state.
        assertEquals(0, main.<ArcProgressBar>findViewById(R.id.mainProgressBar).getProgress());
        assertEquals("Unknown", text(main.getWindow().getDecorView(), R.id.activityTextView));
        assertEquals(R.drawable.unknown, imageOf(main.getWindow().getDecorView(), R.id.activityImageView));
        TabHost tabs = main.findViewById(R.id.tabHost);
        // getSpecByTag returns null for an absent tab; the tag is passed as the message so a
        // failure names the missing tab.
        for (String tab : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"})
            assertNotNull(tab, shadowOf(tabs).getSpecByTag(tab));
        assertEquals("Vehicle", tabs.getCurrentTabTag());

        // card switches to the tab and returns that fragment's view; the Vehicle card starts
        // disabled, with Bluetooth enabled, a 75% threshold and no apps.
        View vehicle = card(main, "Vehicle");
        assertEquals("Vehicle service disabled", text(vehicle, R.id.onOffTextView));
        assertEquals("Bluetooth enabled", text(vehicle, R.id.bluetoothTextView));
        assertEquals("75%", text(vehicle, R.id.probabilityTextView));
        assertEquals("No apps", text(vehicle, R.id.appTextView));

        // launch only peeked at the queued service start, so it is still here to take; the screen
        // asks the service to run with the call extra set to true.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("call", false));

        // Robolectric's app is battery-optimized: the tips dialog is open
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertNotNull(tips.findViewById(R.id.textViewBatteyOptimization));

        // The first Back shows a toast and leaves the screen running; a second Back sent 300 ms
        // later finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(300);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());

        // once gone, neither the screen nor its cards still listen
        String[] actions = {MainActivity.actionRefresh, ActivityFragment.refreshActivityAction, ActivityFragment.refreshAppActivityAction};
        for (String action : actions)
            assertFalse(action, shadowOf(app()).getReceiversForIntent(new Intent(action)).isEmpty());
        // Each action had at least one receiver on the application before this; after pause, stop
        // and destroy none remains, so registration ends with the screen's lifecycle.
        controller.pause().stop().destroy();
        for (String action : actions)
            assertTrue(action, shadowOf(app()).getReceiversForIntent(new Intent(action)).isEmpty());
    }

    @Test
    public void theRecognisedActivityIsShownLive() throws Exception {
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();
        // Each case gives the act extra, the prob extra as a string and the label to expect; icons
        // is indexed in step with it, so case 0 ("Walking", "81") expects the walking icon and a
        // progress of 81.
        String[][] cases = {{"Walking", "81", "Walking"}, {"Vehicle", "64", "Vehicle"}, {"Unknown", "12", "Unknown"}};
        int[] icons = {R.drawable.walking, R.drawable.vehicle, R.drawable.unknown};
        for (int i = 0; i < cases.length; i++) {
            Intent refresh = new Intent(MainActivity.actionRefresh);
            refresh.putExtra("act", cases[i][0]);
            refresh.putExtra("prob", cases[i][1]);
            app().sendBroadcast(refresh);
            // The broadcast is queued on the main looper; idling it runs the receiver before the
            // assertions read the screen.
            ShadowLooper.idleMainLooper();

            assertEquals(cases[i][2], text(screen, R.id.activityTextView));
            assertEquals(icons[i], imageOf(screen, R.id.activityImageView));
            assertEquals(Integer.parseInt(cases[i][1]), main.<ArcProgressBar>findViewById(R.id.mainProgressBar).getProgress());
            // Drawing onto a 150×150 bitmap runs the arc's drawing code at each progress value;
            // there is no assertion, so only an exception would fail here.
            main.<ArcProgressBar>findViewById(R.id.mainProgressBar).draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void eachCardSetsUpItsOwnActivity() throws Exception {
        MainActivity main = launch().get();
        View walking = card(main, "Walking");

        // The on/off image toggles the stored status of the row with Activity_Id 7 between 1 and
        // 0; the third click leaves it enabled for the relaunch check at the end.
        click(walking.findViewById(R.id.onOffImageView));
        assertEquals("Walking service enabled", text(walking, R.id.onOffTextView));
        assertEquals("1", query("SELECT Activity_Status FROM Activity WHERE Activity_Id = 7"));
        click(walking.findViewById(R.id.onOffImageView));
        assertEquals("Walking service disabled", text(walking, R.id.onOffTextView));
        assertEquals("0", query("SELECT Activity_Status FROM Activity WHERE Activity_Id = 7"));
        click(walking.findViewById(R.id.onOffImageView));

        // The three arrays run in step: starting from Enabled, each click on the Bluetooth image
        // moves one state along, and the screen text, the detail line and the stored code are
        // checked after each click. Enabled has no detail line to check, hence the null.
        String[] texts = {"Bluetooth connected", "Bluetooth connected", "Bluetooth disabled", "Bluetooth disabled", "Bluetooth enabled"};
        ConnectionState[] states = {ConnectionState.ConnectedNoForce, ConnectionState.ConnectedForce,
                ConnectionState.DisabledNoForce, ConnectionState.DisabledForce, ConnectionState.Enabled};
        String[] details = {"Leave Bluetooth on when no device connects", "Turn Bluetooth off when no device connects",
                "Keep Bluetooth on while a device is connected", "Turn Bluetooth off even when a device is connected", null};
        for (int i = 0; i < states.length; i++) {
            click(walking.findViewById(R.id.bluetoothImageView));
            assertEquals(texts[i], text(walking, R.id.bluetoothTextView));
            if (details[i] != null)
                assertEquals(details[i], text(walking, R.id.bluetoothDetailsTextView));
            assertEquals(String.valueOf(states[i].getCode()), query("SELECT Activity_Bluetooth_Status FROM Activity WHERE Activity_Id = 7"));
        }
        // A sixth click steps past Enabled into a connected state, which the relaunch below
        // expects to read back.
        click(walking.findViewById(R.id.bluetoothImageView));

        // setProgress does not call onStopTrackingTouch, so the test calls it by hand, as at the
        // end of a drag. The label equals progress plus 30: 70 shows 100% and 0 shows 30%, and the
        // stored value is the percentage (30), not the raw progress.
        SeekBar threshold = walking.findViewById(R.id.probabilitySeekBar);
        threshold.setProgress(70);
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        assertEquals("100%", text(walking, R.id.probabilityTextView));
        threshold.setProgress(0);
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        assertEquals("30%", text(walking, R.id.probabilityTextView));
        assertEquals("30", query("SELECT Activity_Probability FROM Activity WHERE Activity_Id = 7"));

        // the other cards keep their own values
        View running = card(main, "Running");
        assertEquals("Running service disabled", text(running, R.id.onOffTextView));
        assertEquals("75%", text(running, R.id.probabilityTextView));

        // opened again, the app reads them back
        MainActivity again = launch().get();
        walking = card(again, "Walking");
        assertEquals("Walking service enabled", text(walking, R.id.onOffTextView));
        assertEquals("Bluetooth connected", text(walking, R.id.bluetoothTextView));
        assertEquals("30%", text(walking, R.id.probabilityTextView));
        assertEquals(0, ((SeekBar) walking.findViewById(R.id.probabilitySeekBar)).getProgress());
    }
}
