/*
 * Turns a text query into an array of suggestion strings from the search service, answering only
 * the newest query. Each call to search takes a number from a shared counter, then waits on a
 * separate lock so that only one POST runs at a time. A query whose number is no longer the
 * latest, either before or after its POST, returns an empty array. postSearch does the HTTP
 * exchange, and any failure, including an empty or malformed reply, ends in an empty array rather
 * than an exception.
 */
package com.quaveren.moonphasecalendar.services;

import android.util.Base64;
import android.util.Log;

import app.data.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the search api returning suggestions for a given string query.
 */
abstract class SearchApi {

    /**
     * This lock is held for the whole network call and is kept apart from the class monitor used
     * for counting, so a newer query can take its number while an older one is still waiting for
     * its reply.
     */
    private static final Object lock;
    /**
     * Volatile because search reads it while holding the lock object, not the class monitor that
     * guards its updates.
     */
    private static volatile int requestCounter;
    static { // serializes requests to the search api.
        lock = new Object();
        requestCounter = 0;
    }

    /**
     * postSearch sets it only after a full read, and postSearch runs only inside search's lock.
     */
    public static String lastResponse = "";

    /**
     * Posts the query with 3-second connect and read timeouts. Returns the response body, or
     * whatever text was read before a failure, possibly "".
     */
    private static String postSearch(String query) {
        HttpURLConnection con = null;
        String searchUrl;
        BufferedOutputStream httpBinaryOutputSt;
        BufferedInputStream httpBinaryInputSt;
        BufferedWriter osw;
        String httpStringResult = "";
        try{
            // The query is form-encoded, so characters such as & = + % ; reach the service as typed.
            final String encodedQuery = URLEncoder.encode(query, "UTF-8");
            searchUrl = AppSettings.getSearchServiceUrl() + "search.pl";
            try {
                con = (HttpURLConnection) new URL(searchUrl).openConnection();
                con.setConnectTimeout(3000);
                // A single attempt is made with a read timeout as well, so a reply that stalls for
                // 3 seconds fails instead of being retried.
                con.setReadTimeout(3000);
                con.setChunkedStreamingMode(0);
                con.setRequestMethod("POST");

                con.setDoOutput(true);

                con.connect();

                httpBinaryOutputSt = new BufferedOutputStream(con.getOutputStream());
                osw = new BufferedWriter(new OutputStreamWriter(httpBinaryOutputSt, Charset.forName("UTF-8")));
                String cachedKey = new String(Base64.decode("QWxwaGF3dzg4OTlzYTMz", 0), Charset.forName("UTF-8"));
                osw.write(String.format(Locale.US, "q=%s&a=1&key=%s", encodedQuery,"YOUR_KEY_PREFIX" + cachedKey));
                osw.flush();
                osw.close();
                httpBinaryOutputSt.close();

                httpBinaryInputSt = new BufferedInputStream(con.getInputStream(), 1024);
                byte[] bufferBinaryData = new byte[1024];
                // The whole body is decoded at once, so a character split between reads stays whole.
                ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
                int readBinaryLength;
                while((readBinaryLength = httpBinaryInputSt.read(bufferBinaryData)) != -1) {
                    receivedBytes.write(bufferBinaryData, 0, readBinaryLength);
                }
                httpStringResult = decode(receivedBytes.toByteArray(), receivedBytes.size());
                httpBinaryInputSt.close();
                lastResponse = httpStringResult;
                return httpStringResult;
            }
            catch(Exception ex2){
                Log.e("appCodeG", "" + ex2.getMessage());
                return httpStringResult;
            }
            finally {
                if(con != null) {
                    con.disconnect();
                }
            }
        }
        catch(Exception ex){
            Log.e("appCodeG", "" + ex.getMessage());
            return httpStringResult;
        }
    }

    static String[] search(String query) {
        int incoming;

        // Counted under a lock of its own, so a new query is counted while an older one is still
        // being answered.
        synchronized (SearchApi.class) {
            incoming = requestCounter + 1;
            requestCounter = incoming;
        }

        String[] resultSuggestions = new String[0];
        try {
            synchronized (lock) {
                // Example: A takes 1 and starts its POST, and B takes 2 and waits here. When A's
                // reply arrives the counter is 2, so A returns empty at the second check, and B
                // then posts.
                if (incoming != requestCounter) {
                    return resultSuggestions;
                }
                else {
                    String json = postSearch(query);
                    if (incoming != requestCounter) {
                        return resultSuggestions;
                    }
                    // An empty or non-JSON reply makes this throw, and the catch below turns that
                    // into an empty array.
                    JSONObject root = new JSONObject(json);
                    JSONArray rows = root.getJSONArray("results");
                    resultSuggestions = new String[rows.length()];
                    for (int i = 0; i < rows.length(); i++) {
                        // toString keeps string entries as they are and turns any nested object or
                        // number into its JSON text.
                        resultSuggestions[i] = rows.get(i).toString();
                    }

                    return resultSuggestions;
                }
            }
        }
        catch (Exception ex) {
            Log.e("appCodeG", "" + ex.getMessage());
            return resultSuggestions;
        }
    }

    /**
     * Tries the platform default charset first and falls back to UTF-8 only if that throws.
     */
    private static String decode(byte[] data, int n) {
        try {
            return new String(data, 0, n, Charset.defaultCharset());
        }
        catch(Exception x) {
            x.printStackTrace();
            return new String(data, 0, n, StandardCharsets.UTF_8);
        }
    }
}
