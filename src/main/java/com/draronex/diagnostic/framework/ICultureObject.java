package com.draronex.diagnostic.framework;

/**
 * An object whose content depends on the selected culture.
 */
public interface ICultureObject {
    String getCulture();

    void setCulture(String culture);
}
