package com.quaveren.moonphasecalendar.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import ads.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A background intent service for making http requests.
 */
public class NetworkService extends IntentService {

    /**
     * Called on the main thread. connectionSucceeded is true only when the service reported result
     * code 0. jsonResult is the response text and can be empty.
     */
    public interface ResponseCallback {
        void onResult(boolean connectionSucceeded, String jsonResult);
    }

    /** The receiver where results are forwarded from this service. */
    protected ResultReceiver resultReceiver;

    /**
     * Create a network service object.
     */
    public NetworkService() {
        // The name passed to IntentService is used for its worker thread.
        super("com.quaveren.moonphasecalendar");
    }

    /**
     * Starts this service with the receiver, url and post data as extras. The request runs on the
     * service's worker thread, and the callback runs on the main looper of context. A null
     * postData selects GET. If starting fails, the error is logged and the callback is never
     * called.
     */
    public void enqueue(Context context, String url, String postData, ResponseCallback callback) {
        try {
            Intent i = new Intent(context, NetworkService.class);
            // Pass the results receiver as an extra to the Intent.
            ResultForwarder receiver = new ResultForwarder(new Handler(context.getMainLooper()));
            receiver.setCallback(callback);
            // These extra keys must match the ones read in onHandleIntent.
            i.putExtra("com.quaveren.moonphasecalendar.RECEIVER", receiver);
            i.putExtra("com.quaveren.moonphasecalendar.WEBPAGE_DATA_EXTRA", url);
            i.putExtra("com.quaveren.moonphasecalendar.WEBPAGE_POST_DATA_EXTRA", postData);
            context.startService(i);
        }
        catch (Exception ex) {
            AppUtils.logError(ex, "appCodeNS", "46");
        }
    }

    /**
     * Called for each intent request.
     * @param intent the request carrying the receiver, url and post data.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String response;
        String postData;
        if (intent == null)
            return;

        // The outer catch covers reading the extras and reports failure with an empty result.
        try{
            // Get the URL string from the calling Intent.
            resultReceiver = intent.getParcelableExtra("com.quaveren.moonphasecalendar.RECEIVER");
            String webPageAddress = intent.getStringExtra("com.quaveren.moonphasecalendar.WEBPAGE_DATA_EXTRA");
            postData = intent.getStringExtra("com.quaveren.moonphasecalendar.WEBPAGE_POST_DATA_EXTRA");
            // Initialized before the request so the inner catch always has a value to deliver.
            response = "";
            try {
                // Fetch the whole response.
                response = sendRequest(webPageAddress, postData);
                // Return the response to the receiver of this service.
                deliverResult(0, "" + response);
            }
            catch (Exception ex) {
                AppUtils.logError(ex, "appCodeNS", "68");
                deliverResult(1, response);
            }
        }
        catch (Exception ex) {
            AppUtils.logError(ex, "appCodeNS", "59");
            deliverResult(1, "");
        }
    }

    /**
     * Sends the result back to the receiver.
     * @param resultCode 0 on success, 1 on failure.
     * @param results the response text.
     */
    private void deliverResult(int resultCode, String results){
        // Any failure while sending, including a missing receiver, is logged and swallowed, so the
        // caller then gets no callback.
        try {
            Log.e("appCodeNS", "NS.deliverResultToReceiver " + results);
            Bundle bundle = new Bundle();
            // This key must match the one read in ResultForwarder.onReceiveResult.
            bundle.putString("com.quaveren.moonphasecalendar.RESULT_DATA_KEY", results);
            resultReceiver.send(resultCode, bundle);
        }
        catch (Exception ex) {
            AppUtils.logError(ex, "appCodeNS", "127");
        }
    }

