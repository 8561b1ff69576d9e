/*
 * One factory for the SDK's observables, passing the source straight to RxJava's
 * Observable.create.
 */
package com.baijiayun.livecore.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

public class LPObservable {
    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        return Observable.create(source);
    }
}
