// Stand-in for the networking library's callback: one of the two methods is called when a call ends.
package com.baijiahulian.common.networkv2;

public interface BJNetCallback {
    void onFailure(HttpException e);

    void onResponse(BJResponse response);
}
