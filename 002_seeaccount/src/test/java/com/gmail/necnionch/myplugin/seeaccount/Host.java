package com.gmail.necnionch.myplugin.seeaccount;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import net.md_5.bungee.api.ChatColor;
import standin.bungeecord.BungeeStandIn;
import standin.web.WebStandIn;

/**
 * The built plug-in jar in the BungeeCord stand-in, with the web stand-in serving a copy of its
 * example data. One per JVM, as the proxy allows.
 */
final class Host {
    static Path root;
    static Path dataFolder;
    static Path webData;
    static WebStandIn web;
    static BungeeStandIn proxy;

    /**
     * Starts both; config.yml is the plug-in's default with each (from, to) pair replaced, and the
     * GeoLite2 database lies beside it.
     */
    static void start(String... configEdits) throws Exception {
        root = Files.createTempDirectory("seeaccount-it");
        webData = root.resolve("web");
        Files.createDirectories(webData);
        for (File file : new File(System.getProperty("standin.data")).listFiles())
            Files.copy(file.toPath(), webData.resolve(file.getName()));
        web = WebStandIn.start(webData.toFile(), 0);
        web.properties().forEach(System::setProperty);

        Path plugins = root.resolve("plugins");
        dataFolder = plugins.resolve("SeeAccount");
        Files.createDirectories(dataFolder);
        Path jar = Path.of(System.getProperty("seeaccount.jar"));
        Files.copy(jar, plugins.resolve(jar.getFileName()));
        try (ZipFile zip = new ZipFile(jar.toFile()); InputStream in = zip.getInputStream(zip.getEntry("config.yml"))) {
            Files.copy(in, dataFolder.resolve("config.yml"));
        }
        editConfig(configEdits);
        Files.copy(Path.of(System.getProperty("geolite2.database")), dataFolder.resolve("GeoLite2-Country.mmdb"));

        proxy = new BungeeStandIn(plugins.toFile());
        proxy.start();
    }

    static void editConfig(String... edits) throws IOException {
        Path config = dataFolder.resolve("config.yml");
        String text = Files.readString(config);
        for (int i = 0; i < edits.length; i += 2) {
            if (!text.contains(edits[i]))
                fail("config.yml has no " + edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(config, text);
    }

    /** Stops the proxy, disabling the plug-in, and the web stand-in; a second call does nothing. */
    static void stop() {
        if (proxy != null)
            proxy.stop();
        if (web != null)
            web.stop();
        proxy = null;
        web = null;
    }

    /** What the console ("CONSOLE") or a player was sent, as plain text. */
    static List<String> received(String receiver) {
        List<String> plain = new ArrayList<>();
        proxy.received(receiver).forEach(message -> plain.add(ChatColor.stripColor(message)));
        return plain;
    }

    /** The first message from index {@code from} on that holds the text, waiting up to the timeout; null if none. */
    static String await(String receiver, int from, String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            List<String> messages = received(receiver);
            for (int i = from; i < messages.size(); i++) {
                if (messages.get(i).contains(text))
                    return messages.get(i);
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    static String await(String receiver, String text) {
        String message = await(receiver, 0, text, 10_000);
        if (message == null)
            fail(receiver + " was not sent \"" + text + "\"; got " + received(receiver));
        return message;
    }

    /**
     * Runs a command line as the console ("CONSOLE") or a player and returns the reply that holds
     * the text. Logins are recorded asynchronously, so the command is run again until it does.
     */
    static String reply(String receiver, String commandLine, String text) {
        for (int attempt = 0; attempt < 10; attempt++) {
            int from = received(receiver).size();
            if (receiver.equals("CONSOLE"))
                proxy.console(commandLine);
            else
                proxy.runAs(receiver, commandLine);
            String message = await(receiver, from, text, 1_500);
            if (message != null)
                return message;
        }
        fail(receiver + " got no reply with \"" + text + "\" to " + commandLine + "; got " + received(receiver));
        return null;
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(dataFolder.resolve(file)), StandardCharsets.UTF_8);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
