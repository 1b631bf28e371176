package com.nisovin.shopkeepers.api.shopkeeper;

import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for the Shopkeepers shopkeeper, with the member that the plug-ins call. */
public interface Shopkeeper {
    List<? extends TradingRecipe> getTradingRecipes(Player player);
}
