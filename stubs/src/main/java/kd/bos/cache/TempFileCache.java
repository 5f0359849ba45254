/*
 * Stand-in for the host platform's temporary file cache: saves the content to a temporary file
 * under its name and answers the file's URL; the file is removed when its time is up (or when
 * the JVM ends).
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TempFileCache {

    private final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "temp-file-cache-cleaner");
        thread.setDaemon(true);
        return thread;
    });

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        try {
            Path dir = Files.createTempDirectory("tempfile");
            Path file = Files.write(dir.resolve(name), data);
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            cleaner.schedule(() -> {
                file.toFile().delete();
                dir.toFile().delete();
            }, timeoutSeconds, TimeUnit.SECONDS);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
