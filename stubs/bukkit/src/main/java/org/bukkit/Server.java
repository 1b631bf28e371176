package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** Stand-in for Bukkit's Server, with the members that the plug-ins call. */
public interface Server {
    PluginManager getPluginManager();
}
