package com.baijiayun.livecore.utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

/**
 * A value whose every set is observed, at once and even when the same instance is set again.
 * getParameter hands back the held instance itself.
 */
public class LPKVOSubject<T> {
    private final PublishSubject<T> changes = PublishSubject.create();
    private T parameter;

    public LPKVOSubject() {
    }

    public LPKVOSubject(T parameter) {
        this.parameter = parameter;
    }

    public T getParameter() {
        return parameter;
    }

    public void setParameter(T parameter) {
        this.parameter = parameter;
        changes.onNext(parameter);
    }

    public Flowable<T> newObservableOfParameterChanged() {
        return changes.toFlowable(BackpressureStrategy.BUFFER);
    }
}
