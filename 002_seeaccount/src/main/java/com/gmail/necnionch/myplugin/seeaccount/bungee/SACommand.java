/*
 * Implements the proxy's root command and its six subcommands: account lookup, UUID lookup,
 * notification toggle, config reload, debug toggle and a protocol-version list refresh. The lookup
 * and getuuid handlers both turn the argument into a UUID off the calling thread. They try, in
 * order, a UUID parse, an online player, the database by name, then the Mojang service; lookup
 * alone also tries the database by address. Lookup then starts several parallel tasks that fill
 * one shared LookupCommandResponse. The task whose completion makes isDone return true hands it to
 * responseLookupCommand, which builds and sends the chat reply through the scheduler. A root call
 * with one argument and no subcommand is treated as a lookup shortcut for online players.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee;

import com.gmail.necnionch.myplugin.seeaccount.bungee.command.Command;
import com.gmail.necnionch.myplugin.seeaccount.bungee.command.ParentCommand;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans.BanEntry;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans.LookupResponse;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mojang.UserNameResponse;
import com.gmail.necnionch.myplugin.seeaccount.bungee.utils.UpdateChecker;
import com.gmail.necnionch.myplugin.seeaccount.bungee.utils.VersionNameCache;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;
import com.maxmind.geoip2.model.CountryResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Subcommand handlers return false only when the input does not match their usage. They return
 * true otherwise, including when checkPlugin has already reported that the plugin is unavailable.
 */
public class SACommand extends ParentCommand {
    /**
     * Plugin instance, read for config, database, the Mojang, MCBans and geo services, user
     * settings and the availablePlugin flag.
     */
    private SeeAccount main;

    public SACommand(SeeAccount main, String name, String permission, String... aliases) {
        super(name, permission, aliases);
        this.main = main;

        // Each subcommand has its own permission node, and the usage string given here is what the
        // per-command onUsageMessage prints. Reload and updateversions pass none, so they print an
        // empty usage tail.
        addCommand(new Command.Builder("lookup", this::execLookup, "(player/uuid)").setPermission("seeaccount.command.lookup").setTabCompleter(this::tabPlayers).build());
        addCommand(new Command.Builder("getuuid", this::execLookupUuid, "(player)").setPermission("seeaccount.command.getuuid").setTabCompleter(this::tabPlayers).build());
        addCommand(new Command.Builder("togglenotify", this::execNotify, "[true/false]").setPermission("seeaccount.command.togglenotify").setTabCompleter(this::tabTrueOrFalse).build());
        addCommand(new Command.Builder("reload", this::execReloadConfig).setPermission("seeaccount.command.reload").build());
        addCommand(new Command.Builder("debug", this::execDebug, "<true/false>").setPermission("seeaccount.command.debug").setTabCompleter(this::tabTrueOrFalse).build());
        addCommand(new Command.Builder("updateversions", this::execUpdateVersions).setPermission("seeaccount.command.updateversions").build());
    }


    /**
     * Needs exactly one argument, which may be a name, a UUID or, for lookup only, an address
     * string. All further work is handed to processLookupCommand, which returns at once.
     */
    private boolean execLookup(CommandSender sender, Command command, String[] args) {
        if (!checkPlugin(sender))
            return true;

        if (args.length != 1)
            return false;

        processLookupCommand(sender, args[0]);
        return true;
    }

    /**
     * Same argument rules as lookup, but resolution ends after the Mojang step and no database
     * details are gathered.
     */
    private boolean execLookupUuid(CommandSender sender, Command command, String[] args) {
        if (!checkPlugin(sender))
            return true;

        if (args.length != 1)
            return false;

        processLookupUuidCommand(sender, args[0]);
        return true;
    }

    private boolean execDebug(CommandSender sender, Command command, String[] args) {
        if (!checkPlugin(sender))
            return true;
        // Only a single case-insensitive "true" or "false" is accepted. Any other word or argument
        // count leaves debug as it is and returns false.
        if (args.length == 1) {
            Boolean debug = null;
            if (args[0].equalsIgnoreCase("true")) debug = true;
            else if (args[0].equalsIgnoreCase("false")) debug = false;
            if (debug != null) {
                main.getConfig().setDebug(debug);
                String message = (debug ? "&aEnabled" : "&cDisabled") + "&7 debug output to console.";
                sendMessage(sender, message);
                return true;
            }
        }
        return false;
    }

