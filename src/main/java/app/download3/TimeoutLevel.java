/*
 * Named timeout levels with values from 3 to 90, each also holding its own name as a string.
 */
package app.download3;

/**
 * 超时级别
 */
public enum TimeoutLevel {
    SOON(3, "SOON"),
    FAST(5, "FAST"),
    T10S(10, "T10S"),
    T20S(20, "T20S"),
    DEFAULT(30, "DEFAULT"),
    LONG(60, "LONG"),
    T90S(90, "T90S");

    TimeoutLevel(int timeout, String type) {
        this.timeout = timeout;
        this.type = type;
    }

    public int timeout;
    public String type;
}
