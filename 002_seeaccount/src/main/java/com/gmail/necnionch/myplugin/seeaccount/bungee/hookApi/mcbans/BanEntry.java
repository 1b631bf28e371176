/*
 * Holds one parsed ban record: numeric id, server address, reason and whether it is global or
 * local. fromRawText builds one from a single text line.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BanEntry {
    /**
     * For "#12 host .:. griefing" the groups are 12, "host" and "griefing"; the greedy middle
     * group means a reason containing " .:. " splits at the last one.
     */
    private static Pattern REGEX = Pattern.compile("^#(\\d+) (.+) \\.:\\. (.+)$");

    private int id;
    private String serverAddress;
    private String reason;
    private Type type;

    public BanEntry(int id, String serverAddress, String reason, Type type) {
        this.id = id;
        this.serverAddress = serverAddress;
        this.reason = reason;
        this.type = type;
    }

    public static BanEntry fromRawText(String text, Type type) {
        Matcher m = REGEX.matcher(text);
        if (m.find()) {
            // An id too large for int makes parseInt throw NumberFormatException.
            return new BanEntry(Integer.parseInt(m.group(1)), m.group(2), m.group(3), type);
        } else {
            throw new IllegalArgumentException();
        }
    }


    public int getId() {
        return id;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getReason() {
        return reason;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        GLOBAL,
        LOCAL
    }

}
