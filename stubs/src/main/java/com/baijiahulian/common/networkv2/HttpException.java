// Stand-in for the networking library's failure: a call that could not be done, with its cause.
package com.baijiahulian.common.networkv2;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
