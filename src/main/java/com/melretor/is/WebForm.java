package com.melretor.is;

/**
 * WebForm - Base class of the application's forms. The AI chat calls the active form's public
 * methods AIChat_OnClose() and AIChat_OnMessage(String) where a form declares them.
 */
public class WebForm {
}
