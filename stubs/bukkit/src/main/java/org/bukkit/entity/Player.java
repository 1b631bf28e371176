package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

/** Stand-in for Bukkit's Player, with the members that the plug-ins call. */
public interface Player {
    String getName();

    PlayerInventory getInventory();

    /** Resends the inventory to the client. */
    void updateInventory();
}
