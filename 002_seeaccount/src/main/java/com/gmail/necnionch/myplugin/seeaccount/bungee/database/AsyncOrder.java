/*
 * Work that returns a value or throws any exception.
 */
package com.gmail.necnionch.myplugin.seeaccount.bungee.database;

public interface AsyncOrder<T> {

    T run() throws Exception;

}
