package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime: the page's callback, handed in by the runtime. */
public interface UniJSCallback {
    /** Delivers one result, after which the page drops the callback. */
    void invoke(Object data);

    /** Delivers one result and keeps the callback for more. */
    void invokeAndKeepAlive(Object data);
}
