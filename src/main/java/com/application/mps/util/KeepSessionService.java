/*
 * Keeps a server session alive while the service is bound: binding posts a message that sends a
 * keep-session request, and each accepted reply schedules the next request ten minutes later.
 * Replies arrive through onApiResult, because the service is the ApiCallback on its own
 * CustomCallBack. The loop ends on any failure, on a success whose code is neither 200 nor 0, or
 * when stopKeepSession removes the pending message, which onDestroy also calls. isKeepSession
 * shows whether the loop is running.
 */
package com.application.mps.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.net.HttpURLConnection;

public class KeepSessionService extends Service implements CustomCallBack.ApiCallback{

    private final String TAG = this.getClass().getSimpleName();

    private KeepSessionBinder mKeepSessionBinder;
    private ApiManager mApiManager;
    private CustomCallBack mCustomCallBack;

    private final int KEEP_SESSION = 0;
    /**
     * 1000 × 60 × 10 = 600,000 ms, i.e. ten minutes between requests.
     */
    private final int DELAY_TIME = 1000 * 60 * 10;

    public boolean isKeepSession;

    /**
     * Built in a field initializer, so it uses the looper of the thread that creates the service,
     * which on Android is the main thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what == KEEP_SESSION){
                isKeepSession = true;
                mApiManager.keepSession("");
            }

            return true;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        mCustomCallBack = new CustomCallBack();
        mCustomCallBack.setApiCallback(this);
        mApiManager = new ApiManager(this, mCustomCallBack);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        keepSession();
        mKeepSessionBinder = new KeepSessionBinder();
        return mKeepSessionBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class KeepSessionBinder extends Binder {

        public KeepSessionService getService(){
            return KeepSessionService.this;
        }
    }

    @Override
    public void onDestroy() {
        stopKeepSession();
        super.onDestroy();
    }

    public void keepSession(){
        mHandler.sendEmptyMessage(KEEP_SESSION);
    }

    public void stopKeepSession(){
        isKeepSession = false;
        mHandler.removeMessages(KEEP_SESSION);
    }

    @Override
    public void onApiResult(boolean isSucceed, String apiName, String errorCode) {
        if(apiName.equals(ConstantValue.API_KEEP_SESSION)){
            if(isSucceed){
                // Polling continues only for code 200 or 0, e.g. a keep-session result field of 0.
                // A redirect success reports 301 or 302 and ends the loop.
                if(errorCode.equals(String.valueOf(HttpURLConnection.HTTP_OK)) ||
                        errorCode.equals(ConstantValue.FALSE_0))
                    mHandler.sendEmptyMessageDelayed(KEEP_SESSION, DELAY_TIME);
                else
                    isKeepSession = false;
            }else{
                isKeepSession = false;
            }
        }
    }
}
