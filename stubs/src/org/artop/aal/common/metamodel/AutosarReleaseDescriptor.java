// Stands in for Artop's org.artop.aal.common.metamodel.AutosarReleaseDescriptor; only what this product uses (the type).
package org.artop.aal.common.metamodel;

/**
 * Describes one AUTOSAR release; each release has one instance, compared by identity.
 */
public abstract class AutosarReleaseDescriptor {
}
