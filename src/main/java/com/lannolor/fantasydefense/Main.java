/*
 * Starts the game: it shares the MIDlet's display, reads the version and sound-volume attributes
 * into GameView's static fields, builds the single GameView and hands it to the base MIDlet with
 * its settings. Everything runs once, in initGame.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Display;

import unnamed.DisplayHolder;

public class Main extends com.lannolor.agave.Main {
	
	private GameView game;

	protected final void initGame() {
		
		// Kept in DisplayHolder so code without a MIDlet reference can reach the display.
		DisplayHolder.display = Display.getDisplay(this);
		
		String appVersion = getAppProperty("MIDlet-Version");
		// Without the attribute, GameView keeps its own VERSION value.
		if (appVersion != null) GameView.VERSION = appVersion;
		
		String soundVol = getAppProperty("Sound-Volume-Percentage");
		if (soundVol != null) {
			try {
				// A value that is not a whole number throws here, and the catch sets 50 percent.
				int percent = Integer.parseInt(soundVol.toLowerCase());
				// Clamp the configured percentage into 10..90, so 5 becomes 10 and 95 becomes 90.
				if (percent <= 10)
					percent = 10;
				else if (percent >= 90)
					percent = 90;
				GameView.soundVolume = percent;
			} catch (Exception e) {
				GameView.soundVolume = 50;
	    		e.printStackTrace();
			}
		} else  {
			// With no attribute, the volume is the same 50 percent that a failed parse gives.
			GameView.soundVolume = 50;
		}
		
		String vibration = getAppProperty("Vibration");
		if (vibration != null && vibration.toLowerCase().compareTo("on") != 0) {
			// the result is not used
			vibration.equals("1");
		}
		
		setImageType(1);
		
		game = new GameView();
		
		try {
			// If this throws ClassNotFoundException, every setting call after it in the block is
			// skipped.
			setGame(game, 3);
			setIconed(true);
			setTaptana(false);
			registerForNetwork();
	    	addCopyright(false);
	    	setStartSound(false);
	    	setSecondWatermark(true);
	    	setDebugMode(false);
	    	setLanguageMenu(true);
	    	setBillings(false, 0L);
	    	setScorer(false);
	    	
	    	setMenuShortcut(new int[][] {
					{10, 109},
					{11, 114},
					{12, 116},
					{13, 121},
					{14, 102},
					{15, 103},
					{16, 104},
					{17, 118},
					{18, 98},
					{19, 110},
				});
			
			// These limits are set only if setGame did not throw.
			com.lannolor.agave.Settings.highLimit = 400;
			com.lannolor.agave.Settings.lowLimit  = 100;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
}
