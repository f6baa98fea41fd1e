/*
 * Holds one process-wide set of shared components, built eagerly in a single constructor and
 * published through the static INSTANCE. Every field is final and assigned exactly once there, so
 * the set never changes after construction. threadPool is the one component whose concrete type
 * depends on the device, chosen by createThreadPool from the SDK level. adConfig reuses
 * AdConfig.DEFAULT, and every other field comes from a constructor call with fixed literal
 * arguments.
 */
package app.core;

import layout.LayoutHolder;

import metrics.MetricsSink;

import measurement.EventTracker;

import platform.AdSettings;
import platform.ConfigReader;
import platform.ExecutorApi26;
import platform.ExecutorApi28;
import platform.ExecutorApi30;
import platform.TokenProvider;

import android.os.Build;

import retry.RetryPolicy;

import com.google.android.gms.internal.ads.Ft;
import com.google.android.gms.internal.ads.Ii;
import com.google.android.gms.internal.ads.K7_2;
import com.google.android.gms.internal.ads.Xc;
import com.google.android.gms.internal.ads.Zd;
import com.google.android.gms.internal.ads.e6_2;
import com.google.android.gms.internal.ads.fa;
import com.google.android.gms.internal.ads.pd;
import com.google.android.gms.internal.ads.u1_2;

import io.reactivex.rxjava3.internal.operators.observable.a_2;
import io.reactivex.rxjava3.internal.operators.observable.h_2;

import resources.ResourceLoader;

import timeout.TimeoutPolicy;

import storage.StorageManager;

import work.WorkExecutor;

import theme.UiTheme;

import config.AdConfig;

public final class AppComponents {

    /**
     * Built during class initialization, so the first use of AppComponents constructs all of the
     * components below at once.
     */
    public static final AppComponents INSTANCE = new AppComponents();

    public final Ii scanner;
    public final pd networkMonitor;
    public final Ft logWriter;
    public final UiTheme uiTheme;
    public final EventTracker sessionTracker;
    public final e6_2 flagStore;
    public final K7_2 eventLog;
    public final LayoutHolder layoutHolder;
    public final MetricsSink metricsSink;
    public final a_2 emitter;
    public final Zd cryptoHelper;
    public final ResourceLoader resourceLoader;
    public final WorkExecutor taskExecutor;
    public final h_2 observableSource;
    public final ConfigReader configReader;
    public final TimeoutPolicy timeoutPolicy;
    public final WorkExecutor threadPool;
    public final fa requestQueue;
    public final fa mapper;
    public final Xc clock;
    public final TokenProvider tokenProvider;
    public final fa fileCache;
    public final fa mediaDecoder;
    public final StorageManager storageManager;
    /**
     * clockSource holds a RetryPolicy and retryPolicy holds an AdSettings; go by the declared
     * types, not the field names, to know what each contains.
     */
    public final RetryPolicy clockSource;
    public final AdSettings retryPolicy;
    public final u1_2 connectionPool;
    public final AdConfig adConfig;

    /**
     * No assignment here reads another field, so moving these lines changes no argument; the only
     * step that depends on the environment is the threadPool choice.
     */
    public AppComponents() {
        this.taskExecutor = new WorkExecutor();
        this.observableSource = new h_2(11);
        this.configReader = new ConfigReader();
        this.requestQueue = new fa(23);
        this.sessionTracker = new EventTracker();
        this.threadPool = createThreadPool();
        this.clockSource = new RetryPolicy(7);
        this.networkMonitor = new pd();
        // The AdSettings is fully configured with enabled false and ratio 1.0 before it is stored
        // in the final retryPolicy field.
        AdSettings settings = new AdSettings();
        settings.enabled = false;
        settings.ratio = 1.0f;
        this.retryPolicy = settings;
        this.flagStore = new e6_2(0);
        this.adConfig = AdConfig.DEFAULT;
        // delayMillis is set to zero after construction, overriding whatever the two-argument
        // constructor assigned.
        TimeoutPolicy policy = new TimeoutPolicy(2, false);
        policy.delayMillis = 0L;
        this.timeoutPolicy = policy;
        this.connectionPool = new u1_2(28);
        this.eventLog = new K7_2();
        this.tokenProvider = new TokenProvider();
        this.logWriter = new Ft(10);
        this.fileCache = new fa(16);
        this.uiTheme = new UiTheme(5);
        // Every LayoutHolder field is set explicitly to null or false, so the stored holder starts
        // empty whatever the class's own initializers do.
        LayoutHolder holder = new LayoutHolder();
        holder.title = null;
        holder.visible = false;
        holder.label = null;
        holder.icon = null;
        holder.tag = null;
        this.layoutHolder = holder;
        this.metricsSink = new MetricsSink();
        this.emitter = new a_2(11);
        this.mediaDecoder = new fa(7);
        this.resourceLoader = new ResourceLoader(15);
        this.scanner = new Ii(16, (byte) 0);
        this.clock = new Xc();
        this.storageManager = new StorageManager();
        this.cryptoHelper = new Zd();
        this.mapper = new fa(18);
    }

    // Picks the executor variant matching the running API level
    private static WorkExecutor createThreadPool() {
        // Checks run from the highest level down so the newest matching variant wins: SDK 29 fails
        // the 30 test and gets ExecutorApi28, and SDK 25 falls through to the plain WorkExecutor.
        if (Build.VERSION.SDK_INT >= 30) {
            return new ExecutorApi30();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return new ExecutorApi28();
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return new ExecutorApi26();
        }
        return new WorkExecutor();
    }
}
