/*
 * Streams a multipart/form-data upload over one HttpURLConnection: the constructor connects and
 * opens the output stream, each addFilePart writes its part straight away, and finish closes the
 * body, reads the reply and disconnects. Calls must come in that order, and nothing may be added
 * after finish, whose stream is closed. filePartHeader is package-visible so
 * VolleyMultipartRequest writes identical part headers.
 */
package com.brirovo.kiddopia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST written straight to the connection, one part at a time.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * Taken from the clock once per object, so the Content-Type header and every part delimiter
     * carry the same value.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so every request property has to be set above this
        // line.
        outputStream = httpConn.getOutputStream();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // Header, then the raw file bytes copied in 4 KB reads, then CRLF, so the next delimiter
        // starts on a fresh line.
        write(filePartHeader(boundary, fieldName, uploadFile.getName()));
        try (InputStream in = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, n);
            }
        }
        write(LINE_FEED);
    }

    /**
     * Ends the body and returns the server's answer line by line.
     *
     * @throws IOException when the server answers with an error status
     */
    public List<String> finish() throws IOException {
        // The closing delimiter is the boundary with two trailing dashes; closing the stream ends
        // the body before the status is read.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        int status = httpConn.getResponseCode();
        // Any status of 400 or more throws, e.g. a 404 gives "Server returned status 404", and the
        // reply body is not read.
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            httpConn.disconnect();
            throw new IOException("Server returned status " + status);
        }
        List<String> response = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
            for (String line; (line = reader.readLine()) != null; ) {
                response.add(line);
            }
        }
        httpConn.disconnect();
        return response;
    }

    /** The boundary and headers that open a file part; VolleyMultipartRequest writes the same. */
    static String filePartHeader(String boundary, String fieldName, String fileName) {
        // E.g. field attachment, file a.pdf and boundary B give a --B line, a Content-Disposition
        // line naming both, a Content-Type line and an empty line, after which the file bytes
        // follow.
        return "--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
