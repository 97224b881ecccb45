package com.application.mps;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.application.mps.util.MovableFloatingActionButton;
import com.application.mps.util.NetworkReceiver;
import com.application.mps.util.Utility;

public class MainActivity extends Activity {

    public View mFabLayout;
    private MovableFloatingActionButton mFab;
    private NetworkReceiver mNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.checkLanguage(this);
        setContentView(R.layout.activity_main);

        mFabLayout = findViewById(R.id.fab_layout);
        mFab = findViewById(R.id.fab);
        MovableFloatingActionButton subFab1 = findViewById(R.id.sub_fab_1);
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
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    public void hideSubFab() {
        mFabLayout.setVisibility(View.GONE);
    }

    public void setFabAlpha() {
        mFab.setAlpha(1f);
    }
}
