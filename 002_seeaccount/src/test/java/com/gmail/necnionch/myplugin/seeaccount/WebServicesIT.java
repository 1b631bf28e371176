/*
 * Integration tests of the plug-in's web calls: the player profile look-up, MCBans reputation, the
 * update check and the protocol list. They are answered by the local web server Host starts from a
 * copy of the example data. Config gets an API key and a bad-reputation threshold of 5. The tests
 * run in @Order sequence and share state. Test 6 joins players that later tests read. Test 7 swaps
 * the key. Test 8 stops the web server, so nothing after it can reach the services.
 */
package com.gmail.necnionch.myplugin.seeaccount;

import static com.gmail.necnionch.myplugin.seeaccount.Host.proxy;
import static com.gmail.necnionch.myplugin.seeaccount.Host.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Mojang, MCBans, the update check and the protocol list, answered by the web stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServicesIT {
    static final UUID GRIEFER = UUID.fromString("2f4bc1d6-8a7e-4c55-9d0b-3e1f7a6b5c42");
    /**
     * Compared with the UUID that the profile look-up by name returns in test 4.
     */
    static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");

    @BeforeAll
    static void start() throws Exception {
        // Each pair replaces the first string with the second in config.yml.
        Host.start("key: \"\"", "key: \"example-key\"", "notify-bad-reputation: -1", "notify-bad-reputation: 5");
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /** Waits for a condition that the plug-in meets asynchronously. */
    static void until(String what, java.util.function.BooleanSupplier condition) {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, then fails naming what it
        // waited for.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean())
                return;
            Host.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    static String legacy(String receiver, String text) {
        // Returns the last raw message holding the text, with colour codes kept, or "" if there is
        // none. A contains check on the result then fails instead of throwing.
        return proxy.received(receiver).stream().filter(m -> m.contains(text)).reduce((a, b) -> b).orElse("");
    }

    @Test
    @Order(1)
    void callBackIsSentAtEnable() {
        until("a callBack", () -> !Host.web.callbacks().isEmpty());
        Map<String, String> form = Host.web.callbacks().get(0);
        // The callback form reports the proxy's player limit and the plug-in's version string.
        assertEquals("200", form.get("maxPlayers"));
        assertEquals("4.4.4", form.get("version"));
    }

    @Test
    @Order(2)
    void protocolNamesAreFetchedOnFirstStartAndOnRequest() throws Exception {
        // versions.yml is written asynchronously on first start, so a failed read while it is
        // missing counts as not yet.
        until("versions.yml", () -> {
            try {
                return Host.read("versions.yml").contains("'758': 1.18.2");
            } catch (Exception e) {
                return false;
            }
        });
        String versions = Host.read("versions.yml");
        assertTrue(versions.contains("'760': 1.19.2") && versions.contains("'47': 1.8.9"), versions);
        // These names must not be written to versions.yml.
        assertFalse(versions.contains("24w21b") || versions.contains("1.6.4"), versions);

        proxy.join("Vic", null, "10.0.3.1", 758);
        reply("CONSOLE", "sacc lookup Vic", "Last Client: 1.18.2 (protocol 758)");
        // Refetching an unchanged list reports nothing new.
        reply("CONSOLE", "sacc updateversions", "There was no new version.");

        Path list = Host.webData.resolve("protocolVersions.json");
        // Inserting an entry at the front of the served JSON array gives the next update a new
        // protocol, 769, to add.
        Files.writeString(list, Files.readString(list).replaceFirst("\\[",
                "[{\"minecraftVersion\": \"1.21.4\", \"version\": 769, \"usesNetty\": true},"));
        reply("CONSOLE", "sacc updateversions", "The version list has been updated.");
        assertTrue(Host.read("versions.yml").contains("'769': 1.21.4"));
    }

    @Test
    @Order(3)
    void newerVersionIsReportedOnceAndAnEqualOneIsNot() throws Exception {
        Host.await("CONSOLE", "New version found: (v1.1.0) https://www.spigotmc.org/resources/81678/updates");
        // The bare command sent by the console also shows the update notice.
        reply("CONSOLE", "sacc", "New version found: SeeAccount v1.1.0");
        proxy.join("Upd", null, "10.0.3.2", 758, "seeaccount.notify.update");
        proxy.join("NoUpd", null, "10.0.3.3", 758);
        assertTrue(Host.received("Upd").get(0).contains("New version found: SeeAccount v1.1.0"));
        // NoUpd lacks seeaccount.notify.update, so it receives nothing.
        assertTrue(Host.received("NoUpd").isEmpty());
        // Told once: a second login within 12 hours gets nothing.
        proxy.quit("Upd");
        proxy.join("Upd", null, "10.0.3.2", 758, "seeaccount.notify.update");
        assertTrue(Host.received("Upd").isEmpty());

        // The server now reports the plug-in's own version, so the check that reload reruns finds
        // no update. until repeats the bare command until a reply comes without the notice.
        Files.writeString(Host.webData.resolve("spigot.json"), "{\"81678\": \"1.0.0\"}");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        until("the check to find no update", () -> {
            int from = Host.received("CONSOLE").size();
            proxy.console("sacc");
            return Host.received("CONSOLE").subList(from, Host.received("CONSOLE").size()).stream()
                    .noneMatch(m -> m.contains("New version found"));
        });
    }

    @Test
    @Order(4)
    void namesKnownOnlyToMojang() {
        // Notch never joined, so his UUID comes from the profile look-up by name.
        assertTrue(reply("CONSOLE", "sacc lookup Notch", "Player Notch").contains("UUID: " + NOTCH));
        // The name is matched regardless of case and shown in the profile's case.
        reply("CONSOLE", "sacc getuuid JEB_", "Player jeb_'s uuid: 853c80ef-3c37-49fd-aa49-938b674adae6");
        // A UUID with no recorded name gets its name from the profile.
        reply("CONSOLE", "sacc lookup 853c80ef3c3749fdaa49938b674adae6", "Player jeb_");
        Host.sleep(300);
        // The pause gives an early reply time to arrive; none may show the name as N/A.
        assertFalse(Host.received("CONSOLE").stream().anyMatch(m -> m.contains("Player N/A\nUUID: 853c80ef")), "sent before the name came");
        reply("CONSOLE", "sacc lookup Nobody", "Player was not found!");
    }

    @Test
    @Order(5)
    void lookupShowsReputationAndLatestBans() {
        // Reputation is shown against a maximum of 10.0.
        String griefer = reply("CONSOLE", "sacc lookup Griefer", "MCBans Reputation: 2.5 / 10.0");
        // Only the latest three of five bans are listed. Each line shows local or global, the ban
        // number, the server and the reason.
        assertTrue(griefer.contains("(Latest bans: 3/5)\n"
                + "- (LOCAL)  #1302 | survival.example.com | flying\n"
                + "- (LOCAL)  #1250 | survival.example.com | spam\n"
                + "- (GLOBAL) #1188 | mc.example.org | x-ray\n"), griefer);
        // The low reputation line starts with the red colour code; Notch's 10.0 line below does
        // not.
        assertTrue(legacy("CONSOLE", "Reputation: 2.5").contains("\u00a7cMCBans Reputation: 2.5"));

        reply("CONSOLE", "sacc lookup Notch", "MCBans Reputation: 10.0 / 10.0");
        assertFalse(legacy("CONSOLE", "Reputation: 10.0").contains("\u00a7cMCBans"));
    }

    @Test
    @Order(6)
    void badReputationNoticeGoesToPermittedPlayersWithNoticesOn() {
        proxy.join("Mod", null, "10.0.4.1", 758, "seeaccount.notify.bad-reputation");
        proxy.join("Mute", null, "10.0.4.2", 758, "seeaccount.notify.bad-reputation", "seeaccount.command.togglenotify");
        // With true, the reply reports notices disabled, so Mute should not get the notice.
        reply("Mute", "/sacc togglenotify true", "Disabled notification message.");

        proxy.join("Griefer", GRIEFER, "10.0.4.3", 758);
        // Griefer's 2.5 REP is under the threshold of 5, so the console and Mod are told.
        Host.await("CONSOLE", "(MCBans) Griefer has 5 ban(s) and 2.5 REP.");
        Host.await("Mod", "(MCBans) Griefer has 5 ban(s) and 2.5 REP.");
        Host.sleep(300);
        assertFalse(Host.received("Mute").stream().anyMatch(m -> m.contains("REP.")));

        proxy.join("Notch", NOTCH, "10.0.4.4", 758);
        // Notch's 10.0 is above the threshold. The long wait gives a wrong notice time to arrive
        // before checking that none came.
        Host.sleep(1500);
        assertFalse(Host.received("Mod").stream().anyMatch(m -> m.contains("Notch has")));
    }

    @Test
    @Order(7)
    void mcbansErrorIsShown() throws Exception {
        // With the changed key and a reload, the ban service answers with an error, which the
        // lookup shows in place of the score.
        Host.editConfig("key: \"example-key\"", "key: \"wrong-key\"");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        // A UUID that no earlier lookup or login has cached.
        reply("CONSOLE", "sacc lookup 11111111-2222-4333-8444-555555555555", "MCBans Reputation: ERR: Invalid API key");
    }

    @Test
    @Order(8)
    void mojangUnreachable() {
        // Nulling the field keeps Host.stop from stopping the server a second time.
        Host.web.stop();
        Host.web = null;
        // Stranger was never looked up, so resolving the name needs the unreachable service, and
        // both commands report the exception.
        reply("CONSOLE", "sacc lookup Stranger", "An exception occurred while getting the player UUID.");
        reply("CONSOLE", "sacc getuuid Stranger", "An exception occurred while getting the player UUID.");
    }
}
