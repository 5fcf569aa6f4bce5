/**
 * Declares version 4.1.0 for the exported launcher package through the bnd annotation.
 */
@Version("4.1.0")
package se.zenlemex.pulsar.launcher.exported;

import aQute.bnd.annotation.Version;
