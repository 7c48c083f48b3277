/*
 * Pairs a dialog's accept flag with its entered text in two public fields.
 */
package com.itheima.game;

public class DialogBooleanMessage {
    public boolean dialogReturn;
    public String dialogMessage;
}
