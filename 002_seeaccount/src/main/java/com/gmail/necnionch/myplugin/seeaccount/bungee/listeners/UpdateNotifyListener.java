/*
 * Tells players with the update-notify permission about a newer plugin version when they first
 * reach a server after logging in. onConnect marks a player who has no current server yet.
 * onConnected consumes that mark, so server switches stay silent, and onDisconnect drops marks
 * left by logins that never reached a server. The update checker's cached result is only read
 * here, and a per-UUID timestamp limits each player to one notice every twelve hours.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.listeners;

import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.bungee.utils.UpdateChecker;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class UpdateNotifyListener implements Listener {

    // Connect events of different players run on different network threads.
    private Set<ProxiedPlayer> joiningPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Last notice time in epoch milliseconds per player UUID; entries are kept after a disconnect,
     * so a relog inside the window does not repeat the notice.
     */
    private Map<UUID, Long> notifiedPlayers = new ConcurrentHashMap<>();

    @EventHandler
    public void onConnect(ServerConnectEvent event) {
        if (event.getPlayer().getServer() != null) {
            this.joiningPlayers.remove(event.getPlayer());
        } else {
            this.joiningPlayers.add(event.getPlayer());
        }
    }

    @EventHandler
    public void onConnected(ServerConnectedEvent event) {
        // remove returns true only for a marked player, so this one call both tests and clears the
        // first-join mark.
        if (!this.joiningPlayers.remove(event.getPlayer()))
            return;

        ProxiedPlayer p = event.getPlayer();
        if (!p.hasPermission(SeeAccount.NOTIFY_UPDATE))
            return;

        UpdateChecker.Result result = SeeAccount.getUpdateChecker().getLastResult();
        if (!(result instanceof UpdateChecker.Found))
            return;
        UpdateChecker.Found f = (UpdateChecker.Found) result;

        Long last = this.notifiedPlayers.get(p.getUniqueId());
        // 1000 * 60 * 60 * 12 is 43,200,000 ms, or twelve hours; a player notified at 08:00
        // becomes eligible again only after 20:00.
        if (last == null || System.currentTimeMillis() - last > 1000 * 60 * 60 * 12) {
            this.notifiedPlayers.put(p.getUniqueId(), System.currentTimeMillis());
            Utils.sendNotifyMessage("New version found: &7SeeAccount v" + f.getLatestVersion(), p);
            Utils.sendNotifyMessage(f.getUpdatePage(), p);
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        this.joiningPlayers.remove(event.getPlayer());
    }

}
