/*
 * A serializable pair of public, mutable Key and Value strings.
 */
package com.draronex.diagnostic.framework;

import java.io.Serializable;

/**
 * KeyValue
 */
public final class KeyValue implements Serializable {
    public String Key;
    public String Value;
}
