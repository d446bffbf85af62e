/*
 * Stand-in for install4j's launcher API (com.install4j.api.launcher), which no package registry
 * serves. There are no install4j applications to launch here, so it says on the console which one
 * it was asked for.
 */
package com.install4j.api.launcher;

public class ApplicationLauncher
{
    public interface Callback
    {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public enum WindowMode
    {
        FRAME
    }

    public static void launchApplicationInProcess(String applicationId, String[] arguments, Callback callback,
        WindowMode windowMode, java.awt.Window parentWindow)
    {
        System.out.println("install4j stand-in: launchApplicationInProcess(" + applicationId + ", " + windowMode + ")");
    }
}
