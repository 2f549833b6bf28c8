/*
 * Spring component that keeps the ApplicationContext in a static field once Spring calls
 * setApplicationContext, so static methods can fetch beans and resolve messages. These methods
 * work only after that call.
 */
package framework.runtime;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * 持有应用上下文，供非Spring创建的对象取Bean和消息
 */
@Component
public class SystemContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    // 没有该名称的Bean时返回null
    public static Object getBean(String name) {
        return context.containsBean(name) ? context.getBean(name) : null;
    }

    // 未定义code时，用args格式化defaultMessage
    public static String getMessageDefault(String code, String defaultMessage, Object... args) {
        // The locale comes from LocaleContextHolder, so the current thread's locale selects the
        // message.
        return context.getMessage(code, args, defaultMessage, LocaleContextHolder.getLocale());
    }
}
