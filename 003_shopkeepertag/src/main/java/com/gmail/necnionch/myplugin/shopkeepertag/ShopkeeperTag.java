/*
 * Keeps tagged inventory items in step with a shopkeeper's trades: when a player opens a trading
 * window, items carrying a non-empty "shopId" NBT string are replaced by the matching recipe item.
 * The open-UI handler filters for the trading UI and hands off to updateShopItems. That method
 * builds a shopId-to-item map from each recipe's first and second item. It then rewrites matching
 * inventory slots, keeping stack sizes.
 */
package com.gmail.necnionch.myplugin.shopkeepertag;

import com.nisovin.shopkeepers.api.events.ShopkeeperOpenUIEvent;
import com.nisovin.shopkeepers.api.shopkeeper.Shopkeeper;
import com.nisovin.shopkeepers.api.shopkeeper.TradingRecipe;
import com.nisovin.shopkeepers.api.ui.DefaultUITypes;
import com.nisovin.shopkeepers.api.util.UnmodifiableItemStack;

import de.tr7zw.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.Map;

import org.bstats.bukkit.Metrics;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopkeeperTag extends JavaPlugin implements Listener {


    @Override
    public void onEnable() {
        // Without this registration the open-UI handler below never receives events.
        getServer().getPluginManager().registerEvents(this, this);

        // Starts bStats metrics reporting under the given plugin id.
        new Metrics(this, 12216);
    }



    @EventHandler
    public void onShopkeeperOpenUI(ShopkeeperOpenUIEvent event) {
        // Any other UI type returns here, leaving the inventory untouched.
        if (!DefaultUITypes.TRADING().equals(event.getUIType())) {
            return;
        }

        Shopkeeper shopkeeper = event.getShopkeeper();
        Player player = event.getPlayer();
        updateShopItems(shopkeeper, player);
    }

    // Replaces inventory items tagged with a shopId by the shop's current item of the same shopId, keeping the amount
    private void updateShopItems(Shopkeeper shopkeeper, Player player) {
        Map<String, UnmodifiableItemStack> items = new HashMap<>();
        // Recipes are fetched for this player; when two items share a shopId, the later one
        // overwrites the map entry, so a recipe's second item wins over its first.
        for (TradingRecipe recipe : shopkeeper.getTradingRecipes(player)) {
            UnmodifiableItemStack item;

            item = recipe.getItem1();
            if (item != null) {
                String shopId = getShopId(item.copy());
                if (shopId != null) {
                    items.put(shopId, item);
                }
            }

            item = recipe.getItem2();
            if (item != null) {
                String shopId = getShopId(item.copy());
                if (shopId != null) {
                    items.put(shopId, item);
                }
            }
        }

        boolean updated = false;
        // Storage contents are main inventory plus hotbar, whose indices match the slots setItem
        // writes to.
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int idx = 0; idx < contents.length; idx++) {
            String shopId = getShopId(contents[idx]);
            if (shopId != null) {
                UnmodifiableItemStack item = items.get(shopId);
                if (item != null) {
                    ItemStack itemStack = item.copy();
                    // A slot holding 12 tagged items becomes 12 of the shop's current item.
                    itemStack.setAmount(contents[idx].getAmount());
                    player.getInventory().setItem(idx, itemStack);
                    updated = true;
                }
            }
        }

        if (updated) {
            // Resends the inventory to the client only when at least one slot changed.
            player.updateInventory();
        }
    }

    private String getShopId(ItemStack item) {
        if (item == null)
            return null;

        String shopId = new NBTItem(item).getString("shopId");
        // A missing or empty tag both count as untagged.
        if (shopId == null || shopId.isEmpty())
            return null;

        return shopId;
    }



}
