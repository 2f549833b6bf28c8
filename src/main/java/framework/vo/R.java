package framework.vo;

/**
 * 单值结果工厂
 */
public class R {

    public static final int OK = 0;

    public static final int FAILED = 1;

    public static <T> ResultInfo<T> ok(T data) {
        return new ResultInfo<>(data);
    }

    public static <T> ResultInfo<T> ok(T data, String msg) {
        return new ResultInfo<>(OK, msg, data);
    }

    public static <T> ResultInfo<T> failed(String msg) {
        return failed(msg, null);
    }

    public static <T> ResultInfo<T> failed(String msg, T data) {
        return new ResultInfo<>(FAILED, msg, data);
    }
}
