package app.packagecache;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Run over DependencyIndex.dependencyLinks (package id to the ids it depends on): collects the
 * packages that depend on packageId through one of their dependencies.
 */
public final class IndirectDependentCollector implements BiConsumer<String, List<String>> {
    public final DependencyIndex index;
    public final String packageId;
    public final List<String> result;

    public IndirectDependentCollector(DependencyIndex index, String packageId, List<String> result) {
        this.index = index;
        this.packageId = packageId;
        this.result = result;
    }

    @Override
    public void accept(String appId, List<String> dependencies) {
        for (String dependency : dependencies) {
            List<String> links = index.dependencyLinks.get(dependency);
            if (links != null && links.contains(packageId) && !result.contains(appId)) {
                result.add(appId);
                return;
            }
        }
    }
}
