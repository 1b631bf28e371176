/*
 * Integration tests of the /sacc commands on a proxy that Host starts once for the class. Three
 * logins are recorded first. Alice holds the command permissions. Bob uses her address with
 * another protocol and then quits, so he is recorded but offline. Frank joins from another address
 * with no permissions. Replies are read through Host.reply, which reruns a command until the
 * expected text arrives. Ordering is by @Order, so reloadAndDebug, with the largest value, runs
 * after the unnumbered tests.
 */
package com.gmail.necnionch.myplugin.seeaccount;

import static com.gmail.necnionch.myplugin.seeaccount.Host.proxy;
import static com.gmail.necnionch.myplugin.seeaccount.Host.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The /sacc commands on logins recorded through the stand-in proxy. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsIT {
    /**
     * Fixed UUIDs let the tests look players up by UUID and compare replies. Frank joins with a
     * null UUID instead.
     */
    static final UUID ALICE = UUID.fromString("aaaaaaaa-0000-4000-8000-000000000001");
    static final UUID BOB = UUID.fromString("bbbbbbbb-0000-4000-8000-000000000002");

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        proxy.join("Alice", ALICE, "10.0.0.5", 758,
                "seeaccount.command.lookup", "seeaccount.command.getuuid", "seeaccount.command.debug");
        Host.sleep(100);
        proxy.join("Bob", BOB, "10.0.0.5", 760);
        proxy.join("Frank", null, "10.0.0.9", 758);
        proxy.quit("Bob");
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void lookupShowsRecordedLoginsAndSharedIps() {
        String byName = reply("CONSOLE", "sacc lookup Bob", "Alternate Accounts");
        assertTrue(byName.contains("Player Bob\nUUID: " + BOB), byName);
        assertTrue(byName.contains("(protocol 760)"), byName);
        assertTrue(byName.contains("Last Known IP: 10.0.0.5"), byName);
        assertTrue(byName.contains("Last Login: "), byName);
        assertTrue(byName.contains("Alternate Accounts found for:\n  Alice(10.0.0.5)"), byName);
        // Frank logged in from another address, so he is not among Bob's alternate accounts.
        assertFalse(byName.contains("Frank"), byName);

        assertTrue(reply("CONSOLE", "sacc lookup " + ALICE, "Alternate Accounts").contains("Player Alice"));
        // An address gives the account that logged in from it last.
        assertTrue(reply("CONSOLE", "sacc lookup 10.0.0.5", "Alternate Accounts").contains("Player Bob"));
    }

    @Test
    void lookupOfUnknownNameAndWrongArguments() {
        reply("CONSOLE", "sacc lookup Nobody", "Player was not found!");
        reply("CONSOLE", "sacc lookup", "Usage: /seeAccount lookup (player/uuid)");
        reply("CONSOLE", "sacc lookup a b", "Usage: /seeAccount lookup (player/uuid)");
    }

    @Test
    void getuuidOfOnlineAndRecordedPlayers() {
        reply("CONSOLE", "sacc getuuid alice", "Player Alice's uuid: " + ALICE);
        // Bob is offline but recorded, so getuuid still answers. His name comes back as typed,
        // while "alice" comes back in the online player's own case.
        reply("CONSOLE", "sacc getuuid bob", "Player bob's uuid: " + BOB);
    }

    /** Last: a reload reopens the database. */
    @Test
    @Order(Integer.MAX_VALUE)
    void reloadAndDebug() {
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        // Alice runs debug because she holds seeaccount.command.debug; Frank, without it, is
        // refused below.
        reply("Alice", "/sacc debug true", "Enabled debug output to console.");
        reply("CONSOLE", "sacc getuuid Nobody2", "Player was not found!");
        // The console gets this debug line only while debug output is on, which shows the setting
        // took effect.
        Host.await("CONSOLE", "[DEBUG]: Searching for UUID matching name \"Nobody2\"");
        reply("Alice", "/sacc debug false", "Disabled debug output to console.");
        reply("Alice", "/sacc debug maybe", "Usage: /seeAccount debug <true/false>");
        reply("Frank", "/sacc debug true", "You do not have permission to execute this command!");
    }

    @Test
    void bareCommandListsUsableSubCommandsOrLooksUpOnlinePlayer() {
        String usage = reply("Alice", "/sacc", "Usage: /seeAccount ");
        // The usage ends with only the three sub-commands Alice holds permissions for.
        assertTrue(usage.endsWith("Usage: /seeAccount <lookup/getuuid/debug>"), usage);
        assertTrue(reply("Alice", "/sacc Alice", "Alternate Accounts").contains("Player Alice"));
        // A single argument that is no sub-command looks that player up only when they are online,
        // and Bob quit in start.
        reply("Alice", "/sacc Bob", "Player is not online. Type \"/sacc lookup (player)\" for lookup.");
        reply("Frank", "/sacc", "You do not have permission to execute this command!");
        reply("Frank", "/sacc Alice", "You do not have permission to execute this command!");
    }

    @Test
    void tabCompletesSubCommandsAndPlayers() {
        assertEquals(List.of("getuuid"), proxy.tabComplete("Alice", "/sacc g"));
        List<String> root = proxy.tabComplete("Alice", "/SACC ");
        // Root completions mix sub-commands with online player names, and the label matches
        // regardless of case. Bob is offline, and reload is not offered.
        assertTrue(root.containsAll(List.of("lookup", "getuuid", "debug", "Alice", "Frank")), root.toString());
        assertFalse(root.contains("reload"), root.toString());
        // The "/seeaccount" label completes like "/sacc", and names are filtered by prefix
        // regardless of case, so "fr" gives Frank.
        assertEquals(List.of("Frank"), proxy.tabComplete("Alice", "/seeaccount lookup fr"));
        assertEquals(List.of("true"), proxy.tabComplete("Alice", "/sacc debug t"));
        assertTrue(proxy.tabComplete("Alice", "/sacc reload ").isEmpty());
        // Frank holds no permissions, so he gets no completions at all.
        assertTrue(proxy.tabComplete("Frank", "/sacc ").isEmpty());
    }
}
