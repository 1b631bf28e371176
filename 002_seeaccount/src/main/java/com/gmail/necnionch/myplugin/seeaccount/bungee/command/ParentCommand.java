/*
 * Dispatches "/name ..." to registered subcommands, choosing one by its first argument ignoring
 * case, checking its permission and then calling its executor. Subcommands live in a map with
 * lowercase keys, and this map drives execution, usage text and tab completion alike. Usage
 * messages list only the subcommands the sender is allowed to run. Tab completion works only after
 * registerTabCompleter has been called, because suggestions come from the nested listener reacting
 * to proxy tab-complete events.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class ParentCommand extends net.md_5.bungee.api.plugin.Command implements CommandTabCompleter {
    private String name;
    /**
     * A LinkedHashMap keeps registration order, which is the order used for names in usage text
     * and in suggestions.
     */
    private Map<String, Command> subCommands = new LinkedHashMap<>();
    private Command defaultCommand = null;


    public ParentCommand(String name, String permission, String... aliases) {
        super(name, permission, aliases);
        this.name = name;
    }

    public Map<String, Command> getSubCommands() {
        return subCommands;
    }

    public Command getDefaultCommand() {
        return defaultCommand;
    }

    public Command getCommand(String name) {
        return subCommands.get(name.toLowerCase(Locale.ENGLISH));
    }


    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments the default command runs with an empty array, or the generic usage
        // line is sent if there is no default.
        if (args.length == 0) {
            if (defaultCommand != null) {
                executeSubCommand(defaultCommand, sender, args);
            } else {
                onUsageMessage(sender, args);
            }
        } else {
            // For example, "/see IP Steve" gives args ["IP","Steve"], which looks up key "ip" and
            // passes ["Steve"] to that subcommand.
            if (subCommands.containsKey(args[0].toLowerCase(Locale.ENGLISH))) {
                executeSubCommand(subCommands.get(args[0].toLowerCase(Locale.ENGLISH)), sender, Arrays.copyOfRange(args, 1, args.length));
            } else {
                onUsageMessage(sender, args);
            }
        }
    }

    public void executeSubCommand(Command command, CommandSender sender, String[] args) {
        // A null permission skips the check entirely.
        if (command.getPermission() == null || sender.hasPermission(command.getPermission())) {
            if (!command.getExecutor().execute(sender, command, args)) {
                onUsageMessage(command, sender, args);
            }
        } else {
            onPermissionMessage(command, sender, args);
        }
    }

    /**
     * A second command with the same lowercase name replaces the first one.
     */
    public Command addCommand(Command command) {
        subCommands.put(command.getName().toLowerCase(Locale.ENGLISH), command);
        return command;
    }

    /**
     * The default is also registered as a normal entry, so it can still be called by name and
     * appears in usage lists.
     */
    public Command setDefaultCommand(Command command) {
        subCommands.put(command.getName().toLowerCase(Locale.ENGLISH), command);
        defaultCommand = command;
        return command;
    }

    /**
     * Returns true if the sender may run at least one subcommand, and false when there are none.
     */
    public boolean checkCommandsPermission(CommandSender sender) {
        for (Command command : subCommands.values()) {
            if (command.getPermission() == null || sender.hasPermission(command.getPermission()))
                return true;
        }
        return false;
    }


    public void onUsageMessage(Command command, CommandSender sender, String[] args) {
        // For example, name "see", subcommand "ip" and usage "&e<player>" give a red "Usage: /see
        // ip " followed by a yellow "<player>".
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /" + name + " " + command.getName() + " " + ChatColor.translateAlternateColorCodes('&', Objects.toString(command.getOneLineUsage(), ""))));
    }

    public void onUsageMessage(CommandSender sender, String[] args) {
        // This produces, for example, "<ip/name>". If the sender may run none, the text stays
        // empty and no brackets are added.
        String subCommandsText = subCommands.values().stream().filter(c -> c.getPermission() == null || sender.hasPermission(c.getPermission())).map(Command::getName).collect(Collectors.joining("/"));
        if (!subCommandsText.isEmpty()) {
            subCommandsText = "<" + subCommandsText + ">";
        }
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /" + name + " " + subCommandsText));
    }

    public void onPermissionMessage(Command command, CommandSender sender, String[] args) {
        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "You do not have permission to execute this command!"));

    }

    /**
     * This does nothing by default. The listener calls it with the subcommand-name list before
     * filtering, so a subclass can change that list.
     */
    @Override
    public void onTabComplete(List<String> suggestions, ProxiedPlayer player, Command command, String[] args) {

    }



    public static class TabCompleterListener implements Listener {
        private ParentCommand parent;

        public TabCompleterListener(ParentCommand parent) {
            this.parent = parent;
        }

        @EventHandler
        public void onTabComplete(TabCompleteEvent event) {
            if (event.isCancelled()) return;
            if (!(event.getSender() instanceof ProxiedPlayer)) return;

            ProxiedPlayer player = (ProxiedPlayer) event.getSender();
            String tmp = event.getCursor();

            // The cursor holds the whole typed text, and only text beginning with a slash is
            // treated as a command.
            if (!tmp.startsWith("/")) return;
            tmp = tmp.substring(1);

            // split drops trailing empty strings, so a trailing space adds an empty word and
            // completion then targets a new argument. For example, "/see ip " becomes
            // ["see","ip",""].
            List<String> cursor = new ArrayList<>(Arrays.asList(tmp.split(" ")));
            if (tmp.endsWith(" ")) cursor.add("");
            if (cursor.isEmpty()) return;

            List<String> sources = new ArrayList<>(Arrays.asList(parent.getAliases()));
            sources.add(parent.getName());
            // The first word must equal the command name or one of its aliases, ignoring case.
            if (!parent.checkEquals(cursor.get(0), sources.toArray(new String[0]))) return;

            // A single word means the label itself is still being typed.
            if (cursor.size() <= 1) return;

            List<String> completed;
            // Two words mean the second one is a partly typed subcommand name.
            if (cursor.size() == 2) {
                // completing the sub command name itself
                completed = parent.subCommands.values().stream().filter(c -> c.getPermission() == null || player.hasPermission(c.getPermission())).map(Command::getName).collect(Collectors.toList());
                parent.onTabComplete(completed, player, null, new String[0]);
                cursor.remove(0);

            } else {
                completed = null;
                // Lookup is lowercased to match the map keys, and an unknown name gives no
                // suggestions.
                Command subCommand = parent.subCommands.get(cursor.get(1).toLowerCase(Locale.ENGLISH));

                if (subCommand == null) return;
                if (subCommand.getPermission() == null || player.hasPermission(subCommand.getPermission())) {
                    // drop the command label and sub command name, leaving only its arguments
                    cursor.remove(0);
                    cursor.remove(0);

                    CommandTabCompleter tabCompleter = subCommand.getTabCompleter();
                    if (tabCompleter != null) {
                        completed = new ArrayList<>();
                        subCommand.getTabCompleter().onTabComplete(completed, player, subCommand, cursor.toArray(new String[0]));
                    }
                }

                // Missing permission or a missing tab completer leaves this null, so nothing is
                // suggested.
                if (completed == null) {
                    return;
                }

            }

            // Case-insensitive prefix match against the word being typed, the last one in cursor.
            List<String> matches = completed.stream()
                    .filter(e -> e.toLowerCase(Locale.ENGLISH).startsWith(cursor.get(cursor.size() - 1).toLowerCase(Locale.ENGLISH)))
                    .collect(Collectors.toList());

            // Matches are appended, so entries already added to the event stay in place.
            event.getSuggestions().addAll(matches);

        }
    }


    /**
     * Creates a listener bound to this command and registers it with the plugin manager under the
     * given plugin.
     */
    public TabCompleterListener registerTabCompleter(Plugin plugin) {
        TabCompleterListener tabCompleterListener = new TabCompleterListener(this);
        plugin.getProxy().getPluginManager().registerListener(plugin, tabCompleterListener);
        return tabCompleterListener;
    }


    /**
     * Returns true if any source equals the target ignoring case, and false when there are no
     * sources.
     */
    private boolean checkEquals(String target, String... sources) {
        for (String source : sources) {
            if (target.equalsIgnoreCase(source)) {
                return true;
            }
        }
        return false;
    }



}
