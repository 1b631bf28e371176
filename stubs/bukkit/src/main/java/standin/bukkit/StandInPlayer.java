package standin.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for an online player and its inventory's 36 storage slots. */
public final class StandInPlayer implements Player, PlayerInventory {
    private final String name;
    private final ItemStack[] storage = new ItemStack[36];
    private int inventoryUpdates;

    StandInPlayer(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return this;
    }

    @Override
    public void updateInventory() {
        inventoryUpdates++;
        System.out.println(name + "'s inventory is resent");
    }

    /** How often updateInventory was called. */
    public int getInventoryUpdates() {
        return inventoryUpdates;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Only storage slots 0 to 35 exist here; Bukkit also takes 36 to 40 for armour and the off
        // hand.
        storage[index] = item;
    }

    void print() {
        System.out.println(name + "'s inventory:");
        for (int slot = 0; slot < storage.length; slot++) {
            if (storage[slot] != null)
                System.out.println("  slot " + slot + ": " + storage[slot]);
        }
    }
}
