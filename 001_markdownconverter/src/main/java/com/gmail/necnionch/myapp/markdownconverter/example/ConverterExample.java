package com.gmail.necnionch.myapp.markdownconverter.example;

import com.gmail.necnionch.myapp.markdownconverter.MarkComponent;
import com.gmail.necnionch.myapp.markdownconverter.MarkdownConverter;

import net.md_5.bungee.api.chat.BaseComponent;

/**
 * Example: reads the text given on the command line as Minecraft '&' codes and as Discord
 * markdown, and prints what each conversion gives.
 */
public class ConverterExample {

    public static void main(String[] args) {
        String text = String.join(" ", args);
        print("fromMinecraftMessage(text, '&')", MarkdownConverter.fromMinecraftMessage(text, '&'));
        print("fromDiscordMessage(text)", MarkdownConverter.fromDiscordMessage(text));
    }

    private static void print(String title, MarkComponent[] runs) {
        System.out.println(title + ":");
        for (MarkComponent run : runs) {
            System.out.println("  run \"" + run.getText() + "\" " + run.getDecorates().getList());
        }
        System.out.println("  toDiscordMessage:   " + MarkdownConverter.toDiscordMessage(runs));
        // Legacy text with '&' in place of the section sign, so the styles can be read.
        String legacy = BaseComponent.toLegacyText(MarkdownConverter.toMinecraftMessage(runs));
        System.out.println("  toMinecraftMessage: " + legacy.replace('\u00a7', '&'));
        System.out.println("  toMinecraftJson:    " + MarkdownConverter.toMinecraftJson(runs));
    }
}
