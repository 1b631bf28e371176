/*
 * Base for responses from a second API with the same shape: the constructor parses a JSON object
 * into a map and records the order it answers and the local receive time. Subclasses decide
 * through availableCache whether they answer a later order. RequestOrder pairs the expected
 * response class with a parameter map whose "exec" entry names the operation.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mojang;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiResponse {

    private static final ObjectMapper mapper = new ObjectMapper();

    protected Map<String, Object> jsonMap;
    protected RequestOrder<? extends ApiResponse> order;
    private long receiveTime;

    public ApiResponse(String jsonData, RequestOrder<? extends ApiResponse> order) throws JsonProcessingException {
        // Malformed text or a non-object value throws JsonProcessingException before the order and
        // time are set.
        jsonMap = mapper.readValue(jsonData, new TypeReference<Map<String, Object>>(){});
        this.order = order;
        this.receiveTime = System.currentTimeMillis();
    }

    public long getReceiveTime() {
        return receiveTime;
    }
    public RequestOrder<? extends ApiResponse> getOrder() {
        return order;
    }

    public abstract boolean availableCache(RequestOrder<? extends ApiResponse> requestOrder);

    public boolean isCacheable() {
        return true;
    }


    public static class RequestOrder<T extends ApiResponse> {
        private Class<T> responseType;
        private Map<String, Object> data;
        /**
         * Each inner array needs a String key at index 0 and a value at index 1; later pairs
         * overwrite earlier ones, including "exec".
         */
        public RequestOrder(Class<T> responseType, String exec, Object[][] data) {
            this.responseType = responseType;
            this.data = new HashMap<>();
            this.data.put("exec", exec);
            for (Object[] keyValue : data) {
                this.data.put((String) keyValue[0], keyValue[1]);
            }
        }

        public RequestOrder(Class<T> responseType, String exec, Map<String, Object> data) {
            this.responseType = responseType;
            this.data = new HashMap<>();
            this.data.put("exec", exec);
            // Applied after "exec", so a map entry keyed "exec" replaces the argument.
            this.data.putAll(data);
        }

        public Class<T> getResponseType() {
            return responseType;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

}
