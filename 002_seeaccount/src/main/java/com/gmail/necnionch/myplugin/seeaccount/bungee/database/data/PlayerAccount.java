/*
 * Holds one record tying a player UUID to an internet address and a point in time, built either
 * from a Date or from epoch seconds and read back only through getters.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.database.data;

import java.net.InetAddress;
import java.util.Date;
import java.util.UUID;

public class PlayerAccount {
    private UUID uuid;
    private InetAddress address;
    private Date date;

    public PlayerAccount(UUID uuid, InetAddress address, Date date) {
        this.uuid = uuid;
        this.address = address;
        this.date = date;
    }

    /**
     * epochDate is in seconds and is scaled to the milliseconds Date expects, so 1 becomes 1000.
     */
    public PlayerAccount(UUID uuid, InetAddress address, long epochDate) {
        this.uuid = uuid;
        this.address = address;
        this.date = new Date(epochDate*1000);
    }


    public UUID getUUID() {
        return uuid;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns milliseconds since the epoch, as Date.getTime gives them.
     */
    public long getDateEpoch() {
        return date.getTime();
    }

}
