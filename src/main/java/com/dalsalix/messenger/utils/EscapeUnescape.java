/*
 * Converts strings to and from a percent format: digits and letters stay as they are, other
 * characters below 256 become %XX, and higher characters become %uXXXX, all in lowercase hex.
 * unescape reads such sequences back.
 */
package com.dalsalix.messenger.utils;

public class EscapeUnescape {

    /**
     * 编码
     */
    public static String escape(String src) {
        int i;
        char j;
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length()*6);
        for (i=0;i<src.length();i++) {
            j = src.charAt(i);
            // The Character checks accept non-ASCII letters as well, so 'é' stays literal while a
            // space becomes "%20" and '/' becomes "%2f".
            if (Character.isDigit(j) || Character.isLowerCase(j) || Character.isUpperCase(j))
                tmp.append(j);
            else if (j<256) {
                tmp.append("%");
                if (j<16)
                    tmp.append("0");
                tmp.append(Integer.toString(j,16));
            } else {
                tmp.append("%u");
                // %u 后固定四位十六进制，供 unescape 解析
                if (j<4096)
                    tmp.append("0");
                tmp.append(Integer.toString(j,16));
            }
        }
        return tmp.toString();
    }

    /**
     * 解码
     */
    public static String unescape(String src) {
        StringBuffer tmp = new StringBuffer();
        tmp.ensureCapacity(src.length());
        int lastPos=0,pos=0;
        char ch;
        while (lastPos<src.length()) {
            pos = src.indexOf("%",lastPos);
            // A well-formed sequence is assumed after each %: "%u" needs four hex digits and a
            // plain % needs two, otherwise substring or parseInt throws. Example: "a%20b" gives
            // 'a', then a space, then 'b'.
            if (pos == lastPos) {
                if (src.charAt(pos+1)=='u') {
                    ch = (char)Integer.parseInt(src.substring(pos+2,pos+6),16);
                    tmp.append(ch);
                    lastPos = pos+6;
                } else {
                    ch = (char)Integer.parseInt(src.substring(pos+1,pos+3),16);
                    tmp.append(ch);
                    lastPos = pos+3;
                }
            } else {
                // With no % left, the rest is copied and the loop ends.
                if (pos == -1) {
                    tmp.append(src.substring(lastPos));
                    lastPos=src.length();
                } else {
                    tmp.append(src.substring(lastPos,pos));
                    lastPos=pos;
                }
            }
        }
        return tmp.toString();
    }
}
