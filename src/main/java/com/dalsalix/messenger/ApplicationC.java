package com.dalsalix.messenger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.File;

import com.dalsalix.messenger.notify.MessageNotifyer;
import com.dalsalix.messenger.services.BackendService;
import com.dalsalix.messenger.services.DaemonCService;
import com.dalsalix.messenger.ui.account.AccountPrefs;
import com.dalsalix.messenger.utils.serverLoader.IMEServerManager;
import com.dalsalix.messenger.utils.serverLoader.ServerConnectImp;

import unnamed.AnalyticsFacade;
import unnamed.AppActionsDelegate;
import unnamed.AppController;
import unnamed.AppInitializer;
import unnamed.AppState;
import unnamed.ChatDatabase;
import unnamed.DiskCache;
import unnamed.EnvManager;
import unnamed.EventTracker;
import unnamed.PhotoPickerProvider;
import unnamed.ProviderHolder;
import unnamed.SessionHandle;
import unnamed.TaskExecutor;
import unnamed.ViewUtils;

/**
 * The application: sets up, before any screen opens, the contexts, the thread pool, the
 * environment, the event bus and the background services the rest of the code expects.
 */
public class ApplicationC extends Application {

    /**
     * Set in onCreate; it is null in any code that runs before the Application is created.
     */
    public static Context appContext;
    public static ApplicationC instance;
    public static TaskExecutor threadPool;
    public static TaskExecutor executor;
    /** The user's channel from the role check ("other" for a user with no school role). */
    public static String channelName;
    /** The Linyi flavour, told by its package name. */
    public static boolean isLinyiChannel;
    public static String bluewareChannel;
    /** Number of children bound to the user, from the role check. */
    public static int launchState;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and appContext come first, because everything below may read them.
        instance = this;
        appContext = getApplicationContext();
        // PreferencesManager reads AppGlobals.appContext in its static initialiser.
        AppGlobals.appContext = appContext;
        // AccountPrefs.getInstance() (the stored credentials WelcomeAct and the session read) is
        // the instance last built.
        new AccountPrefs(appContext);
        ChatDatabase.appContext = appContext;
        MessageNotifyer.appContext = appContext;
        // AccountPrefs.getInstance() hands out the instance made here.
        new AccountPrefs(appContext);

        threadPool = TaskExecutor.getInstance();
        // executor and threadPool are the same TaskExecutor.
        executor = threadPool;

        // Only the exact package name counts; every other build gets false.
        isLinyiChannel = "com.dalsalix.linyi".equals(getPackageName());

        // A debuggable build picks the develop environment and any other build picks release; it
        // is set before initEnvironment is called.
        EnvManager.buildType = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? "develop" : "release";
        EnvManager.initEnvironment();
        AppInitializer.init(this);
        EventTracker.init(this);
        EventTracker.startStatistics(this);
        AnalyticsFacade.getInstance().setDelegate(new AppActionsDelegate());
        ProviderHolder.getInstance().setProvider(new PhotoPickerProvider(this));
        // DiskCache (the pictures the viewer downloads) opens only once it is given a directory.
        DiskCache.getInstance().configure(new File(getCacheDir(), "diskcache"), 1024 * 1024 * 150L);
        IMEServerManager.getInstance().setServerInterface(new ServerConnectImp(this));

        // The session handle exists before the services start and before any BaseActivity2.onStart
        // registers on it.
        AppState.setSessionHandle(new SessionHandle());

        AppController.deviceType = ViewUtils.getDeviceType(this);
        // The device type is set before the notify services are registered.
        AppController.registerNotifyServices();

        // The services start last, once every singleton above has been configured.
        startService(new Intent(this, BackendService.class));
        startService(new Intent(this, MessageNotifyer.class));
        startService(new Intent(this, DaemonCService.class));
    }
}
