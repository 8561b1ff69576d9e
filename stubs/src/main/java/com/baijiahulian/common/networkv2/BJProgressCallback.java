// Stand-in for the networking library's upload callback: a BJNetCallback that also hears the bytes sent.
package com.baijiahulian.common.networkv2;

public interface BJProgressCallback extends BJNetCallback {
    void onProgress(long progress, long total);
}
