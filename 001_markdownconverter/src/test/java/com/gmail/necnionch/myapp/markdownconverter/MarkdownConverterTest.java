/*
 * Unit tests for MarkdownConverter's conversions: Minecraft format codes and Discord markdown
 * parsed into MarkComponent runs, and runs rendered back as Discord markdown, TextComponent arrays
 * and a chat JSON array. Parsed results are flattened by runs, so each expected string lists every
 * run's text followed by its decorates in brackets, with runs joined by "|".
 */
package com.gmail.necnionch.myapp.markdownconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.TextComponent;
import org.junit.jupiter.api.Test;

class MarkdownConverterTest {

    /** Renders runs as "text[DECO,...]|..." so a whole result fits in one assertion. */
    private static String runs(MarkComponent[] components) {
        // Each run becomes its text followed by the DecorateList's list string. For example, "b"
        // with BOLD gives "b[BOLD]". An empty array gives "".
        return Arrays.stream(components)
                .map(c -> c.getText() + c.getDecorates().getList())
                .collect(Collectors.joining("|"));
    }

    /**
     * The DecorateList holds the decorates in argument order. With no arguments the list is empty,
     * as for run("b") in toMinecraftSetsStyles.
     */
    private static MarkComponent run(String text, Decorate... decorates) {
        DecorateList list = new DecorateList();
        for (Decorate d : decorates) list.add(d);
        return new MarkComponent(text, list);
    }

    @Test
    void minecraftCodesBecomeStyledRuns() {
        assertEquals("Bold[BOLD]| and []|it[ITALIC]",
                runs(MarkdownConverter.fromMinecraftMessage("&lBold&r and &oit", '&')));
        // A colour code drops the styles; formats add up until then.
        assertEquals("ab[BOLD, ITALIC]|cd[]",
                runs(MarkdownConverter.fromMinecraftMessage("&l&oab&ccd", '&')));
        // Unknown codes, a trailing code char and another code char stay as text.
        assertEquals("a&zb&[]", runs(MarkdownConverter.fromMinecraftMessage("a&zb&", '&')));
        // The code character must match the one passed in. With the section sign as the code
        // character, "&l" is plain text, so the whole input stays one undecorated run.
        assertEquals("&lx[]", runs(MarkdownConverter.fromMinecraftMessage("&lx", '\u00a7')));
        // An empty message gives no runs at all, not one empty run.
        assertEquals(0, MarkdownConverter.fromMinecraftMessage("", '&').length);
    }

    @Test
    void discordMarkdownBecomesStyledRuns() {
        assertEquals("b[BOLD]| []|i[ITALIC]| []|j[ITALIC]| []|u[UNDERLINED]| []|s[STRIKETHROUGH]",
                runs(MarkdownConverter.fromDiscordMessage("**b** *i* _j_ __u__ ~~s~~")));
        // The single-star pair inside the bold pair splits the text into three runs, and only the
        // middle run carries both decorates.
        assertEquals("a[BOLD]|b[BOLD, ITALIC]|c[BOLD]",
                runs(MarkdownConverter.fromDiscordMessage("**a*b*c**")));
    }

    @Test
    void discordMarkerWithoutPartnerStaysText() {
        assertEquals("**open ~~x _y[]", runs(MarkdownConverter.fromDiscordMessage("**open ~~x _y")));
        // The double star finds no closing partner, so one star stays as text with "a". The other
        // star pairs with the final star as italic around "b".
        assertEquals("a*[]|b[ITALIC]", runs(MarkdownConverter.fromDiscordMessage("a**b*")));
    }

    @Test
    void toDiscordClosesInnermostFirst() {
        // Bold opens outside underline here. Underline closes first because "y" still needs bold.
        assertEquals("**__x__y**", MarkdownConverter.toDiscordMessage(new MarkComponent[] {
                run("x", Decorate.BOLD, Decorate.UNDERLINED), run("y", Decorate.BOLD)}));
        // Closing an outer marker closes the inner ones too, then reopens those still needed.
        assertEquals("**~~x~~**~~y~~", MarkdownConverter.toDiscordMessage(new MarkComponent[] {
                run("x", Decorate.BOLD, Decorate.STRIKETHROUGH), run("y", Decorate.STRIKETHROUGH)}));
    }

    @Test
    void toMinecraftSetsStyles() {
        // "b" has no decorates, so its TextComponent should have no style set; the assertions
        // below check that.
        TextComponent[] out = MarkdownConverter.toMinecraftMessage(new MarkComponent[] {
                run("a", Decorate.BOLD, Decorate.OBFUSCATED), run("b")});
        assertEquals(2, out.length);
        assertEquals("a", out[0].getText());
        assertTrue(out[0].isBold() && out[0].isObfuscated());
        assertFalse(out[0].isItalic() || out[0].isUnderlined() || out[0].isStrikethrough());
        assertEquals("b", out[1].getText());
        assertFalse(out[1].isBold());
    }

    @Test
    void toMinecraftJsonGivesChatArray() {
        String json = MarkdownConverter.toMinecraftJson(new MarkComponent[] {
                run("a\"\\\n", Decorate.BOLD, Decorate.UNDERLINED), run(" b")});
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        // The array starts with an empty string, followed by one element per run.
        assertEquals(3, array.size());
        assertEquals("", array.get(0).getAsString());
        JsonObject first = array.get(1).getAsJsonObject();
        assertEquals("a\"\\\n", first.get("text").getAsString());
        assertTrue(first.get("bold").getAsBoolean() && first.get("underlined").getAsBoolean());
        // The object holds exactly text, bold and underlined, so styles a run lacks are left out
        // rather than written as false.
        assertEquals(3, first.size());
        // A run without decorates is written as a bare JSON string, not as an object.
        assertEquals(" b", array.get(2).getAsString());

        // With no runs the result is still an array holding the leading empty string.
        assertEquals("[\"\"]", MarkdownConverter.toMinecraftJson(new MarkComponent[0]));
    }
}
