package com.lannolor.agave;

/**
 * Engine tuning values the game sets at start.
 */
public final class Settings {
    public static int highLimit;
    public static int lowLimit;

    private Settings() {
    }
}
