package model;

/**
 * JSON message (code 28) telling the UI that the package asks for a raw command; the UI answers
 * with key 65530 and the command bytes. It carries the frame's two bytes and its optional third
 * (absent when the frame holds two), each from 0 to 255.
 */
public final class RawCommandMessage {
    public int b1;
    public int b2;
    public Integer b3;
}
