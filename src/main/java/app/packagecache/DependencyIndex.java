package app.packagecache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dependency links between installed packages: dependents maps a package id to the ids of the
 * packages that depend on it, dependencyLinks maps a package id to the ids it depends on. Callers
 * lock each map while reading it.
 */
public final class DependencyIndex {
    public final Map<String, List<String>> dependents = new HashMap<>();
    public final Map<String, List<String>> dependencyLinks = new HashMap<>();

    /**
     * Records that appId depends on dependency. A link already recorded is not added twice.
     */
    public void addDependency(String dependency, String appId) {
        synchronized (dependents) {
            List<String> list = dependents.computeIfAbsent(dependency, k -> new ArrayList<>());
            if (!list.contains(appId)) {
                list.add(appId);
            }
        }
        synchronized (dependencyLinks) {
            List<String> list = dependencyLinks.computeIfAbsent(appId, k -> new ArrayList<>());
            if (!list.contains(dependency)) {
                list.add(dependency);
            }
        }
    }

    public void clear() {
        synchronized (dependents) {
            dependents.clear();
        }
        synchronized (dependencyLinks) {
            dependencyLinks.clear();
        }
    }
}
