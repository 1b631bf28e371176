/*
 * Plain value holding a player name, its UUID and a response time; unlike the other response types
 * it neither parses JSON nor extends ApiResponse.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mojang;

import java.util.UUID;

public class UserNameResponse {
    private long responseTime;
    private String name;
    private UUID uuid;

    public UserNameResponse(long responseTime, String name, UUID uuid) {
        this.responseTime = responseTime;
        this.name = name;
        this.uuid = uuid;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

}
