/**
 * Sets the bundle export version of the boot API package for OSGi resolution.
 */
@Version("1.2.0")
package se.zenlemex.pulsar.module.boot.api;

import aQute.bnd.annotation.Version;
