/*
 * Runs the suggestions query for a constraint and hands the resulting cursor back to its owner,
 * which is cast to o0_2 and to CursorAdapter. performFiltering builds the cursor through h,
 * publishResults installs it with c, and convertResultToString turns a row into text with d.
 * Filter calls performFiltering on a worker thread and publishResults on the UI thread, so the
 * cursor crosses threads inside FilterResults.
 */
package app.suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.o0_2;

import java.util.Objects;

/**
 * Filter for the suggestions adapter.
 */
public final class SuggestionFilter extends Filter
{
    /**
     * Must also be an o0_2 and a CursorAdapter, because the methods below cast it to both.
     */
    public SuggestionOwner owner;

    @Override
    public final FilterResults performFiltering(CharSequence constraint)
    {
        o0_2 adapter = (o0_2) owner;
        // The null check happens before any view is read, because casting a null owner succeeds
        // silently.
        Objects.requireNonNull(adapter);
        Cursor cursor = null;
        // A null constraint is queried as the empty string.
        String constraintStr = constraint == null ? "" : constraint.toString();
        // The query runs only when m and its window both report View.VISIBLE; otherwise the cursor
        // stays null and the results carry count 0.
        if (adapter.m.getVisibility() == View.VISIBLE && adapter.m.getWindowVisibility() == View.VISIBLE)
        {
            try
            {
                cursor = adapter.h(adapter.n, constraintStr);
                if (cursor != null)
                {
                    // The count is ignored, but calling getCount here means a RuntimeException it
                    // raises is caught below instead of later.
                    cursor.getCount();
                }
            }
            catch (RuntimeException e)
            {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }

        FilterResults results = new FilterResults();
        if (cursor != null)
        {
            results.count = cursor.getCount();
            results.values = cursor;
        }
        else
        {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results)
    {
        SuggestionOwner ownerRef = owner;
        Cursor oldCursor = ((androidx.cursoradapter.widget.CursorAdapter) ownerRef).getCursor();
        // A null result, from a skipped or failed query, keeps the current cursor, and the cursor
        // already installed is never passed to c again.
        if (results.values != null && results.values != oldCursor)
            ((o0_2) ownerRef).c((Cursor) results.values);
    }

    public SuggestionFilter(SuggestionOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public final CharSequence convertResultToString(Object resultValue)
    {
        SuggestionOwner adapter = owner;
        return ((o0_2) adapter).d((Cursor) resultValue);
    }

    public interface SuggestionOwner
    {
    }
}
