/*
 * Loads and saves one YAML file in a BungeeCord plugin's data folder through the library's
 * YamlConfiguration provider. load copies the bundled resource into place when the file is
 * missing, then parses the file. It passes the result to onLoaded, which subclasses can override
 * to read values or reject the file. save writes the held Configuration back to the same file.
 */
package com.gmail.necnionch.myplugin.seeaccount.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * A YAML file in the plugin's data folder. load copies the default from the plugin jar when the
 * file is missing; config stays null until a load succeeds.
 */
public class BungeeConfigDriver {
    private final Plugin plugin;
    private final String fileName;
    private final String resourceName;
    /**
     * Holds the last Configuration that parsed. A failed parse throws before the assignment, so an
     * earlier value is kept.
     */
    protected Configuration config;

    public BungeeConfigDriver(Plugin plugin) {
        this(plugin, "config.yml", "config.yml");
    }

    public BungeeConfigDriver(Plugin plugin, String fileName, String resourceName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.resourceName = resourceName;
    }

    private File getFile() {
        return new File(plugin.getDataFolder(), fileName);
    }

    public boolean load() {
        File file = getFile();
        try {
            // An existing file is never overwritten, so edits to it survive; only a missing file
            // gets the default.
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                try (InputStream resource = plugin.getResourceAsStream(resourceName)) {
                    if (resource == null)
                        throw new IOException("resource not found: " + resourceName);
                    Files.copy(resource, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().severe("Failed to load " + fileName + ": " + e.getMessage());
            return false;
        }
        // After a successful parse, load returns whatever onLoaded decides; the base version
        // always accepts.
        return onLoaded(config);
    }

    public boolean onLoaded(Configuration config) {
        return true;
    }

    public boolean save() {
        // Without a successful load there is nothing to write, so save reports false instead of
        // creating a file.
        if (config == null)
            return false;
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, getFile());
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + fileName + ": " + e.getMessage());
            return false;
        }
    }

}
