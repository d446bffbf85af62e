/*
 * Stand-in for install4j's launcher API (com.install4j.api.launcher), which no package registry
 * serves. It only keeps the listener: here no install4j launcher hands a later launch's argument
 * to the running program.
 */
package com.install4j.api.launcher;

public class StartupNotification
{
    public interface Listener
    {
        void startupPerformed(String parameters);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener startupListener)
    {
        listener = startupListener;
    }
}
