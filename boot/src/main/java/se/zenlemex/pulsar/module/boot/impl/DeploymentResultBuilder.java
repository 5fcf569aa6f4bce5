/*
 * Collects, through chained calls, the resources of a deployment and its unresolved, conflicting
 * and missing ones, then renders them into one fixed report. The report begins with the message
 * and any dry-run or forced suffix. The resource list, the unresolved entries with their
 * requirement filters, the conflicting list and the missing list follow, and each empty section is
 * left out. Success depends only on whether setResolveCompleted was called, not on any problems
 * listed.
 */
package se.zenlemex.pulsar.module.boot.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.bundlerepository.Requirement;
import org.apache.felix.bundlerepository.Resource;

import se.zenlemex.pulsar.module.boot.api.DeploymentResult;

/**
 * Collects what a deployment did or would do, and builds the printable result.
 */
public class DeploymentResultBuilder {

  private final boolean dryRun;
  private final boolean force;
  private final List<Resource> resources = new ArrayList<>();
  /**
   * Insertion order sets the report order. Marking the same resource twice keeps only its latest
   * requirement, at its first position.
   */
  private final Map<Resource, Requirement> unresolved = new LinkedHashMap<>();
  private final List<Resource> conflicting = new ArrayList<>();
  private final List<Resource> missing = new ArrayList<>();
  /**
   * Empty by default, so a report can begin directly with " (dry run)" or with a newline.
   */
  private String message = "";
  private boolean resolveCompleted = false;

  public DeploymentResultBuilder(boolean i_dryRun, boolean i_force) {
    dryRun = i_dryRun;
    force = i_force;
  }

  public DeploymentResultBuilder addResource(Resource i_resource) {
    resources.add(i_resource);
    return this;
  }

  public DeploymentResultBuilder markResourceAsUnresolved(Resource i_resource, Requirement i_requirement) {
    unresolved.put(i_resource, i_requirement);
    return this;
  }

  public DeploymentResultBuilder markResourceAsConflicting(Resource i_resource) {
    conflicting.add(i_resource);
    return this;
  }

  public DeploymentResultBuilder markResourceAsMissing(Resource i_resource) {
    missing.add(i_resource);
    return this;
  }

  public DeploymentResultBuilder setMessage(String i_message) {
    message = i_message;
    return this;
  }

  public DeploymentResultBuilder setResolveCompleted() {
    resolveCompleted = true;
    return this;
  }

  public DeploymentResult build() {
    // Example: message "Deployment successful", not a dry run, not forced, one resource a 1.0.0
    // gives "Deployment successful\nResources to install:\n  a 1.0.0".
    StringBuilder l_report = new StringBuilder(message)
        .append(dryRun ? " (dry run)" : "")
        .append(force ? " (forced)" : "");
    appendResources(l_report, dryRun ? "Resources that would be installed:" : "Resources to install:", resources);
    if (!unresolved.isEmpty()) {
      l_report.append("\nUnresolved resources:");
      unresolved.forEach((r, q) -> l_report.append("\n  ").append(describe(r)).append(" requires ").append(q.getFilter()));
    }
    appendResources(l_report, "Conflicting resources:", conflicting);
    appendResources(l_report, "Missing resources:", missing);

    // Success and text are captured into final locals, so later calls on the builder never change
    // a result already built.
    final boolean l_success = resolveCompleted;
    final String l_text = l_report.toString();
    return new DeploymentResult() {
      @Override
      public boolean isSuccess() {
        return l_success;
      }

      @Override
      public String toString() {
        return l_text;
      }
    };
  }

  /**
   * Writes the title and one indented "name version" line per resource, but only if the list is
   * not empty.
   */
  private static void appendResources(StringBuilder i_report, String i_title, List<Resource> i_resources) {
    if (!i_resources.isEmpty()) {
      i_report.append('\n').append(i_title);
      i_resources.forEach(r -> i_report.append("\n  ").append(describe(r)));
    }
  }

  private static String describe(Resource i_resource) {
    return i_resource.getSymbolicName() + " " + i_resource.getVersion();
  }
}
