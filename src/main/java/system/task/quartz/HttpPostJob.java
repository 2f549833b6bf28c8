/*
 * Builds a POST request for an HTTP task. Every ordinary task parameter is sent as a URL-encoded
 * form body in the task charset, and the URL's query string is left as given.
 */
package system.task.quartz;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

import system.task.TaskExecutor;

/**
 * POST调用实现类
 */
public class HttpPostJob extends HttpJob implements TaskExecutor {


    public HttpPostJob(String url) {
        super(url);
    }

    @Override
    @SneakyThrows
    protected HttpUriRequest createRequest(URIBuilder builder, HttpJobParam jobParam, HttpClient httpClient) {
        // The builder is used as it is, so parameters go only into the body, not the query string.
        HttpPost post = new HttpPost(builder.build());
        List<NameValuePair> params = new ArrayList<>();
        for (BasicNameValuePair pair : jobParam.param) {
            params.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
        }
        // An unknown charset name makes Charset.forName throw, which fails the run.
        post.setEntity(new UrlEncodedFormEntity(params, java.nio.charset.Charset.forName(jobParam.charset)));
        return post;
    }
}
