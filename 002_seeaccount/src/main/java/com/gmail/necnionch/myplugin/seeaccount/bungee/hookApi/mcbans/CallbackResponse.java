/*
 * Response for the "callBack" operation that is never reused, since both reuse checks return
 * false. makeRequest builds an order carrying the maximum player count and a version string.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans;

import com.fasterxml.jackson.core.JsonProcessingException;

public class CallbackResponse extends ApiResponse {
    public CallbackResponse(String jsonData, RequestOrder<? extends ApiResponse> order) throws JsonProcessingException {
        super(jsonData, order);
    }

    @Override
    public boolean availableCache(RequestOrder<? extends ApiResponse> requestOrder) {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }


    /**
     * maxPlayers is stored boxed as an Integer in the order data.
     */
    public static RequestOrder<CallbackResponse> makeRequest(int maxPlayers, String version) {
        return new RequestOrder<>(CallbackResponse.class, "callBack", new Object[][] {
                { "maxPlayers", maxPlayers }, { "version", version }
        });
    }

}
