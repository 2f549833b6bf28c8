/*
 * Abstract source that returns a data value looked up by name.
 */
package framework.datatype;

/**
 * 按名称取数据值的基类
 */
public abstract class DataConvertBase {

    public abstract Object loadDataValue(String name);
}
