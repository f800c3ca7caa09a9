/*
 * Shows the about screen: on Lollipop and later it colours the status bar, then fills two text
 * views with a fixed version string and a fixed build timestamp formatted as a localized date.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends Activity {
    private static final long storeBuildMillis = 1587169298223L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // setStatusBarColor only applies once translucent status is cleared and system bar
        // backgrounds are enabled, so the three calls stay in this order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }
        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText(getResources().getString(R.string.version) + " 4.0.2.0");
        TextView textViewBuild = findViewById(R.id.textViewBuild);
        Date storeBuildDate = new Date(AboutActivity.storeBuildMillis);
        // "d MMMM y" gives day number, full month name and year, with the month spelled in
        // BlueWayBaseActivity.currentLocale.
        textViewBuild.setText(getResources().getString(R.string.build) + " " + new SimpleDateFormat("d MMMM y", BlueWayBaseActivity.currentLocale).format(storeBuildDate));
    }
}
