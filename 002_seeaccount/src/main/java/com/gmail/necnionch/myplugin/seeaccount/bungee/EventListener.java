/*
 * Tracks which players have already logged in, so that only a player's first server connection
 * after joining the proxy counts as a login, and then acts on that login. The ServerConnect
 * handler clears a player from the set on the initial connection and adds them on a server switch,
 * and the ServerConnected handler skips anyone already in the set. For a fresh login it stores the
 * address, name and protocol version off the event thread, may broadcast the player's GeoIP
 * country, and may ask MCBans for the player's record. When that record shows a low reputation, it
 * broadcasts a warning. Disconnect removes the player from the set.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee;

import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans.LookupResponse;
import com.maxmind.geoip2.model.CountryResponse;

import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EventListener implements Listener {

    private SeeAccount pl;
    /**
     * Seeded in the constructor with everyone already online, so players present when the listener
     * is created are not treated as fresh logins. Concurrent, since events of different players run
     * on different network threads.
     */
    private Set<UUID> joinedPlayers = ConcurrentHashMap.newKeySet();

    public EventListener(SeeAccount pl) {
        this.pl = pl;
        joinedPlayers.addAll(pl.getProxy().getPlayers().stream().map(ProxiedPlayer::getUniqueId).collect(Collectors.toSet()));
    }

    private Logger getLogger() {
        return pl.getLogger();
    }


    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        // A null current server means this is the first connection after joining the proxy, so the
        // player is cleared and the next ServerConnected counts as a login. Otherwise it is a
        // switch, and the player is marked as already joined.
        if (event.getPlayer().getServer() == null) {
            joinedPlayers.remove(event.getPlayer().getUniqueId());
        } else {
            joinedPlayers.add(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        ProxiedPlayer player = event.getPlayer();

        // The player is added before the availability check, so a login seen while the plugin is
        // unavailable is still marked and a later server switch does not replay it.
        if (joinedPlayers.contains(player.getUniqueId()))
            return;
        joinedPlayers.add(player.getUniqueId());

        if (!pl.availablePlugin)
            return;

        // The address is read here on the event thread. The history and protocol writes then run
        // on the scheduler's async pool, so they do not hold up the connection.
        InetAddress address = player.getAddress().getAddress();
        ProxyServer.getInstance().getScheduler().runAsync(pl, () -> {
            pl.database.putHistory(player.getUniqueId(), address, player.getName());
            pl.database.putLastProtocol(player.getUniqueId(), player.getPendingConnection().getVersion());
        });

        if (pl.config.isEnabledCountryNotify()) {
            CountryResponse country = pl.geoDatabase.getCountry(address);

            // Falls back to "--" when the GeoIP lookup returns no result.
            String countryId = "--";
            if (country != null)
                countryId = country.getCountry().getIsoCode();

            BaseComponent[] mCountry = TextComponent.fromLegacyText(pl.config.getNotifyPrefix() + "§7"+ player.getName() + " Login from " + countryId);
            pl.getProxy().getConsole().sendMessage(mCountry);

            pl.getProxy().getPlayers().forEach(p -> {
                if (p.hasPermission(SeeAccount.NOTIFY_COUNTRY_PERMISSION) && !pl.userSettings.getDisableNotify(p))
                    p.sendMessage(mCountry);
            });

        }

        Float rep = pl.config.getMcbansNotifyBadReputationValue();
        // The lookup runs only when a threshold is configured and the name holds nothing but
        // letters, digits and underscores. Stripping every other character must leave the name
        // unchanged, so a name like "a.b" is skipped.
        if (rep != null && player.getName().replaceAll("[^a-zA-Z0-9_]", "").equals(player.getName())) {
            pl.mcBansService.request(LookupResponse.makeRequest(player.getUniqueId(), player.getName(), null, "Console"), res -> {
                if (res.getErrorMessage() != null) {
                    getLogger().warning("MCBans response error: " + res.getErrorMessage());
                    return;
                }

                int bCount = res.getBanTotal();
                double repCount = res.getReputation();
                // Notifies when the reputation is above -1 and at most the threshold. With a
                // threshold of 3.0, a reputation of 2.5 notifies, while 3.5 and -1 do not.
                if (-1 < repCount && repCount <= rep){
                    // send message
                    BaseComponent[] mMcbans = TextComponent.fromLegacyText(pl.config.getNotifyPrefix() + "§8(§7§lMCBans§8) " +
                            "§3" + player.getName() + " §7has §c" + bCount + " §oban(s) §7and §6" + repCount + " §oREP§7.");
                    pl.getProxy().getConsole().sendMessage(mMcbans);
                    pl.getProxy().getPlayers().forEach(p -> {
                        if (p.hasPermission(SeeAccount.NOTIFY_BAD_REPUTATION_PERMISSION) && !pl.userSettings.getDisableNotify(p))
                            p.sendMessage(mMcbans);
                    });
                }

            });
        }

    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        joinedPlayers.remove(event.getPlayer().getUniqueId());
    }

}
