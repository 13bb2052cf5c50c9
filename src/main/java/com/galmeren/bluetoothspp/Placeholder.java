package com.galmeren.bluetoothspp;

/**
 * EN: Empty class. Does nothing.
 */
public final class Placeholder {
}