    /**
     * Fetches the results from the website with the provided web address.
     * @param webPageAddress the web page address.
     * @param postData post data values if any.
     * @return JSON data as a string.
     */
    private String sendRequest(String webPageAddress, String postData) {
        // Makes up to four attempts and returns the first complete response. Exceptions are caught
        // per attempt; when every attempt fails it throws, so the caller reports a failure.
        boolean received = false;
        HttpURLConnection con;
        int attempt;
        String httpStringResult = "";

        // Retries with a longer connect timeout until a request succeeds.
        for (attempt = 0; attempt <= 3; attempt++) {
            con = null;
            try {
                con = (HttpURLConnection) new URL(webPageAddress).openConnection();
                // The connect timeout grows with each attempt: 3000 ms on the first try, 6000,
                // 9000, then 12000 ms on the fourth.
                con.setConnectTimeout(3000 + 3000 * attempt);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a Content-Length header.
                con.setChunkedStreamingMode(0);
                if (postData != null)
                    con.setRequestMethod("POST");
                else
                    con.setRequestMethod("GET");

                // Only a POST has a body; writing one would turn a GET into a POST.
                con.setDoOutput(postData != null);

                con.connect();

                if (postData != null) {
                    final BufferedOutputStream httpBinaryOutputSt = new BufferedOutputStream(con.getOutputStream());
                    BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(httpBinaryOutputSt,
                            Charset.forName("UTF-8")));
                    osw.write(postData);
                    osw.flush();
                    osw.close();
                    httpBinaryOutputSt.close();
                }

                final BufferedInputStream httpBinaryInputSt = new BufferedInputStream(con.getInputStream(), 1024);
                final byte[] bufferBinaryData = new byte[1024];
                // The whole body is decoded at once, so a character split between reads stays whole.
                final ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
                int readBinaryLength;
                while((readBinaryLength = httpBinaryInputSt.read(bufferBinaryData)) != -1) {
                    receivedBytes.write(bufferBinaryData, 0, readBinaryLength);
                }
                httpStringResult = decode(receivedBytes.toByteArray(), receivedBytes.size());
                httpBinaryInputSt.close();
                received = true;

                // Setting the counter to 3 ends the loop after its increment, so a successful
                // response is not fetched again.
                attempt = 3;
            }
            catch (Exception ex2) {
                AppUtils.logError(ex2, "appCodeNS", "112");
                // Partial text from a failed attempt is discarded so the next attempt starts
                // empty.
                httpStringResult = "";
            }
            finally {
                // Runs after every attempt, successful or failed.
                if(con != null) {
                    con.disconnect();
                }
            }
        }

        if (!received)
            throw new IllegalStateException("no response from " + webPageAddress);
        return httpStringResult;
    }

    /**
     * Decodes the bytes as UTF-8, falls back to the platform charset, and returns "" if both fail.
     */
    private static String decode(byte[] data, int length) {
        try {
            return new String(data, 0, length, StandardCharsets.UTF_8);
        }
        catch(Exception x){
            try {
                x.printStackTrace();
                return new String(data, 0, length, Charset.defaultCharset());
            }
            catch(Exception y){
                AppUtils.logError(y, "appCodeNS", "149");
                return "";
            }
        }
    }

    /**
     * Built with a Handler on the main looper, so results arrive on that thread. A result without
     * a bundle is dropped. Exceptions from the callback are logged, not rethrown.
     */
    public static class ResultForwarder extends ResultReceiver {
        private ResponseCallback callback = null;

        public ResultForwarder(Handler handler) {
            super(handler);
        }

        public void setCallback(ResponseCallback cb) {
            callback = cb;
        }

        @Override
        protected void onReceiveResult (int resultCode, Bundle resultData) {
            try {
                super.onReceiveResult(resultCode, resultData);
                if (resultData != null) {
                    String result = resultData.getString("com.quaveren.moonphasecalendar.RESULT_DATA_KEY");
                    if (callback != null)
                        callback.onResult(resultCode == 0, result);
                }
            } catch (Exception ex) {
                AppUtils.logError(ex, "appCodeNS", "192");
            }
        }
    }
}
