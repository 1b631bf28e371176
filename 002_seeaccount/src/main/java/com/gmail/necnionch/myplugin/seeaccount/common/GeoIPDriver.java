/*
 * Wraps a MaxMind country database for looking up the country of a client address. init replaces
 * any open database with one built from the given file and marks the driver available only when
 * that succeeds. getCountry returns null whenever the driver is unavailable, the address is
 * absent, or the lookup fails.
 */
package com.gmail.necnionch.myplugin.seeaccount.common;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CountryResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;

public class GeoIPDriver {

    public static final String GEOIP_URL = "";

    private Plugin plugin;
    private boolean available = false;
    private DatabaseReader countryDatabase = null;

    public GeoIPDriver(Plugin plugin) {
        this.plugin = plugin;
    }

    private Logger getLogger() {
        return this.plugin.getLogger();
    }


    public boolean isAvailable() {
        return this.available;
    }

    public void init(File databaseFile) {
        // Closing first lets init be called again, for example on reload, without leaving the
        // earlier reader open; a null file just leaves the driver unavailable.
        close();
        this.available = false;

        if (databaseFile == null)
            return;

        if (!databaseFile.isFile()) {
            getLogger().warning("GeoIP database file does not exist.");
            return;
        }

        try {
            this.countryDatabase = new DatabaseReader.Builder(databaseFile).build();
        } catch (IOException e) {
            getLogger().severe("Failed to load GeoIP database.");
            e.printStackTrace();
            return;
        }

        this.available = true;
    }

    public void close() {
        if (this.countryDatabase != null) {
            try {
                this.countryDatabase.close();
                // Cleared only after a successful close; if close throws, the reference is kept.
                this.countryDatabase = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public CountryResponse getCountry(InetAddress address) {
        if (!available || countryDatabase == null)
            return null;

        try {
            return countryDatabase.country(address);
        } catch (AddressNotFoundException e) {
            return null;
        } catch (IOException | GeoIp2Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
