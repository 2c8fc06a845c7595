package androidx.appcompat.widget;

import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.suggest.SuggestionFilter;

import java.util.WeakHashMap;

/**
 * Suggestions adapter of a search view, as SuggestionFilter uses it: m is the search view, n its
 * searchable; h queries the suggestions, c swaps the cursor, d gives a row's text.
 */
public class o0_2 extends SuggestionsAdapter implements SuggestionFilter.SuggestionOwner {
    public final View m;
    public final SearchableInfo n;

    public o0_2(Context context, SearchView searchView, SearchableInfo searchable,
            WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache) {
        super(context, searchView, searchable, outsideDrawablesCache);
        this.m = searchView;
        this.n = searchable;
    }

    public final Cursor h(SearchableInfo searchable, String query) {
        return getSearchManagerSuggestions(searchable, query, 50);
    }

    public final void c(Cursor cursor) {
        changeCursor(cursor);
    }

    public final CharSequence d(Cursor cursor) {
        return convertToString(cursor);
    }
}
