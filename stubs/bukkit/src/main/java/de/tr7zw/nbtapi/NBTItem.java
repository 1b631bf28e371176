package de.tr7zw.nbtapi;

import org.bukkit.inventory.ItemStack;

/** Stand-in for NBT-API's NBTItem: reads an item's NBT string tags. */
public class NBTItem {
    private final ItemStack item;

    public NBTItem(ItemStack item) {
        this.item = item;
    }

    /** The tag's value, or "" when the item has no such tag, as in NBT. */
    public String getString(String key) {
        return item.getTags().getOrDefault(key, "");
    }
}
