/*
 * Collects form parameters in a StringBuilder and POSTs them in one request to the url given at
 * construction. put can be called any number of times before send, and send can repeat the same
 * body.
 */
package com.teltatro.cpi.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MonCpi {
    private String url;
    private StringBuilder parameters = new StringBuilder();

    public MonCpi(String url){
        this.url = url;
    }

    public void put(String name, String value) throws Exception {
        // The '&' goes only between pairs, and both name and value are URL-encoded, with a null
        // value sent as empty. For example, put("a", "x y") then put("b", null) gives a=x+y&b=.
        if ( parameters.length() > 0 ) parameters.append('&');
        parameters.append(URLEncoder.encode(name, "UTF-8")).append('=')
                  .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /** The form-encoded body, the values in the order they were put. */
    public String getParameters(){
        return parameters.toString();
    }

    /** POSTs the body to the url and returns the response body. */
    public String send() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(getParameters().getBytes("UTF-8"));
            out.close();

            // getInputStream throws an IOException for an error status, so send then throws
            // instead of returning the error body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for ( int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        }
        finally {
            // disconnect runs even when a step above throws.
            conn.disconnect();
        }
    }
}
