/*
 * Static service locator for the core. Its fixed parts (screens tree, metadata store,
 * started-activities counter, features-updated handler) are created with the class. Most others
 * are created lazily in synchronized getters that keep one instance, and a few getters build a new
 * object on every call. The screens tree is shared by the activity screens tracker and the Compose
 * monitor, and the one repro steps proxy by the user steps tracker, the Compose monitor and the
 * composite proxy. The screenshot analytics holder is subscribed to its event bus the first time
 * either is requested.
 */
package com.instabug.library.internal.servicelocator;

import com.instabug.library.internal.crossplatform.OnFeaturesUpdatedHandler;
import android.app.Application;

import com.instabug.library.tracking.ScreenOffEventMonitor;
import com.instabug.library.tracking.ScreenOffHandler;
import com.instabug.library.tracking.ScreenOffMonitorController;
import com.instabug.library.tracking.StartedActivitiesCounter;
import com.instabug.library.PlatformTypeMapper;
import com.instabug.library.interactionstracking.TouchTargetFinder;
import com.instabug.library.interactionstracking.TouchTargetResolver;
import com.instabug.library.interactionstracking.UINodesTransformersKt;
import com.instabug.library.screenshot.ProviderScreenshotCaptor;
import com.instabug.library.screenshot.ScreenshotCaptor;
import com.instabug.library.screenshot.WindowScreenshotCaptor;
import com.instabug.library.screenshot.analytics.CommonAnalyticsCollector;
import com.instabug.library.screenshot.analytics.ProductAnalyticsCollector;
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsEventBus;
import com.instabug.library.screenshot.analytics.ScreenshotsAnalyticsHolder;
import com.instabug.library.tracking.ActiveScreenNameResolver;
import com.instabug.library.tracking.ActivityMetaDataRegistry;
import com.instabug.library.tracking.ActivityMetaDataStore;
import com.instabug.library.tracking.ActivityScreensTracker;
import com.instabug.library.tracking.ComposeLifeCycleMonitor;
import com.instabug.library.tracking.IBGComposeLifeCycleMonitor;
import com.instabug.library.tracking.NodeTree;
import com.instabug.library.tracking.ScreenNameProvider;
import com.instabug.library.tracking.ScreenNode;
import com.instabug.library.util.threading.OrderedExecutorService;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.util.threading.SingleThreadPoolExecutor;
import com.instabug.library.visualusersteps.ReproCapturingProxy;
import com.instabug.library.visualusersteps.ReproConfigurationsProvider;
import com.instabug.library.visualusersteps.ReproStepsCaptorImpl;
import com.instabug.library.visualusersteps.ReproStepsCapturingProxy;
import com.instabug.library.visualusersteps.ThreadedReproStepsProxy;
import com.instabug.library.visualusersteps.UserStepsLogger;
import com.instabug.library.visualusersteps.UserStepsTracker;

import io.reactivex.schedulers.Schedulers;

/**
 * Hands out the core's shared parts.
 */
public final class CoreServiceLocator {

    /**
     * Created once with the class; SdkStart calls it after each successful features response, and
     * setListener replaces its one listener.
     */
    public static final OnFeaturesUpdatedHandler onFeaturesUpdatedHandler = new OnFeaturesUpdatedHandler();

    /**
     * The lazily created fields are written and read only inside synchronized static getters and
     * setters, which all hold the class lock.
     */
    private static ReproStepsCapturingProxy reproStepsProxy;
    private static UserStepsTracker userStepsTracker;
    private static ComposeLifeCycleMonitor composeLifeCycleMonitor;
    private static ActivityScreensTracker activityScreensTracker;
    private static ScreenshotCaptor screenshotCaptor;
    private static ScreenshotCaptor windowScreenshotCaptor;
    private static CommonAnalyticsCollector screenshotsAnalytics;
    /**
     * One tree for the process, handed to the activity screens tracker and the Compose monitor and
     * passed to the screen name resolver by getCurrentView.
     */
    private static final ScreenNode screensRoot = new NodeTree();
    private static final ActivityMetaDataStore activityMetaDataStore = new ActivityMetaDataRegistry();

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

    /**
     * The first call's application is kept; later calls get that same monitor whatever application
     * they pass.
     */
    public static synchronized ScreenOffHandler getScreenOffEventMonitor(Application application) {
        if (screenOffEventMonitor == null) screenOffEventMonitor = new ScreenOffEventMonitor(application);
        return screenOffEventMonitor;
    }

    public static synchronized ScreenOffMonitorController getScreenOffMonitorController() {
        if (screenOffMonitorController == null) screenOffMonitorController = new ScreenOffMonitorController();
        return screenOffMonitorController;
    }

    /**
     * Not cached here: each call asks the PoolProvider singleton for its ordered executor.
     */
    public static OrderedExecutorService getOrderedExecutor() {
        return PoolProvider.getInstance().getOrderedExecutor();
    }

    public static PlatformTypeMapper getPlatformMapper() {
        return new PlatformTypeMapper();
    }

