/*
 * Callback receiving a result together with a throwable.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.database;

public interface AsyncResponse<T> {
    void onResponse(T response, Throwable exception);
}
