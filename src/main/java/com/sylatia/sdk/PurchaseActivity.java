/*
 * Builds the purchase screen in code from the launch intent's extras, with no layout resource.
 * Subscribe sends the player to the master app's store page when that app cannot be launched yet.
 * Either way it then starts MasterAppMonitorService with the game's package id and SDK key and
 * closes the screen.
 */
package com.sylatia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The purchase screen: the game's name, a Subscribe button in the theme's colour that hands the
 * player to the master app, and a Close button.
 */
public class PurchaseActivity extends Activity {

    private static final String MASTER_APP_PACKAGE_ID = "com.multiscription.app";

    // One colour for each Sylatia.ThemeColor, in its order: GOLD, PINK, GREEN, BLUE.
    private static final int[] THEME_COLORS = {0xFFFFC107, 0xFFF48FB1, 0xFF81C784, 0xFF64B5F6};

    /**
     * Both are read from the launch intent only so they can be passed to the monitor service; each
     * is null if its extra was missing.
     */
    private String mPackageId;
    private String mSdkKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPackageId = intent.getStringExtra("sylatia.packageId");
        mSdkKey = intent.getStringExtra("sylatia.sdkKey");
        // This is an index into THEME_COLORS. A missing extra reads as 0, and anything outside 0
        // to 3 also falls back to 0, so -1 or 4 get the first colour.
        int themeColor = intent.getIntExtra("sylatia.themeColor", 0);
        if (themeColor < 0 || themeColor >= THEME_COLORS.length)
            themeColor = 0;

        // Children are added in a fixed order: the name at 0, Subscribe at 1 and Close at 2. The
        // tests find the buttons by these indices.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView appName = new TextView(this);
        appName.setText(intent.getStringExtra("sylatia.appName"));
        layout.addView(appName);

        Button subscribe = new Button(this);
        subscribe.setText("Subscribe");
        subscribe.setTextColor(Color.BLACK);
        subscribe.setBackgroundColor(THEME_COLORS[themeColor]);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribe();
            }
        });
        layout.addView(subscribe);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);

        setContentView(layout);
    }

    // Opens the master app's store page when it is not installed, and has the monitor service
    // launch it once it can be launched.
    private void subscribe() {
        // A null launch intent means the package manager finds no launchable activity for the
        // master app's package.
        if (getPackageManager().getLaunchIntentForPackage(MASTER_APP_PACKAGE_ID) == null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MASTER_APP_PACKAGE_ID)));
        }
        Intent monitor = new Intent(this, MasterAppMonitorService.class);
        monitor.putExtra(MasterAppMonitorService.SOURCE_PACKAGE_ID, mPackageId);
        monitor.putExtra(MasterAppMonitorService.SOURCE_SDK_KEY, mSdkKey);
        startService(monitor);
        // The screen closes straight away and leaves the wait for the install to the service.
        finish();
    }
}
