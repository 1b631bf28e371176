package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPluginLoader: loads a plug-in jar in a class loader of its own, makes
 * the main class named by plugin.yml and enables or disables it.
 */
public final class JavaPluginLoader {
    private final Server server;
    private final Set<String> present;

    /** present: the plug-ins that the server already has, for plugin.yml's depend. */
    public JavaPluginLoader(Server server, Set<String> present) {
        this.server = server;
        this.present = present;
    }

    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getJarEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        for (String depend : description.getDepend()) {
            if (!present.contains(depend))
                throw new IllegalStateException(description.getName() + " needs the missing plug-in " + depend);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(jar.getParentFile(), description.getName()));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
