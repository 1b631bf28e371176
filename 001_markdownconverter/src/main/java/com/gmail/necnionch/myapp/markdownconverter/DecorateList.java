/*
 * Keeps an insertion-ordered, duplicate-free list of decorations and moves it to and from
 * BungeeCord chat components. apply writes every style flag onto a component, and from reads the
 * flags back in a fixed order. The insertion order matters to the Discord writer, which uses
 * reversedList and getList to close markers innermost first.
 */
package com.gmail.necnionch.myapp.markdownconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.BaseComponent;

public class DecorateList implements Iterable<Decorate> {
    private List<Decorate> decorates;

    public DecorateList() { this.decorates = new ArrayList<>(); }
    /**
     * Copies the backing list, so the new instance changes independently of the source.
     */
    public DecorateList(DecorateList decorates) { this.decorates = new ArrayList<>(decorates.decorates); }

    /**
     * Skips a decoration already present, so the list stays a set and its order records the order
     * styles were opened.
     */
    public void add(Decorate deco) {
        if (!this.decorates.contains(deco))
            this.decorates.add(deco);
    }

    public void remove(Decorate deco) { this.decorates.remove(deco); }

    public boolean contains(Decorate deco) { return this.decorates.contains(deco); }

    public void clear() { this.decorates.clear(); }

    /**
     * The argument is cast to BaseComponent, so any other type throws ClassCastException; every
     * flag is set to true or false, so styles missing from the list are switched off.
     */
    public void apply(Object baseComponent) {
        BaseComponent comp = (BaseComponent) baseComponent;
        comp.setBold(this.decorates.contains(Decorate.BOLD));
        comp.setItalic(this.decorates.contains(Decorate.ITALIC));
        comp.setObfuscated(this.decorates.contains(Decorate.OBFUSCATED));
        comp.setStrikethrough(this.decorates.contains(Decorate.STRIKETHROUGH));
        comp.setUnderlined(this.decorates.contains(Decorate.UNDERLINED));
    }

    public static DecorateList from(BaseComponent comp) {
        DecorateList decorates = new DecorateList();
        if (comp.isBold()) decorates.add(Decorate.BOLD);
        if (comp.isItalic()) decorates.add(Decorate.ITALIC);
        if (comp.isStrikethrough()) decorates.add(Decorate.STRIKETHROUGH);
        if (comp.isObfuscated()) decorates.add(Decorate.OBFUSCATED);
        if (comp.isUnderlined()) decorates.add(Decorate.UNDERLINED);
        return decorates;
    }

    public DecorateList copy() { return new DecorateList(this); }

    public boolean isObfuscated() { return this.decorates.contains(Decorate.OBFUSCATED); }
    public boolean isStrikethrough() { return this.decorates.contains(Decorate.STRIKETHROUGH); }
    public boolean isUnderlined() { return this.decorates.contains(Decorate.UNDERLINED); }
    public boolean isItalic() { return this.decorates.contains(Decorate.ITALIC); }
    public boolean isBold() { return this.decorates.contains(Decorate.BOLD); }

    @Override
    public Iterator<Decorate> iterator() { return this.decorates.iterator(); }

    @Override
    public void forEach(Consumer<? super Decorate> action) { this.decorates.forEach(action); }

    @Override
    public Spliterator<Decorate> spliterator() { return this.decorates.spliterator(); }

    /**
     * Returns a reversed copy, so a caller may change this list while iterating the result.
     */
    public List<Decorate> reversedList() {
        List<Decorate> list = new ArrayList<>(this.decorates);
        Collections.reverse(list);
        return list;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it bypass the duplicate
     * check in add.
     */
    public List<Decorate> getList() { return this.decorates; }

    public boolean isEmpty() { return this.decorates.isEmpty(); }
}