    public static synchronized ReproStepsCapturingProxy getReproStepsProxy() {
        if (reproStepsProxy == null) {
            // ReproStepsCaptorImpl::new is passed as a factory, and the proxy is given its own
            // single-thread executor named IBG-repro-steps.
            reproStepsProxy = new ThreadedReproStepsProxy(ReproStepsCaptorImpl::new,
                    new SingleThreadPoolExecutor("IBG-repro-steps"));
        }
        return reproStepsProxy;
    }

    public static ReproCapturingProxy getReproCompositeProxy() {
        // The same instance as getReproStepsProxy, returned as a ReproCapturingProxy.
        return getReproStepsProxy();
    }

    public static synchronized UserStepsTracker getUserStepsTracker() {
        if (userStepsTracker == null) {
            // Calls the synchronized getReproStepsProxy while holding the same class lock, which
            // Java locks allow again on the same thread; the tracker shares the ordered executor
            // and the one repro proxy.
            userStepsTracker = new UserStepsLogger(getOrderedExecutor(), getReproStepsProxy());
        }
        return userStepsTracker;
    }

    public static TouchTargetFinder getTouchTargetFinder() {
        // A new resolver per call; the transformer is passed as a function reference, so the views
        // it is given are wrapped as legacy view nodes.
        return new TouchTargetResolver(UINodesTransformersKt::getLegacyViewUINodeTransformer);
    }

    public static ScreenNode getScreensRoot() {
        return screensRoot;
    }

    public static ActivityMetaDataStore getActivityMetaDataStore() {
        return activityMetaDataStore;
    }

    public static ScreenNameProvider getScreenNameProvider() {
        return new ActiveScreenNameResolver();
    }

    /**
     * Registered with the Application by the SDK start.
     */
    public static synchronized ActivityScreensTracker getActivityScreensTracker() {
        if (activityScreensTracker == null) {
            // Built over the shared screens tree and metadata store.
            activityScreensTracker = new ActivityScreensTracker(screensRoot, activityMetaDataStore);
        }
        return activityScreensTracker;
    }

    /**
     * Handed to the Compose integration.
     */
    public static synchronized ComposeLifeCycleMonitor getComposeLifeCycleMonitor() {
        if (composeLifeCycleMonitor == null) {
            // Shares the screens tree with the activity tracker and the repro proxy with the user
            // steps tracker.
            composeLifeCycleMonitor = new IBGComposeLifeCycleMonitor(screensRoot, getReproStepsProxy());
        }
        return composeLifeCycleMonitor;
    }

    /**
     * A captor set from another platform; the core's own window captor otherwise.
     */
    public static synchronized void setScreenshotCaptor(ScreenshotCaptor captor) {
        // Setting null or ProviderScreenshotCaptor.INSTANCE makes getScreenshotCapture return the
        // window captor.
        screenshotCaptor = captor;
    }

    /**
     * Never {@link ProviderScreenshotCaptor}, which falls back on what this returns.
     */
    public static synchronized ScreenshotCaptor getScreenshotCapture() {
        // Compared by reference: any captor other than ProviderScreenshotCaptor.INSTANCE is
        // returned as is, so that provider captor, which falls back on this method, never gets
        // itself back.
        if (screenshotCaptor != null && screenshotCaptor != ProviderScreenshotCaptor.INSTANCE) {
            return screenshotCaptor;
        }
        if (windowScreenshotCaptor == null) {
            // Built once on first need and kept even after another captor is set; it gets the
            // analytics bus and an RxJava scheduler over the pool's IO executor.
            windowScreenshotCaptor = new WindowScreenshotCaptor(getScreenshotsAnalyticsEventBus(),
                    Schedulers.from(PoolProvider.getInstance().getIoExecutor()));
        }
        return windowScreenshotCaptor;
    }

    /**
     * The screenshot counts ({@link #getScreenshotsAnalyticsHolder()}) listen from the first use on.
     */
    public static ScreenshotsAnalyticsEventBus getScreenshotsAnalyticsEventBus() {
        // Called only for its side effect: the holder is created and subscribed before the bus is
        // handed out, so captors that got the bus here report to a subscribed holder.
        getScreenshotsAnalyticsHolder();
        return ScreenshotsAnalyticsEventBus.INSTANCE;
    }

    /**
     * The screenshot counts of every capture, subscribed to the analytics event bus.
     */
    public static synchronized ScreenshotsAnalyticsHolder getScreenshotsAnalyticsHolder() {
        if (screenshotsAnalytics == null) {
            screenshotsAnalytics = new CommonAnalyticsCollector();
            // Subscribed inside the null check, so the holder is subscribed once however often
            // this runs.
            ScreenshotsAnalyticsEventBus.INSTANCE.subscribe(screenshotsAnalytics);
        }
        return screenshotsAnalytics;
    }

    /**
     * A product's screenshot analytics under its repro configurations, subscribed to the analytics event bus.
     */
    public static ScreenshotsAnalyticsHolder createProductAnalyticsCollector(ReproConfigurationsProvider configurations) {
        // Each call makes and subscribes a new collector over the shared common holder; the caller
        // keeps the one returned.
        ProductAnalyticsCollector collector = new ProductAnalyticsCollector(getScreenshotsAnalyticsHolder(), configurations);
        getScreenshotsAnalyticsEventBus().subscribe(collector);
        return collector;
    }
}
