/*
 * Stores each player's opt-out from notifications as a UUID string in the notify-disabled list of
 * settings.yml. A change is written to the in-memory config at once and saved to disk after the
 * delay set in the main config. Each new change replaces any save still pending.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee;

import com.gmail.necnionch.myplugin.seeaccount.common.BungeeConfigDriver;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class UserSettings extends BungeeConfigDriver {
    private Plugin plugin;
    private SAConfig mainConfig;
    private ScheduledTask saveTask = null;

    public UserSettings(Plugin plugin, SAConfig mainConfig) {
        super(plugin, "settings.yml", "settings.yml");
        this.plugin = plugin;
        this.mainConfig = mainConfig;
    }

    public void setDisableNotify(ProxiedPlayer player, boolean disable) {
        if (config == null)
            return;

        List<String> disabled = config.getStringList("notify-disabled");
        // Only a real change reaches the write and the save. Adding an entry that is already
        // present, or removing one that is absent, returns early.
        if (disable && !disabled.contains(player.getUniqueId().toString())) {
            disabled.add(player.getUniqueId().toString());
        } else if (!disable && disabled.contains(player.getUniqueId().toString())) {
            disabled.remove(player.getUniqueId().toString());
        } else {
            return;
        }

        config.set("notify-disabled", disabled);
        scheduleSave();
    }

    public boolean getDisableNotify(ProxiedPlayer player) {
        if (config == null)
            return false;

        List<String> disabled = config.getStringList("notify-disabled");
        return disabled.contains(player.getUniqueId().toString());
    }


    @Override
    public boolean save() {
        // Cancelling first means an explicit save takes the place of any pending delayed save.
        cancelSaveTask();
        return super.save();
    }

    private void scheduleSave() {
        cancelSaveTask();

        int saveDelay = mainConfig.getUpdateSaveDelay();
        // A delay of 0 saves at once on the calling thread. Otherwise the save waits that many
        // minutes after the latest change.
        if (saveDelay == 0)
            save();
        else
            saveTask = plugin.getProxy().getScheduler().schedule(plugin, this::save, saveDelay, TimeUnit.MINUTES);
    }

    public void cancelSaveTask() {
        if (saveTask != null)
            plugin.getProxy().getScheduler().cancel(saveTask);
    }

}
