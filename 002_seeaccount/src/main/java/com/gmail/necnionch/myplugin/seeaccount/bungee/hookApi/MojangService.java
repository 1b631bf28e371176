/*
 * Looks up Mojang profiles over HTTP GET, from player name to UUID and from UUID to name. Name
 * lookups are cached per lower-cased name for a configured number of minutes; requestUUIDByName
 * answers from that cache directly or passes the blocking lookup to the plugin's runAsync along
 * with the callback. Cache writes are made in scheduler tasks. getNameByUUID is uncached and
 * blocks the calling thread.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gmail.necnionch.myplugin.seeaccount.bungee.SAConfig;
import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.bungee.database.AsyncResponse;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mojang.UserNameResponse;
import com.gmail.necnionch.myplugin.seeaccount.common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.scheduler.TaskScheduler;

public class MojangService {
    private SeeAccount pl;
    private TaskScheduler scheduler;
    private Logger log;
    private SAConfig config;


    /**
     * Can be overridden with the system property seeaccount.mojang.url and needs a trailing slash.
     */
    private static final String BASE_URL = System.getProperty("seeaccount.mojang.url", "https://api.mojang.com/");


    public MojangService(SeeAccount pl, Logger log, SAConfig config) {
        this.pl = pl;
        this.scheduler = pl.getProxy().getScheduler();
        this.log = log;
        this.config = config;
    }

    private ObjectMapper mapper = new ObjectMapper();

    // https://api.mojang.com/users/profiles/minecraft/(username)

    public UserNameResponse requestUUIDByNameBlocking(String name) throws IOException {
        // The cache key is lower-cased so "Steve" and "steve" share an entry, while the URL keeps
        // the name as given. An entry stays valid while its age in whole seconds is below 60 times
        // the minutes, so with 10 minutes an entry 599 s old is used.
        UserNameResponse cachedResponse = userNameCache.get(name.toLowerCase(Locale.ENGLISH));
        if (cachedResponse != null &&
                ((System.currentTimeMillis() - cachedResponse.getResponseTime())/1000) < (60 * config.getMojangRefreshCoolMinutes())) {
            return cachedResponse;
        }

        String jsonRaw;
        try {
            jsonRaw = readBody(BASE_URL + "users/profiles/minecraft/" + name);
        } catch (IOException e) {
            log.severe("Could not get data: " + e.getLocalizedMessage());
            // The exception is rethrown after logging so the async caller sees the failure.
            throw e;
        }

        // An empty body marks an unknown name; null is returned and nothing is cached.
        if (jsonRaw.isEmpty()) {
            SeeAccount.d("Empty response (unknown user)");
            return null;
        }

        Map<String, Object> jsonMap;
        try {
            jsonMap = mapper.readValue(jsonRaw, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            log.severe("Could not parse data: " + e.getLocalizedMessage());
            throw e;
        }

        UUID uuid = null;
        String userName = null;

        // Missing or non-string fields leave their variable null, and the method then returns null
        // without caching.
        Object value = jsonMap.get("id");
        if (value instanceof String) uuid = Utils.parseUUID((String) value);
        value = jsonMap.get("name");
        if (value instanceof String) userName = (String) value;

        if (uuid != null && userName != null) {
            UserNameResponse res = new UserNameResponse(System.currentTimeMillis(), userName, uuid);
            // The entry appears only once the task runs, so a lookup made right after can still
            // miss and request again.
            scheduler.schedule(pl, () -> userNameCache.put(name.toLowerCase(Locale.ENGLISH), res), 0, TimeUnit.MILLISECONDS);
            return res;
        }
        return null;
    }


    // Written in scheduler tasks and read on lookup threads.
    private Map<String, UserNameResponse> userNameCache = new ConcurrentHashMap<>();

    public void requestUUIDByName(String name, AsyncResponse<UserNameResponse> callback) {
        UserNameResponse cachedResponse = userNameCache.get(name.toLowerCase(Locale.ENGLISH));
        if (cachedResponse != null &&
                ((System.currentTimeMillis() - cachedResponse.getResponseTime())/1000) < (60 * config.getMojangRefreshCoolMinutes())) {
            // On a hit, the callback runs on the caller's thread with null as its second argument.
            callback.onResponse(cachedResponse, null);
            return;
        }


        pl.runAsync(() -> requestUUIDByNameBlocking(name), callback);
    }


    // https://api.mojang.com/user/profile/(uuid)

    public String getNameByUUID(UUID uuid) {
        try {
            // Dashes are stripped from the UUID, leaving its 32 hex digits.
            // JsonProcessingException is an IOException, so parse errors also end in null here.
            String body = readBody(BASE_URL + "user/profile/" + uuid.toString().replace("-", ""));
            // An empty body means an unknown UUID.
            if (body.isEmpty())
                return null;

            Object name = mapper.readValue(body, new TypeReference<Map<String, Object>>() {}).get("name");
            return (name instanceof String) ? (String) name : null;

        } catch (IOException e) {
            log.severe("Could not get data: " + e.getLocalizedMessage());
            return null;
        }
    }


    /**
     * GETs the URL and returns the body with its lines joined, no line breaks kept.
     */
    private String readBody(String url) throws IOException {
        // HttpURLConnection throws an IOException from getInputStream on 4xx and 5xx replies, so
        // callers see those as failures.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);

        StringBuilder sb = new StringBuilder();
        try (InputStreamReader is = new InputStreamReader(conn.getInputStream());
             BufferedReader br = new BufferedReader(is)) {
            String res;
            while ((res = br.readLine()) != null) {
                sb.append(res);
            }
        }
        return sb.toString();
    }



}
