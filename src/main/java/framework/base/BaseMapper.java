/*
 * Mapper contract for an entity T with key K: the common Mapper's generated SQL plus a key lookup,
 * a selective update and a filtered list.
 */
package framework.base;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

/**
 * 基础Mapper：通用Mapper之上加按主键载入、更新和条件列表（insertSelective、updateBody、list 的SQL在各Mapper的XML中）
 */
public interface BaseMapper<T, K> extends Mapper<T> {

    // 按主键载入
    default T loadById(K id) {
        return selectByPrimaryKey(id);
    }

    // 按主键更新非空字段
    int updateBody(T param);

    // 按非空字段查询
    List<T> list(T param);
}
