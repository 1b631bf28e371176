package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Bukkit's ItemStack: a material name, an amount and the item's NBT string tags,
 * which NBTItem reads.
 */
public class ItemStack implements Cloneable {
    private final String type;
    private int amount;
    private Map<String, String> tags = new LinkedHashMap<>();

    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The NBT string tags, live. */
    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.tags = new LinkedHashMap<>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (tags.isEmpty() ? "" : " " + tags);
    }
}
