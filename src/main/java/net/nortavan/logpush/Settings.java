package net.nortavan.logpush;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK needs from LogPushParams to reach the LogPush server, and the one way it talks to
 * it. toString leaves the secret key out; TokenStore keeps it beside the token to tell settings
 * apart.
 */
final class Settings {
    private static final String TAG = Settings.class.getSimpleName();
    private static final int CONNECT_TIMEOUT_MILLIS = 20000;
    private static final int READ_TIMEOUT_MILLIS = 15000;

    private final Context context;
    private final String applicationId;
    private final String secretKey;
    private final String senderId;
    private final String baseUrl;

    Settings(LogPushParams params) {
        this.context = params.getActivity().getApplicationContext();
        this.applicationId = params.getApplicationId();
        this.secretKey = params.getSecretKey();
        this.senderId = params.getSenderId();
        this.baseUrl = params.getBaseUrl() != null ? params.getBaseUrl() : params.getEnvironment().getBaseUrl();
    }

    Context getContext() {
        return this.context;
    }

    String getSenderId() {
        return this.senderId;
    }

    /**
     * POSTs body, with the application id and secret key added, to baseUrl + path as JSON. A 2xx
     * reply is returned; a 5xx reply or an I/O error is a RetryableException, any other reply a
     * TaskException.
     */
    HttpResponse send(String path, JSONObject body) throws TaskException {
        HttpResponse response;
        HttpURLConnection connection = null;
        try {
            body.put("application_id", this.applicationId).put("secret_key", this.secretKey);
            connection = (HttpURLConnection) new URL(this.baseUrl + path).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            response = new HttpResponse(code, read(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
        } catch (IOException e) {
            throw new RetryableException(e);
        } catch (JSONException e) {
            throw new TaskException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Logger.lib.v(TAG, path + ": " + response);
        if (response.isServerError()) {
            throw new RetryableException(response.toString());
        }
        if (!response.isOk()) {
            throw new TaskException(response.toString());
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    public String toString() {
        return "Settings(applicationId=" + this.applicationId + ", senderId=" + this.senderId + ", baseUrl=" + this.baseUrl + ")";
    }
}
