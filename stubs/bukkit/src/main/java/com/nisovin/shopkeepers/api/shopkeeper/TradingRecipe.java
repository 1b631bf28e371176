package com.nisovin.shopkeepers.api.shopkeeper;

import com.nisovin.shopkeepers.api.util.UnmodifiableItemStack;

/** Stand-in for a Shopkeepers trade: the one or two items it asks for. */
public interface TradingRecipe {
    UnmodifiableItemStack getItem1();

    /** Null when the trade asks for one item. */
    UnmodifiableItemStack getItem2();
}
