/*
 * Unlike Bukkit events, it declares no handler list or getHandlers.
 */
package com.nisovin.shopkeepers.api.events;

import com.nisovin.shopkeepers.api.shopkeeper.Shopkeeper;
import com.nisovin.shopkeepers.api.ui.UIType;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for the Shopkeepers event fired when a player opens one of a shopkeeper's windows. */
public class ShopkeeperOpenUIEvent extends Event {
    private final Shopkeeper shopkeeper;
    private final UIType uiType;
    private final Player player;

    public ShopkeeperOpenUIEvent(Shopkeeper shopkeeper, UIType uiType, Player player) {
        this.shopkeeper = shopkeeper;
        this.uiType = uiType;
        this.player = player;
    }

    public Shopkeeper getShopkeeper() {
        return shopkeeper;
    }

    public UIType getUIType() {
        return uiType;
    }

    public Player getPlayer() {
        return player;
    }
}
