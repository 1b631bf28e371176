/*
 * Answers through dynamic proxies only the sender, player, connection and server members its
 * switches name, and throws UnsupportedOperationException for the rest, which the proxy
 * implements.
 */
package standin.bungeecord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Stand-in for the console and for a connected player. It answers the members that plug-ins call
 * on a CommandSender or ProxiedPlayer and refuses the rest. What it is sent is printed as plain
 * text (a player's lines with the name in front) and kept for reading back.
 */
final class StandInSender implements InvocationHandler {
    final String name;
    final UUID uuid;
    final InetSocketAddress address;
    final int protocol;
    final Set<String> permissions;
    /** The server the player is on; null until the first connect completes. */
    volatile ServerInfo server;
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final CommandSender sender;

    /** The console: every permission, no connection. */
    StandInSender() {
        this("CONSOLE", null, null, 0, Set.of("*"));
    }

    StandInSender(String name, UUID uuid, InetSocketAddress address, int protocol, Set<String> permissions) {
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.protocol = protocol;
        this.permissions = permissions;
        Class<?> type = uuid == null ? CommandSender.class : ProxiedPlayer.class;
        this.sender = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, this);
    }

    ProxiedPlayer player() {
        return (ProxiedPlayer) sender;
    }

    /**
     * Prints a message as plain text, a player's lines with the name in front, and keeps it with
     * its colour codes.
     */
    void receive(String legacyText) {
        received.add(legacyText);
        String prefix = uuid == null ? "" : "[" + name + "] ";
        System.out.println(prefix + ChatColor.stripColor(legacyText).replace("\n", "\n" + prefix));
    }

    boolean hasPermission(String permission) {
        // A "*" entry grants every permission here, to players as well as the console; the proxy
        // does no wildcard match and fires a PermissionCheckEvent that plug-ins can change, which
        // this stub skips.
        return permissions.contains("*") || permissions.contains(permission);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName":
            case "getDisplayName":
            case "toString":
                return name;
            case "getUniqueId":
                return uuid;
            case "getUUID":
                return uuid.toString().replace("-", "");
            case "getAddress":
            case "getSocketAddress":
                return address;
            case "hasPermission":
                return hasPermission((String) args[0]);
            case "getPermissions":
                return permissions;
            case "getGroups":
                return Collections.emptyList();
            case "isConnected":
                // Always true here, where the proxy reports the real state of the connection.
                return true;
            case "getServer":
                return server == null ? null : connection(server);
            case "getPendingConnection":
                return pendingConnection();
            case "sendMessage":
            case "sendMessages":
                // Only the last argument is read, so a ChatMessageType or sender UUID passed
                // before the message is ignored, and no client receives anything.
                receive(legacyText(args[args.length - 1]));
                return null;
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                throw new UnsupportedOperationException("stand-in " + method.getDeclaringClass().getSimpleName() + "." + method.getName());
        }
    }

    private static String legacyText(Object message) {
        if (message instanceof BaseComponent[])
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        if (message instanceof BaseComponent)
            return ((BaseComponent) message).toLegacyText();
        if (message instanceof String[])
            return String.join("\n", (String[]) message);
        return String.valueOf(message);
    }

    private PendingConnection pendingConnection() {
        return (PendingConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PendingConnection.class},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "getVersion":
                            return protocol;
                        case "isOnlineMode":
                            // Online mode is fixed to true, where the proxy reports its own
                            // setting.
                            return true;
                        default:
                            return invoke(self, method, args);
                    }
                });
    }

    /** A server as the plug-ins see it: its name, through ServerInfo, and a connection to it. */
    static ServerInfo serverInfo(String serverName) {
        return (ServerInfo) Proxy.newProxyInstance(StandInSender.class.getClassLoader(), new Class<?>[] {ServerInfo.class},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                        case "toString":
                            return serverName;
                        case "hashCode":
                            return serverName.hashCode();
                        case "equals":
                            return self == args[0];
                        default:
                            throw new UnsupportedOperationException("stand-in ServerInfo." + method.getName());
                    }
                });
    }

    static Server connection(ServerInfo info) {
        return (Server) Proxy.newProxyInstance(StandInSender.class.getClassLoader(), new Class<?>[] {Server.class},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "getInfo":
                            return info;
                        case "toString":
                            return info.getName();
                        case "isConnected":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(self);
                        case "equals":
                            return self == args[0];
                        default:
                            throw new UnsupportedOperationException("stand-in Server." + method.getName());
                    }
                });
    }

    Collection<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
