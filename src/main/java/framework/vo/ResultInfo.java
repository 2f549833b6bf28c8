/*
 * API result envelope of code, message and data; the data-only constructor leaves code at R.OK and
 * msg null.
 */
package framework.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 接口结果：code 为 R.OK 表示成功，否则 msg 说明原因
 */
@Data
public class ResultInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code = R.OK;

    private String msg;

    private T data;

    public ResultInfo(T data) {
        this.data = data;
    }

    public ResultInfo(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
