/*
 * Hosts the main screen: a chain of draggable floating buttons, a connectivity receiver and the
 * keep-session flow. onCreate asks for the app version with this activity as API callback, and the
 * first successful keep-session or domain-test result binds KeepSessionService. While the activity
 * is started, the bound service keeps the session. onStop hands that job to a repeating alarm
 * aimed at AlarmReceiver and onStart cancels the alarm, so the two take turns.
 */
package com.application.mps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;

import com.application.mps.util.AlarmReceiver;
import com.application.mps.util.ApiManager;
import com.application.mps.util.ConstantValue;
import com.application.mps.util.CustomCallBack;
import com.application.mps.util.KeepSessionService;
import com.application.mps.util.MovableFloatingActionButton;
import com.application.mps.util.NetworkReceiver;
import com.application.mps.util.Utility;

public class MainActivity extends Activity implements CustomCallBack.ApiCallback {

    /**
     * 1000 × 60 × 10 = 600000 ms, or ten minutes; it is both the alarm's first delay and its
     * repeat interval.
     */
    private static final long KEEP_SESSION_INTERVAL = 1000 * 60 * 10;

    public View mFabLayout;
    private MovableFloatingActionButton mFab;
    private NetworkReceiver mNetworkReceiver;
    private KeepSessionService mKeepSessionService;
    /**
     * Set only from bindService's return value; it blocks a second bind in onApiResult and tells
     * onDestroy whether to unbind.
     */
    private boolean isBound;
    private AlarmManager mAlarmManager;
    private PendingIntent mKeepSessionAlarm;

    /**
     * mKeepSessionService stays null until the binding connects and again after a disconnect,
     * hence the null checks in onStart and onStop.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mKeepSessionService = ((KeepSessionService.KeepSessionBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mKeepSessionService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated under the stored language.
        Utility.checkLanguage(this);
        setContentView(R.layout.activity_main);

        mFabLayout = findViewById(R.id.fab_layout);
        mFab = findViewById(R.id.fab);
        MovableFloatingActionButton subFab1 = findViewById(R.id.sub_fab_1);
        // The chain runs main button, then first sub button, then second; each sub button hangs
        // off the one before it.
        mFab.addSubFab(subFab1);
        subFab1.addSubFab((MovableFloatingActionButton) findViewById(R.id.sub_fab_2));

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFabLayout.isShown()) {
                    hideSubFab();
                } else {
                    mFabLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The parent has its size only once it is laid out
        mFab.post(new Runnable() {
            @Override
            public void run() {
                mFab.resetPosition();
            }
        });

        mNetworkReceiver = new NetworkReceiver(this);
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Created once and reused by onStart, onStop and onDestroy, so each cancel removes what
        // setRepeating scheduled.
        mKeepSessionAlarm = PendingIntent.getBroadcast(this, 0,
                new Intent(this, AlarmReceiver.class).setAction("keep_session"), PendingIntent.FLAG_IMMUTABLE);

        CustomCallBack customCallBack = new CustomCallBack();
        customCallBack.setApiCallback(this);
        new ApiManager(this, customCallBack).getVersion(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAlarmManager.cancel(mKeepSessionAlarm);
        if (mKeepSessionService != null) {
            mKeepSessionService.keepSession();
        }
    }

    /**
     * If the service has not connected yet, no alarm is set and the session is not kept in the
     * background. Otherwise the first alarm fires one interval after stopping.
     */
    @Override
    protected void onStop() {
        // In the background the alarm keeps the session instead of the service
        if (mKeepSessionService != null) {
            mKeepSessionService.stopKeepSession();
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + KEEP_SESSION_INTERVAL, KEEP_SESSION_INTERVAL, mKeepSessionAlarm);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        if (isBound) {
            unbindService(mServiceConnection);
        }
        mAlarmManager.cancel(mKeepSessionAlarm);
        super.onDestroy();
    }

    public void hideSubFab() {
        mFabLayout.setVisibility(View.GONE);
    }

    public void setFabAlpha() {
        mFab.setAlpha(1f);
    }

    /**
     * If bindService returns false, isBound stays false and a later success tries again.
     */
    @Override
    public void onApiResult(boolean isSucceed, String apiName, String errorCode) {
        // The first server that answers ends the domain test and keeps the session from then on
        if (isSucceed && !isBound && (apiName.equals(ConstantValue.API_KEEP_SESSION) ||
                apiName.equals(ConstantValue.API_TEST_CACHE_DOMAIN))) {
            Utility.setTestApiState(false);
            isBound = bindService(new Intent(this, KeepSessionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
