package standin.bukkit;

import com.nisovin.shopkeepers.api.events.ShopkeeperOpenUIEvent;
import com.nisovin.shopkeepers.api.shopkeeper.Shopkeeper;
import com.nisovin.shopkeepers.api.shopkeeper.TradingRecipe;
import com.nisovin.shopkeepers.api.ui.DefaultUITypes;
import com.nisovin.shopkeepers.api.util.UnmodifiableItemStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Stand-in for a Bukkit server with the Shopkeepers and NBT-API plug-ins, which no registry here
 * serves. It loads the plug-in jars of a plugins folder, hands events to their listeners, and
 * takes lines that stand in for players and shopkeepers (see HELP). It is no game server.
 */
public final class BukkitStandIn implements Server, PluginManager {
    public static final String HELP = String.join("\n",
            "Lines:",
            "  give <player> <slot 0-35> <material> <amount> [shopId]   puts an item in a player's slot",
            "  recipe <shopkeeper> <material>[:shopId] [<material>[:shopId]]   adds a trade asking for one or two items",
            "  open <player> <shopkeeper> [trading|editor]              opens a shopkeeper window (default trading)",
            "  inventory <player>                                       prints the inventory",
            "  stop                                                     disables the plug-ins and exits");

    private final File pluginsFolder;
    private final JavaPluginLoader loader = new JavaPluginLoader(this, Set.of("Shopkeepers", "NBTAPI"));
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, List<TradingRecipe>> shopkeepers = new ConcurrentHashMap<>();

    public BukkitStandIn(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Loads and enables every jar of the plugins folder, after turning bStats off unless it has a config. */
    public void start() throws IOException, ReflectiveOperationException {
        File bStats = new File(pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.write(bStats.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        }
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            plugins.add(loader.loadPlugin(jar));
        // Plug-ins are enabled in the folder's listing order, where Bukkit orders them by depend
        // and softdepend.
        for (JavaPlugin plugin : plugins) {
            loader.enablePlugin(plugin);
            System.out.println("Enabled " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins)
            loader.disablePlugin(plugin);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored: Bukkit throws IllegalPluginAccessException for a
        // plug-in that isn't enabled, and keeps listeners per plug-in.
        listeners.add(listener);
    }

    /** Hands the event to every EventHandler method that takes its type. */
    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // Only public methods are found, while Bukkit also registers non-public EventHandler
            // methods; handlers run in listener order with no priorities or cancellation checks.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        System.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + listener + ": " + e);
                    }
                }
            }
        }
    }

    public StandInPlayer player(String name) {
        return players.computeIfAbsent(name, StandInPlayer::new);
    }

    public void give(String player, int slot, String material, int amount, String shopId) {
        ItemStack item = new ItemStack(material, amount);
        if (shopId != null)
            item.getTags().put("shopId", shopId);
        player(player).setItem(slot, item);
    }

    /** Adds a trade asking for item1 and, unless null, item2; each is one of a material with an optional shopId. */
    public void recipe(String shopkeeper, ItemStack item1, ItemStack item2) {
        UnmodifiableItemStack first = UnmodifiableItemStack.of(item1);
        UnmodifiableItemStack second = UnmodifiableItemStack.of(item2);
        shopkeepers.computeIfAbsent(shopkeeper, name -> new ArrayList<>()).add(new TradingRecipe() {
            @Override public UnmodifiableItemStack getItem1() { return first; }
            @Override public UnmodifiableItemStack getItem2() { return second; }
        });
    }

    /** Fires ShopkeeperOpenUIEvent for the shopkeeper's trading window, or its editor. */
    public void open(String player, String shopkeeper, boolean trading) {
        List<TradingRecipe> recipes = shopkeepers.getOrDefault(shopkeeper, new ArrayList<>());
        Shopkeeper shop = p -> recipes;
        StandInPlayer who = player(player);
        who.print();
        System.out.println(player + " opens the " + (trading ? "trading window" : "editor") + " of " + shopkeeper);
        // Shopkeepers fires this event as it opens a window; here nothing opens afterwards and
        // what listeners did to the event is not read.
        callEvent(new ShopkeeperOpenUIEvent(shop, trading ? DefaultUITypes.TRADING() : DefaultUITypes.EDITOR(), who));
        who.print();
    }

    private static ItemStack item(String spec) {
        String[] parts = spec.split(":", 2);
        ItemStack item = new ItemStack(parts[0], 1);
        if (parts.length > 1)
            item.getTags().put("shopId", parts[1]);
        return item;
    }

    /** Runs one line; false for "stop". */
    public boolean runLine(String line) {
        String[] w = line.trim().split(" +");
        switch (w[0]) {
            case "":
                return true;
            case "give":
                give(w[1], Integer.parseInt(w[2]), w[3], Integer.parseInt(w[4]), w.length > 5 ? w[5] : null);
                return true;
            case "recipe":
                recipe(w[1], item(w[2]), w.length > 3 ? item(w[3]) : null);
                return true;
            case "open":
                open(w[1], w[2], w.length < 4 || w[3].equals("trading"));
                return true;
            case "inventory":
                player(w[1]).print();
                return true;
            case "stop":
                return false;
            default:
                System.out.println(HELP);
                return true;
        }
    }

    public static void main(String[] args) throws Exception {
        BukkitStandIn server = new BukkitStandIn(new File(args.length > 0 ? args[0] : "plugins"));
        server.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!server.runLine(line))
                    break;
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
        server.stop();
    }
}
