/*
 * Starts the app through Capacitor's bridge activity, adding no behavior of its own.
 */
package de.zalnono.bswapp;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
