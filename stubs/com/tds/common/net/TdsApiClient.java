// Stand-in for the maker's TdsApiClient: requests to one base URL, answered as Observables.
package com.tds.common.net;

import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class TdsApiClient {
    private final Builder settings;

    private TdsApiClient(Builder settings) {
        this.settings = settings;
    }

    public Observable<String> getAsync(String path, Map<String, String> queries, Map<String, String> headers) {
        return request("GET", path, queries, headers);
    }

    public Observable<String> postAsync(String path, Map<String, String> queries, Map<String, String> headers) {
        return request("POST", path, queries, headers);
    }

    private Observable<String> request(final String method, String path, Map<String, String> queries,
                                       final Map<String, String> headers) {
        return Observable.just(HttpUtil.buildUrl(settings.baseUrl + path, queries)).map(new Func1<String, String>() {
            @Override
            public String call(String url) {
                try {
                    return settings.client.execute(method, url, headers);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(this);
        }
    }
}
