/*
 * Gives typed accessors over the plugin's main configuration, read through the config object
 * inherited from BungeeConfigDriver, with defaults and clamped ranges. onLoaded warns when the
 * file's version differs from the one this loader expects but still accepts the file. Most getters
 * read config without a null check, so they are meant for use after a successful load. isDebug and
 * the two prefix getters return defaults when nothing is loaded.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee;

import com.gmail.necnionch.myplugin.seeaccount.common.BungeeConfigDriver;

import java.io.File;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class SAConfig extends BungeeConfigDriver {
    private static final int VERSION = 1;

    private Plugin plugin;

    public SAConfig(Plugin plugin) {
        super(plugin);
        this.plugin = plugin;
    }

    @Override
    public boolean onLoaded(Configuration config) {
        // A missing version reads as 0 in this comparison but is printed as -1 in the second
        // warning, because that call passes -1 as its default.
        if (config.getInt("version") != VERSION) {
            plugin.getLogger().warning("This is a deprecated configuration file version. Please check the file and update.");
            plugin.getLogger().warning("current: " + config.getInt("version", -1) + ", loader: " + VERSION);
        }

        return super.onLoaded(config);
    }

    public boolean isDebug() {
        if (config != null)
            return config.getBoolean("debug", false);
        return false;
    }

    public void setDebug(boolean debug) {
        config.set("debug", debug);
    }

    public String getPrefix() {
        String prefix = null;
        if (config != null)
            prefix = config.getString("command-prefix", null);
        // Whether configured or default, '&' colour codes are converted to the section-sign form
        // before the prefix is returned.
        return ChatColor.translateAlternateColorCodes('&', prefix != null ? prefix : "&8[&l&3SAcc&8] &f");
    }

    public String getNotifyPrefix() {
        String prefix = null;
        if (config != null)
            prefix = config.getString("notify-prefix", null);
        return ChatColor.translateAlternateColorCodes('&', prefix != null ? prefix : "&8[&l&4SAcc&8] &f");
    }

    public int getUpdateSaveDelay() {
        int delay = config.getInt("update-save-delay", 5);
        // Negative values clamp to 0, and UserSettings treats 0 as saving immediately instead of
        // scheduling a save.
        return Math.max(delay, 0);
    }

    public int getUpdateCheckDelay() {
        // Hours between update checks. A negative value clamps to 0, and SeeAccount then schedules
        // no periodic check.
        return Math.max(0, config.getInt("update-check-delay", 48));
    }

    public File getSQLiteDatabaseFile() {
        String file = config.getString("database.sqlite.database-file", "");
        if (file == null || file.isEmpty())
            file = "database.db";
        return new File(plugin.getDataFolder(), file);
    }

    public File getGeoIpDatabaseFile() {
        String file = config.getString("geoip.database-file", "");
        if (file != null && !file.isEmpty()) {
            return new File(plugin.getDataFolder(), file);
        }
        // When no file is configured, this returns null rather than a default path, unlike the
        // SQLite getter above.
        return null;
    }

    public boolean isEnabledCountryNotify() {
        return config.getBoolean("geoip.notify", true);
    }


    Configuration getMcbansApi() {
        return config.getSection("api.mcbans");
    }

    public int getMcbansRefreshCoolMinutes() {
        int refresh = getMcbansApi().getInt("refresh-cool", 5);
        return Math.max(refresh, 1);
    }

    public String getMcbansApiKey() {
        String key = getMcbansApi().getString("key", "");
        // An empty key becomes null, and SeeAccount then does not start the MCBans callback loop.
        if (key.isEmpty())
            return null;
        return key;
    }

    public int getMcbansCallbackIntervalMinutes() {
        int interval = getMcbansApi().getInt("callback-interval", 15);
        // Clamped to the range 1 to 15 minutes, so 30 becomes 15 and 0 becomes 1.
        return Math.max(Math.min(interval, 15), 1);
    }

    public Float getMcbansNotifyBadReputationValue() {
        float reputation = getMcbansApi().getFloat("notify-bad-reputation", -1f);
        // Only values from 0 to 10 inclusive are accepted. The default of -1, and anything else
        // outside that range, gives null, which EventListener takes as the MCBans reputation
        // notice being off.
        if (0 <= reputation && reputation <= 10.0)
            return reputation;
        return null;
    }


    Configuration getMojangApi() {
        return config.getSection("api.mojang");
    }

    public int getMojangRefreshCoolMinutes() {
        int refresh = getMojangApi().getInt("refresh-cool", 5);
        return Math.max(refresh, 1);
    }

}
