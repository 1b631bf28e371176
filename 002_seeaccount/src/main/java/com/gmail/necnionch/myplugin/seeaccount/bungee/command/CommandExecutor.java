/*
 * Runs a subcommand; returning false makes ParentCommand print its usage.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.command;

import net.md_5.bungee.api.CommandSender;

public interface CommandExecutor {

    boolean execute(CommandSender sender, Command command, String[] args);

}
