/*
 * List result that adds total, page number and page size to a ResultInfo whose data is the page's
 * rows; the PageInfo constructor copies all four from PageHelper's result.
 */
package framework.vo;

import com.github.pagehelper.PageInfo;

import java.util.List;

import lombok.Getter;

/**
 * 列表结果：data 为当前页，另带总数和分页信息
 */
@Getter
public class ResultList<T> extends ResultInfo<List<T>> {

    private static final long serialVersionUID = 1L;

    private final long total;

    private final int pageNum;

    private final int pageSize;

    public ResultList(List<T> list, long total, int pageNum, int pageSize) {
        super(list);
        this.total = total;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    public ResultList(PageInfo<T> info) {
        this(info.getList(), info.getTotal(), info.getPageNum(), info.getPageSize());
    }
}
