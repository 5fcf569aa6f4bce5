/*
 * Keeps a mutable set of bundle repository resources, copied from its input, with queries and
 * updates keyed by each resource's symbolic name. The add-or-replace operations first remove every
 * held resource that shares a symbolic name with an incoming one, then add the incoming ones and
 * return what was removed. Plain add and addAll skip that removal, which is how several versions
 * of one name can coexist and be reported by the multiple-versions queries.
 */
package se.zenlemex.pulsar.module.boot.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.bundlerepository.Resource;

public class ResourceSet {

    private final Set<Resource> resources;

    private ResourceSet(Collection<Resource> i_resources) {
        // The copy decouples this set from later changes to the caller's collection, and equal
        // resources are stored once.
        this.resources = new HashSet<>(i_resources);
    }

    public static ResourceSet of(Collection<Resource> i_resources) {
        return new ResourceSet(i_resources);
    }

    public static ResourceSet of(Resource[] i_resources) {
        return of(Arrays.asList(i_resources));
    }

    public static ResourceSet empty() {
        return of(Collections.emptyList());
    }

    public List<Resource> addOrReplace(Resource i_resource) {
        // Holding a 1.0 and b 1.0, adding a 2.0 removes and returns [a 1.0], leaving a 2.0 and b
        // 1.0.
        List<Resource> l_remove = getBySymbolicName(i_resource.getSymbolicName());
        l_remove.forEach(resources::remove);
        add(i_resource);
        return l_remove;
    }

    public List<Resource> addOrReplaceAll(Collection<Resource> i_resources) {
        // Names are gathered from all incoming resources before any removal, so every held
        // resource with one of those names is dropped, even one equal to an incoming resource,
        // which is then added back.
        List<Resource> l_remove = getBySymbolicNames(i_resources.stream()
                .map(Resource::getSymbolicName)
                .collect(Collectors.toSet()));
        l_remove.forEach(resources::remove);
        addAll(i_resources);
        return l_remove;
    }

    public void addOrReplaceAll(ResourceSet i_resourceSet) {
        // The list of replaced resources is discarded here.
        addOrReplaceAll(i_resourceSet.getSet());
    }

    public void add(Resource i_resource) {
        resources.add(i_resource);
    }

    public void addAll(Collection<Resource> i_resources) {
        resources.addAll(i_resources);
    }

    public void addAll(ResourceSet i_resourceSet) {
        addAll(i_resourceSet.getSet());
    }

    public boolean hasMultipleVersions() {
        return !getResourcesWithMultipleVersions().isEmpty();
    }

    public List<Resource> getResourcesWithMultipleVersions() {
        // Groups by symbolic name, keeps groups of more than one, and flattens them; a 1.0, a 2.0
        // and b 1.0 yield both a entries, in no fixed order.
        return resources.stream()
                .collect(Collectors.groupingBy(Resource::getSymbolicName))
                .values().stream()
                .filter(l -> l.size() > 1)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public Set<String> getSymbolicNames() {
        return resources.stream()
                .map(Resource::getSymbolicName)
                .collect(Collectors.toSet());
    }

    public int size() {
        return resources.size();
    }

    public List<Resource> getBySymbolicName(String i_symbolicName) {
        return getBySymbolicNames(Collections.singleton(i_symbolicName));
    }

    public List<Resource> getBySymbolicNames(Set<String> i_symbolicNames) {
        // Always returns a new list, and an empty name set yields an empty list.
        return resources.stream().filter(r -> i_symbolicNames.contains(r.getSymbolicName())).collect(Collectors.toList());
    }

    public Stream<Resource> stream() {
        return resources.stream();
    }

    public Set<Resource> getSet() {
        // The view is backed by the live set, so it shows later changes but rejects modification.
        return Collections.unmodifiableSet(resources);
    }

    public ResourceSet filter(Predicate<Resource> i_predicate) {
        // The result is a new, separate set, and this one is unchanged.
        return ResourceSet.of(stream().filter(i_predicate).collect(Collectors.toSet()));
    }

    public List<Resource> remove(Predicate<Resource> i_predicate) {
        // Matches are collected first so the set is not modified while its own stream is being
        // read.
        List<Resource> l_remove = resources.stream().filter(i_predicate).collect(Collectors.toList());
        l_remove.forEach(resources::remove);
        return l_remove;
    }
}
