package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPSDKContext;

import i.a.a0.b;

/**
 * Holds the SDK context given at construction; getLPSDKContext returns it unchanged.
 */
public class LPBaseViewModel {

    private LPSDKContext sdkContext;
    public b compositeDisposable = new b();

    public LPBaseViewModel(LPSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void destroy() {
        compositeDisposable.e();
    }

    public final LPSDKContext getLPSDKContext() {
        return sdkContext;
    }

}
