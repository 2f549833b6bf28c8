/*
 * Holds the task subsystem settings, bound from properties under the sys.task prefix; TaskListener
 * reads logPath, storePath and storeDb to decide where a finished run's log file is kept.
 */
package system.task.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "sys.task")
public class TaskConfig {

    // log存放点
    private String logPath = null;

    // 文件存储位置
    private String storePath = null;

    // log存放地 1db
    private Integer storeDb = 0;

    private Integer taskDisableTrigger = 0;

    // log缓存行数
    private Integer logBufferMaxLine = 1000;

    // log行前缀时间格式
    private String logPrefixTime = "yyyy-MM-dd'T'HH:mm:ssZ";

    // 文件流写入缓存， 1M
    private Integer writerBuffer = 1024 * 1024;
}
