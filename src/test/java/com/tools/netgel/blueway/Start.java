/*
 * Grants the manifest's permissions through TestSupport.install and then resolves the launcher
 * activity's class by reflection rather than naming MainActivity. It builds that activity, idles
 * the looper and prints the activity label, the probability label with the arc's progress, and
 * each present tab's on/off text. Unlike TestSupport.launch it does not run the service the screen
 * starts, and it asserts nothing, so it fails only when a step throws.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

// The start: opens the app from its launcher intent under Robolectric and prints the main screen.
// Run it with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.install();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws a ClassCastException if the launcher class is not a FragmentActivity,
        // which the fragment lookup below needs.
        Class<? extends FragmentActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(FragmentActivity.class);
        FragmentActivity main = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        TabHost tabs = main.findViewById(R.id.tabHost);
        System.out.println("BlueWay main screen (" + launcher.getSimpleName() + ")");
        System.out.println("  activity: " + ((TextView) main.findViewById(R.id.activityTextView)).getText());
        System.out.println("  " + ((TextView) main.findViewById(R.id.probabilityTextView)).getText() + ": "
                + ((ArcProgressBar) main.findViewById(R.id.mainProgressBar)).getProgress() + "%");
        // Robolectric's TabHost keeps the tabs itself; each is shown with its card
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            // An absent tab is skipped; selecting a tab and idling lets its fragment attach so its
            // view exists for the lookup.
            if (shadowOf(tabs).getSpecByTag(tag) == null) continue;
            tabs.setCurrentTabByTag(tag);
            ShadowLooper.idleMainLooper();
            TextView card = main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.onOffTextView);
            System.out.println("  tab " + tag + ": " + card.getText());
        }
    }
}
