/*
 * Sends form-encoded POST requests to the MCBans API on async scheduler threads, turns each reply
 * body, or a JSON error text on I/O failure, into the order's response class by reflection, and
 * hands it to the callback from a scheduler task that first caches it. request answers from the
 * per-class cache when it can, while requestNow always goes to the network, and both do nothing
 * when no API key is configured. A repeating scheduler task also sends a callback request carrying
 * the proxy's player limit. The cache map is only touched inside the two synchronized cache
 * methods.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi;

import com.gmail.necnionch.myplugin.seeaccount.bungee.SAConfig;
import com.gmail.necnionch.myplugin.seeaccount.bungee.SeeAccount;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.async.Callback;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans.ApiResponse;
import com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans.CallbackResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class MCBansService {
    private Plugin pl;
    private TaskScheduler scheduler;
    private Logger log;
    private SAConfig config;


    /**
     * Can be overridden with the system property seeaccount.mcbans.url; the API key is appended
     * directly, so the value needs a trailing slash.
     */
    private static final String BASE_URL = System.getProperty("seeaccount.mcbans.url", "https://api.mcbans.com/v3/");

    public MCBansService(Plugin pl, Logger log, SAConfig config) {
        this.pl = pl;
        this.scheduler = pl.getProxy().getScheduler();
        this.log = log;
        this.config = config;
    }


    /**
     * Blocks on network I/O, so it runs only inside runAsync tasks. The response class needs a
     * public (String, RequestOrder) constructor; if reflection fails, the stack trace is printed
     * and the callback never runs.
     */
    private <T extends ApiResponse> void requestBlocking(ApiResponse.RequestOrder<T> order, Callback<T> callback) {
        StringBuilder sb = null;
        String errorMessage = null;
        int responseCode = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + config.getMcbansApiKey()).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(3000);

            // Each entry becomes key=value and the entries are joined with &, so a map of a=1 and
            // b=2 gives "a=1&b=2".
            String data = order.getData().entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .collect(Collectors.joining("&"));

            SeeAccount.d("Sending API request: '"+ data + "'");
            // Closing the writer finishes the request body before getInputStream reads the reply.
            try (OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream())) {
                os.write(data);
                os.flush();
            }

            sb = new StringBuilder();
            // Lines are appended without separators, so the body reaches the response class as one
            // line.
            try (InputStreamReader is = new InputStreamReader(conn.getInputStream());
                 BufferedReader br = new BufferedReader(is)) {
                String res;
                while ((res = br.readLine()) != null) {
                    sb.append(res);
                }
            }
        } catch (IOException e) {
            // a failed or partial read must not be treated as a response
            sb = null;
            errorMessage = e.getMessage();
        }


        try {
            Constructor<?> cons = order.getResponseType().getConstructor(String.class, ApiResponse.RequestOrder.class);
            String returnData;
            if (sb != null) {
                returnData = sb.toString();
                SeeAccount.d("Result: '" + returnData + "'");
            } else if (errorMessage != null) {
                returnData = "{\"error\": \"" + "Could not get data. (err: " + errorMessage + ")" + "\"}";
                log.warning("Could not get data: " + errorMessage);
            } else {
                returnData = "{\"error\": \"" + "Could not get data. (err: " + responseCode + ")" + "\"}";
                log.warning("Could not get data: " + responseCode);
            }

            // The response class parses the error text the same way as a real reply, so callers
            // always receive an object rather than null.
            T res = (T) cons.newInstance(returnData, order);
            // Caching happens before the callback, so a request made from inside the callback can
            // already hit the cache.
            scheduler.schedule(pl, () -> {
                putResponseCache(res);
                callback.onResponse(res);
            }, 0, TimeUnit.MILLISECONDS);

        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    public <T extends ApiResponse> void requestNow(ApiResponse.RequestOrder<T> order, Callback<T> callback) {
        // Without an API key the callback is never called.
        if (config.getMcbansApiKey() == null) {
            return;
        }
        scheduler.runAsync(pl, () -> requestBlocking(order, callback));
    }


    public <T extends ApiResponse> void request(ApiResponse.RequestOrder<T> order, Callback<T> callback) {
        // Even a cache hit is delivered through a scheduler task, so the callback never runs
        // inline. With no cache hit and no API key, nothing is delivered.
        T cachedResponse = (T) getResponseCache(order);
        if (cachedResponse != null) {
            scheduler.schedule(pl, () -> callback.onResponse(cachedResponse), 0, TimeUnit.MILLISECONDS);
        } else if (config.getMcbansApiKey() != null) {
            scheduler.runAsync(pl, () -> requestBlocking(order, callback));
        }
    }


    /**
     * Keyed by concrete response class. Each list holds at most one response per order, because
     * put removes matching entries first. Read on the caller's thread and written in scheduler
     * tasks, so only under the service's lock.
     */
    private Map<Class<? extends ApiResponse>, List<ApiResponse>> cachedResponse = new HashMap<>();

    /**
     * Drops responses that are not cacheable. Age is taken in whole seconds and compared to 60
     * times the cool-down minutes; with 5 minutes, a response 301 s old is removed and one 300 s
     * old is kept. Entries answering the same order are then removed, so the new response replaces
     * them.
     */
    private synchronized void putResponseCache(ApiResponse response) {
        SeeAccount.d("putResponseCache");
        if (!response.isCacheable())
            return;

        List<ApiResponse> cached;
        if (cachedResponse.containsKey(response.getClass())) {
            SeeAccount.d("  containsKey! response-type");

            cached = cachedResponse.get(response.getClass());

            SeeAccount.d("  cached-size: " + cached.size());
            final long now = System.currentTimeMillis();
            cached.removeIf(res -> ((now - res.getReceiveTime())/1000) > (60 * config.getMcbansRefreshCoolMinutes()));

            SeeAccount.d("  cached-size: " + cached.size() + " (expired remove)");
            cached.removeIf(res -> res.availableCache(response.getOrder()));
            SeeAccount.d("  cached-size: " + cached.size() + " (equal order remove)");
        } else {
            cached = new ArrayList<>();
            cachedResponse.put(response.getClass(), cached);
        }

        SeeAccount.d("  put cache");
        cached.add(response);
    }


    /**
     * Prunes expired entries with the same rule as putResponseCache, drops the class's list once
     * it is empty, and returns the first remaining entry whose availableCache accepts the order,
     * or null.
     */
    private synchronized <T extends ApiResponse> ApiResponse getResponseCache(ApiResponse.RequestOrder<T> order) {
        SeeAccount.d("getResponseCache");
        if (cachedResponse.containsKey(order.getResponseType())) {
            SeeAccount.d("  containsKey! response-type");

            List<ApiResponse> cached = cachedResponse.get(order.getResponseType());

            SeeAccount.d("  cached-size: " + cached.size());
            final long now = System.currentTimeMillis();
            cached.removeIf(res -> ((now - res.getReceiveTime()) / 1000) > (60 * config.getMcbansRefreshCoolMinutes()));

            SeeAccount.d("  cached-size: " + cached.size() + " (remove check)");
            if (cached.isEmpty()) {
                cachedResponse.remove(order.getResponseType());
            } else {
                for (ApiResponse res : cached) {
                    if (res.availableCache(order)) {
                        SeeAccount.d("  found-cache!");
                        return res;
                    }
                }
            }
        }
        return null;
    }



    /**
     * Only the repeating task is kept here; the one-shot first run is not tracked.
     */
    private ScheduledTask callbackTask = null;

    public void cancelCallbackLoopTask() {
        if (callbackTask != null) {
            scheduler.cancel(callbackTask);
        }
    }

    /**
     * Cancelling first keeps a restart from stacking two loops. One run is scheduled at once, then
     * the repeating task first fires after one full interval.
     */
    public void startCallbackLoop() {
        cancelCallbackLoopTask();
        int intervalMinutes = config.getMcbansCallbackIntervalMinutes();

        scheduler.schedule(pl, this::goCallbackRequest, 0, TimeUnit.MILLISECONDS);
        this.callbackTask = scheduler.schedule(
                pl, this::goCallbackRequest, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }


    /**
     * Stops the loop once the API key is gone. The reply is discarded by the empty callback, but
     * it still passes through putResponseCache.
     */
    private void goCallbackRequest() {
        if (config.getMcbansApiKey() == null) {
            cancelCallbackLoopTask(); return;
        }

        scheduler.runAsync(pl, () -> {
            int playerLimit = pl.getProxy().getConfig().getPlayerLimit();
            // A limit of -1 is sent as 200, and anything below 1 is raised to 1, so 0 becomes 1.
            if (playerLimit == -1) playerLimit = 200;
            playerLimit = Math.max(playerLimit, 1);
            requestBlocking(CallbackResponse.makeRequest(playerLimit, "4.4.4"), res -> {});
        });
    }




}
