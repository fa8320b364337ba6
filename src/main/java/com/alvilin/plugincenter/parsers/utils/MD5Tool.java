/*
 * Computes the MD5 digest of a stream or a file and returns it as a 32-character upper-case hex
 * string, or null when reading or hashing fails. Both entry points read in 4 KiB chunks and share
 * byteArray2HexStr for the encoding.
 */
package com.alvilin.plugincenter.parsers.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Tool {

    /**
     * Reads the stream to its end but does not close it, so the caller keeps ownership. Exceptions
     * are swallowed silently and give null.
     */
    public static String getMD5StringOfInputStream(InputStream inputStream) {
        int len = 0;
        byte[] bt = new byte[1024 * 4];
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            while ((len = inputStream.read(bt)) > 0) {
                md.update(bt, 0, len);
            }
            return byteArray2HexStr(md.digest());
        } catch (Exception e) {
        }
        return null;
    }

    public static String getMD5StringOfFile(File file) {
        InputStream bis = null;
        byte[] bt = new byte[1024 * 4];
        int len = 0;
        try {
            bis = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            while ((len = bis.read(bt)) > 0) {
                md.update(bt, 0, len);
            }
            return byteArray2HexStr(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the file whether hashing succeeded or threw.
            closeIO(bis);
        }
        return null;
    }

    private static String byteArray2HexStr(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            sb.append(byte2HexStr(b));
        }
        return sb.toString();
    }

    private static String byte2HexStr(byte b) {
        int n = b;
        if (n < 0) {
            // Widens the signed byte: -1 becomes 255, which splits into 15 and 15 and gives "FF";
            // every byte yields exactly two digits.
            n = b & 0xff;
        }
        return (Integer.toHexString(n / 16) + Integer.toHexString(n % 16)).toUpperCase();
    }

    public static final void closeIO(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
