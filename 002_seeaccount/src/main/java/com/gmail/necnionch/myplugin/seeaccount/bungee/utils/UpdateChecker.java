/*
 * Asks a remote update endpoint for the newest published plugin version and compares it with the
 * version in the plugin description. check runs run on the proxy's async scheduler, wraps any
 * thrown exception as a Fail, stores the outcome as lastResult, and then hands it to the callback.
 * The outcome is Found with the newer version, Done when nothing newer exists or checking is
 * disabled, or Fail with the cause.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.utils;

import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.api.plugin.Plugin;

public class UpdateChecker {

    public interface Result {
    }

    public static class Done implements Result {
    }

    /**
     * Holds the first line returned by the endpoint as is, not the parsed three numbers, so the
     * shown version can carry text around them.
     */
    public static class Found implements Result {
        private String version;
        private int resourceId;

        public Found(String version, int resourceId) {
            this.version = version;
            this.resourceId = resourceId;
        }

        public String getLatestVersion() {
            return this.version;
        }

        public int getResourceId() {
            return resourceId;
        }

        public String getUpdatePage() {
            return "https://www.spigotmc.org/resources/" + this.resourceId + "/updates";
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

    public static class InvalidVersionFormatError extends Exception {
    }


    /**
     * When set, run returns Done without making any network request.
     */
    public static boolean DISABLED = false;

    private final Plugin owner;
    private final int resourceId;
    /**
     * Set after the first network failure, so later failing checks return Fail without logging a
     * warning each time.
     */
    private boolean ignoreError = false;
    private Result lastResult = null;

    public UpdateChecker(Plugin owner, int resourceId) {
        this.owner = owner;
        this.resourceId = resourceId;
    }

    private Result run() {
        if (DISABLED)
            return new Done();

        String currentVersion = owner.getDescription().getVersion();

        SeeAccount.d("checking update...");

        String latestVersion;
        try {
            // The seeaccount.update.url system property can replace the base URL; the resource id
            // is appended to it.
            HttpsURLConnection conn = (HttpsURLConnection)
                    new URL(System.getProperty("seeaccount.update.url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId).openConnection();
            conn.setRequestMethod("GET");

            try (InputStreamReader is = new InputStreamReader(conn.getInputStream())) {
                try (BufferedReader br = new BufferedReader(is)) {
                    // Only the first line of the body is read; an empty body gives null, the
                    // matcher below then throws, and check turns that into a Fail.
                    latestVersion = br.readLine();
                }
            }

        } catch (IOException e) {
            if (!this.ignoreError) {
                if (e instanceof FileNotFoundException) {
                    owner.getLogger().warning("Failed to checking update. plugin removed? :(");
                } else {
                    owner.getLogger().warning("Failed to checking update: " + e.getMessage());
                }
            }
            this.ignoreError = true;
            return new Fail(e);
        }


        SeeAccount.d("upd-chk: latest=\"" + latestVersion + "\"" + " current=\"" + currentVersion + "\"");

        // Takes the first run of three dot-separated numbers anywhere in the string, so
        // "v1.4.2-beta" parses as 1, 4, 2.
        Pattern regex = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

        int[] latest = null;
        Matcher match = regex.matcher(latestVersion);
        if (match.find()) {
            // parseInt fails only on a digit run too large for an int; latest then stays null and
            // a Fail is returned.
            try {
                latest = new int[]{
                        Integer.parseInt(match.group(1)),
                        Integer.parseInt(match.group(2)),
                        Integer.parseInt(match.group(3)),
                };
            } catch (NumberFormatException ignored) {
            }
        }
        if (latest == null) {
            SeeAccount.d("upd-chk invalid version format 'latest'");
            return new Fail(new InvalidVersionFormatError());
        }


        int[] current = null;
        match = regex.matcher(currentVersion);
        if (match.find()) {
            try {
                current = new int[]{
                        Integer.parseInt(match.group(1)),
                        Integer.parseInt(match.group(2)),
                        Integer.parseInt(match.group(3)),
                };
            } catch (NumberFormatException ignored) {
            }
        }
        if (current == null) {
            SeeAccount.d("upd-chk invalid version format 'current'");
            return new Fail(new InvalidVersionFormatError());
        }


        // Compares major, minor and patch in order and stops at the first difference. Latest 1.3.0
        // against current 1.2.9 returns Found at the minor step, while 1.2.0 against 1.3.0 breaks
        // out and returns Done.
        for (int i = 0; i < 3; i++) {
            if (latest[i] == current[i])
                continue;
            if (latest[i] > current[i]) {
                return new Found(latestVersion, resourceId);
            }
            break;
        }

        return new Done();
    }

    public void check(Utils.OnComplete<Result> onComplete) {
        this.owner.getProxy().getScheduler().runAsync(this.owner, () -> {
            Result result;
            try {
                result = run();
            } catch (Exception e) {
                result = new Fail(e);
            }
            // Stored before the callback runs, so getLastResult already shows this check inside
            // onComplete; it stays null until the first check finishes.
            lastResult = result;

            try {
                onComplete.call(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Result getLastResult() {
        return lastResult;
    }

}
