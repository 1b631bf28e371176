/*
 * Shared helpers for reading loosely typed config values with defaults, formatting elapsed time
 * and timestamps, parsing UUIDs with or without dashes, and sending prefixed, colour-coded chat
 * messages. OnComplete is the callback type through which the async update check and version fetch
 * report their results.
 */
package com.gmail.necnionch.myplugin.seeaccount.common;

import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public class Utils {

    public static int parseInt(Object obj, int def) {
        if (obj == null) return def;
        try {
            // The cast unboxes only an Integer; a Long or String throws ClassCastException and the
            // default is returned instead.
            return (int) obj;
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static double parseDouble(Object obj, double def) {
        if (obj == null) return def;
        try {
            return (double) obj;
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static String parseString(Object obj, String def) {
        if (obj == null) return def;
        try {
            return (String) obj;
        } catch (ClassCastException e) {
            return def;
        }
    }

    // ms
    public static String timeName(long epoch) {
        // Elapsed whole seconds are split into days, hours, minutes and seconds, so 90,061 s gives
        // "1 day, 1 hour, 1 min, 1 sec ago."; any part that is zero is left out.
        long offset = (System.currentTimeMillis() - epoch) / 1000;
        int days = (int) offset / 86400;     offset -= days * 86400;
        int hours = (int) offset / 3600;     offset -= hours * 3600;
        int minutes = (int) offset / 60;     offset -= minutes * 60;
        // A zero seconds part becomes 1, so the result is never empty; anything under one second
        // reads "1 sec ago."
        int seconds = (int) offset;  if (seconds == 0) seconds += 1;

        String d = days == 1 ? " day, " : " days, ";
        String h = hours == 1 ? " hour, " : " hours, ";
        String m = minutes == 1 ? " min, " : " min, ";
        String s = seconds == 1 ? " sec ago." : " sec ago.";

        return (days > 0 ? days + d : "") +
                (hours > 0 ? hours + h : "") +
                (minutes > 0 ? minutes + m : "") +
                (seconds > 0 ? seconds + s : "");
    }

    /**
     * Formats in the JVM's default time zone. Synchronized, since the formatter is not thread-safe.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static synchronized String dateFormat(long epoch) {
        return simpleDateFormat.format(new Date(epoch));
    }

    public static UUID parseUUID(String uuidRaw) {
        if (uuidRaw == null) return null;

        try {
            return UUID.fromString(uuidRaw);
        } catch (IllegalArgumentException e) {
            // Handles the 32-character undashed form: inserting at 8, 13, 18 and 23 on the growing
            // string produces the 8-4-4-4-12 layout.
            if (uuidRaw.length() >= 32) {
                StringBuilder builder = new StringBuilder(uuidRaw);
                builder
                        .insert(8, "-")
                        .insert(13, "-")
                        .insert(18, "-")
                        .insert(23, "-");
                try {
                    return UUID.fromString(builder.toString());
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    public static void sendMessage(String m, CommandSender... s) {
        // Throws when no recipients are given; sendNotifyMessage has no such check and simply
        // sends nothing.
        if (s.length <= 0)
            throw new IllegalArgumentException("senders is empty!");

        // The config prefix is prepended without colour-code translation here; only '&' codes in
        // the message itself are converted before the text is split into components.
        BaseComponent[] text = TextComponent.fromLegacyText(
                SeeAccount.getInstance().getConfig().getPrefix() +
                        ChatColor.translateAlternateColorCodes('&', m)
        );
        for (CommandSender sender : s) {
            sender.sendMessage(text);
        }
    }

    public static void sendNotifyMessage(String m, CommandSender... s) {
        BaseComponent[] text = TextComponent.fromLegacyText(
                SeeAccount.getInstance().getConfig().getNotifyPrefix() +
                        ChatColor.translateAlternateColorCodes('&', m)
        );
        for (CommandSender sender : s) {
            sender.sendMessage(text);
        }
    }


    /**
     * The shown callers invoke it from an async scheduler task and catch and print any exception
     * it throws.
     */
    public interface OnComplete<T> {
        void call(T result);
    }

}
