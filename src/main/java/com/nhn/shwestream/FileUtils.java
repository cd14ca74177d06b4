package com.nhn.shwestream;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class FileUtils
{
    /**
     * Existing files keep their content and only get a new timestamp. Returns false if the
     * timestamp cannot be set or the file cannot be created.
     */
    public static boolean touchFile(File f)
    {
        boolean ret = true;
        if(f.exists())
        {
            ret = f.setLastModified(System.currentTimeMillis());
        }
        else
        {
            try
            {
                ret = f.createNewFile();
            }
            catch (IOException e)
            {
                Log.e("ERROR", e.getMessage());
                ret = false;
            }
        }
        return ret;
    }
    public static String readAll(Scanner scanner) {

        // The "\\Z" delimiter makes the whole remaining input one token, so the full text comes
        // back trimmed. Empty input makes next() throw. The scanner is closed either way.
        try {
            return scanner.useDelimiter("\\Z").next().trim();
        } finally {
            scanner.close();
        }
    }

    /**
     * Returns null on any failure, including a missing or empty file.
     */
    public static String readFile(File file) {
        String ret = null;
        try {

            ret = readAll(new Scanner(file));
        } catch (Exception e)
        {
            // ignore
        }
        return ret;
    }
    /**
     * Returns null on any failure, including an empty body. The body is decoded as UTF-8.
     */
    public static String readUrl(URL url) {
        String ret = null;
        try {
            ret = readAll(new Scanner(url.openStream(), "UTF-8"));
        }
        catch (Exception e)
        {
            // ignore
        }
        return ret;
    }

    public static void writeFile(File file, String s) {

        try {
            PrintWriter pw = new PrintWriter(file);
            // A null s is written as the text "null".
            pw.print("" + s);
            pw.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Both streams are closed after the copy, so callers must not reuse them. A read or write
     * error ends the copy and is thrown.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 4096;
        byte[] bytes = new byte[buffer_size];
        try {
            while (true) {
                int count = is.read(bytes, 0, buffer_size);
                if (count > 0)
                    os.write(bytes, 0, count);
                else
                    break;
            }
            os.flush();
        } finally {
            os.close();
            is.close();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream is = new FileInputStream(src)) {
            copyStream(is, new FileOutputStream(dst));
        }
    }

    /**
     * A failure, such as a non-200 reply, is thrown to the caller.
     */
    public static void downloadFile(String urlString, File dst) throws IOException {

        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // A non-200 reply, redirects included, is thrown before dst is opened, so an existing
            // dst is left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException(String.format("received %d from server", connection.getResponseCode()));
            }
            copyStream(connection.getInputStream(), new FileOutputStream(dst));
        } finally {
            // Disconnects on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
