/*
 * File helpers for sync: copy a stream into a byte array or a file, and fingerprint a file by MD5
 * so isSameFile can tell whether a stored checksum still matches. Both copying methods share copy,
 * which reads to end of stream and never closes the input; the caller does.
 */
package com.sec.android.sCloudSync.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads and writes whole files and computes their content digest (MD5, lower-case hex).
 */
public class FileTool {

    public static byte[] getByteArr(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static void writeToFile(InputStream in, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked; if the folders can't be made, the FileOutputStream
        // below throws FileNotFoundException.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    public static String getMessageDigest(String path) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers see only IOException, which isSameFile turns into false.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                md.update(buf, 0, n);
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * True when the file exists and its digest equals the checksum; false on any read error.
     */
    public static boolean isSameFile(String path, String checksum) {
        try {
            // A null checksum returns false without reading the file; a missing file throws
            // FileNotFoundException, which the catch turns into false.
            return checksum != null && checksum.equals(getMessageDigest(path));
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }
}
