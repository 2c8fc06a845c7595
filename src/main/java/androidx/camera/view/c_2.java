package androidx.camera.view;

/**
 * Preview implementation base; a_2 is told when its surface is no longer in use.
 */
public abstract class c_2 {

    public interface a_2 {
    }
}
