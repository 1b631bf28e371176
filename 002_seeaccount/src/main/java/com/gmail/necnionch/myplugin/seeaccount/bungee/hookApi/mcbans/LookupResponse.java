/*
 * Wraps a "playerLookup" answer, reading ban total, reputation, player identity and raw ban lines
 * from the parsed JSON map. The "global" and "local" lines are parsed into BanEntry objects once
 * and kept in two lists. getBans merges and sorts those lists on each call. The makeRequest
 * methods build orders by name or by UUID, and availableCache lets a stored lookup answer a later
 * order for the same player name or UUID.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class LookupResponse extends ApiResponse {
    /**
     * Null until the first getBans call; afterwards each list holds only the lines that parsed, so
     * bad lines are logged once.
     */
    private List<BanEntry> globalBans = null;
    private List<BanEntry> localBans = null;


    public LookupResponse(String jsonData, RequestOrder<? extends ApiResponse> order) throws JsonProcessingException {
        super(jsonData, order);
    }


    public int getBanTotal() {
        // -1 is passed to Utils.parseInt as the fallback value.
        return Utils.parseInt(jsonMap.get("total"), -1);
    }

    public double getReputation() {
        Object tmp = jsonMap.get("reputation");
        // Jackson gives Integer for 5 and Double for 4.5, so both are accepted; a missing key or
        // any other type yields -1.
        if (tmp instanceof Double) {
            return (Double) tmp;
        } else if (tmp instanceof Integer) {
            return (int) tmp;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public List<String> getLocals() {
        Object obj = jsonMap.get("local");
        // A list value yields a new list without the entries Utils.parseString maps to null; a
        // missing or non-list value yields an immutable empty list.
        List<String> locals = new ArrayList<>();
        if (obj instanceof List) {
            for (Object obj2 : (List<?>) obj) {
                String tmp = Utils.parseString(obj2, null);
                if (tmp != null) {
                    locals.add(tmp);
                }
            }
            return locals;
        }
        return Collections.emptyList();
    }
    public List<String> getGlobals() {
        Object obj = jsonMap.get("global");
        List<String> globals = new ArrayList<>();
        if (obj instanceof List) {
            for (Object obj2 : (List<?>) obj) {
                String tmp = Utils.parseString(obj2, null);
                if (tmp != null) {
                    globals.add(tmp);
                }
            }
            return globals;
        }
        return Collections.emptyList();
    }

    public UUID getUUID() {
        Object obj = jsonMap.get("uuid");
        if (obj instanceof String) {
            try {
                // UUID.fromString needs the dashed form, so a malformed string yields null instead
                // of an exception.
                return UUID.fromString((String) obj);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return null;
    }
    public String getPlayerName() {
        Object obj = jsonMap.get("player");
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public BanEntry[] getBans() {
        if (globalBans == null) {
            globalBans = new ArrayList<>();
            for (String raw : getGlobals()) {
                try {
                    globalBans.add(BanEntry.fromRawText(raw, BanEntry.Type.GLOBAL));
                } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException ex) {
                    SeeAccount.d("ban entry parsing error: " + ex.getLocalizedMessage());
                    SeeAccount.d("raw: " + raw);
                }
            }
        }
        if (localBans == null) {
            localBans = new ArrayList<>();
            for (String raw : getLocals()) {
                try {
                    localBans.add(BanEntry.fromRawText(raw, BanEntry.Type.LOCAL));
                } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException ex) {
                    SeeAccount.d("ban entry parsing error: " + ex.getLocalizedMessage());
                    SeeAccount.d("raw: " + raw);
                }
            }
        }

        // Sorting a copy keeps the stored lists in their parsed order.
        List<BanEntry> entries = new ArrayList<>(globalBans);
        entries.addAll(localBans);
        // Ascending by id; global #7 and local #3 come out as 3, then 7.
        entries.sort((e1, e2) -> e1.getId() < e2.getId() ? -1 : 1);

        return entries.toArray(new BanEntry[0]);
    }


    @Override
    public String getErrorMessage() {
        String error = super.getErrorMessage();
        if (error == null) {
            Object tmp = jsonMap.get("result");
            // With no error key, a "result" of "w" in any case marks a warning whose text comes
            // from "msg"; a non-string "msg" gives null.
            if (tmp instanceof String && ((String) tmp).equalsIgnoreCase("w")) {
                tmp = jsonMap.get("msg");
                return (tmp instanceof String) ? (String) tmp : null;
            }
        }
        return error;
    }

    @Override
    public boolean availableCache(RequestOrder<? extends ApiResponse> requestOrder) {
        // A stored lookup answers a new order when the player name or the UUID matches. The ""
        // default stops an absent or null value from matching an order that also lacks it.
        if (this.order.getResponseType().equals(requestOrder.getResponseType())) {
            // Admin fields are not compared. A stored order for player "Alex" without a UUID
            // cannot match a new UUID-only order, because the new order has no "player" key and
            // the stored one falls back to "".
            return Objects.toString(this.order.getData().get("player"), "")
                    .equals(requestOrder.getData().get("player"))
                    || Objects.toString(this.order.getData().get("player_uuid"), "")
                    .equals(requestOrder.getData().get("player_uuid"));
        }
        return false;
    }


    /**
     * A null player or admin is stored as a null value under its key.
     */
    public static RequestOrder<LookupResponse> makeRequest(String player, String admin) {
        return new RequestOrder<>(LookupResponse.class, "playerLookup", new String[][]{
                { "player", player }, { "admin", admin },
        });
    }

    public static RequestOrder<LookupResponse> makeRequest(UUID playerUUID, String playerName, UUID adminUUID, String adminName) {
        // Each of player and admin needs a UUID or a name, or IllegalArgumentException is thrown.
        // Absent values are left out of the map, so availableCache finds no key for them.
        if ((playerUUID == null && playerName == null) || (adminUUID == null && adminName == null))
            throw new IllegalArgumentException();

        Map<String, Object> data = new HashMap<>();
        if (playerUUID != null) data.put("player_uuid", playerUUID.toString());
        if (playerName != null) data.put("player", playerName);
        if (adminUUID != null) data.put("admin_uuid", adminUUID.toString());
        if (adminName != null) data.put("admin", adminName);
        return new RequestOrder<>(LookupResponse.class, "playerLookup", data);
    }

}
