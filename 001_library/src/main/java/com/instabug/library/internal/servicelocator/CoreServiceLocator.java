package com.instabug.library.internal.servicelocator;

import android.app.Application;

import com.instabug.library.tracking.ScreenOffEventMonitor;
import com.instabug.library.tracking.ScreenOffHandler;
import com.instabug.library.tracking.ScreenOffMonitorController;
import com.instabug.library.tracking.StartedActivitiesCounter;
import com.instabug.library.PlatformTypeMapper;
import com.instabug.library.util.threading.OrderedExecutorService;
import com.instabug.library.util.threading.PoolProvider;

/**
 * Hands out the core's shared parts.
 */
public final class CoreServiceLocator {

    private CoreServiceLocator() {
    }

    private static final StartedActivitiesCounter startedActivitiesCounter = new StartedActivitiesCounter();
    private static ScreenOffHandler screenOffEventMonitor;
    private static ScreenOffMonitorController screenOffMonitorController;

    /**
     * Registered with the Application by the SDK start, before the listeners that read it.
     */
    public static StartedActivitiesCounter getStartedActivitiesCounter() {
        return startedActivitiesCounter;
    }

    public static synchronized ScreenOffHandler getScreenOffEventMonitor(Application application) {
        if (screenOffEventMonitor == null) screenOffEventMonitor = new ScreenOffEventMonitor(application);
        return screenOffEventMonitor;
    }

    public static synchronized ScreenOffMonitorController getScreenOffMonitorController() {
        if (screenOffMonitorController == null) screenOffMonitorController = new ScreenOffMonitorController();
        return screenOffMonitorController;
    }

    public static OrderedExecutorService getOrderedExecutor() {
        return PoolProvider.getInstance().getOrderedExecutor();
    }

    public static PlatformTypeMapper getPlatformMapper() {
        return new PlatformTypeMapper();
    }
}
