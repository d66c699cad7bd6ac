/*
 * Runs once when the application process starts. It clears the stored theme preference, forces
 * night mode, and either re-applies a saved language or discards it. It then builds the executors,
 * secure stores, API client, tunnel controller and config repository, and keeps them in its public
 * fields.
 */
package su.welnenix.vpn;

import app.vpn.config.ConfigRepository;

import app.vpn.ui.ApiClient;
import app.vpn.ui.LaunchableAppRepository;
import app.vpn.ui.NamedThreadFactory;
import app.vpn.ui.SecureStore;
import app.vpn.ui.TunnelController;
import app.vpn.ui.ValueGuard;
import app.vpn.ui.XrayProfiles;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WelnenixVpnApp extends Application
{
    public static final int DEFAULT_STATE = 0;

    public final LaunchableAppRepository sharedState = new LaunchableAppRepository();
    public final ValueGuard sessionGuard;
    public ExecutorService workerExecutor;
    public ExecutorService serialExecutor;
    public SecureStore secureStore;
    public SecureStore identityStore;
    public ApiClient apiClient;
    public TunnelController vpnController;
    public ConfigRepository configRepository;

    public WelnenixVpnApp()
    {
        ValueGuard guard = new ValueGuard();
        // Built in the constructor, so the guard exists before onCreate runs.
        guard.token = 1L;
        guard.generation = 0L;
        sessionGuard = guard;
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        SharedPreferences display = getApplicationContext()
                .getSharedPreferences("welnenix_vpn_display", Context.MODE_PRIVATE);
        // The theme key is dropped on every start, since night mode is forced just below whatever
        // was stored.
        display.edit().remove("theme").apply();
        // Force night mode; AppCompat re-applies it to every live delegate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        String savedLanguage = display.getString("language", null);
        // Only a supported language tag is applied; an unsupported stored value is removed so it
        // is not tried again, and a missing one is left alone.
        if (XrayProfiles.isSupportedLanguage(savedLanguage)) {
            // appcompat 1.3.1 has no setApplicationLocales: the framework's LocaleManager does it.
            if (Build.VERSION.SDK_INT >= 33) {
                getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(savedLanguage));
            }
        } else if (savedLanguage != null) {
            display.edit().remove("language").apply();
        }
        // Two worker threads handle general jobs. The single-thread serial executor runs its tasks
        // one at a time in submission order, so whatever TunnelController submits to it never
        // overlaps.
        workerExecutor = Executors.newFixedThreadPool(2,
                new NamedThreadFactory(0));
        serialExecutor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory(1));
        secureStore = new SecureStore(this, 1);
        identityStore = new SecureStore(this, 0);
        apiClient = new ApiClient();
        vpnController = new TunnelController(this, serialExecutor);
        ConnectivityManager connectivityManager =
                getApplicationContext().getSystemService(ConnectivityManager.class);
        NamedThreadFactory threadFactory = new NamedThreadFactory(2);
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1),
                threadFactory,
                rejectedExecutionHandler);
        configRepository = new ConfigRepository(this);
    }
}
