package com.welbezo.rest;

import android.content.Context;

import com.welbezo.rest.model.response.LogsResponse;
import com.welbezo.rest.service.ILogsWebService;
import com.welbezo.service.Config;
import com.welbezo.service.logs.Log;

import java.io.File;
import java.util.AbstractMap;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

/**
 * Logs Api Manager class
 */
public class LogsApiManager {

    private Context mContext;

    private final ILogsWebService mLogsWebService;

    private RestAdapter mRestAdapter;

    /**
     * Logs api manager constructor
     * @param restAdapter - restAdapter
     * @param context - context
     */
    public LogsApiManager(RestAdapter restAdapter, Context context) {

        mContext = context;

        mRestAdapter = restAdapter;

        mLogsWebService = mRestAdapter.create(ILogsWebService.class);
    }

    /**
     * Calls the log service
     * @param logFilePath - log file path
     * @param senderName - sender name
     * @param callback - callback
     * @return simple entry with the request key and the logs request
     */
    public AbstractMap.SimpleEntry<String,Callable<Integer>> sendLogs(final String logFilePath, final String senderName,
                                                                      final Callback<LogsResponse> callback){

        // Stays null only if building the entry throws; callers then get null rather than an
        // exception.
        AbstractMap.SimpleEntry<String,Callable<Integer>> sendLogsSimpleEntity=null;

        try {

            Log.i("AnalyticsAPIManager", "Execute send logs");

            // WelbeZoApiManager keeps at most one queued request per key, so log sends made
            // while no token is valid collapse into the first one.
            String REQUEST_KEY = "SEND_LOGS";

            // The file is opened and uploaded only when the callable runs, which executeRequest
            // does once a valid token exists.
            Callable<Integer> callable = new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {

                    File logFile = new File(logFilePath);

                    TypedFile typedLogFile = new TypedFile("multipart/form-data", logFile);

                    // The call takes a Callback, so it returns before the upload finishes; the
                    // outcome reaches callback, not the returned 1.
                    mLogsWebService.postLogs(Config.API_VERSION, typedLogFile, senderName, callback);

                    return 1;
                }
            };

            sendLogsSimpleEntity = new AbstractMap.SimpleEntry<String, Callable<Integer>>(REQUEST_KEY, callable);

        }catch (Exception e){
            Log.e("Exception", e.getMessage(), e);
        }

        return sendLogsSimpleEntity;

    }
}
