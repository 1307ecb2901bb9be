package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

public class SmokeTest {
    @Test
    public void firstRunReachesTheMainMenu() {
        Device.wipe();
        Engine game = Device.game();
        assertTrue(Device.until(game, 13, -1, 5000));
        Device.press(game, 91);
        assertTrue(Device.until(game, 14, 81, 5000));
        Device.press(game, 91);
        assertTrue(Device.until(game, 15, 91, 5000));
        assertTrue(Device.until(game, 16, -1, 8000));
        Device.press(game, 91);
        assertTrue(Device.until(game, 26, -1, 5000));
        Device.press(game, 91);
        assertTrue("" + Engine.getState() + "/" + Engine.getSubState(), Device.until(game, 17, 31, 5000));
    }
}
