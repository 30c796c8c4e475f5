/*
 * Keeps a connection to the sign server while the doServerConnection preference is on. start and
 * preference-change events call connect or disconnect, and these guard a single workerThread. The
 * worker logs in over HTTP, then loops: it reports each consolidated detection result and
 * dispatches the score, until it is replaced or interrupted. Every request goes through request(),
 * which adds the protocol version and Basic credentials and parses the JSON answer with Gson.
 * getSigns may be called from other threads and works only while loggedIn.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.ChallengeEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.data.transport.OperationResult;
import com.belvemex.aCoDriver.data.transport.ReportPositionMessage;
import com.belvemex.aCoDriver.data.transport.WrappedMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The connection to the sign server, on while the doServerConnection preference is: logs in with
 * the username and userpassword preferences, then a worker thread reports the consolidated
 * detection results and dispatches the score each one earns. HTTP with JSON; every request
 * carries the protocol version and the account.
 */
public class ServerManager implements IService, IEventHandler {
    /**
     * The protocol version this client speaks; the server refuses one it does not know.
     */
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Used for both connect and read, so a single request can wait about 10 s in each phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Real time the worker waits between two rounds of reports.
     */
    private static final int REPORT_INTERVAL_MS = 1000;

    private final String TAG = getClass().getSimpleName();
    private final Context context;
    private final SharedPreferences defaultSharedPreferences;
    private final Gson gson = new Gson();
    /**
     * The worker compares itself to this field; disconnect nulls it and connect replaces it, which
     * tells an old worker to quit.
     */
    private volatile Thread workerThread;
    /**
     * True only from a successful login until disconnect.
     */
    private volatile boolean loggedIn;

    public ServerManager(Context context) {
        this.context = context;
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
        // Missing preference counts as on.
        if (defaultSharedPreferences.getBoolean(PreferenceKeys.DO_SERVER_CONNECTION, true)) {
            connect();
        }
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
        disconnect();
    }

    @Override
    public void shutdown() {
        stop();
    }

    /**
     * Follows the server connection button.
     */
    @Override
    public boolean onEvent(EventArgs e) {
        // Exact class match; value holds the key of the changed preference.
        if (e.getClass() == SystemEventArgs.class && ((SystemEventArgs) e).systemEventType == SystemEventTypes.PREFERENCE_CHANGED
                && PreferenceKeys.DO_SERVER_CONNECTION.equals(((SystemEventArgs) e).value)) {
            if (defaultSharedPreferences.getBoolean(PreferenceKeys.DO_SERVER_CONNECTION, true)) {
                connect();
            } else {
                disconnect();
            }
            return true;
        }
        return false;
    }

    /**
     * Synchronized with disconnect so start, stop and preference events never race on
     * workerThread.
     */
    private synchronized void connect() {
        // A worker that ended after a failed login makes way for a new attempt.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(new Worker(), "ServerConnection");
            workerThread.start();
        }
    }

    private synchronized void disconnect() {
        if (workerThread != null) {
            // Interrupting ends the worker's sleep; in every case the worker stops at its next
            // check of workerThread.
            workerThread.interrupt();
            workerThread = null;
            // Cleared at once so getSigns stops asking before the worker has ended.
            loggedIn = false;
            // Only sent when a worker existed, so repeated disconnects announce the stop once.
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventTypes.SERVER_CONNECTION_STOPPED));
        }
    }

    /**
     * The stored signs of a box, through this connection.
     *
     * @return null while not logged in or when the server could not answer
     */
    public List<ReportPositionMessage> getSigns(String boxId) {
        if (loggedIn) {
            try {
                // No body, so a GET; answer.Content holds a JSON array of signs.
                WrappedMessage answer = request("/signs/" + boxId, null, WrappedMessage.class);
                if (answer.Success) {
                    return Arrays.asList(gson.fromJson(answer.Content, ReportPositionMessage[].class));
                }
            } catch (IOException | JsonParseException e) {
                Log.w(TAG, "No signs for box " + boxId, e);
            }
        }
        return null;
    }

    private <T extends OperationResult> T request(String path, Object message, Class<T> answerClass) throws IOException {
        String address = defaultSharedPreferences.getString("serverAddress", context.getString(R.string.default_server_address));
        // Credentials as "user:password", empty strings when unset, sent with every request.
        String account = defaultSharedPreferences.getString(PreferenceKeys.USER_NAME, "") + ":" + defaultSharedPreferences.getString(PreferenceKeys.USER_PASSWORD, "");
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Protocol-Version", String.valueOf(PROTOCOL_VERSION));
            // NO_WRAP keeps the Base64 text on one line, as a line break inside a header would cut
            // it.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (message != null) {
                // Setting doOutput and writing a body turns the request into a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(message).getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an HTTP error status getInputStream throws IOException, so callers see server
            // errors as I/O failures.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, answerClass);
            }
        } finally {
            // Runs after success or failure alike.
            connection.disconnect();
        }
    }

    private class Worker implements Runnable {
        @Override
        public void run() {
            try {
                OperationResult answer = request("/login", null, OperationResult.class);
                if (!answer.Success) {
                    // A refusal from a server with another protocol version counts as
                    // incompatible; any other refusal is a failed login; the server's message is
                    // the event value.
                    DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(ServerManager.this,
                            answer.ProtocolVersion != PROTOCOL_VERSION ? SystemEventTypes.SM_INCOMPATIBLE : SystemEventTypes.SM_NOT_LOGGED_IN, answer.Message));
                    // The worker ends here, and a later connect can start a new one because this
                    // thread is no longer alive.
                    return;
                }
            } catch (IOException | JsonParseException e) {
                Log.w(TAG, "No connection", e);
                DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(ServerManager.this, SystemEventTypes.SM_CONNECTION_FAILED,
                        context.getString(R.string.server_connection_failed, e.getMessage())));
                return;
            }
            // If disconnect or a new connect replaced the field during login, this worker leaves
            // without setting loggedIn.
            if (workerThread != Thread.currentThread()) {
                // Stopped while logging in.
                return;
            }
            loggedIn = true;
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(ServerManager.this, SystemEventTypes.SM_LOGGED_IN));

            while (workerThread == Thread.currentThread()) {
                // Blocks while detections are still coming in.
                for (ConsolidatedDetectionResult result : DataExchanger.GetDetectionResults()) {
                    try {
                        OperationResult answer = request("/report", new ReportPositionMessage(result), OperationResult.class);
                        // Marked even when the server refuses the report; only a failed request or
                        // unreadable answer leaves it unmarked.
                        result.processed = true;
                        if (answer.Success) {
                            DataExchanger.eventSink.dispatchEvent(new ChallengeEventArgs(ServerManager.this, answer.Score));
                        }
                    } catch (IOException | JsonParseException e) {
                        Log.w(TAG, "Report not sent: " + result.signStatus, e);
                    }
                }
                // Runs after every round, whether or not its reports succeeded.
                DataExchanger.CleanUpDetectionResult();
                try {
                    Thread.sleep(REPORT_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Interruption from disconnect ends the worker.
                    break;
                }
            }
        }
    }
}
