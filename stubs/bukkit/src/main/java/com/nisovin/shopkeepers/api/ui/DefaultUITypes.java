package com.nisovin.shopkeepers.api.ui;

/** Stand-in for the Shopkeepers window kinds: trading, and the owner's editor as another one. */
public final class DefaultUITypes {
    private static final UIType TRADING = new UIType("trading");
    private static final UIType EDITOR = new UIType("editor");

    private DefaultUITypes() {
    }

    public static UIType TRADING() {
        return TRADING;
    }

    public static UIType EDITOR() {
        return EDITOR;
    }
}
