/*
 * Integration tests of country look-ups on logins and in lookup. The proxy starts with
 * database-file pointing at the GeoLite2 file that Host copies into the data folder. Watcher holds
 * seeaccount.notify.country, so it receives the login notices along with the console. The last
 * test edits config.yml and reloads it, first turning notices off, then naming a missing database,
 * then naming none.
 */
package com.gmail.necnionch.myplugin.seeaccount;

import static com.gmail.necnionch.myplugin.seeaccount.Host.proxy;
import static com.gmail.necnionch.myplugin.seeaccount.Host.reply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The login country notice and the country in lookup, on the GeoLite2 country database. */
class GeoIpIT {

    @BeforeAll
    static void start() throws Exception {
        Host.start("database-file: \"\"", "database-file: \"GeoLite2-Country.mmdb\"");
        proxy.join("Watcher", null, "10.0.5.1", 758, "seeaccount.notify.country");
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void loginNoticeNamesTheCountry() {
        proxy.join("Sam", null, "8.8.8.8", 758);
        proxy.join("Ada", null, "81.2.69.160", 758);
        proxy.join("Loc", null, "127.0.0.1", 758);
        Host.await("CONSOLE", "Sam Login from US");
        Host.await("Watcher", "Sam Login from US");
        Host.await("Watcher", "Ada Login from GB");
        // A loopback address has no country in the database, so the notice shows "--".
        Host.await("Watcher", "Loc Login from --");
    }

    @Test
    void lookupShowsTheCountryOfTheLastIp() {
        proxy.join("Tom", null, "8.8.4.4", 758);
        // Lookup appends the code and name of the last known IP's country.
        reply("CONSOLE", "sacc lookup Tom", "Last Known IP: 8.8.4.4  (US/United States)");
    }

    @Test
    void noNoticeWhenOffAndNoCountryWithoutDatabase() throws Exception {
        Host.editConfig("notify: true", "notify: false");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        proxy.join("Off", null, "8.8.8.8", 758);
        // With notify set to false, a join sends no notice to the console.
        assertFalse(Host.received("CONSOLE").stream().anyMatch(m -> m.contains("Off Login")));

        Host.editConfig("notify: false", "notify: true", "GeoLite2-Country.mmdb", "missing.mmdb");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        // A database path that does not exist is warned about on reload, and the notice then falls
        // back to "--".
        Host.await("CONSOLE", "GeoIP database file does not exist.");
        proxy.join("Miss", null, "8.8.8.8", 758);
        Host.await("CONSOLE", "Miss Login from --");

        Host.editConfig("missing.mmdb", "");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        // Warnings are counted before the join and lookup below. The check at the end proves that
        // an empty database-file adds no GeoIP warning while players are handled.
        int warnings = (int) Host.received("CONSOLE").stream().filter(m -> m.contains("GeoIP database")).count();
        proxy.join("Empty", null, "8.8.8.8", 758);
        Host.await("CONSOLE", "Empty Login from --");
        // Without a database the IP line ends after the address and one space, with no country.
        reply("CONSOLE", "sacc lookup Empty", "Last Known IP: 8.8.8.8 \nLast Login");
        assertTrue(warnings == Host.received("CONSOLE").stream().filter(m -> m.contains("GeoIP database")).count());
    }
}
