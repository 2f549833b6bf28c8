package framework.defined;

/**
 * 系统常量
 */
public class SystemDefined {

    // 是
    public static final Integer YES_VALUE = 1;
}
