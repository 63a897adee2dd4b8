package com.fenlerel.msdict.viewer;

/**
 * The process-wide handler MSDictApp installs. It keeps the default handler that was in place
 * before it and hands every uncaught exception on to it.
 */
public class ExceptionFilterHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
