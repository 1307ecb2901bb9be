package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

import unnamed.MessageBox;
import unnamed.Row;

final class OptionSelector extends MessageBox {

	private final GameView game;
	
	OptionSelector(GameView game, int width, int stringID, int cursorColor) {
		super(width, stringID, 129);
		this.game = game;
	}

	/**
	 * Draws an arrow on each side of the selected row's label, centred on the screen. In engine
	 * state 72 only the base painting is used.
	 */
	public final void paint2(Graphics g) {
		if (com.lannolor.agave.Engine.getCurrentState() == 72) {
			super.paint2(g);
			return;
		}
		Row r = getRow(getSelectedIndex());
		String label = r.getCell(0).toString();
		int w;
		if (GameView.usesCustomFont(game) && com.lannolor.agave.Engine.getCurrentState() != 47 && com.lannolor.agave.Engine.getCurrentMenu() != 13) {
			if (com.lannolor.agave.Engine.getCurrentState() == 204) {
				w = GameView.appFont.stringWidth(label);
				// Widen the measured label by three quarters, so a width of 40 becomes 70.
				w += w * 3 / 4;
			} else {
				w = GameView.getBitmapFont(game).measureText(label);
			}
		} else {
			w = GameView.appFont.stringWidth(label);
		}
		g.translate(0, getOffsetY());
		GameView.getArrowSprite(game).setTransform(0);
		GameView.getArrowSprite(game).setPosition(com.lannolor.agave.Engine.screenWidth / 2 - w / 2 - GameView.getArrowSprite(game).getWidth() * 5 / 4 - GameView.getArrowGap(game), r.getY() + (r.getHeight() - GameView.getArrowSprite(game).getHeight()) / 2);
		GameView.getArrowSprite(game).paint(g);
		// Transform 2 mirrors the sprite horizontally. The right arrow reuses the left one's Y.
		GameView.getArrowSprite(game).setTransform(2);
		GameView.getArrowSprite(game).setPosition(com.lannolor.agave.Engine.screenWidth / 2 + w / 2 + GameView.getArrowSprite(game).getWidth() / 4 + GameView.getArrowGap(game), GameView.getArrowSprite(game).getY());
		GameView.getArrowSprite(game).paint(g);
        g.translate(0, -getOffsetY());
        // The gap is reset after every paint, so a gap set elsewhere affects one frame only.
        GameView.setArrowGap(game, GameView.getArrowSprite(game).getWidth() / 4);
		if (GameView.isHighlighted(game)) {
			GameView.highlightRow(r, 0xfff85800);
		}
	}

	public final void handleKey(int k) {
		// Keys 85 and 87 wrap the selection at both ends. All other keys are dropped, unless the
		// row is highlighted and gameLogic is in state 3; then every key goes to the base class.
		if (!GameView.isHighlighted(game) || GameView.gameLogic.getState() != 3) {
	        switch (k) {
	            case 85:
	                if (getSelectedIndex() == 0) {
	                    setSelectedIndex(getItems().length - 1);
	                    scrollToEnd();
	                    return;
	                }
	                selectPrevious();
	                return;

	            case 87:
	                if (getSelectedIndex() == getItems().length - 1) {
	                    setSelectedIndex(0);
	                    scrollToStart();
	                    return;
	                }
	                selectNext();
	                return;

	            default:
	                return;
	        }
		}
		super.handleKey(k);
    }
	
}
