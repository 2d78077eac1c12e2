/*
 * Builds a multipart/form-data body in memory for Volley: getBody asks getByteData for the parts,
 * writes each with MultipartUtility's part header and ends with the closing delimiter, while
 * getBodyContentType names the same boundary. The raw NetworkResponse goes to the listener
 * unparsed. Unless a subclass overrides getByteData, the body holds only the closing delimiter.
 */
package com.brirovo.kiddopia.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data, each entry of getByteData() a file part
 * under its key.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed at construction, so getBody and getBodyContentType, which Volley calls separately,
     * agree on it.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** The file parts to send, by field name; subclasses give them. */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            // Parts go out in the map's iteration order, each as header, bytes and CRLF.
            for (Map.Entry<String, DataPart> part : data.entrySet()) {
                write(bos, MultipartUtility.filePartHeader(boundary, part.getKey(), part.getValue().fileName));
                bos.write(part.getValue().content, 0, part.getValue().content.length);
                write(bos, "\r\n");
            }
        }
        write(bos, "--" + boundary + "--\r\n");
        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole response is the result, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    private static void write(ByteArrayOutputStream bos, String text) {
        // ByteArrayOutputStream's three-argument write declares no IOException, so no try is
        // needed here.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        bos.write(bytes, 0, bytes.length);
    }

    /**
     * One file part: the filename to send and its bytes, kept by reference rather than copied.
     */
    public static class DataPart {
        final String fileName;
        final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
