package core;

/**
 * Base of the messages a diagnostic session exchanges with its package. A reader hands each message
 * to its listener and then calls release, so a pooled message can go back to its pool.
 */
public abstract class BaseMessage {

    /**
     * Gives the message back once its reader is done with it.
     */
    public abstract void release();
}
