/*
 * Stands in for a Play services connection by checking Android's location providers. addApi
 * ignores its argument, and build() never checks that an API was added, unlike Play services,
 * whose build() throws IllegalArgumentException when none was.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

/*
 * Stand-in for Google Play services (play-services-location): the served client needs the Play
 * services app, which no host here has; this stand-in is backed by Android's LocationManager.
 * connect() succeeds on the main looper unless Android has no location provider (passive aside),
 * which is reported as SERVICE_MISSING. Location updates asked through a client end at disconnect.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (lm == null || LocationServices.providers(lm).isEmpty()) {
                    if (mFailedListener != null) {
                        mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                    return;
                }
                mConnected = true;
                if (mCallbacks != null) {
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        mConnecting = false;
        mConnected = false;
        LocationServices.FusedLocationApi.clientDisconnected(this);
    }

    public static final class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /** Location is the only API this stand-in serves. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
