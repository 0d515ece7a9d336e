// Stand-in for the absent platform: HTTP GET and form POST calls (JDK HttpClient).
package kd.bos.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

public final class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private HttpClientUtils() {
    }

    public static String get(String url) throws IOException {
        return get(url, null, null);
    }

    /** GET with the params appended as a query string. */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        String query = encode(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? '&' : '?') + query;
        return send(request(target, headers).GET().build());
    }

    /** POST with the params as a form body. */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        HttpRequest.Builder builder = request(url, headers);
        if (headers == null || headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }
        return send(builder.POST(HttpRequest.BodyPublishers.ofString(encode(params), StandardCharsets.UTF_8)).build());
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return builder;
    }

    private static String send(HttpRequest request) throws IOException {
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " " + request.uri().getPath());
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
    }

    /** Form/query encoding; null values are left out. */
    private static String encode(Map<String, Object> params) {
        StringJoiner joiner = new StringJoiner("&");
        if (params != null) {
            params.forEach((k, v) -> {
                if (v != null) {
                    joiner.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + '=' + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
                }
            });
        }
        return joiner.toString();
    }
}
