/*
 * Plain holder for permission configuration: raw lists of permissions, actions and groups with a
 * group name, plus nested rule, marker and item types that only carry public fields.
 */
package com.draronex.diagnostic.fwcom.permission;

import java.util.ArrayList;

public final class PermissionConfig {

    public static final class PermissionRule {
        public String ruleName;
        public int ruleType;
    }

    public static final class PermissionMarker {
    }

    public static final class PermissionItem {
        public String title;
        public String description;
    }

    public final ArrayList permissions = new ArrayList<>();
    public final ArrayList actions   = new ArrayList<>();
    public final ArrayList groups = new ArrayList<>();
    public String groupName;
}
