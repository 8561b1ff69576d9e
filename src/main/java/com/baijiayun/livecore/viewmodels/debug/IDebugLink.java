package com.baijiayun.livecore.viewmodels.debug;

import com.baijiayun.livecore.DebugEvent;

import i.a.f_2;
import i.a.i0.b;

/**
 * Exposes the UI debug state and the subject for publishing debug events.
 */
public interface IDebugLink {
    /**
     * @return observable of the UI debug state
     */
    f_2<Boolean> getObservableDebugStateUI();

    /**
     * get Subject used to publish debug events
     *
     * @return Subject
     */
    b<DebugEvent> getDebugPublishSubject();
}
