package com.nisovin.shopkeepers.api.ui;

/** Stand-in for a kind of shopkeeper window. */
public final class UIType {
    private final String identifier;

    UIType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
