/*
 * Runs one HTTP request on a background thread and passes its outcome to an SdkHttpListener. A
 * caller picks doPost or doGet, which store the listener, method and form data in fields and call
 * execute. doInBackground then calls post, retrying it, or calls get once, and onPostExecute hands
 * the returned string to the listener. A GET yields the body text and a POST yields a status
 * string. Each instance can run only once, as with any AsyncTask.
 */
package com.galnenia.asbpush.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<String, Void, String>
{
    /**
     * Counts all POST attempts, the first one included.
     */
    private static final int MAX_RETRY_TIME = 3;

    /**
     * Milliseconds; get sets its own 10000 read timeout instead of READ_TIMEOUT.
     */
    private static final int CONN_TIMEOUT = 20000; // 20sec
    private static final int READ_TIMEOUT = 15000; // 15sec



    /**
     * Read in onPostExecute on the main thread; if null, the result is dropped.
     */
    private SdkHttpListener mListener;
    private boolean mIsHttpPost;
    private JSONObject mKeyValueJSON;
    /**
     * Reset to 0 by both entry points and raised before each attempt.
     */
    private int mRetryCount;


    public HttpTask()
    {

    }

    /**
     * The fields are set before execute because doInBackground reads them on the worker thread; a
     * second call on the same instance fails, since an AsyncTask executes once.
     */
    public void doPost(SdkHttpListener listener, JSONObject keyValueJson, String url)
    {
        mListener = listener;
        mIsHttpPost = true;
        mKeyValueJSON = keyValueJson;
        mRetryCount = 0;
        execute(url);
    }

    public void doGet(SdkHttpListener listener, String url)
    {
        mListener = listener;
        mIsHttpPost = false;
        mRetryCount = 0;
        execute(url);
    }

    @Override
    protected String doInBackground(String... params)
    {
        String result = null;

        // GET makes exactly one attempt because of the break below.
        // A POST is tried again until it gets HTTP_OK, at most MAX_RETRY_TIME times in all.
        while (!"HTTP_OK".equals(result) && mRetryCount < MAX_RETRY_TIME) {
            mRetryCount++;
            if (mIsHttpPost) {
                result = post(params[0], mKeyValueJSON);
            } else {
                result = get(params[0]);
                break;
            }
        }

        return result;
    }


    /**
     * Returns the body decoded as UTF-8 for status 200 and an empty string for any other status,
     * including unfollowed redirects; an exception is logged and whatever was read so far is
     * returned.
     */
    private String get(String url)
    {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection httpCon = null;

        try {
            URL u = new URL(url);
            httpCon = (HttpURLConnection) u.openConnection();

            // 自動リダイレクトなし
            httpCon.setInstanceFollowRedirects(false);
            // タイムアウトの設定
            httpCon.setReadTimeout(10000);
            httpCon.setConnectTimeout(CONN_TIMEOUT);

            httpCon.setRequestMethod("GET");
            httpCon.setRequestProperty("Accept-Language", "jp");

            httpCon.connect();

            int code = httpCon.getResponseCode();
            switch (code) {
                case HttpURLConnection.HTTP_OK: {
                    InputStream is = null;
                    try {
                        is = httpCon.getInputStream();
                        // Read the response body
                        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                        char[] buffer = new char[1024];
                        int length;
                        while ((length = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, length);
                        }
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("debug", "get error");
            e.printStackTrace();
        } finally {
            if(httpCon != null) {
                httpCon.disconnect();
            }
        }

        return sb.toString();
    }

    /**
     * Returns "HTTP_OK" only for status 200, "status=" plus the code otherwise, such as
     * "status=500", and an empty string after an IOException; any value other than "HTTP_OK"
     * triggers another attempt in doInBackground while attempts remain.
     */
    private static String post(String url, JSONObject keyValueJSON)
    {
        URL u = null;
        HttpURLConnection httpCon = null;
        String result = "";
        boolean isOk = false;

        try
        {
            u = new URL(url);
            httpCon = (HttpURLConnection) u.openConnection();

            httpCon.setInstanceFollowRedirects(false);
            httpCon.setDoOutput(true);
            httpCon.setReadTimeout(READ_TIMEOUT);
            httpCon.setConnectTimeout(CONN_TIMEOUT);
            httpCon.setRequestMethod("POST");

            String urlParameters = "";

            // Each key and value is URL-encoded in UTF-8 and every pair ends with &, so
            // {service_id: 5, platform_id: 2} may give "service_id=5&platform_id=2&"; a pair whose
            // value throws JSONException is logged and left out.
            for(Iterator<String> iter = keyValueJSON.keys(); iter.hasNext();) {
                String key = iter.next();
                try {
                    urlParameters += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(keyValueJSON.get(key).toString(), "UTF-8") + "&";
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            httpCon.connect();

            OutputStream os = null;
            try
            {
                os = httpCon.getOutputStream();
                os.write(urlParameters.getBytes("UTF-8"));

                os.flush();
                Log.d("debug", "flush");
            } finally
            {
                if (os != null)
                {
                    os.close();
                }
            }

            // Reading the status completes the exchange after the body stream is closed.
            final int status = httpCon.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK){
                isOk = true;
            }

            if (isOk)
            {
                result = "HTTP_OK";
            }
            else
            {
                result = "status=" + String.valueOf(status);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            Debug.Log("HttpTask: connect IOException = " + e.getMessage());
        } finally
        {
            if (httpCon != null)
            {
                httpCon.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if (mListener != null)
        {
            mListener.onResponse(result);
        }
    }
}
