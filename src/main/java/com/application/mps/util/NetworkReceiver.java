/*
 * Shows a toast when network connectivity changes. It returns early for any other action and for
 * the sticky broadcast replayed at registration, so it only reports real changes. It checks mobile
 * and wifi separately, so having both connected gives two toasts.
 */
package com.application.mps.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.application.mps.MainActivity;
import com.application.mps.R;

public class NetworkReceiver extends BroadcastReceiver {

    private MainActivity mMainActivity;

    /**
     * The activity must be a MainActivity, or the cast throws ClassCastException.
     */
    public NetworkReceiver(Activity activity) {
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            return;
        }
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Devices without a mobile or wifi radio report no info for that type
        boolean mobileConnected = mobileInfo != null && mobileInfo.isConnected();
        boolean wifiConnected = wifiInfo != null && wifiInfo.isConnected();

        // With neither network connected, a single disconnected message is shown; otherwise one
        // toast appears per connected type.
        if (!mobileConnected && !wifiConnected) {
            showToast(context, context.getResources().getString(R.string.network_disconnected));
        } else {
            if (mobileConnected) {
                showToast(context, context.getResources().getString(R.string.mobile_connected));
            }
            if (wifiConnected) {
                showToast(context, context.getResources().getString(R.string.wifi_connected));
            }
        }
    }

    private void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
