/*
 * Serves as the plugin entry point and owns the shared configuration, user settings, SQLite
 * history database, GeoIP reader, and MCBans and Mojang services, which EventListener reads
 * through package-private fields. onEnable registers the command and listeners first and then
 * loads the config. Only on success does it load settings, open the databases, start the MCBans
 * loop and schedule update checks, and availablePlugin records that outcome for listeners to
 * check. reloadConfig repeats that setup after closing the open handles, and onDisable tears it
 * down. runAsync and runSync run a job through the scheduler and hand either its result or its
 * thrown error to a callback.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee;

import com.gmail.necnionch.myplugin.seeaccount.bungee.database.AsyncOrder;
import com.gmail.necnionch.myplugin.seeaccount.bungee.database.AsyncResponse;
import com.gmail.necnionch.myplugin.seeaccount.bungee.database.DatabaseController;
import com.gmail.necnionch.myplugin.seeaccount.bungee.database.SQLiteDatabase;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.MCBansService;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.MojangService;
import com.gmail.necnionch.myplugin.seeaccount.bungee.listeners.UpdateNotifyListener;
import com.gmail.necnionch.myplugin.seeaccount.bungee.utils.UpdateChecker;
import com.gmail.necnionch.myplugin.seeaccount.bungee.utils.VersionNameCache;
import com.gmail.necnionch.myplugin.seeaccount.common.GeoIPDriver;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import org.bstats.bungeecord.Metrics;

public final class SeeAccount extends Plugin {
    public static final String NOTIFY_BAD_REPUTATION_PERMISSION = "seeaccount.notify.bad-reputation";
    public static final String NOTIFY_COUNTRY_PERMISSION = "seeaccount.notify.country";
    public static final String NOTIFY_UPDATE = "seeaccount.notify.update";

    private static SeeAccount INSTANCE;

    /**
     * These fields are created at construction, and config must exist before UserSettings, which
     * reads its save delay from it.
     */
    SAConfig config = new SAConfig(this);
    UserSettings userSettings = new UserSettings(this, config);
    DatabaseController database = new SQLiteDatabase(this);
    GeoIPDriver geoDatabase = new GeoIPDriver(this);
    MCBansService mcBansService;
    MojangService mojangService;
    private UpdateChecker updateChecker = new UpdateChecker(this, 81678);
    private ScheduledTask updateCheckTask;
    private VersionNameCache versionNameCache = new VersionNameCache(this);

    public boolean availablePlugin = false;


    @Override
    public void onEnable() {
        INSTANCE = this;

        mcBansService = new MCBansService(this, getLogger(), config);
        mojangService = new MojangService(this, getLogger(), config);


        SACommand commandHandler = new SACommand(this, "seeAccount", null, "sacc");
        getProxy().getPluginManager().registerCommand(this, commandHandler);
        commandHandler.registerTabCompleter(this);

        // Listeners are registered even when the config fails to load, so EventListener has to
        // check availablePlugin itself.
        getProxy().getPluginManager().registerListener(this, new EventListener(this));
        getProxy().getPluginManager().registerListener(this, new UpdateNotifyListener());

        availablePlugin = config.load();

        if (availablePlugin) {
            userSettings.load();
            versionNameCache.load();
            ((SQLiteDatabase) database).connect(config.getSQLiteDatabaseFile());
            geoDatabase.init(config.getGeoIpDatabaseFile());

            // A Metrics failure is only logged, so it cannot abort the rest of the enable
            // sequence.
            try {
                new Metrics(this, 8356);

            } catch (Exception e) {
                getLogger().warning("Failed to initialize Metrics: " + e.getMessage());
            }

            getLogger().info("Plugin is enabled!");

            if (config.getMcbansApiKey() != null)
                mcBansService.startCallbackLoop();


            scheduleCheckUpdate();

        } else {
            getLogger().severe("Plugin is disabled!");
        }
    }

    @Override
    public void onDisable() {
        availablePlugin = false;
        mcBansService.cancelCallbackLoopTask();
        // Saving the settings here also cancels any pending delayed save.
        userSettings.save();
        database.close();
        geoDatabase.close();
        INSTANCE = null;
    }

    public static SeeAccount  getInstance() {
        // Between onDisable and the next onEnable, this throws NullPointerException with the
        // message "Plugin is disabled!".
        return Objects.requireNonNull(INSTANCE, "Plugin is disabled!");
    }

    public static VersionNameCache getProtocolVersionName() {
        return getInstance().versionNameCache;
    }

    public static UpdateChecker getUpdateChecker() {
        return getInstance().updateChecker;
    }


    public static void d(String message) {
        // Debug lines are logged at warning level, and only when an instance exists and debug is
        // on, so calls made before enable are silent.
        if (INSTANCE != null && INSTANCE.config.isDebug())
            INSTANCE.getLogger().warning("[DEBUG]: " + message);
    }

    public boolean reloadConfig() {
        availablePlugin = config.load();

        if (availablePlugin) {
            // Open database and GeoIP handles are closed before reopening with file paths that may
            // have changed. On a failed load they stay open, and only the MCBans loop is stopped.
            database.close();
            geoDatabase.close();
            userSettings.load();
            versionNameCache.load();
            ((SQLiteDatabase) database).connect(config.getSQLiteDatabaseFile());
            geoDatabase.init(config.getGeoIpDatabaseFile());
            if (config.getMcbansApiKey() != null)
                mcBansService.startCallbackLoop();

            scheduleCheckUpdate();
        } else {
            mcBansService.cancelCallbackLoopTask();
        }
        return availablePlugin;
    }

    public SAConfig getConfig() {
        return config;
    }

    public <T> void runAsync(AsyncOrder<T> order, AsyncResponse<T> response) {
        getProxy().getScheduler().runAsync(this, () -> {
            // If the job throws, the result stays null and the error is passed on. A null result
            // with a null exception means the job itself returned null.
            T result = null;
            Throwable exception = null;
            try {
                result = order.run();
            } catch (Throwable e) {
                e.printStackTrace();
                exception = e;
            }

            T finalResult = result;
            Throwable finalException = exception;
            // The response runs as its own zero-delay scheduled task, not inside the task that ran
            // the job.
            getProxy().getScheduler().schedule(this, () -> response.onResponse(finalResult, finalException), 0, TimeUnit.MILLISECONDS);
        });
    }

    public <T> void runSync(AsyncOrder<T> order, AsyncResponse<T> response) {
        // The job still runs as a zero-delay scheduler task rather than on the calling thread,
        // with the same error capture and response hand-off as runAsync.
        getProxy().getScheduler().schedule(this, () -> {
            T result = null;
            Throwable exception = null;
            try {
                result = order.run();
            } catch (Throwable e) {
                e.printStackTrace();
                exception = e;
            }

            T finalResult = result;
            Throwable finalException = exception;
            getProxy().getScheduler().schedule(this, () -> response.onResponse(finalResult, finalException), 0, TimeUnit.MILLISECONDS);
        }, 0, TimeUnit.MILLISECONDS);
    }


    private void scheduleCheckUpdate() {
        // Cancelling the previous task keeps repeated reloads from stacking several check loops.
        if (updateCheckTask != null)
            updateCheckTask.cancel();

        // The first check runs at once and then repeats every getUpdateCheckDelay hours. The
        // default of 48 means a check now and every two days after, and 0 schedules nothing. Only
        // a Found result is logged.
        if (config.getUpdateCheckDelay() > 0) {
            updateCheckTask = getProxy().getScheduler().schedule(this, () -> {
                updateChecker.check(result -> {
                    if (result instanceof UpdateChecker.Found) {
                        UpdateChecker.Found f = (UpdateChecker.Found) result;
                        getLogger().info("New version found: (v" + f.getLatestVersion() + ") " + f.getUpdatePage());
                    }
                });
            }, 0, config.getUpdateCheckDelay(), TimeUnit.HOURS);
        }
    }

}
