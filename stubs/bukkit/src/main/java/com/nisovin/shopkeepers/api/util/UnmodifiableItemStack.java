package com.nisovin.shopkeepers.api.util;

import org.bukkit.inventory.ItemStack;

/** Stand-in for the Shopkeepers read-only item view: copy() gives a modifiable copy. */
public interface UnmodifiableItemStack {
    ItemStack copy();

    /** A view of the item, or null for null. */
    static UnmodifiableItemStack of(ItemStack item) {
        return item == null ? null : item::clone;
    }
}
