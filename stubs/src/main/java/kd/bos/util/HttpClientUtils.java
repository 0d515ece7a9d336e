// Stand-in for the absent platform: HTTP GET and form POST calls.
package kd.bos.util;

import java.io.IOException;
import java.util.Map;

public final class HttpClientUtils {

    private static final String PENDING =
            "stand-in: filled by the issue \"Scheduled tasks, the cloud sync and the user centre\"";

    private HttpClientUtils() {
    }

    public static String get(String url) throws IOException {
        throw new UnsupportedOperationException(PENDING);
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        throw new UnsupportedOperationException(PENDING);
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        throw new UnsupportedOperationException(PENDING);
    }
}
