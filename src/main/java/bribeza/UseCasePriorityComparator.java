/*
 * Sorts SessionOutputs entries in ascending order of the ranks UseCasePriority gives their
 * surfaces.
 */
package bribeza;

import java.util.Comparator;

import usecase.SessionOutputs;

// Orders entries by the priority of their surfaces.
public final class UseCasePriorityComparator implements Comparator {
    public final UseCasePriority priority;

    public UseCasePriorityComparator(UseCasePriority priority) {
        this.priority = priority;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Both arguments must be SessionOutputs.Entry, or the casts throw ClassCastException.
        // Ranks lie in 0..2, so the difference cannot overflow. For example, a Preview entry
        // against a VideoCapture entry gives 0 - 2 = -2, so the Preview entry sorts first.
        return priority.priorityOf(((SessionOutputs.Entry) o1).getSurface()) - priority.priorityOf(((SessionOutputs.Entry) o2).getSurface());
    }
}
