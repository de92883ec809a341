/*
 * Fetches a file through Volley as raw bytes rather than as text or JSON.
 */
package de.selrerel.arduboymate.flashing;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Downloads a .hex or .arduboy file as bytes; the response is cached so it can be flashed offline.
 */
public class HexRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public HexRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The cache entry is built from the HTTP cache headers, so how long the bytes stay fresh
        // follows the server.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Hands the bytes to the listener given in the constructor; Volley calls this on the main
        // thread.
        mListener.onResponse(response);
    }
}
