/*
 * Disk-backed FileStorage: each path names a local file, and relative paths resolve against the
 * working directory.
 */
package framework.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Component;

/**
 * 本地磁盘文件存储，路径即磁盘路径
 */
@Component
public class LocalFileStorage implements FileStorage {

    @Override
    public void save(InputStream stream, String path) throws IOException {
        Path file = Paths.get(path).toAbsolutePath();
        // Missing parent folders are created first, and the copy replaces an existing file rather
        // than failing.
        Files.createDirectories(file.getParent());
        Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public InputStream getStream(String path) throws IOException {
        return Files.newInputStream(Paths.get(path));
    }
}
