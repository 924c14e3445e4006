/*
 * Checked exception whose message ZenteZa.request shows in a dialog without closing the app.
 */
package com.zenteza.kleeshop;

public class KUserException extends Exception {

    public KUserException(String message) {
        super(message);
    }

}
