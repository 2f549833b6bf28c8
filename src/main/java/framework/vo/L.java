/*
 * Wraps a whole list as one page: total and page size both equal its length.
 */
package framework.vo;

import java.util.List;

/**
 * 不分页的列表结果工厂
 */
public class L {

    public static <T> ResultList<T> ok(List<T> list) {
        return new ResultList<>(list, list.size(), 1, list.size());
    }
}
