package app.chain;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ordered handler list with a cursor. The cursor rests at -1; next moves it one step and returns
 * that handler, reset puts it back.
 */
public class HandlerChain {

    public final ArrayList<Object> items = new ArrayList<>();
    public final AtomicInteger index = new AtomicInteger(-1);

    public final void add(Object handler) {
        items.add(handler);
    }

    @SuppressWarnings("unchecked")
    public final <T> T next() {
        int i = index.incrementAndGet();
        if (i >= items.size()) {
            return null;
        }
        return (T) items.get(i);
    }

    public final void reset() {
        index.set(-1);
    }
}
