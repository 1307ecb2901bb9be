package com.lannolor.agave;

/**
 * What the battle screen keeps values in.
 */
public interface Host {
    void writeInt(int value, int slot);
}
