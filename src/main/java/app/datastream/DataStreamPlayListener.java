/*
 * Receiver for every PlayState that DataStreamPlayer2 dispatches: start, each frame, and stop or
 * error.
 */
package app.datastream;

public interface DataStreamPlayListener {

    void onDataStreamPlayNotify(PlayState state);
}
