// Stand-in for the maker's TdsHttp: a client that sends one request over HttpURLConnection.
package com.tds.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TdsHttp {
    public static Client.Builder newClientBuilder() {
        return new Client.Builder();
    }

    public static class Client {
        // The body of a 2xx answer; any other status is an IOException.
        String execute(String method, String url, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        public static class Builder {
            public Client build() {
                return new Client();
            }
        }
    }
}
