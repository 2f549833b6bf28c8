/*
 * Turns a task's parameter map into HTTP settings by key prefix. _H_ keys become headers and _C_
 * keys become cookies. A fixed set of _S_ keys sets the timeouts, output location, charset and
 * user agent, and every other key becomes a request parameter. A null value is treated as an empty
 * string.
 */
package system.task.quartz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.util.StringUtils;

import system.task.ExecutorContext;

/**
 * HTTP任务参数
 *
 */
public class HttpJobParam {

    /**
     * Milliseconds, as passed to RequestConfig in HttpJob.
     */
    public int connectTimeout = 5000;

    public int socketTimeout = 30000;

    public final List<Header> headers = new ArrayList<>();

    public final CookieStore cookieStore = new BasicCookieStore();

    public final List<BasicNameValuePair> param = new ArrayList<>();

    public String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 ACME/Job";

    /**
     * null means the response body is logged; HttpJob.run handles blank and non-blank values
     * differently.
     */
    public String output = null;

    public String charset = "UTF-8";

    public static HttpJobParam parse(ExecutorContext context) {
        Map<String, Object> param = context.getParam();
        HttpJobParam httpJobParam = new HttpJobParam();
        for (String n : param.keySet()) {
            Object o = param.get(n);
            // The prefix is stripped from the name, e.g. key "_H_X-Token" with value "abc" adds
            // header X-Token: abc.
            String v = o == null ? "" : String.valueOf(o);
            if (n.startsWith("_H_")) {
                httpJobParam.headers.add(new BasicHeader(n.substring(3), v));
            } else if (n.startsWith("_C_")) {
                httpJobParam.cookieStore.addCookie(new BasicClientCookie(n.substring(3), v));
            } else if (n.equals("_S_CONN_TIMEOUT")) {
                // Non-numeric text throws NumberFormatException and fails the run.
                httpJobParam.connectTimeout = Integer.valueOf(v);
            } else if (n.equals("_S_READ_TIMEOUT")) {
                httpJobParam.socketTimeout = Integer.valueOf(v);
            } else if (n.equals("_S_OUTPUT")) {
                httpJobParam.output = v;
            } else if (n.equals("_S_CHARSET")) {
                httpJobParam.charset = v;
            } else if ("_S_USER_AGENT".equals(n)) {
                if (StringUtils.hasText(v)) {
                    httpJobParam.userAgent = v;
                }
            } else if (n.startsWith("_S_")) {
                // Any other _S_ key is rejected, so a misspelt setting fails the run instead of
                // being sent as a request parameter.
                throw new RuntimeException("Unknown param " + n);
            } else {
                httpJobParam.param.add(new BasicNameValuePair(n, v));
            }
        }
        // Added last, after any headers that came from _H_ keys.
        httpJobParam.headers.add(new BasicHeader("User-Agent", httpJobParam.userAgent));
        return httpJobParam;
    }
}
