/*
 * Provides two blocking HTTP helpers built on HttpURLConnection. One is a form-encoded POST that
 * returns the status, headers and body; the other is a GET that saves the response to a file. Both
 * decompress the body when a Content-Encoding header lists gzip, using a case-insensitive header
 * lookup that HttpResponse.getHeader also uses. POST failures surface as PlatformException, while
 * the download reports failure through its boolean result.
 */
package com.quaratra.griffin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpUtils {
    public static class ServerPost {
        /**
         * Sends postData as UTF-8 with a form-urlencoded content type and returns the response
         * only for status 200. Any other status that gets past the body read throws
         * PlatformException with that status; for example, 201 gives PlatformException(201,
         * "error").
         */
        public static HttpResponse post(String uri, String postData) throws PlatformException {

            HttpURLConnection connection = null;
            URL url = null;
            HttpResponse httpResponse = new HttpResponse();

            try {
                url = new URL(uri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Advertising gzip means the reply may come compressed, which isGzipEncoded
                // detects below.
                connection.setRequestProperty("Accept-Encoding", "gzip");

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
                writer.write(postData);
                // Closing the writer flushes the whole body before the response is read.
                writer.close();

                String errorMessage = null;
                    ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
                    try {
                        InputStream inputStream = connection.getInputStream();
                        InputStream stream = inputStream;

                        if (isGzipEncoded(connection.getHeaderFields())) {
                            stream = new GZIPInputStream(inputStream);
                        }

                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns a count that is not
                        // positive.
                        for (int len; (len = stream.read(buffer)) > 0; ) {
                            bodyBuffer.write(buffer, 0, len);
                        }
                        inputStream.close();
                        if (inputStream != stream) {
                            stream.close();
                        }
                        httpResponse.body = bodyBuffer.toByteArray();
                    } catch (IOException e) {
                        // getInputStream throws for error statuses; the error body, when there is
                        // one, is read only to log it, and then the original exception is rethrown.
                        InputStream inputStream = connection.getErrorStream();
                        if (inputStream == null) {
                            throw e;
                        }
                        InputStream stream = inputStream;
                        if (isGzipEncoded(connection.getHeaderFields())) {
                            stream = new GZIPInputStream(inputStream);
                        }

                        byte[] buffer = new byte[1024];
                        for (int len; (len = stream.read(buffer)) > 0; ) {
                            bodyBuffer.write(buffer, 0, len);
                        }
                        inputStream.close();
                        if (inputStream != stream) {
                            stream.close();
                        }
                        errorMessage = new String(bodyBuffer.toByteArray(), "utf-8");
                        Log.e("ServerApi", "Error: " + errorMessage);
                        throw e;
                    }

                // Headers and status are read only after the body was read successfully. Statuses
                // for which getInputStream throws never reach this point.
                httpResponse.headers = connection.getHeaderFields();
                int responseCode = connection.getResponseCode();
                httpResponse.responseCode = responseCode;
                String msg = "HTTP POST response " + responseCode + " for " + url;
                if (responseCode >= 400) {
                    Log.e("ServerApi", msg);
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new PlatformException(responseCode, "error");
                }

                return httpResponse;

            } catch (IOException e) {
                // Every IOException, including the one rethrown from the error-status path,
                // becomes PlatformException(-1, "server error"). Callers therefore see -1, not the
                // HTTP status, for those failures.
                throw new PlatformException(-1, "server error", e);
            }
        }
    }

    public static class FileDownloader {

        /**
         * Downloads uri through a temp file and returns true only if the status was 2xx and the
         * temp file was renamed onto filePath.
         */
        public static boolean download(String uri, String filePath) {
            String msgPrefix = "FileLoader.getFile(\"" + uri + "\"):";
            File file = null;
            FileOutputStream fos = null;
            boolean result = false;

            try {
                URL url = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                File destFile = new File(filePath);
                // The temp file is created in the destination's directory, so the final renameTo
                // stays within one directory. A path with no parent puts the temp file in the
                // default temp directory instead.
                file = File.createTempFile("griffin_", null,
                        destFile.getParentFile());
                fos = new FileOutputStream(file);
                InputStream is = connection.getInputStream();
                InputStream in = is;
                if (isGzipEncoded(connection.getHeaderFields())) {
                    in = new GZIPInputStream(is);
                }

                byte[] buffer = new byte[1024];

                // The write runs as the loop's update step, after each positive read.
                for (int len; (len = in.read(buffer)) > 0;
                     fos.write(buffer, 0, len)) {
                }

                is.close();
                if (is != in) {
                    in.close();
                }

                fos.close();
                // Set to null so the catch block does not close the stream a second time.
                fos = null;
                int statusCode = connection.getResponseCode();
                if (statusCode >= 400) {
                    Log.e("FileLoader", "HTTP GET Error " + uri);
                }

                // Only 2xx statuses publish the file. A failed rename deletes the temp file and
                // leaves result false.
                if (statusCode >= 200 && statusCode < 300) {
                    result = file.renameTo(destFile);
                    if (!result) {
                        if (file.delete()) {
                            file = null;
                        } else {
                            Log.e("FileLoader", "failed to cleanup temp file while handling rename failure: " + file.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                // On any exception the partial temp file is closed and deleted, and false is
                // returned.
                PlatformUtils.logException(e, msgPrefix);
                if (fos != null) {
                    try { fos.close(); } catch (IOException ignored) { }
                }
                if (file != null) {
                    if (file.delete()) {
                        file = null;
                    } else {
                        Log.e("FileLoader", "failed to cleanup temp file while handling exception: " + file.getPath());
                    }
                }
            }

            return result;
        }
    }

    /**
     * Splits each Content-Encoding value on single whitespace characters and looks for a token
     * equal to gzip in any case. "deflate, gzip" splits into "deflate," and "gzip" and matches,
     * while "gzip,deflate" stays one token and does not. A missing header gives false.
     */
    private static boolean isGzipEncoded(Map<String, List<String>> headerFields) {
        List<String> list = headerValues(headerFields, "Content-Encoding");
        if (list != null) {
            Iterator<String> iterator = list.iterator();

            while(iterator.hasNext()) {
                String v = iterator.next();
                String[] parts = v.split("\\s");
                int count = parts.length;

                for(int i = 0; i < count; ++i) {
                    String s = parts[i];
                    if (s.equalsIgnoreCase("gzip")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Header names match in any case: HttpURLConnection keeps them as the server sent them.
     */
    private static List<String> headerValues(Map<String, List<String>> headerFields, String name) {
        // HttpURLConnection maps the status line under a null key, and equalsIgnoreCase(null) is
        // false, so that entry never matches. The first matching entry wins.
        for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
            if (name.equalsIgnoreCase(field.getKey())) {
                return field.getValue();
            }
        }
        return null;
    }

    /**
     * Holds the result of ServerPost.post. The private constructor means only code inside
     * HttpUtils creates instances, and post fills headers before returning one.
     */
    public static class HttpResponse {
        public Map<String, List<String>> headers;
        public int responseCode;
        public byte[] body;

        private HttpResponse() {
        }

        /**
         * Returns the first value for the key, or null if it is absent or empty; the key matches in
         * any case.
         */
        public String getHeader(String key) {
            List<String> values = headerValues(this.headers, key);
            return values != null && values.size() > 0 ? values.get(0) : null;
        }
    }
}
