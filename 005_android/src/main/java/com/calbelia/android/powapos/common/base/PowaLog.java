/*
 * Singleton logger that writes each message to Android logcat under a tag prefixed with
 * "PowaPosSdkLog_". Once setupServer has stored a non-empty URL, it also posts the message as a
 * JSON object to that URL. Posting is fire-and-forget: the response body is ignored and failures
 * are only written back to logcat.
 */
package com.calbelia.android.powapos.common.base;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PowaLog
{

    /**
     * Created lazily by getInstance on first use and then shared by every caller.
     */
    private static PowaLog instance;

    /**
     * Starts empty, which keeps log from contacting any server until setupServer is called.
     */
    private String serverURL = "";
    private Context context;

    public static PowaLog getInstance()
    {
        if (instance == null)
        {
            instance = new PowaLog();
        }
        return instance;
    }

    protected PowaLog()
    {

    }

    public void setupServer(Context context, String url)
    {
        this.serverURL = url;
        this.context = context;
    }

    public void log(String tag, String log)
    {
        Log.d("PowaPosSdkLog_" + tag, log);
        // Remote posting happens only when a URL has been configured; logcat output happens either
        // way.
        if (!serverURL.equals(""))
        {
            sendServer(log);
        }
    }

    private void sendServer(String log)
    {
        try
        {
            // A new client is built for each message, and the body {"log": message} is sent as
            // application/json using the stored context.
            AsyncHttpClient httpClient = new AsyncHttpClient();
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("log", log);
            ByteArrayEntity entity = new ByteArrayEntity(jsonParams.toString().getBytes());
            httpClient.post(context, serverURL, entity, "application/json", new JsonHttpResponseHandler()
            {

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response)
                {
                }

                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String resposeString, java.lang.Throwable throwable)
                {
                    Log.d("LOG_PowaPosLog", "Logo could not be sended to the server.");
                }

            }
            );
        }
        catch (JSONException ex)
        {
            Log.d("LOG_PowaPosLog", "Logo could not be sended to the server.");
        }
    }

}
