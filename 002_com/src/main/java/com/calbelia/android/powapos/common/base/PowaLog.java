package com.calbelia.android.powapos.common.base;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logger that can log to the console (Android logcat) and send it to a specific server.
 */
public final class PowaLog{
    /**
     * Lazily created singleton without synchronization, so concurrent first calls may create
     * separate instances.
     */
    private static PowaLog instance;

    /**
     * The context
     */
    private Context context;

    /**
     * The server url.
     */
    private String serverURL = "";

    /**
     * The callback for when the log is requested.
     */
    private Callback callback;

    public interface Callback {
        public void onLog(String classname, String data);
    }

    protected PowaLog(){
    }

    public static PowaLog getInstance(){
        if(instance == null){
            instance = new PowaLog();
        }
        return instance;
    }

    /**
     * Sets up the context and the serverurl.
     * @param context
     * @param serverURL
     */
    public void setupServer(Context context, String serverURL) {
        this.serverURL = serverURL;
        this.context = context;
    }

    /**
     * This function setups a callback to receive callbacks if the log function is called
     * @param callback
     */
    public void setupCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Logs the specific data to the console and the server if the server url is specified and also
     * sends it to the registered callback(s).
     * @param classname
     * @param log
     */
    public void log(String classname, String log){
        Log.d("PowaLog_" + classname, log);
        // An empty server url disables remote logging; the default is empty until setupServer is
        // called.
        if(!serverURL.equals("")) sendServer(log);
        // Only one callback is kept; setupCallback replaces any earlier one.
        if(callback != null) callback.onLog(classname, log);
    }

    /**
     * Logs an error to the console (as an error), the server and the callback, like log.
     */
    public void logError(String classname, String log){
        Log.e("PowaLog_" + classname, String.valueOf(log));
        if(!serverURL.equals("")) sendServer(log);
        if(callback != null) callback.onLog(classname, log);
    }

    /**
     * Logs SDK internals to the console only.
     */
    public void logInternal(String classname, String log){
        Log.v("PowaLog_" + classname, String.valueOf(log));
    }

    /**
     * Logs an SDK internal error to the console only.
     */
    public void logErrorInternal(String classname, String log){
        Log.e("PowaLog_" + classname, String.valueOf(log));
    }

    private void sendServer(String log){
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            JSONObject params = new JSONObject();
            params.put("log", log);
            // The body is a JSON object with a single "log" field, encoded with the platform
            // default charset.
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes());

            // The post runs asynchronously, so log returns before the server answers and failures
            // only reach logcat.
            client.post(context, serverURL, entity, "application/json", new JsonHttpResponseHandler() {
                {
                    // the answer comes on the client's own thread, so log works from any thread
                    setUsePoolThread(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String resposeString, Throwable throwable) {

                    Log.d("PowaPosLog", "Logo could not be sended to the server.");
                }
            });
        } catch(JSONException e) {
            Log.d("PowaPosLog", "Logo could not be sended to the server.");
        }
    }

}
