/*
 * Lets the user attach one launchable app to the SettingsState received in the
 * "activityRecognized" extra, or detach it. onCreate reads that state and starts LoadAppsTask on a
 * private thread pool. The task queries the package manager, sorts the apps by label and installs
 * an AppListAdapter on the UI thread. Each row click writes the chosen package into the shared
 * SettingsState and through the inherited helper, then redraws the list so only the selected row
 * is highlighted. The back button broadcasts the updated state to ActivityFragment before
 * finishing.
 */
package com.tools.netgel.blueway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public class AppsActivity extends BlueWayBaseActivity {

    /**
     * Immutable snapshot of one launcher entry; the package name is what gets stored, while label
     * and icon are only displayed.
     */
    class AppInfo {
        private String label;
        private String packageName;
        private Drawable icon;
        AppInfo(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
        public Drawable getIcon() {
            return icon;
        }
        public String getLabel() {
            return label;
        }
        String getPackageName() {
            return packageName;
        }
    }

    private ListView appListView;
    /**
     * Shared by every row's click listener and sent back in the back-button broadcast, so it must
     * be set in onCreate before any row can be clicked.
     */
    public SettingsState recognizedActivity;
    private ProgressBar progressBar;

    @SuppressLint("StaticFieldLeak")
    protected class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        LoadAppsTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the worker thread, so package manager queries and icon loading stay off the
            // UI thread.
            final List<AppInfo> apps = loadLaunchableApps();

            // Plain String.compareTo is case-sensitive: "Zoom" sorts before "apple" because
            // uppercase letters come first.
            Collections.sort(apps, new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo app1, AppInfo app2) {
                    return app1.getLabel().compareTo(app2.getLabel());
                }
            });

            // Views may only be touched on the UI thread, so the adapter is built and attached
            // there, capturing the final sorted list.
            AppsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppListAdapter adapter = AppsActivity.this.new AppListAdapter(context, R.layout.app_item, apps);
                    AppsActivity.this.appListView.setAdapter(adapter);
                }
            });
            return null;
        }

        /**
         * Hides the spinner once loading ends; whether it runs before or after the adapter
         * Runnable depends on the order they are posted to the main thread.
         */
        @Override
        protected void onPostExecute(Void result) {
            AppsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppsActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Resolves every activity that answers MAIN with the LAUNCHER category. Label and icon come
     * from the owning application, so an app with two launcher activities yields two identical
     * entries.
     */
    private List<AppsActivity.AppInfo> loadLaunchableApps() {
        List<AppsActivity.AppInfo> apps =
                new ArrayList<>();
        Intent filter = new Intent(Intent.ACTION_MAIN, null);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = this.getPackageManager();

        List<ResolveInfo> launchables = packageManager.queryIntentActivities(filter, 0);

        for (ResolveInfo app : launchables) {
            Drawable icon =    packageManager.getApplicationIcon(app.activityInfo.applicationInfo);
            String label =     packageManager.getApplicationLabel(app.activityInfo.applicationInfo).toString();
            String packageNm = app.activityInfo.applicationInfo.packageName;
            apps.add(new AppsActivity.AppInfo(label, packageNm, icon));
        }
        return apps;
    }

    /**
     * Renders the sorted list; getItemId is constant, so rows are identified only by position.
     */
    private class AppListAdapter extends BaseAdapter {
        private List<AppsActivity.AppInfo> apps;
        private int layoutResId;
        private Context context;

        AppListAdapter(Context context, int layoutResId, List<AppInfo> apps) {
            this.context = context;
            this.layoutResId = layoutResId;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppInfo getItem(int i) {
            return apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Cached child views stored in the row's tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            LinearLayout layout;
            TextView appName;
            TextView packageNameView;

            ImageView iconView;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Typeface typefaceGoogleSansRegular;
            Typeface typefaceGoogleSansMedium;
            // Both fonts are loaded again on every getView call, because a row can be drawn either
            // plain or highlighted.
            typefaceGoogleSansRegular = ResourcesCompat.getFont(this.context, R.font.google_sans_regular);
            typefaceGoogleSansMedium = ResourcesCompat.getFont(this.context, R.font.google_sans_medium);

            ViewHolder viewHolder;

            // A null view means no recycled row is available, so a new one is inflated without
            // attaching it to the parent, as ListView requires.
            if(view == null) {
                view = ((Activity) this.context)
                        .getLayoutInflater()
                        .inflate(this.layoutResId, viewGroup, false);

                viewHolder = new ViewHolder();

                viewHolder.layout = view.findViewById(R.id.linearLayout);
                viewHolder.appName =   view.findViewById(R.id.textviewAppName);
                viewHolder.packageNameView = view.findViewById(R.id.textviewPackageName);
                viewHolder.iconView =  view.findViewById(R.id.imageViewApp);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final AppInfo appInfo = getItem(position);

            // Replaced on each bind so the listener captures this position's AppInfo rather than
            // whatever the recycled row showed before.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the already selected app clears the assignment (stored as null);
                    // clicking any other app replaces it, so at most one package is selected.
                    if (appInfo.getPackageName().equals(recognizedActivity.getApp().getValue())) {
                        recognizedActivity.getApp().setValue(null);
                        helper.setApp(recognizedActivity.getActivityId(), null);
                        showToast(appInfo.getLabel() + " " + getResources().getString(R.string.unconfigured_app));
                    } else {
                        recognizedActivity.getApp().setValue(appInfo.getPackageName());
                        helper.setApp(recognizedActivity.getActivityId(), appInfo.getPackageName());
                        showToast(appInfo.getLabel() + " " + getResources().getString(R.string.configured_app));
                    }
                    // Redraws every visible row so the old selection loses its highlight and the
                    // new one gains it.
                    AppListAdapter.this.notifyDataSetChanged();
                }
            });

            String packageNm = appInfo.getPackageName();
            String appName =   appInfo.getLabel();
            Drawable icon =    appInfo.getIcon();
            viewHolder.appName.setText(appName);
            viewHolder.packageNameView.setText(packageNm);
            viewHolder.iconView.setImageDrawable(icon);

            // Reset to grey regular first because a recycled row may still carry the blue bold
            // style of a previous selected row.
            viewHolder.appName.setTextColor(getResources().getColor(R.color.dark_grey));
            viewHolder.appName.setTypeface(typefaceGoogleSansRegular, Typeface.NORMAL);
            viewHolder.packageNameView.setTextColor(getResources().getColor(R.color.dark_grey));
            viewHolder.packageNameView.setTypeface(typefaceGoogleSansRegular, Typeface.NORMAL);

            // Compares against the live SettingsState; if no app is set, the value is null and
            // equals returns false, so nothing is highlighted.
            if (appInfo.getPackageName().equals(recognizedActivity.getApp().getValue())) {
                viewHolder.appName.setTextColor(getResources().getColor(R.color.dark_blue));
                viewHolder.appName.setTypeface(typefaceGoogleSansMedium, Typeface.BOLD);
                viewHolder.packageNameView.setTextColor(getResources().getColor(R.color.dark_blue));
                viewHolder.packageNameView.setTypeface(typefaceGoogleSansMedium, Typeface.BOLD);
            }

            return view;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }
        applyLanguage(BlueWayBaseActivity.languageTag);

        Intent intent = this.getIntent();
        // The SettingsState arrives serialized, so this activity edits a copy, and the caller
        // learns of changes only through the broadcast sent by the back button.
        recognizedActivity = (SettingsState) intent.getSerializableExtra("activityRecognized");
        ImageView appsImageView = this.findViewById(R.id.appsImageView);
        appsImageView.setColorFilter(this.getResources().getColor(R.color.dark_blue));

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        final ImageView backImageView = AppsActivity.this.findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carries the modified SettingsState under the same "activityRecognized" key used
                // on the way in.
                Intent appsIntent = new Intent();
                appsIntent.setAction(ActivityFragment.refreshAppActivityAction);
                appsIntent.putExtra("activityRecognized", recognizedActivity);
                sendBroadcast(appsIntent);
                AppsActivity.this.finish();
            }
        });

        this.appListView = this.findViewById(R.id.bluetoothPairedDeviceListView);
        this.appListView.setDivider(null);
        this.appListView.setDividerHeight(0);

        LoadAppsTask loadAppsTask =  new LoadAppsTask(AppsActivity.this);

        // A 60-core pool with an 80-slot queue runs the single task here; the lone task starts at
        // once on a core thread.
        int corePoolSize = 60;
        int maximumPoolSize = 80;
        int keepAliveTime = 10;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
        loadAppsTask.executeOnExecutor(threadPoolExecutor);
        // shutdown lets the already submitted task finish but accepts no new work, so the pool's
        // threads end after loading.
        threadPoolExecutor.shutdown();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
