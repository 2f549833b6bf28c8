/*
 * Runs a task by calling an HTTP endpoint. Task parameters are parsed into headers, cookies,
 * timeouts and request parameters, a client is built from them, and the subclass turns the URL
 * into a GET or POST request. Only status 200 counts as success, and its body is then logged,
 * saved to file storage, or replaced by a COMPLETED line depending on the output setting.
 */
package system.task.quartz;

import framework.runtime.SystemContext;
import framework.storage.FileStorage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.springframework.util.StringUtils;

import system.task.ExecutorContext;
import system.task.Task;
import system.task.TaskExecutor;
import system.task.TaskLogger;
import system.task.errors.TaskException;

/**
 * HTTP任务执行器抽象类
 *
 */
public abstract class HttpJob implements TaskExecutor {

    private final String url;

    public HttpJob(String url) {
        this.url = url;
    }

    /**
     * Called once per run after the client is built; each subclass decides whether jobParam.param
     * goes into the query string or the form body.
     */
    protected abstract HttpUriRequest createRequest(URIBuilder builder, HttpJobParam jobParam, HttpClient httpClient);

    @Override
    public void run(ExecutorContext context) throws Exception {
        TaskLogger logger = context.getLogger();
        Task task = context.getTask();
        URIBuilder builder = new URIBuilder(this.url);
        HttpJobParam jobParam = HttpJobParam.parse(context);
        // 参数中的Cookie没有域，归到请求的主机，否则不会随请求发送
        jobParam.cookieStore.getCookies().forEach(cookie -> ((BasicClientCookie) cookie).setDomain(builder.getHost()));
        // Both timeouts are in milliseconds: 5000 and 30000 unless _S_CONN_TIMEOUT or
        // _S_READ_TIMEOUT override them.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(jobParam.connectTimeout)
                .setSocketTimeout(jobParam.socketTimeout)
                .build();
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultHeaders(jobParam.headers)
                .setDefaultCookieStore(jobParam.cookieStore)
                .setDefaultRequestConfig(requestConfig)
                .build();) {

            HttpUriRequest request = createRequest(builder, jobParam, httpClient);
            try (CloseableHttpResponse response = httpClient.execute(request);) {
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new RuntimeException("No response result");
                }
                try {
                    // Any other status takes the failure branch, including other 2xx codes such as
                    // 201 or 204.
                    if (statusCode == HttpStatus.SC_OK) {
                        // No _S_OUTPUT parameter: the whole body is decoded with the task charset
                        // and written to the task log.
                        if (jobParam.output == null) {
                            logger.write(EntityUtils.toString(entity, java.nio.charset.Charset.forName(jobParam.charset)));
                        } else if (StringUtils.hasText(jobParam.output)) {
                            String path = jobParam.output;
                            if (!path.endsWith("/")) {
                                path = path + "/";
                            }
                            // e.g. output "exports" and run id "r1" store the body at
                            // "exports/r1"; a trailing slash already present is not doubled.
                            path = path + context.getRunId();
                            FileStorage storage = SystemContext.getBean(FileStorage.class);
                            storage.save(entity.getContent(), path);
                        } else {
                            logger.writeln("COMPLETED");
                        }
                    } else {
                        logger.error("Task " + task.getGroupName() + "." + task.getName() + " fail response code: " + String.valueOf(statusLine));
                        // Logs the body before throwing, so the server's error text appears in the
                        // task log alongside the status line.
                        logger.error(EntityUtils.toString(entity));
                        throw new TaskException("Task " + task.getGroupName() + "." + task.getName() + " fail response code: " + String.valueOf(statusLine));
                    }
                } finally {
                    //消耗掉结果
                    EntityUtils.consume(entity);
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }
}
