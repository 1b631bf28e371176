/*
 * Integration tests of the shopkeepertag jar on BukkitStandIn. Opening a trade window may replace
 * a player's stacks. A stack is replaced when its shopId tag matches a tagged item in one of that
 * shop's recipes. The replacement is a copy of that item with the player's amount kept. Both tests
 * share the server and the two recipes set up in start, and each test uses its own players.
 */
package com.gmail.necnionch.myplugin.shopkeepertag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.bukkit.BukkitStandIn;
import standin.bukkit.StandInPlayer;

/** The built plug-in jar in the Bukkit stand-in server, on its Shopkeepers and NBT-API stand-ins. */
class ShopkeeperTagIT {
    static BukkitStandIn server;

    @BeforeAll
    static void start() throws Exception {
        Path plugins = Files.createTempDirectory("shopkeepertag-it");
        Path jar = Path.of(System.getProperty("shopkeepertag.jar"));
        Files.copy(jar, plugins.resolve(jar.getFileName()));
        server = new BukkitStandIn(plugins.toFile());
        server.start();

        // The recipe's items carry the shopId tags gem and sword, so stacks with those tags map to
        // the tagged item's material.
        server.recipe("Shop", tagged("EMERALD_BLOCK", "gem"), tagged("GOLD_INGOT", "sword"));
        // A later recipe item with the same shopId wins.
        server.recipe("Shop", new ItemStack("STICK", 1), tagged("IRON_INGOT", "gem"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * A stack of one with a shopId tag; recipes and inventory stacks are matched by this tag.
     */
    static ItemStack tagged(String material, String shopId) {
        ItemStack item = new ItemStack(material, 1);
        item.getTags().put("shopId", shopId);
        return item;
    }

    /**
     * Gives the slot's item as text, such as "EMERALD x5 {shopId=gem}", or null for an empty slot.
     */
    static String slot(StandInPlayer player, int slot) {
        ItemStack item = player.getStorageContents()[slot];
        return item == null ? null : item.toString();
    }

    @Test
    void tradingWindowSwapsTaggedStacksKeepingAmounts() {
        server.give("Steve", 0, "EMERALD", 5, "gem");
        server.give("Steve", 1, "STONE", 64, null);
        server.give("Steve", 2, "DIAMOND", 3, "sword");
        server.give("Steve", 3, "PAPER", 2, "unknown");
        server.give("Steve", 4, "BOOK", 1, "");
        StandInPlayer steve = server.player("Steve");
        ItemStack stone = steve.getStorageContents()[1];

        server.open("Steve", "Shop", false);
        assertEquals("EMERALD x5 {shopId=gem}", slot(steve, 0));
        // With false as the last argument, the slot is left as it was and no inventory update is
        // sent.
        assertEquals(0, steve.getInventoryUpdates());

        server.open("Steve", "Shop", true);
        assertEquals("IRON_INGOT x5 {shopId=gem}", slot(steve, 0));
        assertEquals("GOLD_INGOT x3 {shopId=sword}", slot(steve, 2));
        // The untagged stone is the same object, not a copy.
        assertSame(stone, steve.getStorageContents()[1]);
        assertEquals("PAPER x2 {shopId=unknown}", slot(steve, 3));
        // Stacks with an unknown tag or an empty tag stay as they were.
        assertEquals("BOOK x1 {shopId=}", slot(steve, 4));
        // Two slots changed, but the inventory was resent only once.
        assertEquals(1, steve.getInventoryUpdates());

        // Each slot gets its own copy; the shop's item stays as it was.
        server.give("Alex", 7, "EMERALD", 7, "gem");
        server.open("Alex", "Shop", true);
        assertEquals("IRON_INGOT x7 {shopId=gem}", slot(server.player("Alex"), 7));
        assertEquals("IRON_INGOT x5 {shopId=gem}", slot(steve, 0));
    }

    @Test
    void nothingToSwapMeansNoResend() {
        server.give("Nil", 0, "STONE", 10, null);
        server.give("Nil", 1, "PAPER", 1, "unknown");
        server.open("Nil", "Shop", true);
        // A shop with no recipes also swaps nothing.
        server.open("Nil", "Nobody", true);
        // Neither open found anything to swap, so no update was sent.
        assertEquals(0, server.player("Nil").getInventoryUpdates());
        assertEquals("STONE x10", slot(server.player("Nil"), 0));
    }
}
