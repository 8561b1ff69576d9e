// Stand-in for the networking library's response: an OkHttp response whose body is read once.
package com.baijiahulian.common.networkv2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

public class BJResponse {
    private final Response response;

    public BJResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public String getResponseString() throws IOException {
        return response.body().string();
    }

    public Map<String, List<String>> headers() {
        return response.headers().toMultimap();
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }
}
