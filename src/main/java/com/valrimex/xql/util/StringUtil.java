/*
 * Static text helpers: hex digest strings, re-encoding between charsets, quoted-printable
 * decoding, emptiness and pattern checks, extraction between tags, and a reversible mobile-number
 * encoding. codeMobile and decodeMobile work as a pair. The first substitutes each of 11
 * characters and prefixes the first three characters of getMD5 over the result. The second checks
 * that prefix before reversing the substitution, so its map must stay the inverse of the first.
 * qianmingRandom draws from qianmingArray, and getOperator alone needs an instance.
 */
package com.valrimex.xql.util;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Null or zero-length input yields the initial empty buffer contents without hashing. If the
     * algorithm lookup throws NoSuchAlgorithmException, the buffer is returned with nothing
     * appended.
     */
    public static String getMD5(String val) {
        if (val == null || val.length() == 0)
            return "";

        StringBuffer b = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("");
            digest.update(val.getBytes());
            byte[] full1 = digest.digest();
            for (int i = 0; i < full1.length; i++) {
                // & 0xFF turns the signed byte into 0..255; for example, byte -1 becomes 255, hex
                // ff. toHexString gives a single digit below 0x10, so that case takes its own
                // branch.
                if ((full1[i] & 0xFF) < 0x10)
                    b.append("" + Integer.toHexString(full1[i] & 0xFF));
                else
                    b.append(Integer.toHexString(full1[i] & 0xFF));
            }
        } catch (NoSuchAlgorithmException e) {
        }

        return b.toString();
    }

    public static String delNullStr(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    public static String utf2gbk(String in) {

        String tmp = "";
        try {
            // Throws NullPointerException when in is null. If the named charset is unsupported,
            // the stack trace is printed and tmp keeps its initial value.
            tmp = new String(in.getBytes(""), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    public static String gbk2utf(String in) {

        String tmp = "";
        try {
            tmp = new String(in.getBytes(""), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    public static String decodeQuotedPrintable(String source) {
        final byte ESCAPE_CHAR = '=';
        if (source == null) {
            return null;
        }
        // Decoding works on raw bytes in the platform default charset. The collected output bytes
        // are turned back into text only once, at the end.
        final byte[] bytes = source.getBytes();
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        String bufferStr = "";
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b == ESCAPE_CHAR) {
                if (i + 1 == bytes.length || bytes[i + 1] == '\r' || bytes[i + 1] == '\n') {
                    // 软换行("="在行尾)只表示续行, 跳过"="和其后的换行
                    i += (i + 2 < bytes.length && bytes[i + 1] == '\r' && bytes[i + 2] == '\n') ? 2 : 1;
                    continue;
                }
                try {
                    // Each ++i consumes one character after '='. For example, "=4F" gives u=4 and
                    // l=15, and (4<<4)+15 = 79 = 0x4F is written.
                    final int u = Character.digit((char) bytes[++i], 16);
                    final int l = Character.digit((char) bytes[++i], 16);
                    // A non-hex character stops decoding and returns bufferStr, which still holds
                    // its initial value, so the bytes decoded so far are dropped.
                    if (u == -1 || l == -1) {
                        return bufferStr;
                    }
                    buffer.write((char) ((u << 4) + l));
                } catch (ArrayIndexOutOfBoundsException e) {
                    return bufferStr;
                }
            } else {
                buffer.write(b);
            }
        }

        try {
            bufferStr = new String(buffer.toByteArray(), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bufferStr;
    }

    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0 || str == null || "".equals(str)
                || "".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only null and zero length, unlike the wider test in isEmpty.
     */
    public static boolean isNotEmpty(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    public static boolean isHttpUrl(String url) {
        // Lowercasing makes the match case-insensitive. A null url throws NullPointerException.
        String urlLC = url.toLowerCase();
        return urlLC.indexOf("") >= 0;
    }

    public static boolean isMobile(String mobile) {
        // The length must be exactly 11 before the pattern runs. find() accepts a match anywhere
        // in the string, not only across the whole string.
        if (mobile == null || mobile.length() != 11) {
            return false;
        }

        final String strPattern = "";
        final Pattern p = Pattern.compile(strPattern);
        final Matcher m = p.matcher(mobile);
        return m.find();
    }

    public static char[] bytesToChars(byte[] bytes, int offset, int count) {
        // Uses the platform default charset on count bytes starting at offset.
        final String str = new String(bytes, offset, count);
        final char[] data = str.toCharArray();
        return data;
    }

    public static String findStr(String orig, String startTag, String endTag) {
        int start, end;
        String _temp = orig;
        if (_temp == null) {
            return null;
        }
        // Either tag may be null or empty, which keeps the text from the start or to the end. For
        // example, orig "a[b]c" with tags "[" and "]" leaves "b]c" and then "b". endTag is
        // searched only after startTag.
        if (!isEmpty(startTag)) {
            start = _temp.indexOf(startTag);
            if (start < 0)
                return null;
            _temp = _temp.substring(start + startTag.length());
        }
        if (!isEmpty(endTag)) {
            end = _temp.indexOf(endTag);
            if (end < 0)
                return null;
            _temp = _temp.substring(0, end);
        }
        return _temp;
    }

    public static String getNumber(String fullStr) {
        final Matcher m = Pattern.compile("").matcher(fullStr);
        // The result of find() is ignored, so group() throws IllegalStateException when nothing
        // matched.
        m.find();
        return m.group();
    }

    // Substitutes each digit and prefixes the first three characters of the result's MD5
    public static String codeMobile(String mobile) {
        if (isEmpty(mobile) || mobile.length() != 11) {
            return null;
        }
        final Map<String, String> map = new HashMap<String, String>();
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        String codeMobile = "";
        // A character with no entry in map yields null, which string concatenation appends as the
        // text "null".
        for (int i = 0; i < 11; i++) {
            final String t = mobile.substring(i, i + 1);
            final String codeT = map.get(t);
            codeMobile += codeT;
        }
        final String md5 = getMD5(codeMobile);
        // If getMD5 returns fewer than three characters, substring throws
        // StringIndexOutOfBoundsException.
        codeMobile = md5.substring(0, 3) + codeMobile;
        return codeMobile;
    }

    public static String decodeMobile(String codeMobile) {
        if (isEmpty(codeMobile) || codeMobile.length() != 14) {
            return null;
        }
        final Map<String, String> map = new HashMap<String, String>();
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");
        map.put("", "");

        // The first three characters hold the check prefix and the remaining 11 hold the coded
        // digits. The check recomputes getMD5 over the coded part, which matches how codeMobile
        // built it.
        final String mobile = codeMobile.substring(3, 14);
        final String md5 = codeMobile.substring(0, 3);
        final String md5valid = getMD5(mobile).substring(0, 3);
        if (!md5.equals(md5valid)) {
            return null;
        }

        String realMobile = "";
        for (int i = 0; i < 11; i++) {
            final String t = mobile.substring(i, i + 1);
            final String decodeT = map.get(t);
            realMobile += decodeT;
        }
        return realMobile;
    }

    public static String getIndexString(int index, int len) {

        String sDatesBefor = String.valueOf(index);
        int lenDate = sDatesBefor.length();

        // Prefixes repeatedly until the text reaches len. If String.valueOf(index) is already len
        // or more characters long, it is returned unchanged.
        while (lenDate < len) {
            sDatesBefor = "" + sDatesBefor;
            lenDate = sDatesBefor.length();
        }
        return sDatesBefor;

    }

    public String getOperator(String imsi) {
        if (imsi != null) {
            // Compares the whole imsi for equality, not by prefix. Null or unmatched input falls
            // through to the final return.
            if (imsi.equals("") || imsi.equals("")
                    || imsi.equals("")) {
                return "";
            } else if (imsi.equals("")) {
                return "";
            } else if (imsi.equals("")) {
                return "";
            }
        }
        return "";
    }

    /**
     * Public, static and mutable, so any caller can replace entries that qianmingRandom later
     * returns.
     */
    public static String[] qianmingArray = {"",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "", ""};

    public static String qianmingRandom() {
        int length = qianmingArray.length;
        Random rd = new Random();
        // nextInt(length) gives an index from 0 to length-1, so each entry is equally likely. A
        // new Random is created on every call.
        int randIdx = rd.nextInt(length);
        return qianmingArray[randIdx];
    }
}
