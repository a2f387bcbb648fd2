/*
 * Stand-in for the framework's ConsoleOut (com.adventnet.mfw): messages for the server console.
 */
package com.adventnet.mfw;

public class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(Object message) {
        System.out.println(message);
    }
}
