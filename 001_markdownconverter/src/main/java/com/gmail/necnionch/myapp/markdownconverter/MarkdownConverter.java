/*
 * Converts chat text between Minecraft format codes, Discord markdown and BungeeCord components,
 * with arrays of MarkComponent runs as the shared middle form. Both parsers walk the input with
 * StringHelper and fill a MarkComponent.Builder, splitting a run whenever the decoration set
 * changes after some text. toDiscordMessage rebuilds markdown markers from differences between
 * consecutive runs, while toMinecraftMessage and toMinecraftJson render the runs as components or
 * as a JSON array.
 */
package com.gmail.necnionch.myapp.markdownconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.api.chat.TextComponent;

public class MarkdownConverter {
    public static final int VERSION = 1;


    /**
     * A format code is colorCode followed by a character from ALL_CODES; anything else, including
     * a lone colorCode at the end, is text. With '&', "a&lb&rc" yields "a" (none), "b" (bold), "c"
     * (none).
     */
    public static MarkComponent[] fromMinecraftMessage(String message, char colorCode) {
        MarkComponent.Builder builder = new MarkComponent.Builder();
        StringHelper helper = new StringHelper(message);

        boolean lastText = false;

        while (helper.hasNext()) {
            Character c = helper.next();
            Character c2 = helper.nextPreview();

            if (c.charValue() == colorCode && c2 != null && Decorate.ALL_CODES.indexOf(c2) != -1) {
                // Skips the code character so the loop resumes after the two-character code.
                helper.nextIndex();
                // clear
                if (lastText)
                    if (Decorate.RESET_CODES.indexOf(c2) != -1) {
                        // A reset closes the run and starts an empty list; lastText is cleared so
                        // a following code does not split again.
                        builder.nextComponent(false);
                        lastText = false;
                    } else {
                        // A style code closes the run but copies the current styles so they carry
                        // into the next run.
                        builder.nextComponent(true);
                    }

                // Applied even when no text came before, so a reset at the very start still
                // empties the set.
                if (Decorate.RESET_CODES.indexOf(c2) != -1) {
                    builder.getDecorates().clear();
                } else {
                    Decorate deco = Decorate.fromCodeMinecraft(c2);
                    if (deco != null) {
                        builder.getDecorates().add(deco);
                    }
                }
            } else {
                builder.addChar(c);
                lastText = true;
            }

        }

        return builder.build();
    }

    /**
     * Pairs ~~, __ and ** toggle strikethrough, underline and bold, and a single * or _ toggles
     * italic. An opening marker counts only if the same marker appears again later; otherwise its
     * characters stay as text. E.g. "a**b**" yields "a" (none) then "b" (bold).
     */
    public static MarkComponent[] fromDiscordMessage(String message) {
        MarkComponent.Builder builder = new MarkComponent.Builder();
        StringHelper helper = new StringHelper(message);

        boolean lastText = false;

        while (helper.hasNext()) {
            Character c = helper.next();
            Character c2 = helper.nextPreview();

            if (equalsChar(c, '~') && equalsChar(c2, '~')) {
                // A marker closes its style whenever that style is on, with no look-ahead.
                if (builder.getDecorates().isStrikethrough()) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().remove(Decorate.STRIKETHROUGH);
                    // Consumes the second marker character so it is not read as text.
                    helper.nextIndex();
                    continue;
                }

                // Opening requires a later matching pair; searching starts past this pair so it
                // cannot match itself.
                if (helper.containsAfter("~~")) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().add(Decorate.STRIKETHROUGH);
                    helper.nextIndex();
                    continue;
                }
            } else
            if (equalsChar(c, '_') && equalsChar(c2, '_')) {
                if (builder.getDecorates().isUnderlined()) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().remove(Decorate.UNDERLINED);
                    helper.nextIndex();
                    continue;
                }

