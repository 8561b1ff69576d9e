// Stand-in for the permission library: asks the activity for permissions and emits whether all were granted.
package com.baijiahulian.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;

public class AppPermissions {
    private static final Map<Integer, ObservableEmitter<Boolean>> pending = new HashMap<>();
    private static int lastRequestCode;

    private final Activity activity;

    private AppPermissions(Activity activity) {
        this.activity = activity;
    }

    public static AppPermissions newPermissions(Activity activity) {
        return new AppPermissions(activity);
    }

    /** For each item, asks for the permissions that are not yet granted and emits once the answer comes. */
    public <T> ObservableTransformer<T, Boolean> ensure(String... permissions) {
        return upstream -> upstream.flatMap(item -> Observable.<Boolean>create(emitter -> {
            int requestCode = lastRequestCode = (lastRequestCode + 1) & 0xffff;
            pending.put(requestCode, emitter);
            emitter.setCancellable(() -> pending.remove(requestCode));
            activity.requestPermissions(permissions, requestCode);
        }));
    }

    /** Called by the activity with the answer to a request. */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        ObservableEmitter<Boolean> emitter = pending.remove(requestCode);
        if (emitter == null) {
            return;
        }
        // A request made while another one shows is cancelled with no results: that is no answer.
        if (grantResults.length > 0) {
            boolean granted = true;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            emitter.onNext(granted);
        }
        emitter.onComplete();
    }
}
