/*
 * Sends each formatted line as a text message over a WebSocket session. Lines are dropped while
 * the session is not open. Send failures are swallowed, so a disconnected viewer does not
 * interrupt the task's logging. Closing the writer closes the session.
 */
package system.task.logger;

import java.io.IOException;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class TaskLoggerWebSocketWriter implements TaskLoggerWriter{
    private final WebSocketSession webSocketSession;
    public TaskLoggerWebSocketWriter(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
    }

    @Override
    public void close() throws Exception {
        this.webSocketSession.close();
    }

    @Override
    public void info(String time,String message, boolean newLine) {
        try {
            if(webSocketSession.isOpen()){
                StringBuilder builder = TaskLoggerUtil.buildContent(time,message,newLine);
                // Each call becomes its own message, so fragments from TaskLogger.write arrive as
                // separate messages.
                webSocketSession.sendMessage(new TextMessage(builder.toString()));
            }
        } catch (IOException e) {

        }
    }

    @Override
    public void error(String time,String message, boolean newLine) {
        try {
            if(webSocketSession.isOpen()){
                StringBuilder builder = TaskLoggerUtil.buildError(time,message,newLine);
                webSocketSession.sendMessage(new TextMessage(builder.toString()));
            }
        } catch (IOException e) {

        }
    }
}
