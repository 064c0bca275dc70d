/*
 * Dumps the process's logcat buffer to a file in the service's files directory and uploads it
 * through the logs API, showing a toast and clearing the buffer only on a confirmed success. One
 * instance is built lazily by getInstance from the service and the API manager. sendLogs first
 * calls createLogFile, which blocks until the dump finishes, then passes the path to
 * LogsApiManager.sendLogs and submits the returned request through
 * WelbeZoApiManager.executeRequest. The outcome arrives later in the Retrofit callback.
 */
package com.welbezo.service.logs;

import android.widget.Toast;

import com.welbezo.rest.LogsApiManager;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.rest.model.response.LogsResponse;
import com.welbezo.service.SyviBex;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dumps the device log to a file and uploads it to the server.
 */
public class LogsManager {

    private static final String TAG = "LogsManager";
    /**
     * Sentinel that createLogFile returns when the dump command throws; sendLogs compares against
     * it to skip the upload.
     */
    private static final String NO_LOG_FILE = "no_log_file";
    private SyviBex mOnyxService;
    private WelbeZoApiManager mWelbeZoApiManager;
    private LogsApiManager mLogsApiManager;

    private static LogsManager sInstance;

    private LogsManager(SyviBex onyxService, WelbeZoApiManager welbeZoApiManager) {
        mOnyxService = onyxService;
        mWelbeZoApiManager = welbeZoApiManager;
        mLogsApiManager = mWelbeZoApiManager.getLogsApiManager();
        Log.i(LogConfig.SDK_FLOW_TAG, "Log Manager initialized");
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore what they pass.
     */
    public static LogsManager getInstance(SyviBex onyxService, WelbeZoApiManager welbeZoApiManager) {
        if (sInstance == null) {
            sInstance = new LogsManager(onyxService, welbeZoApiManager);
        }

        return sInstance;
    }

    private String createLogFile() {
        String pathToFile = mOnyxService.getFilesDir() + "/logfile.txt";
        // -d dumps the current log buffer and exits (awaited, so the upload reads the whole file),
        // and -f writes it to the app's files directory instead of stdout.
        String dumpCommand = "logcat -d -v threadtime -f " + pathToFile;
        try {
            Runtime.getRuntime().exec(dumpCommand).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            // If starting or awaiting the process throws, the path is replaced with the sentinel,
            // so sendLogs does not upload the file.
            pathToFile = NO_LOG_FILE;

        }
        return pathToFile;
    }

    public void sendLogs(String senderName) {
        try {
            String logFile = createLogFile();

            if (!logFile.equals(NO_LOG_FILE)) {
                mWelbeZoApiManager.executeRequest(mLogsApiManager.sendLogs(logFile, senderName, new Callback<LogsResponse>() {

                    @Override
                    public void success(LogsResponse logsResponse, Response response) {
                        // A successful HTTP response can still carry result false; then only a
                        // warning is logged and the buffer is not cleared.
                        if (logsResponse.result) {
                            Log.i(LogConfig.LOGS_API_MANAGER,
                                    "Post logs success");

                            Toast.makeText(mOnyxService, "Logs sent successfully!", Toast.LENGTH_LONG).show();

                            try {
                                // Clearing the logcat buffer after a confirmed upload makes the
                                // next dump start from new entries instead of resending these.
                                Runtime.getRuntime().exec("logcat -c");
                            } catch (IOException e) {
                                Log.e(LogConfig.EXCEPTION_TAG, e.getMessage(), e);
                            }

                        } else {
                            Log.w(LogConfig.LOGS_API_MANAGER,
                                    "Post logs failed");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(LogConfig.EXCEPTION_TAG, "Post logs failed", error);

                    }
                }));
            } else {
                Log.e(LogConfig.LOGS_API_MANAGER, "No log file generated");
            }
        } catch (Exception e) {
            Log.e(LogConfig.EXCEPTION_TAG, e.getMessage(), e);
        }

    }
}
