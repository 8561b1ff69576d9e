// Stand-in for the networking library's call: one OkHttp request, run at once or in the background.
package com.baijiahulian.common.networkv2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class BJNetCall {
    private final OkHttpClient client;
    private final Request.Builder request;
    private Call call;

    BJNetCall(OkHttpClient client, Request.Builder request) {
        this.client = client;
        this.request = request;
    }

    public BJResponse execute() throws IOException {
        call = client.newCall(request.build());
        return new BJResponse(call.execute());
    }

    public void cancel() {
        if (call != null) call.cancel();
    }

    /** The callback hears the end of the call on OkHttp's thread; a BJProgressCallback also hears the upload. */
    public void executeAsync(Object tag, BJNetCallback callback) {
        Request built = request.tag(tag).build();
        if (callback instanceof BJProgressCallback && built.body() != null) {
            built = built.newBuilder().method(built.method(), new ProgressBody(built.body(), (BJProgressCallback) callback)).build();
        }
        call = client.newCall(built);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new HttpException(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(new BJResponse(response));
            }
        });
    }

    private static class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final BJProgressCallback callback;

        ProgressBody(RequestBody body, BJProgressCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long sent;

                @Override
                public void write(okio.Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    sent += byteCount;
                    callback.onProgress(sent, total);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
