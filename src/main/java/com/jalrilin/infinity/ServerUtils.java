/*
 * Static server-side helpers: midnight truncation of timestamps, timestamped logging to standard
 * output, quiet closing of resources, Java serialization of Transferable objects to and from
 * bytes, local file and config reading, and HTTP requests. The file readers push each line through
 * a LineReader callback, and the whole-file and config readers are built on that callback. Each
 * HTTP overload funnels into the four-argument String form. Every finally block relies on the
 * quiet close overloads, so a stream that was never opened, and is still null, is skipped without
 * error. Loading the class clears the JVM-wide cookie handler.
 */
package com.jalrilin.infinity;

import com.jalrilin.infinity.transfer.Transferable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Utility methods within the context of server side functions.
 */
public abstract class ServerUtils {

    // Constants

    public static final String ENDLINE = "\n";
    // The classes that the socket adapters read from a connection: the project's transfer types and
    // the JDK's; any other class in the stream is refused before it is created.
    public static final String TRANSFER_CLASSES = "com.jalrilin.**;java.**;!*";
    /**
     * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so each of these
     * formats is created lazily once per thread and reached through get().
     */
    public static final ThreadLocal<SimpleDateFormat> LOG_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> DAY_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd-MM-yyyy");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> DAY_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> MONTH_YEAR_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("MMM-yyyy");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> HOURS_MINUTES_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm");
        }
    };

    public static final ThreadLocal<SimpleDateFormat> FORMAT_DAY_D_MON_YEAR = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("E, dd MMM yyyy");
        }
    };

    public static final ThreadLocal<SimpleDateFormat> SELECTED_DAY = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("EEE");
        }
    };

    /**
     * UTC time zone.
     */
    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    static {
        // This runs when ServerUtils is first initialized and removes the default handler for the
        // whole JVM. After that, HttpURLConnection requests neither send nor store cookies,
        // including requests made outside this class.
        CookieHandler.setDefault(null); // Disable cookies
    }

    /**
     * Get a timestamp for the current calendar date.
     * @return
     */
    public static long getToday() {
        return getDay(System.currentTimeMillis());
    }

    /**
     * Get a timestamp for the argument calendar date.
     * @return
     */
    public static long getDay(long time) {
        return getDay(time, null);
    }

    /**
     * Get a timestamp for the argument calendar date with the time being UTC.
     * @return
     */
    public static long getDayUTC(long time) {
        return getDay(time, TIMEZONE_UTC);
    }

    /**
     * Gets a timestamp for the argument calendar date in the argument time zone.
     * @param time
     * @return
     */
    public static long getDay(long time, TimeZone timeZone) {

        // A time of 0 is treated as "now", so getDay(0, zone) returns today's midnight in that
        // zone, not midnight of the epoch day.
        if (time == 0) {
            return getDay(System.currentTimeMillis(), timeZone);
        }

        // With no zone given, the calendar keeps the JVM default time zone, so getDay and getToday
        // depend on the host's zone setting.
        final Calendar cal = new GregorianCalendar();

        if (timeZone != null) {
            cal.setTimeZone(timeZone);
        }

        // The zone is set before the instant, so the field resets below act in that zone. For
        // example, getDayUTC(129600000), which is 1.5 days after the epoch, yields 86400000.
        cal.setTimeInMillis(time);

        // Set to midnight
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Log a message to standard output with a timestamp.
     * @param message
     */
    public static void log(String message) {

        System.out.println("[" + LOG_FORMAT.get().format(new Date()) + "] " + message);
    }

    /**
     * Log a message and exception to standard output with a timestamp.
     * @param message
     */
    public static void log(String message, Throwable th) {

        log(message);

        // The stack trace follows the message line on the same stream, so the two stay together in
        // the output.
        th.printStackTrace(System.out);
    }

    public static String printException(Throwable throwable) {

        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);

        // printStackTrace fills the StringWriter through the PrintWriter, so the text is captured
        // as a string instead of printed. The string is read before the writers are closed.
        throwable.printStackTrace(printWriter);

        final String r = writer.toString();

        close(writer);
        close(printWriter);

        return r;
    }

    /**
     * Close the resource quietly (ignore exception).
     * @param closeable
     */
    public static void close(Closeable closeable) {

        try {
            // Any failure, including the NullPointerException from a null argument, is swallowed.
            // This is why finally blocks may pass streams that were never assigned.
            closeable.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Close the socket quietly (ignore exception).
     * @param socket
     */
    public static void close(Socket socket) {

        try {
            socket.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Close the socket quietly (ignore exception).
     * @param serverSocket
     */
    public static void close(ServerSocket serverSocket) {

        try {
            serverSocket.close();
        }
        catch (Exception e) {
        }
    }

    public static byte[] convertTransferableToBytes(Transferable transferable) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(baos);

            // writeUnshared writes the object as a fresh, unshared instance rather than a
            // back-reference to an earlier write on the same stream.
            oos.writeUnshared(transferable);

            oos.flush();
            // Closing flushes the serializer's block-data buffer into baos before the bytes are
            // taken. The second close in finally is then a silent no-op.
            oos.close();

            return baos.toByteArray();
        }

        finally {
            close(baos);
            close(oos);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Transferable> T convertBytesToTransferable(byte[] data) throws Exception {

        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            // The cast is unchecked, so a stream holding another type fails with
            // ClassCastException only where the caller assigns the result. If the data lacks a
            // valid stream header, the constructor throws and ois stays null.
            return (T) ois.readUnshared();
        }

        finally {
            close(ois);
        }
    }

    public static void writeLocalFile(String filename, String data, boolean append) throws FileNotFoundException, IOException {

        PrintWriter out = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(filename, append);
            out = new PrintWriter(fos);
            out.println(data);
            out.flush();
            // PrintWriter swallows IOExceptions, so checkError after the flush is the only way a
            // failed write reaches the caller. println also appends the platform line separator
            // after the data.
            if (out.checkError()) {
                throw new IOException("Failed to write file: " + filename);
            }
        }

        finally {
            close(out);
            close(fos);
        }
    }

    public static String sendHttpRequest(String address, boolean usePost) throws Exception {

        // A null content type means no Content-Type header is set.
        return sendHttpRequest(address, usePost, null);
    }

    public static String sendHttpRequest(String address, boolean usePost, String contentType) throws Exception {

        // The empty string means a GET gets no query string. A POST still sends a zero-length
        // body, because only a null parameter string skips the body.
        return sendHttpRequest(address, usePost, contentType, "");
    }

    public static String sendHttpRequest(String address, boolean usePost, String contentType, HashMap<String, String> parameters) throws Exception {

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        // HashMap iteration order is unspecified, so the parameter order in the encoded string can
        // vary between runs. Keys and values are form-encoded, so {"a":"x y"} becomes "a=x+y".
        for (String key : parameters.keySet()) {
            if (!first) {
                sb.append("&");
            }

            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));

            first = false;
        }

        return sendHttpRequest(address, usePost, contentType, sb.toString());
    }

    /**
     * Send an HTTP request and get the body of the response.
     * @param address
     * @param usePost
     * @return
     */
    public static String sendHttpRequest(String address, boolean usePost, String contentType, String parameters) throws Exception {

        if (!usePost && parameters != null && !parameters.isEmpty()) {
            address += "?" + parameters;
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();

        // The method and the output flag must be set before the connection is opened. doOutput is
        // enabled only for POST.
        connection.setRequestMethod(usePost ? "POST" : "GET");
        connection.setDoOutput(usePost);

        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }

        if (usePost && parameters != null) {

            final byte[] parametersBytes = parameters.getBytes(StandardCharsets.UTF_8);

            // Fixed-length streaming must be set before connect(). It sends the exact UTF-8 byte
            // count as the content length and streams the body instead of buffering it.
            connection.setFixedLengthStreamingMode(parametersBytes.length);
            connection.connect();

            try (OutputStream output = connection.getOutputStream()) {
                output.write(parametersBytes);
            }
        }

        final StringBuilder response = new StringBuilder();

        try {
            // HttpURLConnection throws IOException from getInputStream when the server returns an
            // error status. Control then moves to the catch block, which reads the error body. The
            // platform default charset decodes the response.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

                String line;

                while ((line = rd.readLine()) != null) {
                    System.out.println("LINE: " + line);
                    // Lines are rejoined with "\n", so the original line endings are normalized
                    // and a non-empty body always ends with a newline.
                    response.append(line).append("\n");
                }

                System.out.println("Finished");
            }
        }

        catch (IOException e) {

            // A null error stream means no HTTP error body exists, for example when the connection
            // itself failed. In that case the original IOException is rethrown unchanged.
            if (connection.getErrorStream() == null) {
                throw e;
            }

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {

                String line;

                while ((line = rd.readLine()) != null) {
                    response.append(line).append("\n");
                }
            }

            connection.disconnect();

            try {
                connection.getOutputStream().close();
            }

            catch (Exception e1) {
            }

            try {
                connection.getInputStream().close();
            }

            catch (Exception e1) {
            }

            try {
                connection.getErrorStream();
            }

            catch (Exception e1) {
            }

            // The server's error body is placed in the message, and the IOException is kept as the
            // cause.
            throw new Exception("HTTP error: " + response.toString(), e);
        }

        connection.disconnect();

        // Each cleanup call has its own try because some of them throw, such as getOutputStream on
        // a GET, where output was never enabled. A throwing call must not stop the rest of the
        // cleanup or hide the response.
        try {
            connection.getOutputStream().close();
        }

        catch (Exception e) {
        }

        try {
            connection.getInputStream().close();
        }

        catch (Exception e) {
        }

        try {
            connection.getErrorStream();
        }

        catch (Exception e) {
        }

        return response.toString();
    }

    public static List<String> readLocalFileLines(String filename) throws FileNotFoundException, IOException {

        // Passing a skip and limit of 0 reads every line of the file.
        return readLocalFileLines(filename, 0, 0);
    }

    public static List<String> readLocalFileLines(String filename, int skip, int limit) throws FileNotFoundException, IOException {

        BufferedReader br = null;
        InputStreamReader in = null;
        FileInputStream fis = null;

        try {
            final List<String> lines = new ArrayList<>();

            fis = new FileInputStream(filename);
            in = new InputStreamReader(fis);
            br = new BufferedReader(in);

            String line;
            final int end = skip + limit;
            int n = 0;

            while ((line = br.readLine()) != null) {

                if (n >= skip) {
                    lines.add(line);
                }

                n++;

                if (limit != 0 && n == end) {
                    break;
                }
            }

            return lines;
        }

        finally {
            close(br);
            close(in);
            close(fis);
        }
    }

    /**
     * Read the contents of a file residing on the local system and pass each parsed
     * line to the LineReader implementation.
     * @param filename
     * @param lineReader
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
    public static void readLocalFile(String filename, LineReader lineReader) throws FileNotFoundException, IOException, Exception {

        BufferedReader br = null;
        InputStreamReader in = null;
        FileInputStream fis = null;

        try {
            // Create input stream
            fis = new FileInputStream(filename);

            in = new InputStreamReader(fis);

            br = new BufferedReader(in);

            String line;

            // A line passed to onLine has its terminator removed. An exception thrown by the
            // callback stops the read and propagates, and the finally block still closes the
            // streams.
            while ((line = br.readLine()) != null) {
                lineReader.onLine(line);
            }
        }

        finally {
            close(br);
            close(in);
            close(fis);
        }
    }

    /**
     * Read the contents of a file and return as a string.
     * @param filename
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
    public static String readLocalFile(String filename) throws FileNotFoundException, IOException, Exception {

        final StringBuilder content = new StringBuilder();

        readLocalFile(filename, new LineReader() {

            @Override
            public void onLine(String line) {
                // Each line gets "\n" added back, so an empty file returns "" and any other file's
                // content ends with a newline.
                content.append(line).append("\n");
            }
        });

        return content.toString();
    }

    /**
     * Read the contents of a config file into an Attributes object.
     * @param filename
     * @return
     * @throws Exception
     */
    public static Attributes<String> readConfigFile(String filename) throws Exception {

        final Attributes<String> attributes = new Attributes<>();

        readLocalFile(filename, new LineReader() {

            @Override
            public void onLine(String line) {

                line = line.trim();

                // Lines are trimmed before checks, so an indented "#" still marks a comment. A
                // line without "=", or one that starts with "=" (index 0), is ignored. Only the
                // first "=" splits the line, so "key = a=b" stores key "key" with value "a=b".
                if (!line.startsWith("#")) {

                    final int equalsIndex = line.indexOf("=");

                    if (equalsIndex > 0) {
                        attributes.setValue(line.substring(0, equalsIndex).trim(), line.substring(equalsIndex + 1, line.length()).trim());
                    }
                }
            }
        });

        return attributes;
    }

    public static Attributes<String> readConfig(String content) throws Exception {

        final Attributes<String> attributes = new Attributes<>();

        // The content is split on "\n" only, but trim also removes any trailing "\r" from CRLF
        // text. After that, parsing follows the same rules as readConfigFile.
        String[] lines = content.split(ENDLINE);

        for (String line : lines) {

            line = line.trim();

            if (!line.startsWith("#")) {

                final int equalsIndex = line.indexOf("=");

                if (equalsIndex > 0) {
                    attributes.setValue(line.substring(0, equalsIndex).trim(), line.substring(equalsIndex + 1, line.length()).trim());
                }
            }
        }

        return attributes;
    }

    /**
     * Get list of field values from a class matching the given regular expression.
     * @param clazz
     * @param regex
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getStaticFieldsAsList(Class<?> clazz, String regex) {

        final List<T> result = new ArrayList<>();

        // getFields returns public fields, including inherited ones. The name must match the whole
        // regex, so "MS_.*" matches MS_ONE_DAY but "MS" does not.
        for (Field field : clazz.getFields()) {

            if (field.getName().matches(regex)) {

                try {
                    // field.get(null) throws for an instance field, which is caught below, so only
                    // static values are collected. The cast is unchecked, and a mismatched type
                    // fails only where the caller uses an element.
                    result.add((T) field.get(null));
                }

                catch (Exception e) {
                    // Ignore, not accessible
                }
            }
        }

        return result;
    }

    /**
     * Delete a file or full directory tree recursively.
     * @param file
     */
    public static void deleteFileOrDirectory(File file) {

        // Children are deleted depth-first before their directory, because File.delete fails on a
        // non-empty directory. The boolean results of delete are ignored, so a failure leaves
        // files in place without any error.
        if (file.isDirectory()) {

            for (File c : file.listFiles()) {
                deleteFileOrDirectory(c);
            }
        }

        file.delete();
    }
}
