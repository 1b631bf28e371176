/*
 * Holds a run of text with one decoration set, and its nested Builder assembles runs while a
 * parser walks a message. The parser appends characters with addChar and edits the list from
 * getDecorates; nextComponent closes the current run, and build closes the last one and returns
 * all runs in order.
 */
package com.gmail.necnionch.myapp.markdownconverter;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.TextComponent;

public class MarkComponent {
    private String text;
    private DecorateList decorates;

    public MarkComponent(String text, DecorateList decorates) {
        this.text = text;
        this.decorates = decorates;
    }

    public String getText() { return this.text; }

    public DecorateList getDecorates() { return this.decorates; }

    /**
     * Every style flag of the new component is set from this run's decoration list.
     */
    public TextComponent toTextComponent() {
        TextComponent component = new TextComponent(this.text);
        this.decorates.apply(component);
        return component;
    }

    protected static class Builder {
        private List<MarkComponent> components;
        private DecorateList decorates;
        private StringBuilder stringBuilder;

        public Builder() {
            this.components = new ArrayList<>();
            this.decorates = new DecorateList();
            this.stringBuilder = null;
        }

        public void addChar(char c) {
            if (this.stringBuilder == null)
                this.stringBuilder = new StringBuilder();
            this.stringBuilder.append(c);
        }

        public DecorateList getDecorates() { return this.decorates; }

        /**
         * Returns early when no character was added since the last run, so back-to-back format
         * codes never create empty runs. The finished run keeps the current list object itself, so
         * the builder then switches to a copy (true, styles carry on) or an empty list (false);
         * otherwise later edits would change the stored run.
         */
        public void nextComponent(boolean cloneDecorates) {
            if (this.stringBuilder == null)
                return;

            components.add(new MarkComponent(this.stringBuilder.toString(), this.decorates));
            if (cloneDecorates)
                this.decorates = this.decorates.copy();
            else
                this.decorates = new DecorateList();
            this.stringBuilder = null;
        }

        public MarkComponent[] build() {
            // Flushes pending text as the final run; with no text at all the result is an empty
            // array.
            this.nextComponent(false);
            return this.components.toArray(new MarkComponent[0]);
        }
    }
}
