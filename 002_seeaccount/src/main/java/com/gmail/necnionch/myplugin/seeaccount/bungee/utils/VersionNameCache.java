/*
 * Keeps a map from Minecraft protocol numbers to release names, loaded from versions.yml and
 * topped up from a public JSON list of protocol versions. onLoaded refills the map from the config
 * and starts a fetch when nothing was stored. runFetch downloads the list, adds only protocol
 * numbers not yet known, mirrors them into the config and saves. getName then reads the map from
 * any thread.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.utils;

import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.common.BungeeConfigDriver;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class VersionNameCache extends BungeeConfigDriver implements Listener {

    private static final Gson gson = new Gson();


    public interface Result {
    }

    public static class Success implements Result {
        private int versions;

        public Success(int versions) {
            this.versions = versions;
        }

        public int getVersions() {
            return this.versions;
        }
    }

    public static class Fail implements Result {
        private Exception error;

        public Fail(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys of each list entry.
     */
    public static class Protocol {
        public String minecraftVersion;
        public int version;
        public boolean usesNetty;
    }



    private Plugin owner;


    public VersionNameCache(Plugin owner) {
        super(owner, "versions.yml", "versions.yml");
        this.owner = owner;
    }


    /**
     * Keys are protocol numbers as strings, matching the YAML keys. Filled on the fetch thread
     * while players' protocol names are read on others.
     */
    private ConcurrentHashMap<String, String> versions = new ConcurrentHashMap<>();

    @Override
    public boolean onLoaded(Configuration config) {
        // Cleared first so a reload drops names that were removed from the file; if the parent
        // load fails, the map stays empty and false is returned.
        versions.clear();
        if (super.onLoaded(config)) {
            for (String protocol : config.getKeys()) {
                versions.put(protocol, config.getString(protocol));
            }
            // An empty map after loading starts a background fetch whose result is discarded; the
            // names appear in the map once it finishes.
            if (versions.isEmpty()) {
                // first-run
                fetch(r->{});
            }
            return true;
        }
        return false;
    }


    /**
     * Locking also keeps the containsKey check and the put below together, so one protocol is
     * never counted twice.
     */
    private synchronized Result runFetch() {
        List<Protocol> protocols;

        SeeAccount.d("fetching protocol versions...");
        try {
            // The seeaccount.versions.url system property can replace the download URL.
            HttpsURLConnection conn = (HttpsURLConnection)
                    new URL(System.getProperty("seeaccount.versions.url", "https://github.com/PrismarineJS/minecraft-data/raw/master/data/pc/common/protocolVersions.json"))
                            .openConnection();
            conn.setRequestMethod("GET");

            try (InputStreamReader is = new InputStreamReader(conn.getInputStream())) {
                try (BufferedReader br = new BufferedReader(is)) {
                    protocols = gson.fromJson(br, new TypeToken<List<Protocol>>(){}.getType());
                }
            }

        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                owner.getLogger().warning("Failed to fetching versions. plugin removed? :(");
            } else {
                owner.getLogger().warning("Failed to fetching versions: " + e.getMessage());
            }
            return new Fail(e);
        }

        int count = 0;
        for (Protocol protocol : protocols) {
            // Keeps only Netty-era entries whose name is a plain release number: "1.20.4" and
            // "1.8" pass, while names such as "23w31a" or "1.20-pre1" are skipped.
            if (!protocol.usesNetty || !protocol.minecraftVersion.matches("^\\d+\\.\\d+(\\.\\d+)?$"))
                continue;
            // Existing names are never overwritten, so when several entries share a protocol
            // number, the one already on file or the first in the list wins.
            if (!versions.containsKey(String.valueOf(protocol.version))) {
                versions.put(String.valueOf(protocol.version), protocol.minecraftVersion);
                config.set(String.valueOf(protocol.version), protocol.minecraftVersion);
                count += 1;
            }
        }

        SeeAccount.d("fetched " + protocols.size() + " protocol versions");

        // Saves only when something was added; Success reports that count, so zero means the file
        // already held every matching protocol.
        if (count > 0) {
            owner.getLogger().info("Fetched " + count + " new protocol version!");
            save();
        }

        return new Success(count);
    }

    public void fetch(Utils.OnComplete<Result> onComplete) {
        // runFetch runs on an async scheduler thread and fills versions from there; two fetches
        // run one after the other.
        this.owner.getProxy().getScheduler().runAsync(this.owner, () -> {
            Result result;
            try {
                result = runFetch();
            } catch (Exception e) {
                result = new Fail(e);
            }
            try {
                onComplete.call(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Returns null for a protocol number that was never loaded or fetched.
     */
    public String getName(int protocolVersion) {
        return versions.get(String.valueOf(protocolVersion));
    }

}
