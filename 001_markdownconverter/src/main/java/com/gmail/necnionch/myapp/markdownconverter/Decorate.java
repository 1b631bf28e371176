/*
 * Lists the text decorations with their Minecraft format character, Discord markdown marker and
 * optional regex, and maps a Minecraft format character back to its constant.
 * ALL_DISCORD_DECORATORS holds the four constants that have a Discord marker, while RESET_CODES
 * and ALL_CODES are the character sets the Minecraft parser tests after its color-code character.
 */
package com.gmail.necnionch.myapp.markdownconverter;

import java.util.regex.Pattern;

public enum Decorate {
    OBFUSCATED("obfuscated", 'k', ""),
    STRIKETHROUGH("strikethrough", 'm', "~~", Pattern.compile("~~")),
    UNDERLINED("underlined", 'n', "__", Pattern.compile("~~")),
    ITALIC("italic", 'o', "*", Pattern.compile("\\*")),
    BOLD("bold", 'l', "**", Pattern.compile("\\*\\*")),
    RESET("reset", 'r', "");

    public final String name;
    public final char minecraftCode;
    public final String discordCode;
    public final Pattern discordPattern;
    public static final Decorate[] ALL_DISCORD_DECORATORS = new Decorate[] {
            STRIKETHROUGH,
            UNDERLINED,
            ITALIC,
            BOLD,
    };
    /**
     * Any of these characters after the color code empties the current decoration set in the
     * Minecraft parser.
     */
    public static final String RESET_CODES = "abcdefr0123456789";
    /**
     * Only a character from this set after the color code is read as a format code; any other
     * character leaves the color code as literal text.
     */
    public static final String ALL_CODES = "abcdefmnolrk0123456789";


    Decorate(String name, char minecraftCode, String discordCode) {
        this.name = name;
        this.minecraftCode = minecraftCode;
        this.discordCode = discordCode;
        this.discordPattern = null;
    }

    Decorate(String name, char minecraftCode, String discordCode, Pattern discordPattern) {
        this.name = name;
        this.minecraftCode = minecraftCode;
        this.discordCode = discordCode;
        this.discordPattern = discordPattern;
    }

    /**
     * Linear scan over all constants; a character with no constant, such as 'a', returns null, so
     * callers must check for null.
     */
    public static Decorate fromCodeMinecraft(char c) {
        for (Decorate deco : Decorate.values()) {
            if (deco.minecraftCode == c)
                return deco;
        }
        return null;
    }


    public String getName() { return this.name; }

}
