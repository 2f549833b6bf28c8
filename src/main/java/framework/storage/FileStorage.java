package framework.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件存储
 */
public interface FileStorage {

    // 保存流到指定路径
    void save(InputStream stream, String path) throws IOException;

    // 读取指定路径
    InputStream getStream(String path) throws IOException;
}
