package com.baijiayun.livecore;

import com.baijiahulian.common.networkv2.BJNetCall;
import com.baijiahulian.common.networkv2.BJNetworkClient;
import com.baijiahulian.common.networkv2.BJRequestBody;
import com.baijiahulian.common.networkv2.BJResponse;
import com.baijiayun.livecore.utils.LPJsonUtils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;

/**
 * Makes the client's calls, as streams or as calls run later with a tag. A stream parses the
 * response body into the class asked for, or hands back the raw response for BJResponse.class.
 */
public class LPRxNetRequestManager {
    private final BJNetworkClient client;
    private final LPJsonUtils.LPShortResultTypeAdapter typeAdapter;

    public LPRxNetRequestManager(BJNetworkClient client, LPJsonUtils.LPShortResultTypeAdapter typeAdapter) {
        this.client = client;
        this.typeAdapter = typeAdapter;
    }

    public <T> Observable<T> rxPost(String url, BJRequestBody body, Map<String, String> headers, Class<T> cls) {
        return rx(newPostCall(url, body, headers), cls);
    }

    public <T> Observable<T> rxGet(String url, Class<T> cls) {
        return rx(newGetCall(url), cls);
    }

    public BJNetCall newPostCall(String url, BJRequestBody body, Map<String, String> headers) {
        return client.newPostCall(url, body, headers);
    }

    public BJNetCall newPostCall(String url, BJRequestBody body) {
        return client.newPostCall(url, body, Collections.emptyMap());
    }

    public BJNetCall newGetCall(String url) {
        return client.newGetCall(url);
    }

    public void cancelCalls(Object tag) {
        client.cancel(tag);
    }

    private <T> Observable<T> rx(BJNetCall call, Class<T> cls) {
        return Observable.create(emitter -> {
            // The call is cancelled only if the subscriber goes away before the answer: the raw
            // response's body is read after the stream completes.
            AtomicBoolean answered = new AtomicBoolean();
            emitter.setCancellable(() -> {
                if (!answered.get()) call.cancel();
            });
            BJResponse response = call.execute();
            answered.set(true);
            emitter.onNext(cls == BJResponse.class ? cls.cast(response)
                    : typeAdapter.jsonStringToModel(cls, response.getResponseString()));
            emitter.onComplete();
        });
    }
}
