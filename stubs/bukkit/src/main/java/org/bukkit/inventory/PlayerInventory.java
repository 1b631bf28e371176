package org.bukkit.inventory;

/** Stand-in for Bukkit's PlayerInventory, with the members that the plug-ins call. */
public interface PlayerInventory {
    /** The storage slots, 0 to 35; an empty slot is null. */
    ItemStack[] getStorageContents();

    void setItem(int index, ItemStack item);
}
