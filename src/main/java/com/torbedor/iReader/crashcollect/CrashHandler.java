/*
 * Provides a lazily created singleton that stores crash reports. Uncaught exceptions reach
 * uncaughtException only on threads passed to wrapIgnoreThread. The static throwCustomCrash and
 * throwNativeCrash read instance directly, so getInstance must run before them. init must also run
 * first, to supply the Context and log directory that CrashReporter.saveCrash uses.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import zalverel.crashlog.CrashReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton crash handler. Uncaught exceptions go to SentryReporter, while custom and native
 * crashes are saved through CrashReporter.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public Thread.UncaughtExceptionHandler defaultHandler;
    @SuppressLint("StaticFieldLeak")
    public static CrashHandler instance;
    public Context context;
    /**
     * Holds the IDs of threads passed to wrapIgnoreThread; entries are only added, and the same
     * thread can appear more than once.
     */
    public List<Long> ignoredThreadIds = new ArrayList<>();
    public String lastThreadName = null;

    public CrashHandler() {
    }

    private void reportCrash(Throwable e) {
        if (e == null) {
            return;
        }
        try {
            // Any failure while saving is logged and swallowed, so reporting a crash never throws
            // back to the caller.
            CrashReporter.saveCrash(context, e);
        } catch (Exception ex) {
            LOG.e(ex);
        }
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    // 同一线程连续上报时返回 true，否则记录线程名
    private synchronized boolean isSameThreadAsLast(Thread thread) {
        if (lastThreadName != null && lastThreadName.equals(thread.getName())) {
            return true;
        }
        lastThreadName = thread.getName();
        return false;
    }

    public static void throwCustomCrash(Throwable e) {
        // A custom crash is wrapped in a Throwable with a fixed marker message, so the stored
        // report keeps the original as its cause.
        Throwable wrapped = new Throwable("DEBUGt_CRASH", e);
        instance.reportCrash(wrapped);
    }

    public static void throwNativeCrash(Throwable e) {
        instance.reportCrash(e);
    }

    public void init(Context context, boolean debug) {
        this.context = context;
        // The log directory is set on CrashReporter as a static value, so it applies to every
        // later saveCrash call.
        CrashReporter.logDir = PATH.getLogDir();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        zalverel.crashreport.SentryReporter.captureException(ex);
    }

    public void wrapIgnoreThread(Thread thread) {
        if (thread == null) {
            return;
        }
        ignoredThreadIds.add(Long.valueOf(thread.getId()));
        // The handler is installed per thread, so only wrapped threads send their uncaught
        // exceptions to uncaughtException.
        thread.setUncaughtExceptionHandler(this);
    }
}
