/*
 * Static JSON helpers over one shared Jackson ObjectMapper; SneakyThrows lets Jackson's checked
 * exceptions pass through undeclared, and toJsonString writes compact output unless pretty is
 * true.
 */
package framework.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

/**
 * JSON 转换
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SneakyThrows
    public static <T> T parse(String json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }

    public static String toJsonString(Object value) {
        return toJsonString(value, false);
    }

    @SneakyThrows
    public static String toJsonString(Object value, boolean pretty) {
        return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value) : MAPPER.writeValueAsString(value);
    }
}
