/*
 * Acts as both callback types the modules take, UniJSCallback and UTSCallback, and as a Kotlin
 * function through fn(), and puts every reply into one blocking queue after printing it. Tests
 * then take replies in arrival order with next().
 */
package com.obnoria.waterInstrument;

import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSCallback;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Collects and prints what a module hands to its callbacks, in the forms the runtime passes. */
public class Replies extends UTSCallback implements UniJSCallback {
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        // Byte arrays are printed element by element, anything else as JSON.
        System.out.println("callback: " + (data instanceof byte[] ? Arrays.toString((byte[]) data) : JSON.toJSONString(data)));
        queue.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    @Override
    public void invoke(Object... args) {
        // Only the first argument is kept as the reply.
        invoke(args[0]);
    }

    public <T> Function1<T, Unit> fn() {
        return data -> {
            invoke((Object) data);
            return Unit.INSTANCE;
        };
    }

    /** The next reply, waiting up to five seconds for it. */
    @SuppressWarnings("unchecked")
    public <T> T next() throws InterruptedException {
        // Fails the test with "no reply" when nothing arrives in five seconds; the cast is
        // unchecked, so a wrong T fails only where the caller uses the value.
        Object reply = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return (T) reply;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
