// Stand-in for the networking library's client: an OkHttpClient that makes calls and cancels them by tag.
package com.baijiahulian.common.networkv2;

import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.util.concurrent.TimeUnit;

public class BJNetworkClient {
    private final OkHttpClient okHttpClient;

    private BJNetworkClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public BJNetCall newPostCall(String url, BJRequestBody body, Map<String, String> headers) {
        return new BJNetCall(okHttpClient, request(url, headers).post(body.getRequestBody()));
    }

    public BJNetCall newGetCall(String url) {
        return new BJNetCall(okHttpClient, request(url, Collections.emptyMap()));
    }

    private static Request.Builder request(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    /** Cancels every queued or running call that was started with this tag. */
    public void cancel(Object tag) {
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public static class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        private boolean enableLog;
        private int bodyLogMaxSize;

        public Builder setCacheDir(File cacheDir) {
            builder.cache(new Cache(cacheDir, 10L * 1024 * 1024));
            return this;
        }

        public Builder setEnableHttp2x(boolean enable) {
            if (!enable) builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            return this;
        }

        public Builder setEnableLog(boolean enable) {
            enableLog = enable;
            return this;
        }

        public Builder setBodyLogMaxSize(int size) {
            bodyLogMaxSize = size;
            return this;
        }

        public Builder setConnectTimeoutAtSeconds(int seconds) {
            builder.connectTimeout(seconds, TimeUnit.SECONDS);
            return this;
        }

        public Builder setReadTimeoutAtSeconds(int seconds) {
            builder.readTimeout(seconds, TimeUnit.SECONDS);
            return this;
        }

        public Builder setWriteTimeoutAtSeconds(int seconds) {
            builder.writeTimeout(seconds, TimeUnit.SECONDS);
            return this;
        }

        public BJNetworkClient build() {
            if (enableLog) {
                builder.addInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    Log.d("BJNetworkClient", chain.request().method() + " " + chain.request().url() + " -> "
                            + response.code() + " " + response.peekBody(bodyLogMaxSize).string());
                    return response;
                });
            }
            return new BJNetworkClient(builder.build());
        }
    }
}
