/*
 * Single-method listener that receives an asynchronous result of type T.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.hookApi.async;

public interface Callback<T> {
    void onResponse(T response);
}
