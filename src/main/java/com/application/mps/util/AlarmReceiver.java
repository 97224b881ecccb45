/*
 * Answers a keep_session broadcast by sending one keep-session request and then discarding its
 * result.
 */
package com.application.mps.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver implements CustomCallBack.ApiCallback{


    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("keep_session")){
            CustomCallBack customCallBack = new CustomCallBack();
            customCallBack.setApiCallback(this);
            ApiManager apiManager = new ApiManager(context, customCallBack);
            // An empty domain makes keepSession use the server stored on the device.
            apiManager.keepSession("");
        }

    }

    /**
     * Results are discarded, and nothing here schedules another request.
     */
    @Override
    public void onApiResult(boolean isSucceed, String apiName, String errorCode) {

    }
}
