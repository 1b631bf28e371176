package standin.bungeecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy, which no registry here serves. It loads the plug-in jars of a
 * plugins folder through the real PluginManager and runs their scheduler, commands and events;
 * players can't connect, so console lines stand in for them (see HELP). It is no proxy: nothing
 * listens on the network.
 */
public final class BungeeStandIn extends ProxyServer {
    public static final String HELP = String.join("\n",
            "Host lines (anything else is run as a console command, e.g. 'sacc lookup Alice'):",
            "  join <name> <uuid|-> <ip> <protocol> [permission,...]   a player connects to server 'lobby'",
            "  switch <name> <server>                                  the player moves to another server",
            "  quit <name>                                             the player leaves",
            "  as <name> <command line>                                the player runs a command",
            "  tab <name> <typed line>                                 the player presses tab, e.g. tab Alice /sacc lo",
            "  stop                                                    disables the plug-ins and exits");

    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInSender console = new StandInSender();
    private final Map<String, StandInSender> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    private final PluginManager pluginManager;
    private final ProxyConfig config;

    /** Becomes the proxy of this JVM (ProxyServer.setInstance), so make one per JVM. */
    public BungeeStandIn(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                console.receive("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxyConfig.class},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "getPlayerLimit":
                            // Only these two ProxyConfig members answer; every other one throws,
                            // where BungeeCord reads its config.yml.
                            return -1;
                        case "isLogCommands":
                            return false;
                        default:
                            throw new UnsupportedOperationException("stand-in ProxyConfig." + method.getName());
                    }
                });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Loads and enables the plug-ins, after turning bStats off unless its config already exists. */
    public void start() throws IOException {
        File bStats = new File(pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.write(bStats.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    // ---- host lines: what players would do

    public ProxiedPlayer join(String name, UUID uuid, String ip, int protocol, String... permissions) {
        if (uuid == null)
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The port is always 25565 here, unlike the source port of a real connection's address.
        StandInSender player = new StandInSender(name, uuid, new InetSocketAddress(ip, 25565), protocol,
                new HashSet<>(Arrays.asList(permissions)));
        players.put(name.toLowerCase(Locale.ROOT), player);
        // BungeeCord fires PreLoginEvent, LoginEvent and PostLoginEvent before this; they are
        // skipped here.
        connect(player, "lobby", ServerConnectEvent.Reason.JOIN_PROXY);
        return player.player();
    }

    public void switchServer(String name, String server) {
        connect(online(name), server, ServerConnectEvent.Reason.COMMAND);
    }

    /** As on the proxy: the player's server changes after ServerConnectedEvent. */
    private void connect(StandInSender player, String server, ServerConnectEvent.Reason reason) {
        ServerInfo target = getServers().computeIfAbsent(server, StandInSender::serverInfo);
        // Cancelling the event or setting another target has no effect here, unlike on BungeeCord.
        pluginManager.callEvent(new ServerConnectEvent(player.player(), target, reason));
        pluginManager.callEvent(new ServerConnectedEvent(player.player(), StandInSender.connection(target)));
        // BungeeCord then fires ServerSwitchEvent, which never comes here.
        player.server = target;
    }

    public void quit(String name) {
        StandInSender player = online(name);
        pluginManager.callEvent(new PlayerDisconnectEvent(player.player()));
        players.remove(name.toLowerCase(Locale.ROOT));
    }

    public void runAs(String name, String commandLine) {
        dispatch(online(name), commandLine);
    }

    public void console(String commandLine) {
        dispatch(console, commandLine);
    }

    private void dispatch(StandInSender sender, String commandLine) {
        if (commandLine.startsWith("/"))
            commandLine = commandLine.substring(1);
        // Player commands skip ChatEvent here, and an unknown one is not passed on to the backend
        // server as BungeeCord does.
        if (!pluginManager.dispatchCommand(sender.sender, commandLine))
            sender.receive("Unknown command: " + commandLine);
    }

    public List<String> tabComplete(String name, String typed) {
        StandInSender player = online(name);
        TabCompleteEvent event = new TabCompleteEvent(player.player(),
                player.server == null ? null : StandInSender.connection(player.server), typed, new ArrayList<>());
        pluginManager.callEvent(event);
        player.receive("tab " + typed + " -> " + event.getSuggestions());
        return event.getSuggestions();
    }

    /** What a player (or "CONSOLE") was sent so far, with colour codes; the console's log lines too. */
    public Collection<String> received(String name) {
        StandInSender sender = name.equalsIgnoreCase(console.name) ? console : players.get(name.toLowerCase(Locale.ROOT));
        return sender == null ? Collections.emptyList() : sender.received();
    }

    private StandInSender online(String name) {
        StandInSender player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null)
            throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    /** Runs one host line; false for "stop". */
    public boolean runLine(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "":
                return true;
            case "help":
                System.out.println(HELP);
                return true;
            case "stop":
                return false;
            case "join":
                join(words[1], words[2].equals("-") ? null : UUID.fromString(words[2]), words[3], Integer.parseInt(words[4]),
                        words.length > 5 ? words[5].split(",") : new String[0]);
                return true;
            case "switch":
                switchServer(words[1], words[2]);
                return true;
            case "quit":
                quit(words[1]);
                return true;
            case "as":
                runAs(words[1], rest(line, 2));
                return true;
            case "tab":
                tabComplete(words[1], rest(line, 2));
                return true;
            default:
                console(line.trim());
                return true;
        }
    }

    /** The line after its first n words, spaces kept (a typed line may end in one). */
    private static String rest(String line, int n) {
        String rest = line.stripLeading();
        for (int i = 0; i < n; i++)
            rest = rest.substring(Math.min(rest.length(), rest.indexOf(' ') + 1)).stripLeading();
        return rest;
    }

    public static void main(String[] args) throws IOException {
        BungeeStandIn proxy = new BungeeStandIn(new File(args.length > 0 ? args[0] : "plugins"));
        proxy.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!proxy.runLine(line))
                    break;
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        proxy.stop();
        System.exit(0);
    }

    // ---- ProxyServer

    @Override public String getName() { return "BungeeCord stand-in"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Gives the key and its arguments, not BungeeCord's translated message.
     */
    @Override public String getTranslation(String name, Object... args) { return name + (args.length > 0 ? " " + Arrays.toString(args) : ""); }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> list = new ArrayList<>();
        players.values().forEach(p -> list.add(p.player()));
        return list;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        StandInSender player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null ? null : player.player();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(StandInSender::player).findFirst().orElse(null);
    }

    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console.sender; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * No command is ever disabled here, unlike BungeeCord's disabled_commands setting.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return config; }

    /** Disables the plug-ins in reverse order, cancelling their tasks. */
    @Override
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                // Unlike BungeeCord, players are not disconnected first and the JVM keeps running;
                // main exits it.
                plugin.onDisable();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), e);
            }
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
    }

    /**
     * The reason is ignored; BungeeCord kicks players with it.
     */
    @Override public void stop(String reason) { stop(); }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException("stand-in ProxyServer." + member);
    }

    /**
     * Each member from here to the end throws UnsupportedOperationException instead of acting as
     * on BungeeCord.
     */
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported("getConfigurationAdapter"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported("setConfigurationAdapter"); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported("getReconnectHandler"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported("setReconnectHandler"); }
    @Override public void registerChannel(String channel) { throw unsupported("registerChannel"); }
    @Override public void unregisterChannel(String channel) { throw unsupported("unregisterChannel"); }
    @Override public Collection<String> getChannels() { throw unsupported("getChannels"); }
    @Override public String getGameVersion() { throw unsupported("getGameVersion"); }
    @Override public int getProtocolVersion() { throw unsupported("getProtocolVersion"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public void broadcast(String message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent message) { throw unsupported("broadcast"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported("matchPlayer"); }
    @Override public Title createTitle() { throw unsupported("createTitle"); }
    @Override public Unsafe unsafe() { throw unsupported("unsafe"); }
}
