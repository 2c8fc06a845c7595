package androidx.activity;

import app.vci.PacketFrame;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;

import java.util.Objects;

/**
 * Shared helpers the shrinker moved out of the callers: string building, and the frame and DAVM
 * steps repeated by the diagnosis handlers.
 */
public final class b_2 {

    private b_2() {
    }

    public static StringBuilder t(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder w(String a, String b) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        return sb;
    }

    public static String m(String a, String b) {
        return a + b;
    }

    public static String o(String a, String b, String c) {
        return a + b + c;
    }

    public static String q(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String r(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static void B(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * Cuts {@code end} chars off the end and {@code start} off the front, e.g. the trailing ","
     * before "]" is appended.
     */
    public static String k(String s, int end, int start) {
        return s.substring(start, s.length() - end);
    }

    /**
     * One CSV row, cells joined by ",".
     */
    public static String s(String[] row) {
        return String.join(",", row);
    }

    /**
     * Frame size (a + b) * c + e, e.g. 2-byte code + text + 0 + text + 0.
     */
    public static int d(int a, int b, int c, int e) {
        return (a + b) * c + e;
    }

    /**
     * The flag byte of the frame's fixed header.
     */
    public static int e(PacketFrame frame) {
        return frame.getHeader().getFixedHeader().getFlag();
    }

    /**
     * Writes the reply key, sent back in the button byte.
     */
    public static void C(PacketFrame frame, int key) {
        frame.getHeader().getFixedHeader().setKey(key);
    }

    /**
     * The VM side only acts on message type 120 with code 0; the content is set by the caller.
     */
    public static void y(DAVMParameter parameter) {
        parameter.setMessageType(120);
        parameter.setMessageCode(0);
    }

    public static void z(Object o) {
        Objects.requireNonNull(o);
    }
}