                if (helper.containsAfter("__")) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().add(Decorate.UNDERLINED);
                    helper.nextIndex();
                    continue;
                }
            } else
            if (equalsChar(c, '*') && equalsChar(c2, '*')) {
                if (builder.getDecorates().isBold()) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().remove(Decorate.BOLD);
                    helper.nextIndex();
                    continue;
                }

                if (helper.containsAfter("**")) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().add(Decorate.BOLD);
                    helper.nextIndex();
                    continue;
                }
            } else
            if ((equalsChar(c, '*') && !equalsChar(c2, '*')) ||
                    (equalsChar(c, '_') && !equalsChar(c2, '_'))) {
                if (builder.getDecorates().isItalic()) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().remove(Decorate.ITALIC);
                    // Single-character marker, so there is no second character to consume.
                    continue;
                }

                // Opens italic only if the same character occurs anywhere later, including inside
                // a later pair.
                if (helper.containsAfter(String.valueOf(c))) {
                    if (lastText) {
                        builder.nextComponent(true);
                        lastText = false;
                    }
                    builder.getDecorates().add(Decorate.ITALIC);
                    continue;
                }
            }


            // Reached by plain characters and by markers that neither close nor open a style.
            builder.addChar(c);
            lastText = true;
        }
        return builder.build();
    }


    /**
     * lastDeco tracks open markers in opening order; for each run, styles it lacks are closed and
     * missing ones opened, and all still open are closed at the end.
     */
    public static String toDiscordMessage(MarkComponent[] components) {
        StringBuilder sb = new StringBuilder();
        DecorateList lastDeco = new DecorateList();

        for (MarkComponent comp : components) {
            // 差異
            for (Decorate deco : lastDeco.reversedList()) {
                if (comp.getDecorates().contains(deco)) continue;

                // Live list of lastDeco; slice copies it so removing from lastDeco below does not
                // change removed.
                List<Decorate> tmp = lastDeco.getList();
                int d_idx = tmp.indexOf(deco);

                // 対象のタグを閉じてから追加しなおし
                List<Decorate> removed = slice(tmp, d_idx, tmp.size());
                for (Decorate deco2 : reversed(removed)) {
                    sb.append(deco2.discordCode);
                    lastDeco.remove(deco2);
                }

                // Removes by object, leaving only the styles opened after the closed one.
                removed.remove(deco);
                for (Decorate deco2 : removed) {
                    sb.append(deco2.discordCode);
                    lastDeco.add(deco2);
                }
            }

            // Opens, in the run's own order, any style not already open.
            for (Decorate deco : comp.getDecorates()) {
                if (lastDeco.contains(deco)) continue;

                sb.append(deco.discordCode);
                lastDeco.add(deco);
            }

            sb.append(comp.getText());
        }

        // Closes whatever is still open after the last run, innermost first.
        lastDeco.reversedList().forEach(d -> sb.append(d.discordCode));

        return sb.toString();
    }

    public static TextComponent[] toMinecraftMessage(MarkComponent[] components) {
        return Stream.of(components).map(MarkComponent::toTextComponent).toArray(TextComponent[]::new);
    }

    /**
     * Output begins with an empty-string element; plain runs become JSON strings and styled runs
     * objects with text plus name:true per style. A bold run "hi" gives
     * ["",{"text":"hi","bold":true}], with key order following HashMap.
     */
    public static String toMinecraftJson(MarkComponent[] components) {
        StringBuilder sb = new StringBuilder("[\"\"");
        // Reused per run and cleared first so keys from the previous run do not carry over.
        Map<String, Object> tmp = new HashMap<>();

        for (MarkComponent component : components) {
            tmp.clear();
            // Each element follows a comma, so an empty message gives [""] with no trailing comma.
            sb.append(",");
            if (component.getDecorates().isEmpty()) {
                sb.append("\"").append(escapeJsonText(component.getText())).append("\"");
            } else {
                // Stored already escaped, so the String branch below only adds quotes.
                tmp.put("text", escapeJsonText(component.getText()));
                // toMap throws on duplicate keys, but DecorateList.add keeps each decoration once.
                tmp.putAll(component.getDecorates().getList().stream()
                        .collect(Collectors.toMap(Decorate::getName, d -> true)));

                sb.append("{");
                // String values are quoted; the Boolean flags print as bare true.
                sb.append(tmp.entrySet().stream()
                        .map(e -> "\"" + e.getKey() + "\":" + (e.getValue() instanceof String ? "\"" + e.getValue() + "\"" : e.getValue().toString()))
                        .collect(Collectors.joining(","))
                );
                sb.append("}");
            }
        }

        sb.append("]");
        return sb.toString();
    }


    /**
     * A null second argument gives false, which is how the parsers handle end of input; ==
     * compares boxed Characters, which are cached for ASCII values like the marker characters.
     */
    private static boolean equalsChar(Character a, Character b) { return b != null && (a == b); }
    private static <T> List<T> reversed(List<T> list) {
        List<T> list2 = new ArrayList<>(list);
        Collections.reverse(list2);
        return list2;
    }
    private static <T> List<T> slice(List<T> list, int fromIndex, int toIndex) {
        return new ArrayList<>(list.subList(fromIndex, toIndex));
    }
    /**
     * Backslash is escaped first so the backslashes added for the other characters are not doubled
     * again.
     */
    private static String escapeJsonText(String text){
        text = text.replace( "\\",    "\\\\"   );
        text = text.replace( "\"",    "\\\""   );
        text = text.replace( "\b",    "\\b"    );
        text = text.replace( "\f",    "\\f"    );
        text = text.replace( "\n",    "\\n"    );
        text = text.replace( "\r",    "\\r"    );
        text = text.replace( "\t",    "\\t"    );
        return text;
    }
}
