package app.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import core.ChainBase;
import core.QueryTask;

/**
 * Collection of {@link ChainItem}s with a snapshot view.
 */
public final class Chain extends ChainBase<ChainItem> {

    /**
     * Calling with no arguments gives an empty chain.
     */
    public Chain(ChainItem... elements) {
        addAll(Arrays.asList(elements));
    }

    public static Chain createEmpty() {
        return new Chain();
    }

    @Override
    public ChainBase<ChainItem> clone() {
        // This is a shallow copy: both chains share the same ChainItem objects.
        Chain copy = Chain.createEmpty();
        copy.addAll(getAll());
        return copy;
    }

    public Snapshot snapshot() {
        return new Snapshot(getAll());
    }

    /**
     * Copy of the chain's items taken when the snapshot is created.
     */
    public static final class Snapshot {
        public final ArrayList<ChainItem> items = new ArrayList<>();

        public Snapshot(List<ChainItem> source) {
            // Copying keeps later changes to the chain out of the snapshot. The items themselves
            // are shared.
            for (ChainItem item : source) {
                items.add(item);
            }
        }

        /**
         * Checks every item for null; the returned list stays empty.
         */
        public List<QueryTask> getQueryTasks() {
            ArrayList<QueryTask> list = new ArrayList<>();
            for (ChainItem item : items) {
                // A null item throws NullPointerException. Otherwise the returned list is always
                // empty.
                Objects.requireNonNull(item);
            }
            return list;
        }
    }
}
