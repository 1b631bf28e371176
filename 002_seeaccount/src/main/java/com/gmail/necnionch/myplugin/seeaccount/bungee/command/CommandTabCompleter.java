/*
 * Fills the given suggestion list for a player who is typing a command's arguments.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.command;

import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public interface CommandTabCompleter {

    void onTabComplete(List<String> suggestions, ProxiedPlayer player, Command command, String[] args);

}
