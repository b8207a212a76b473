/*
 * Sends one HTTPS request to a fixed server base with the given path appended, and returns the
 * response body as text. request builds a GET when requestMethod is 1, or a POST carrying data
 * when it is 2. It reads the body through readStream, and on any exception it calls itself again
 * while the per-instance counter allows. The caller gets either the body or an exception message
 * in the same String, so it can only tell them apart by parsing.
 */
package com.quamerex.mikrotek_manager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/*API To make connection with Server*/
public class ApiClient {

    /**
     * Counts every call to request on this instance, retries included. With the check against 2, a
     * failing first call is retried once: retryCount is 1, then 2, and then the message is
     * returned.
     */
    private int retryCount = 0;

    /**
     * Reads single bytes until -1 and decodes all collected bytes as UTF-8 at the end, so a
     * multi-byte character is never split by the decoding.
     */
    private String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i = is.read();
        while (i != -1) {
            bo.write(i);
            i = is.read();
        }
        return bo.toString("UTF-8");
    }

    public String request(String data, String apiUrl, int requestMethod) throws
            MalformedURLException {
        // The path is appended without encoding. A malformed result throws MalformedURLException
        // to the caller before the try, so it is never retried.
        URL url = new URL("https://news-server.example/" + apiUrl);
        retryCount++;
        try {
            HttpsURLConnection httpsCon;

            httpsCon = (HttpsURLConnection) url
                    .openConnection();
            httpsCon.setConnectTimeout(5000);
            httpsCon.setReadTimeout(5000);
            httpsCon.setRequestProperty("Content-type",
                    "application/json;charset=utf-8");

            // Any requestMethod other than 1 or 2 skips both branches, and the connection uses the
            // default method.
            if (requestMethod == 1) {
                // For Get Request
                httpsCon.setRequestProperty("Accept-Charset", "UTF-8");
                httpsCon.setDoInput(true);
                httpsCon.setRequestMethod("GET");
            }
            if (requestMethod == 2) {
                // Post Request
                httpsCon.setDoInput(true);
                httpsCon.setRequestMethod("POST");
                httpsCon.setDoOutput(true);

                httpsCon.setRequestProperty("Accept-Charset", "UTF-8");

                httpsCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream os = new BufferedOutputStream(
                        httpsCon.getOutputStream());

                // وضع البيانات الموجودة في متغير في طلب الاستعلام لكي تذهب للسيرفر
                os.write(data.getBytes());

                os.flush();

                os.close();
            }

            httpsCon.connect();

            // getInputStream throws an IOException on an HTTP error status, which lands in the
            // catch and counts toward the retry.
            String result = readStream(httpsCon.getInputStream());

            // close the connection
            httpsCon.disconnect();
            return result;

        } catch (Exception ex) {
            if (retryCount < 2) {
                return request(data, apiUrl, requestMethod);
            }
            // The message is returned in place of a body and may be null.
            return (ex.getMessage());
        }
    }


}
