/*
 * Base for responses from one HTTP-style API: the constructor parses a JSON object into a map, and
 * subclasses read typed fields from it. Each response keeps the RequestOrder it answers and the
 * local time it was built. availableCache and isCacheable let callers decide whether a stored
 * response may answer a later order. RequestOrder pairs the expected response class with a
 * parameter map whose "exec" entry names the operation.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.mcbans;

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
        // Text that is malformed or is not a JSON object throws JsonProcessingException here, so
        // no response object is built.
        jsonMap = mapper.readValue(jsonData, new TypeReference<Map<String, Object>>(){});
        this.order = order;
        this.receiveTime = System.currentTimeMillis();
    }


    public Double getExecutionTime() {
        Object obj = jsonMap.get("executionTime");
        // Jackson maps a JSON whole number such as 3 to Integer, so only a fractional value like
        // 0.25 is returned; anything else yields null.
        if (obj instanceof Double) {
            return (Double) obj;
        }
        return null;
    }

    public String getErrorMessage() {
        Object obj = null;
        // Lowercase "error" wins when both keys exist; if its value is not a string the result is
        // null, even when "ERROR" holds text.
        if (jsonMap.containsKey("error")) {
            obj = jsonMap.get("error");
        } else if (jsonMap.containsKey("ERROR")) {
            obj = jsonMap.get("ERROR");
        }

        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }


    public long getReceiveTime() {
        return receiveTime;
    }
    public RequestOrder<? extends ApiResponse> getOrder() {
        return order;
    }

    /**
     * Subclasses decide whether this stored response can answer the given order.
     */
    public abstract boolean availableCache(ApiResponse.RequestOrder<? extends ApiResponse> requestOrder);

    /**
     * Defaults to true; subclasses override to opt out of reuse.
     */
    public boolean isCacheable() {
        return true;
    }


    public static class RequestOrder<T extends ApiResponse> {
        private Class<T> responseType;
        private Map<String, Object> data;
        /**
         * Each inner array needs a String at index 0 and a value at index 1, or a cast or index
         * exception is thrown. Later pairs overwrite earlier ones, and a pair keyed "exec"
         * replaces the exec argument.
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
            // Copied after "exec" is set, so an "exec" key in the map overrides the argument.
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