    private boolean execNotify(CommandSender sender, Command command, String[] args) {
        if (!checkPlugin(sender))
            return true;
        // Notification settings are stored per player, so a console sender is refused before any
        // argument is parsed.
        if (!(sender instanceof ProxiedPlayer)) {
            sendMessage(sender, "&cThis command cannot be run on the console!");
            return true;
        }

        boolean disabled;

        if (args.length >= 1) {
            // The argument is stored directly as the disable flag, so "true" stores disabled =
            // true and the reply reads "Disabled".
            if (args[0].equalsIgnoreCase("true")) disabled = true;
            else if (args[0].equalsIgnoreCase("false")) disabled = false;
            else return false;

        } else {
            // With no argument the stored flag is flipped. For example, a stored false becomes
            // true and the sender is told notifications are disabled.
            disabled = !main.userSettings.getDisableNotify(((ProxiedPlayer) sender));
        }

        main.userSettings.setDisableNotify(((ProxiedPlayer) sender), disabled);
        sendMessage(sender, (!disabled ? "&aEnabled" : "&cDisabled") + "&7 notification message.");
        return true;
    }

    private boolean execReloadConfig(CommandSender sender, Command command, String[] args) {
        // Reload has no checkPlugin guard, so it still runs while availablePlugin is false.
        if (main.reloadConfig()) {
            sendMessage(sender, "&7Configuration reloaded!");
        } else {
            sendMessage(sender, "&cFailed to load and initialize settings.");
        }
        return true;
    }

    private boolean execUpdateVersions(CommandSender sender, Command command, String[] args) {
        // The fetch reports through a callback, so the handler returns true before any reply. A
        // Success with more than zero versions reports an update, a Success with zero reports
        // nothing new, and any other result type reports an error.
        SeeAccount.getProtocolVersionName().fetch((result) -> {
            if (result instanceof VersionNameCache.Success) {
                if (((VersionNameCache.Success) result).getVersions() > 0) {
                    Utils.sendMessage("The version list has been updated.", sender);
                } else {
                    Utils.sendMessage("There was no new version.", sender);
                }
            } else {
                Utils.sendMessage("&cCould not fetch or an internal error occurred.", sender);
            }
        });
        return true;
    }


    private void tabPlayers(List<String> suggestions, ProxiedPlayer player, Command command, String[] args) {
        // Suggestions are only added for the first argument position. They hold every online
        // player name, with no filtering by what has been typed.
        if (args.length == 1) {
            suggestions.addAll(ProxyServer.getInstance().getPlayers().stream().map(CommandSender::getName).collect(Collectors.toList()));
        }
    }

    private void tabTrueOrFalse(List<String> suggestions, ProxiedPlayer player, Command command, String[] args) {
        if (args.length == 1) {
            suggestions.add("true");
            suggestions.add("false");
        }
    }








    @Override
    public void onUsageMessage(Command command, CommandSender sender, String[] args) {
        // Objects.toString with "" keeps a subcommand built without a usage string from printing
        // "null" after its name.
        sendMessage(sender, "&cUsage: /" + getName() + " " + command.getName() + " " + Objects.toString(command.getOneLineUsage(), ""));
    }

