package com.ixmera.taxi.pass.utils;

import java.security.MessageDigest;

public class MD5 {

    /**
     * @return the 16 MD5 bytes of the UTF-8 text, or null if MD5 is not available
     */
    public byte[] getMD5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Upper-case hex with no separators, two digits a byte.
     */
    public static String byte2string(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
