package com.melretor.is;

import java.util.LinkedList;

/**
 * DTT - The session's trace: keeps the messages and errors that the application's code reports,
 * so that the host can show them.
 */
public class DTT {
    /** The messages, oldest first, as "level source: text" */
    public LinkedList<String> Messages = new LinkedList<String>();

    /**
     * Adds a message; level 2 is an error, 3 information.
     */
    public void AddMsg(int level, String code, int line, String source, String text) {
        Messages.add(level + " " + source + ": " + text);
    }

    public void AddException(String code, String source, String text, Exception e) {
        AddMsg(2, code, 0, source, text + ": " + e);
    }
}
