package com.baijiayun.livecore.viewmodels.debug;

import com.baijiayun.livecore.DebugSwitchEvent;

import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

/**
 * Exposes the UI debug state and the subject for publishing debug events.
 */
public interface IDebugLink {
    /**
     * @return observable of the UI debug state
     */
    Flowable<Boolean> getObservableDebugStateUI();

    /**
     * get Subject used to publish debug events
     *
     * @return Subject
     */
    PublishSubject<DebugSwitchEvent> getDebugPublishSubject();
}
