/*
 * Returns the name of the JVM's default charset.
 */
package framework.utils;

import java.nio.charset.Charset;

/**
 * 字符集
 */
public class CharsetUtil {

    public static String getSystemCharset() {
        return Charset.defaultCharset().name();
    }
}
