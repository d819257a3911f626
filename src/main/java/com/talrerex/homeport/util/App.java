/*
 * Application subclass that adds nothing of its own; all startup work is inherited from AppCommon.
 */
package com.talrerex.homeport.util;

public class App extends AppCommon {
}
