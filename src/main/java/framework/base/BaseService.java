/*
 * Generic service contract: an implementor supplies only getMapper(), and each default method
 * reaches that mapper directly or through another default, so a service gains add, load, paged
 * list, update and delete without its own code. Paging goes through PageHelper, which sets a page
 * on the current thread that the next mapper query uses.
 */
package framework.base;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础服务：增删改查都交给 getMapper()
 */
public interface BaseService<T, K> {

    BaseMapper<T, K> getMapper();

    // 添加，主键由Mapper生成并写回参数
    default int add(T param) {
        return getMapper().insertSelective(param);
    }

    default T loadById(K id) {
        return getMapper().loadById(id);
    }

    /**
     * Runs one query per id and skips ids with no row, so the result can be shorter than ids.
     */
    default List<T> loadByIds(List<K> ids) {
        List<T> list = new ArrayList<>();
        for (K id : ids) {
            T item = loadById(id);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    // 第一条匹配记录，没有则为null
    default T first(T param) {
        // startPage must come right before list so that the one query is cut to one row; count is
        // false, so no extra count query runs.
        PageHelper.startPage(1, 1, false);
        List<T> list = getMapper().list(param);
        return list.isEmpty() ? null : list.get(0);
    }

    default List<T> load(T param) {
        return getMapper().list(param);
    }

    // 分页列表，页码从1开始
    default PageInfo<T> list(T param, int pageIndex, int pageSize) {
        // PageInfo reads the total and page numbers from the paged list PageHelper returns.
        PageHelper.startPage(pageIndex, pageSize);
        return new PageInfo<>(getMapper().list(param));
    }

    default int update(T param) {
        return getMapper().updateBody(param);
    }

    default int deleteById(K id) {
        return getMapper().deleteByPrimaryKey(id);
    }

    /**
     * Sums affected rows over one delete per id; an id with no row adds 0, so ids [1, 2] with only
     * 1 present gives 1.
     */
    default int deleteByIds(List<K> ids) {
        int rows = 0;
        for (K id : ids) {
            rows += deleteById(id);
        }
        return rows;
    }
}