    @Override
    public void onUsageMessage(CommandSender sender, String[] args) {

        // Shortcut for "/<root> <name>". It only applies to a single argument and a sender holding
        // the lookup permission, and it does not go through checkPlugin here.
        if (args.length == 1 && sender.hasPermission(getCommand("lookup").getPermission())) {
            ProxiedPlayer player = ProxyServer.getInstance().getPlayer(args[0]);
            if (player != null) {
                // The online player's own name is passed on, so the lookup runs on the canonical
                // spelling rather than on the typed text.
                executeSubCommand(getCommand("lookup"), sender, new String[]{player.getName()});
            } else {
                // The offline hint hard-codes "/sacc" in its text and click suggestion, while the
                // usage lines below use getName().
                ComponentBuilder builder = new ComponentBuilder("")
                        .append(TextComponent.fromLegacyText(main.config.getPrefix()))
                        .append("Player is not online. ").color(ChatColor.RED)
                        .append("Type \"").color(ChatColor.GRAY)
                        .append("/sacc lookup (player)").underlined(true)
                        .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sacc lookup " + args[0]))
                        .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(
                                "Click to complete command!"
                        ).color(ChatColor.GRAY).bold(true).create()))
                        .append("\" for lookup.").reset().color(ChatColor.GRAY);
                sender.sendMessage(builder.create());
            }
            return;

        }

        // Senders allowed no subcommand at all get the permission message instead of a usage line.
        if (!checkCommandsPermission(sender)) {
            onPermissionMessage(null, sender, args);
            return;
        }

        // Only subcommands the sender may run are listed. For example, a sender allowed just
        // lookup and getuuid sees "<lookup/getuuid>", and if none pass, the usage ends after the
        // root name.
        String subCommandsText = getSubCommands().values().stream()
                .filter(c -> (c == null || sender.hasPermission(c.getPermission())))
                .map(Command::getName)
                .collect(Collectors.joining("/"));
        if (!subCommandsText.isEmpty()) subCommandsText = "<" + subCommandsText + ">";

        sendMessage(sender, "&cUsage: /" + getName() + " " + subCommandsText);

        // The last stored update-check result is read, not a fresh check, and a notice is added
        // only when it is a Found.
        UpdateChecker.Result result = SeeAccount.getUpdateChecker().getLastResult();
        if (result instanceof UpdateChecker.Found) {
            UpdateChecker.Found f = ((UpdateChecker.Found) result);
            sendMessage(sender, "New version found: &7SeeAccount v" + f.getLatestVersion());
            sendMessage(sender, f.getUpdatePage());
        }
    }

    @Override
    public void onPermissionMessage(Command command, CommandSender sender, String[] args) {
        sendMessage(sender, "&cYou do not have permission to execute this command!");
    }

    @Override
    public void onTabComplete(List<String> suggestions, ProxiedPlayer player, Command command, String[] args) {
        // Root-level completion mirrors onUsageMessage: online names are offered only to holders
        // of the lookup permission.
        if (player.hasPermission(getCommand("lookup").getPermission())) {
            suggestions.addAll(ProxyServer.getInstance().getPlayers().stream().map(CommandSender::getName).collect(Collectors.toList()));
        }
    }


    //  Common Methods

    private void sendMessage(CommandSender s, String m) {
        // Only the message text has its & codes translated. The prefix is prepended as stored,
        // then the joined legacy string is split into components.
        s.sendMessage(TextComponent.fromLegacyText(
                main.getConfig().getPrefix() + ChatColor.translateAlternateColorCodes('&', m)
        ));
    }

    /**
     * Sends the failure notice as a side effect and returns the flag, so callers only need to
     * return when it is false.
     */
    private boolean checkPlugin(CommandSender sender) {
        if (!main.availablePlugin)
            sendMessage(sender, "&cPlugin is disabled. (Failed to initialize)");
        return main.availablePlugin;
    }



    /**
     * Shared result holder for one lookup. Each part has a value field and a complete flag. A part
     * may be complete with a null value, and the reply then shows N/A or leaves that section out.
     */
    private static class LookupCommandResponse {
        private String playerName = null;
        private UUID playerUUID = null;
        private boolean fail = false;
        private Exception failReason = null;

        /**
         * Stays null when no MCBans API key is set, and the reply then has no MCBans section at
         * all.
         */
        private LookupResponse mcbLookup = null;
        private boolean completeMcbLookup = false;
        private InetAddress lastAddress = null;
        private boolean completeLastAddress = false;
        private Long lastLogin = null;
        private boolean completeLastLogin = false;
        private Integer lastProtocol = null;
        private boolean completeLastProtocol = false;
        private List<PlayerAccount> alternateAccounts = null;
        private boolean completeAlternateAccounts = false;
        private boolean completePlayerName = false;
        /**
         * Set inside isDone so that later completions cannot send a second reply.
         */
        private boolean sent = false;

        /**
         * A fail without a reason means "not found". A fail with a reason reports an exception,
         * see responseLookupCommand.
         */
        static LookupCommandResponse fail() {
            LookupCommandResponse r = new LookupCommandResponse();
            r.fail = true;
            return r;
        }

        static LookupCommandResponse fail(Exception e) {
            LookupCommandResponse r = new LookupCommandResponse();
            r.fail = true;
            r.failReason = e;
            return r;
        }

        /**
         * The reply waits for every part, a name fetched from Mojang included. Parts complete on
         * different threads, so only the first call that sees them all gets true and the reply is
         * sent once.
         */
        public synchronized boolean isDone() {
            if (sent || !(completeMcbLookup && completeLastAddress && completeLastLogin && completeLastProtocol && completeAlternateAccounts && completePlayerName))
                return false;
            return sent = true;
        }
    }

    /**
     * One alternate-account entry: the first name-history entry of another UUID, plus the address
     * it shares with the looked-up player.
     */
    private static class PlayerAccount {
        private String playerName;
        private InetAddress address;
        private UUID uuid;

        PlayerAccount(String name, InetAddress address, UUID uuid) {
            playerName = name;
            this.address = address;
            this.uuid = uuid;
        }
    }


    /**
     * The whole lookup runs off the calling thread because the database and Mojang calls below
     * block.
     */
    private void processLookupCommand(CommandSender sender, String argument) {
        // Each step below runs only while uuid is still null, so the first source that finds one
        // wins and later sources are not queried.
        ProxyServer.getInstance().getScheduler().runAsync(main, () -> {
            UUID uuid = null;
            String playerName = null;

            try {
                // An argument that is not a UUID makes parseUUID throw, and the exception is
                // ignored so the name-based steps get their turn.
                uuid = Utils.parseUUID(argument);
            } catch (IllegalArgumentException ignored) {
            }

            if (uuid == null) {
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(argument);
                if (player != null) {
                    uuid = player.getUniqueId();
                    playerName = player.getName();
                }
            }

            if (uuid == null) { // find uuid
                UUID[] uuids;

                SeeAccount.d("Searching for UUID matching name \"" + argument + "\"...");
                // Only the first database match is used, and playerName keeps the argument as
                // typed rather than a stored spelling.
                uuids = main.database.getUUIDsByName(argument);
                if (uuids != null && uuids.length >= 1) {
                    uuid = uuids[0];
                    playerName = argument;
                    SeeAccount.d("-> Found in database: " + uuid.toString());
                }
            }

            if (uuid == null) {
                UserNameResponse res;

                try {
                    res = main.mojangService.requestUUIDByNameBlocking(argument);
                } catch (IOException e) {
                    // A Mojang I/O error ends the lookup here, so the address search below is not
                    // tried.
                    SeeAccount.d("Fail: " + e.getLocalizedMessage());
                    responseLookupCommand(sender, LookupCommandResponse.fail(e));
                    return;
                }

                // res.getName() below is only reached when res was non-null, since uuid is
                // otherwise still null.
                if (res != null)
                    uuid = res.getUUID();

                if (uuid != null) {
                    playerName = res.getName();
                    SeeAccount.d("-> Found in Mojang API: " + uuid.toString());
                }
            }

            if (uuid == null) {
                // The argument is tried as an address string, and the last UUID of the returned
                // array is chosen. The player name stays null here, so it is filled from name
                // history or Mojang below.
                UUID[] tmpUUIDs = main.database.getUUIDsByAddress(argument);
                if (tmpUUIDs != null && tmpUUIDs.length != 0) {
                    uuid = tmpUUIDs[tmpUUIDs.length - 1];
                    SeeAccount.d("-> Found as address: " + uuid.toString());
                }
            }

            if (uuid == null) { // uuid not found
                SeeAccount.d("NOT FOUND!");
                responseLookupCommand(sender, LookupCommandResponse.fail());
                return;
            }

            if (playerName == null) {
                // The first name-history entry is taken as the name shown in the reply.
                String[] nameHistory = main.database.getNameHistory(uuid);
                if (nameHistory != null && nameHistory.length > 0)
                    playerName = nameHistory[0];
            }


            LookupCommandResponse response = new LookupCommandResponse();
            response.playerUUID = uuid;
            response.playerName = playerName;
            // A name already known marks this part complete. Otherwise the Mojang task at the end
            // of this method has to fill it before isDone can return true.
            response.completePlayerName = playerName != null;
            // Without an MCBans API key no request is made, so the part is complete before any
            // other task can finish; otherwise isDone could never become true.
            response.completeMcbLookup = main.config.getMcbansApiKey() == null;

            // Effectively-final copy of uuid so that the lambdas below can capture it.
            final UUID lookupUuid = uuid;

            // The error argument is not read. The part is marked complete whatever the query
            // returned, so a null protocol becomes N/A instead of holding up the reply.
            main.runAsync(() -> main.database.getLastProtocol(lookupUuid), (protocol, ex) -> {
                response.lastProtocol = protocol;
                response.completeLastProtocol = true;
                SeeAccount.d("Receive response: lastProtocol " + (protocol != null ? protocol : "null"));

                if (response.isDone())
                    responseLookupCommand(sender, response);
            });

            // Alternate accounts are found by querying every address in the player's history and
            // collecting the other UUIDs seen there. A UUID met at two addresses is listed twice,
            // once with each address. UUIDs without name history are skipped.
            ProxyServer.getInstance().getScheduler().runAsync(main, () -> {
                InetAddress[] ipHistory = main.database.getIpHistory(lookupUuid);
                List<PlayerAccount> accounts = new ArrayList<>();
                if (ipHistory != null) {
                    if (ipHistory.length != 0) {
                        // Set before the task below is scheduled, which marks it complete.
                        response.lastAddress = ipHistory[0];
                        SeeAccount.d("Receive response: lastIpAddress " + ipHistory[0].getHostAddress());
                    }

                    for (InetAddress address : ipHistory) {
                        UUID[] addressUuids = main.database.getUUIDsByAddress(address);
                        if (addressUuids == null)
                            continue;

                        for (UUID accountUuid : addressUuids) {
                            if (!lookupUuid.equals(accountUuid)) {
                                String[] accountNames = main.database.getNameHistory(accountUuid);
                                if (accountNames != null && accountNames.length != 0) {
                                    accounts.add(new PlayerAccount(accountNames[0], address, accountUuid));
                                    SeeAccount.d("Receive response: alternate name=" + accountNames[0] + ", uuid=" + accountUuid.toString() + ", address=" + address.getHostAddress());
                                }
                            }
                        }
                    }

                }

                // Both the address part and the alternate-account part are completed together in
                // one scheduled task. When ipHistory is null, the list stays empty and lastAddress
                // stays null.
                ProxyServer.getInstance().getScheduler().schedule(main, () -> {
                    response.alternateAccounts = accounts;
                    response.completeAlternateAccounts = true;
                    response.completeLastAddress = true;

                    if (response.isDone())
                        responseLookupCommand(sender, response);
                }, 0, TimeUnit.MILLISECONDS);

            });


            // As with the protocol task, the part completes even when time comes back null.
            main.runAsync(() -> main.database.getLastLogin(lookupUuid), (time, ex) -> {
                response.lastLogin = time;
                response.completeLastLogin = true;
                SeeAccount.d("Receive response: lastLogin " + (time != null ? time : "null"));

                if (response.isDone())
                    responseLookupCommand(sender, response);
            });


            // Decided once, above, so a reload in between cannot leave the part open with no
            // request.
            if (!response.completeMcbLookup) {
                // The MCBans request is started from a task handed to main.runSync. Its own result
                // callback is empty, and the reply is driven only by the request's callback.
                main.runSync(() -> {
                    UUID adminUUID = null;
                    // A console sender is sent to MCBans with a null admin UUID and the name
                    // "Console".
                    String adminName = "Console";
                    if (sender instanceof ProxiedPlayer) {
                        adminUUID = ((ProxiedPlayer) sender).getUniqueId();
                        adminName = sender.getName();
                    }

                    main.mcBansService.request(LookupResponse.makeRequest(lookupUuid, null, adminUUID, adminName), (mcbResponse) -> {
                        response.mcbLookup = mcbResponse;
                        response.completeMcbLookup = true;
                        SeeAccount.d("Receive response: MCBans status");

                        if (response.isDone())
                            responseLookupCommand(sender, response);
                    });
                    return null;

                }, (r, e) -> {});
            }


            if (playerName == null) {
                // Runs only when the online player, database name, Mojang and name-history steps
                // all left the name unknown. A null result still completes the part, and the reply
                // then shows N/A.
                main.runAsync(() -> main.mojangService.getNameByUUID(lookupUuid), (name, ex) -> {
                    response.playerName = name;
                    response.completePlayerName = true;
                    SeeAccount.d("Receive response: playerName " + (name != null ? name : "null"));

                    if (response.isDone())
                        responseLookupCommand(sender, response);
                });
            }




        });
    }

    private void responseLookupCommand(CommandSender s, LookupCommandResponse res) {
        // Runs on the scheduler with no delay. A fail without a reason reports "not found", and a
        // fail with a reason reports an exception.
        ProxyServer.getInstance().getScheduler().schedule(main, () -> {
            if (res.fail) {
                if (res.failReason != null) {
                    sendMessage(s, "&cAn exception occurred while getting the player UUID.");
                } else {
                    sendMessage(s, "&cPlayer was not found!");
                }
                return;
            }

            try {

                // Built once and appended wherever needed: a struck-through dark line between
                // sections and an italic N/A for missing values.
                BaseComponent[] separator = (new ComponentBuilder("-------------------------------------------")
                        .reset().color(ChatColor.DARK_GRAY).strikethrough(true)
                ).create();

                BaseComponent[] noAvailable = (new ComponentBuilder("N/A")
                        .reset().color(ChatColor.GRAY).italic(true)).create();

                ComponentBuilder builder = new ComponentBuilder("").appendLegacy(main.config.getPrefix())
                        .append("Player ").color(ChatColor.GRAY);


                if (res.playerName != null) {
                    builder.append(res.playerName).color(ChatColor.GOLD);
                } else {
                    builder.append(noAvailable);
                }
                builder
                        .append("\nUUID: ").reset().color(ChatColor.GRAY)
                        .append(res.playerUUID.toString()).color(ChatColor.WHITE);
                // The click and hover are attached to the current component, which is the UUID
                // text just appended.
                applyClickableUUID(builder, res.playerUUID);

                builder.append("\n").reset()
                        .append(separator)
                        .append("\n").append("Last Client: ").reset().color(ChatColor.LIGHT_PURPLE);


                if (res.lastProtocol != null) {
                    // A protocol number with no known name prints "????" and still shows the raw
                    // number. For example, protocol 123 with no name gives "???? (protocol 123)".
                    String version = SeeAccount.getProtocolVersionName().getName(res.lastProtocol);
                    if (version != null) {
                        builder.append(version).color(ChatColor.YELLOW);
                    } else {
                        builder.append("????").color(ChatColor.GRAY).italic(true);
                    }
                    builder.append(" ").append(brackets(ChatColor.WHITE, ChatColor.GRAY, "protocol " + res.lastProtocol));

                } else {
                    builder.append(noAvailable);
                }

                builder
                        .append("\n").append("Last Known IP: ").reset().color(ChatColor.LIGHT_PURPLE);

                if (res.lastAddress != null) {
                    builder.append(res.lastAddress.getHostAddress() + " ").color(ChatColor.YELLOW);

                    // The country is only added when the geo database returns a response, as
                    // "(code/name)" through brackets.
                    CountryResponse countryRes = main.geoDatabase.getCountry(res.lastAddress);
                    if (countryRes != null) {
                        String countryCode = countryRes.getCountry().getIsoCode();
                        String countryName = countryRes.getCountry().getName();
                        builder.append(" ").append(brackets(ChatColor.WHITE, ChatColor.GRAY, countryCode, countryName));
                    }

                } else {
                    builder.append(noAvailable);
                }


                builder
                        .append("\n").reset().append("Last Login: ").color(ChatColor.LIGHT_PURPLE);

                if (res.lastLogin != null) {
                    // The same timestamp is shown twice: as Utils.timeName text and, in brackets,
                    // as Utils.dateFormat output.
                    String timeName = Utils.timeName(res.lastLogin);

                    builder.append(timeName).color(ChatColor.YELLOW)
                            .append(" ").append(brackets(ChatColor.WHITE, ChatColor.GRAY, Utils.dateFormat(res.lastLogin)));
                } else {
                    builder.append(noAvailable);
                }


                builder.append("\n").reset().append(separator);


                if (res.mcbLookup != null) {
                    String errorMessage = res.mcbLookup.getErrorMessage();
                    builder.append("\n").reset();
                    if (errorMessage == null) {

                        // With no configured threshold, 5 is used, and a reputation at or below it
                        // is shown in red. For example, 5.0 against the default warns and 6.5 does
                        // not.
                        Float minRep = main.config.getMcbansNotifyBadReputationValue();
                        if (minRep == null) minRep = 5F;
                        double reputation = res.mcbLookup.getReputation();
                        boolean mcbWarn = minRep >= reputation;

                        String playerProfileLink = "https://www.mcbans.com/player/" + res.playerUUID.toString().replace("-", "") + "/";

                        // This empty component carries the profile link, and the appends after it
                        // keep the current formatting. The reputation text therefore shares the
                        // click and hover until the reset that follows.
                        builder
                                .append("").event(new ClickEvent(ClickEvent.Action.OPEN_URL, playerProfileLink))
                                .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(playerProfileLink).color(ChatColor.GRAY).create()));

                        if (mcbWarn) {
                            builder.append("MCBans Reputation: " + reputation + " / 10.0 ").color(ChatColor.RED);
                        } else {
                            builder.append("MCBans Reputation: ").color(ChatColor.LIGHT_PURPLE)
                                    .append(reputation + " / 10.0 ").color(ChatColor.YELLOW);
                        }

                        builder.append("").reset();


                        // The array is copied into a new list, so the reverse below does not
                        // reorder the array held by the MCBans response.
                        List<BanEntry> banEntries = new ArrayList<>(Arrays.asList(res.mcbLookup.getBans()));
                        int totalBans = res.mcbLookup.getBanTotal();

                        // The header has three cases. More than three entries gives "3/total", one
                        // to three entries gives just the total, and no entries with a positive
                        // total gives "Total N bans". For example, five entries and a total of 7
                        // give "(Latest bans: 3/7)".
                        if (totalBans > 0) {
                            if (banEntries.size() > 3) {
                                builder.append("(Latest bans: 3/" + totalBans + ")\n").color(ChatColor.DARK_RED);
                            } else {
                                if (banEntries.size() != 0) {
                                    builder.append("(Latest bans: " + totalBans + ")\n").color(ChatColor.DARK_RED);
                                } else {
                                    builder.append("(Total " + totalBans + " bans)\n").color(ChatColor.DARK_RED);
                                }
                            }

                            // After reversing, the three entries shown are the last three in the
                            // order getBans returned them.
                            Collections.reverse(banEntries);

                            for (int i=0; i < 3 && i < banEntries.size(); i++) {
                                BanEntry banEntry = banEntries.get(i);

                                builder.append("- (").reset().color(ChatColor.GRAY);
                                // LOCAL entries get two spaces after the bracket and GLOBAL one;
                                // any type other than LOCAL is labelled GLOBAL.
                                if (BanEntry.Type.LOCAL.equals(banEntry.getType())) {
                                    builder.append("LOCAL").color(ChatColor.GOLD).append(")  ").color(ChatColor.GRAY);
                                } else {
                                    builder.append("GLOBAL").color(ChatColor.RED).append(") ").color(ChatColor.GRAY);
                                }
                                builder.append("#" + banEntry.getId()).color(ChatColor.BLUE)
                                        .append(" | ").color(ChatColor.WHITE).append(banEntry.getServerAddress()).color(ChatColor.GRAY)
                                        .append(" | ").color(ChatColor.WHITE).append(banEntry.getReason()).color(ChatColor.YELLOW);

                                // A newline goes only between entries. The separator after the list
                                // brings its own leading newline.
                                if (i+1 < banEntries.size())
                                    builder.append("\n");
                            }

                        }


                    } else {
                        // When MCBans returns an error message, only that message is shown, with
                        // no reputation or bans.
                        builder.append("MCBans Reputation: ").color(ChatColor.WHITE)
                                .append("ERR: " + errorMessage).color(ChatColor.DARK_RED);
                    }


                    builder.append("\n").append(separator);
                }




                // alternateAccounts is never null here: the reply is only built once
                // completeAlternateAccounts is true, and the address task always assigns the list at
                // the same time.
                if (!res.alternateAccounts.isEmpty()) {
                    // Accounts are comma separated, and each name suggests a lookup by its UUID
                    // when clicked, so names that changed still resolve.
                    builder.append("\nAlternate Accounts found for:\n  ").reset().color(ChatColor.RED);

                    int c = 0;
                    for (PlayerAccount account : res.alternateAccounts) {
                        c++;
                        builder.append(new ComponentBuilder(account.playerName).color(ChatColor.YELLOW)
                                .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sacc lookup " + account.uuid.toString()))
                                .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("")
                                                .append("Click to lookup this account!").color(ChatColor.GRAY).bold(true)
                                                .append("\nUUID: ").reset().color(ChatColor.GRAY)
                                                .append(account.uuid.toString()).color(ChatColor.WHITE)
                                        .create()))
                                .append(brackets(ChatColor.WHITE, ChatColor.GRAY, account.address.getHostAddress()))
                                .create()
                        );

                        if (c < res.alternateAccounts.size())
                            builder.append(", ");
                    }

                    builder.append("\n").reset().append(separator);

                }






                // send message
                s.sendMessage(builder.create());

            } catch (Exception e) {
                // Any exception while building or sending the reply is printed to the console, and
                // the sender gets a generic error instead.
                e.printStackTrace();
                sendMessage(s, "&cAn error occurred while executing the command.");
            }

        }, 0, TimeUnit.MILLISECONDS);
    }


    /**
     * Same resolution steps as processLookupCommand up to the Mojang request. There is no address
     * fallback and no name-history step, and the reply is sent right away with no parallel tasks.
     */
    private void processLookupUuidCommand(CommandSender sender, String argument) {
        ProxyServer.getInstance().getScheduler().runAsync(main, () -> {
            UUID uuid = null;
            String playerName = null;

            try {
                uuid = Utils.parseUUID(argument);
            } catch (IllegalArgumentException ignored) {
            }

            if (uuid == null) {
                ProxiedPlayer player = ProxyServer.getInstance().getPlayer(argument);
                if (player != null) {
                    uuid = player.getUniqueId();
                    playerName = player.getName();
                }
            }

            if (uuid == null) { // find uuid
                UUID[] uuids;

                SeeAccount.d("Searching for UUID matching name \"" + argument + "\"...");
                uuids = main.database.getUUIDsByName(argument);
                if (uuids != null && uuids.length >= 1) {
                    uuid = uuids[0];
                    playerName = argument;
                    SeeAccount.d("-> Found in database: " + uuid.toString());
                }
            }

            if (uuid == null) {
                UserNameResponse res;

                try {
                    res = main.mojangService.requestUUIDByNameBlocking(argument);
                } catch (IOException e) {
                    SeeAccount.d("Fail: " + e.getLocalizedMessage());
                    responseLookupUuidCommand(sender, LookupCommandResponse.fail(e));
                    return;
                }

                if (res != null)
                    uuid = res.getUUID();

                if (uuid != null) {
                    // Reached only when res was non-null, because uuid can only be set here from
                    // res.getUUID().
                    playerName = res.getName();
                    SeeAccount.d("-> Found in Mojang API: " + uuid.toString());
                }
            }

            if (uuid == null) { // uuid not found
                SeeAccount.d("NOT FOUND!");
                responseLookupUuidCommand(sender, LookupCommandResponse.fail());
                return;
            }

            // No complete flags are set, because this reply is sent directly and never goes
            // through isDone.
            LookupCommandResponse response = new LookupCommandResponse();
            response.playerUUID = uuid;
            response.playerName = playerName;

            responseLookupUuidCommand(sender, response);
        });
    }

    private void responseLookupUuidCommand(CommandSender s, LookupCommandResponse res) {
        ProxyServer.getInstance().getScheduler().schedule(main, () -> {
            if (res.fail) {
                if (res.failReason != null) {
                    sendMessage(s, "&cAn exception occurred while getting the player UUID.");
                } else {
                    sendMessage(s, "&cPlayer was not found!");
                }
                return;
            }

            try {
                String playerName = res.playerName;
                // A UUID found by parsing, with no name from the other steps, is shown as
                // "Unknown".
                if (playerName == null) playerName = "Unknown";

                // send message
                ComponentBuilder builder = new ComponentBuilder("").appendLegacy(main.config.getPrefix())
                        .append("Player ").color(ChatColor.GRAY)
                        .append(playerName).color(ChatColor.GOLD)
                        .append("'s uuid: ").color(ChatColor.GRAY)
                        .append(res.playerUUID.toString()).color(ChatColor.WHITE);

                applyClickableUUID(builder, res.playerUUID);
                s.sendMessage(builder.create());

            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(s, "&cAn error occurred while executing the command.");
            }

        }, 0, TimeUnit.MILLISECONDS);
    }



    /**
     * Wraps values in brackets and separates them with slashes. The brackets and slashes take
     * bgColor and the values take color. For example, ("JP", "Japan") gives "(JP/Japan)", and no
     * values give "()".
     */
    public static BaseComponent[] brackets(ChatColor color, ChatColor bgColor, String ... t) {
        ComponentBuilder builder = new ComponentBuilder("").append("(").color(bgColor);

        int c = 0;
        for (String s : t) {
            c++;
            builder.append(s).color(color);

            if (t.length != c)
                builder.append("/").color(bgColor);
        }
        builder.append(")").color(bgColor);
        return builder.create();
    }

    /**
     * Looks up COPY_TO_CLIPBOARD by name. When the enum has no such constant, valueOf throws, and
     * the UUID is suggested into the chat box instead, with the shorter "Copy!" hover text.
     */
    private static void applyClickableUUID(ComponentBuilder builder, UUID uuid) {
        boolean copyToClipBoard = true;
        ClickEvent.Action clickAction;

        try {
            clickAction = ClickEvent.Action.valueOf("COPY_TO_CLIPBOARD");
        } catch (IllegalArgumentException e) {
            clickAction = ClickEvent.Action.SUGGEST_COMMAND;
            copyToClipBoard = false;
        }

        builder.event(new ClickEvent(clickAction, uuid.toString()));
        builder.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(
                copyToClipBoard ? "Copy to Clipboard!" : "Copy!"
        ).color(ChatColor.GRAY).bold(true).create()));
    }



}
