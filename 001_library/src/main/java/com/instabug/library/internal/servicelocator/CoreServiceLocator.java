package com.instabug.library.internal.servicelocator;

import com.instabug.library.PlatformTypeMapper;
import com.instabug.library.util.threading.OrderedExecutorService;
import com.instabug.library.util.threading.PoolProvider;

/**
 * Hands out the core's shared parts.
 */
public final class CoreServiceLocator {

    private CoreServiceLocator() {
    }

    public static OrderedExecutorService getOrderedExecutor() {
        return PoolProvider.getInstance().getOrderedExecutor();
    }

    public static PlatformTypeMapper getPlatformMapper() {
        return new PlatformTypeMapper();
    }
}
