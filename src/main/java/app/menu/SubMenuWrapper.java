/*
 * Adapts a SubMenuCore to the platform SubMenu interface. Each header and icon setter forwards to
 * the core and returns this wrapper, so chained calls stay on the framework type. getItem passes
 * the core's item through the parent's wrapMenuItem, so callers get a framework MenuItem.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import app.menusupport.SubMenuCore;

public final class SubMenuWrapper extends MenuWrapper implements SubMenu {
    /**
     * Same object handed to the superclass, kept with its SubMenuCore type so submenu-only calls
     * can reach it without casts.
     */
    public final SubMenuCore delegate;

    public SubMenuWrapper(Context context, SubMenuCore source) {
        super(context, source);
        delegate = source;
    }

    @Override
    public final SubMenu setHeaderTitle(int titleRes) {
        delegate.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(CharSequence title) {
        delegate.setHeaderTitle(title);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(int iconRes) {
        delegate.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(Drawable icon) {
        delegate.setHeaderIcon(icon);
        return this;
    }

    @Override
    public final SubMenu setHeaderView(View view) {
        delegate.setHeaderView(view);
        return this;
    }

    @Override
    public final void clearHeader() {
        delegate.clearHeader();
    }

    @Override
    public final SubMenu setIcon(int iconRes) {
        delegate.setIcon(iconRes);
        return this;
    }

    @Override
    public final SubMenu setIcon(Drawable icon) {
        delegate.setIcon(icon);
        return this;
    }

    /**
     * The core item is not returned as is; the parent's wrapMenuItem turns it into a platform
     * MenuItem.
     */
    @Override
    public final MenuItem getItem() {
        var coreItem = delegate.getItem();
        return super.wrapMenuItem(coreItem);
    }
}
