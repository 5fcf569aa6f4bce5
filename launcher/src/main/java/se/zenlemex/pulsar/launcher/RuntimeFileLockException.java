/*
 * Checked exception that RuntimeFileLock throws when the lock file cannot be created, touched or
 * locked and warnings alone were not requested.
 */
package se.zenlemex.pulsar.launcher;

@SuppressWarnings("serial")
class RuntimeFileLockException extends Exception {

    public RuntimeFileLockException(String message) {
        super(message);
    }

    public RuntimeFileLockException(Throwable cause) {
        super(cause);
    }

    public RuntimeFileLockException(String message, Throwable cause) {
        super(message, cause);
    }

}
