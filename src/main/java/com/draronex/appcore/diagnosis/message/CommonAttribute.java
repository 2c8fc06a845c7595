/*
 * Serializable pair of a text name and a text value.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class CommonAttribute implements Serializable {
        public String name;
        public String value;
    }
