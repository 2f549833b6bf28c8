/*
 * Builds one log line from an optional time, tag and message, joined by single spaces and skipping
 * null or empty parts.
 */
package system.task.logger;

public class TaskLoggerUtil {

    public static StringBuilder buildContent(String time, String message, boolean newLine){
       return buildContent(time, null, message, newLine);
    }

    public static StringBuilder buildError(String time, String message, boolean newLine){
        String tag = "[ERROR]";
        return buildContent(time, tag, message, newLine);
    }

    /**
     * For example, time "12:00:01", tag "[ERROR]", message "boom" and newLine true give "12:00:01
     * [ERROR] boom" plus a line separator. With a null time the result is "[ERROR] boom".
     */
    public static StringBuilder buildContent(String time, String tag, String message, boolean newLine){
        StringBuilder builder = new StringBuilder();
        if(time != null && !time.isEmpty()){
            builder.append(time);
        }
        if(tag != null && !tag.isEmpty()){
            if(builder.length() > 0){
                builder.append(" ");
            }
            builder.append(tag);
        }
        if(message != null && !message.isEmpty()){
            if(builder.length() > 0){
                builder.append(" ");
            }
            builder.append(message);
        }
        if(newLine){
            // The platform line separator, so files written on Windows end lines with CRLF.
            builder.append(System.lineSeparator());
        }
        return builder;
    }
}
