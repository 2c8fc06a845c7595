package model;

/**
 * JSON message (code 28) telling the UI that the package asks for a raw command; the UI answers
 * with key 65530 and the command bytes. It carries no fields of its own.
 */
public final class RawCommandMessage {
}
