/*
 * Declares storage of per-player history keyed by UUID: addresses, names, last protocol and last
 * login. It also declares reverse lookups from a name or address to UUIDs, plus closing the store.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.database;

import java.net.InetAddress;
import java.util.UUID;

public interface DatabaseController {

    void close();
    boolean isClosed();

    void putHistory(UUID uuid, InetAddress address, String name);
    InetAddress[] getIpHistory(UUID uuid);
    String[] getNameHistory(UUID uuid);
    void putLastProtocol(UUID uuid, int protocol);
    Integer getLastProtocol(UUID uuid);
    Long getLastLogin(UUID uuid);


    UUID[] getUUIDsByName(String name);
    String[] getNamesByUUID(UUID uuid);
    UUID[] getUUIDsByAddress(InetAddress address);
    UUID[] getUUIDsByAddress(String address);

}
