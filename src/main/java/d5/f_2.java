package d5;

/**
 * Base of the function objects; arity is the number of parameters invoke takes.
 */
public abstract class f_2 {

    protected final int arity;

    protected f_2(int arity) {
        this.arity = arity;
    }
}
