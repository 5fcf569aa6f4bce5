package se.zenlemex.pulsar.launcher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RuntimeFileLock implements AutoCloseable {

    private final static Logger logger = LoggerFactory.getLogger(RuntimeFileLock.class);

    private final FileLock fileLock;

    /**
     * When warnOnly is set, failures only log, and the object may hold no lock; close handles that
     * case.
     */
    public RuntimeFileLock(File i_file, boolean i_warnOnly) throws RuntimeFileLockException {

        if (!i_file.exists()) {
            try {
                i_file.createNewFile();
            } catch (IOException e) {
                if (!i_warnOnly)
                    throw new RuntimeFileLockException("Lock file can not be created: " + i_file.getAbsolutePath());
                else
                    logger.warn("[RuntimeFileLock] Lock file can not be created {}", i_file.getAbsolutePath());
            }
        } else {
            // Touching the timestamp checks that the file is writable before locking.
            if (!i_file.setLastModified(System.currentTimeMillis())) {
                // failed to update lock, for example due to
                // file locked by another user
                if (!i_warnOnly)
                    throw new RuntimeFileLockException("Lock file can not be accessed: " + i_file.getAbsolutePath());
                else
                    logger.warn("[RuntimeFileLock] Lock file can not be accessed {}", i_file.getAbsolutePath());
            }

        }

        FileLock l_fileLock = null;
        try {
            // The channel stays open while the lock is held, as the lock is valid only that long;
            // close() closes it.
            FileChannel channel = new RandomAccessFile(i_file, "rw").getChannel();
            l_fileLock = channel.tryLock();
            if (l_fileLock == null) {
                channel.close();
                if (!i_warnOnly)
                    throw new RuntimeFileLockException("Lock file in use: " + i_file.getAbsolutePath());
                else
                    logger.warn("[RuntimeFileLock] Lock file is in use {}", i_file.getAbsolutePath());
            }
        } catch (IOException e) {
            if (!i_warnOnly)
                throw new RuntimeFileLockException(
                        "Unexpected error acquiring file lock: " + e.getMessage(), e);
            else
                logger.warn("[RuntimeFileLock] Lock file can not be locked {}: {}", i_file.getAbsolutePath(), e.getMessage());
        }
        fileLock = l_fileLock;

        // clean up the lock file when this process exits, unless another process holds it
        if (fileLock != null)
            i_file.deleteOnExit();
    }

    @Override
    public void close() {
        // no lock is held when it was in use and only a warning was requested
        if (fileLock == null)
            return;
        try {
            // closing the channel also releases the lock
            fileLock.channel().close();
        } catch (IOException e) {
            logger.warn("[close] {}", e);
        }
    }
}
