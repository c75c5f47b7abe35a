/*
 * Bundles an event type code with its arguments, as passed to observers.
 */
package com.prisavo.wae.utils.Market;

import java.util.Arrays;
import java.util.List;

/**
 * @see Observer.
 */
public class ObserverArgs {

    public static final int NOTHING = 0;
    public static final int APP_DELETED = 1;
    public static final int APP_INSTALLED = 2;
    public static final int PROGRESS = 3;
    public static final int ERROR = 4;
    public static final int APP_DOWLOADED = 5;



    /**
     * Event type.
     */
    public int type;

    /**
     * 可支持修改抽象,改为map
     */
    public List<Object> args;

    public ObserverArgs(int type, Object... args) {
        this.type = type;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // args throws UnsupportedOperationException.
        this.args = Arrays.asList(args);

    }



}
