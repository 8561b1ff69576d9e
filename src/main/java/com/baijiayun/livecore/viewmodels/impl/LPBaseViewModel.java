/*
 * Gives each view model its SDK context and a shared CompositeDisposable for Rx subscriptions;
 * destroy clears that container, which ends every subscription added to it.
 */
package com.baijiayun.livecore.viewmodels.impl;

import com.baijiayun.livecore.context.LPSDKContext;

import io.reactivex.disposables.CompositeDisposable;

public class LPBaseViewModel {

    private LPSDKContext sdkContext;
    public CompositeDisposable compositeDisposable = new CompositeDisposable();

    public LPBaseViewModel(LPSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void destroy() {
        compositeDisposable.clear();
    }

    public final LPSDKContext getLPSDKContext() {
        return sdkContext;
    }

}
