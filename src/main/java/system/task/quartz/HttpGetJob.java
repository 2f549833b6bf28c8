/*
 * Builds a GET request for an HTTP task by appending every ordinary task parameter to the URL's
 * query string, encoded in the task's charset.
 */
package system.task.quartz;

import lombok.SneakyThrows;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

import system.task.TaskExecutor;

/**
 * GET调用实现类
 *
 */
public class HttpGetJob extends HttpJob implements TaskExecutor {

    public HttpGetJob(String url) {
        super(url);
    }

    @Override
    @SneakyThrows
    protected HttpUriRequest createRequest(URIBuilder builder, HttpJobParam jobParam, HttpClient httpClient) {
        for (BasicNameValuePair param : jobParam.param) {
            builder.addParameter(param.getName(), param.getValue());
        }
        builder.setCharset(java.nio.charset.Charset.forName(jobParam.charset));
        return new HttpGet(builder.build());
    }
}
