/*
 * Integration tests of plug-in enable and disable and of the togglenotify setting, run in @Order
 * sequence on one proxy. The tests depend on each other: Carol turns notices off in test 2, test 3
 * relies on that, and test 4 turns them back on. Test 4 ends by stopping the host itself, so its
 * @AfterAll call has nothing left to stop.
 */
package com.gmail.necnionch.myplugin.seeaccount;

import static com.gmail.necnionch.myplugin.seeaccount.Host.proxy;
import static com.gmail.necnionch.myplugin.seeaccount.Host.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Enable and disable, and the per-player notice setting in settings.yml. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleIT {
    static final UUID CAROL = UUID.fromString("cccccccc-0000-4000-8000-000000000003");

    @BeforeAll
    static void start() throws Exception {
        // A save delay of 0 writes a toggled setting to settings.yml at once, which test 2 reads
        // right after the reply.
        Host.start("update-save-delay: 5", "update-save-delay: 0");
        proxy.join("Carol", CAROL, "10.0.0.6", 758, "seeaccount.command.togglenotify", "seeaccount.notify.country");
        proxy.join("Erin", null, "10.0.0.8", 758, "seeaccount.notify.country");
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    @Order(1)
    void enableCreatesTheDataFolder() {
        // Enable has created all four files by the time the first test runs.
        for (String file : new String[] {"config.yml", "settings.yml", "versions.yml", "database.db"})
            assertTrue(Files.isRegularFile(Host.dataFolder.resolve(file)), file);
        Host.await("CONSOLE", "[SeeAccount] Connected to SQLite database!");
        Host.await("CONSOLE", "[SeeAccount] Plugin is enabled!");
    }

    @Test
    @Order(2)
    void togglenotifyIsForPlayersAndSavesAtOnceWithNoDelay() throws Exception {
        reply("CONSOLE", "sacc togglenotify", "This command cannot be run on the console!");
        reply("Carol", "/sacc togglenotify maybe", "Usage: /seeAccount togglenotify [true/false]");
        reply("Carol", "/sacc togglenotify", "Disabled notification message.");
        // Carol's UUID in settings.yml records that her notices are off.
        assertTrue(Host.read("settings.yml").contains(CAROL.toString()));
    }

    @Test
    @Order(3)
    void loginNoticeSkipsPlayersWhoTurnedItOff() {
        proxy.join("Dave", null, "10.0.0.7", 758);
        Host.await("CONSOLE", "Dave Login from --");
        Host.await("Erin", "Dave Login from --");
        // Carol turned notices off in the previous test, so she is skipped while Erin still gets
        // the notice.
        assertFalse(Host.received("Carol").stream().anyMatch(m -> m.contains("Dave Login")));

        // A server switch is no new login.
        proxy.switchServer("Dave", "survival");
        // Still one notice for Dave after the server switch.
        assertEquals(1, Host.received("Erin").stream().filter(m -> m.contains("Dave Login")).count());
    }

    @Test
    @Order(4)
    void settingsWaitForTheSaveDelayAndAreSavedOnDisable() throws Exception {
        // With a delay of 1, the toggle is not written within the half-second wait below, so the
        // file still holds Carol's earlier entry.
        Host.editConfig("update-save-delay: 0", "update-save-delay: 1");
        reply("CONSOLE", "sacc reload", "Configuration reloaded!");
        reply("Carol", "/sacc togglenotify false", "Enabled notification message.");
        Host.sleep(500);
        assertTrue(Host.read("settings.yml").contains(CAROL.toString()));

        // Stopping disables the plug-in, which writes the pending setting; Carol's UUID is then
        // gone, as her notices are back on.
        Host.stop();
        assertFalse(Host.read("settings.yml").contains(CAROL.toString()));
    }
}
