/*
 * Shows a menu list whose cursor is a pair of arrows bracketing the selected row's label, with
 * selection wrapping at both ends. The label width that places the arrows comes from whichever
 * font the current screen uses, read through GameView. One arrow sprite is painted twice, plain
 * and then mirrored.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.MessageBox;
import unnamed.Row;

final class OptionSelector extends MessageBox {

	private final GameView game;
	
	OptionSelector(GameView game, int width, int height, int arrowSpriteId) {
		super(width, height, 129);
		this.game = game;
	}

	public final void paintCursor(Graphics g) {
		if (com.lannolor.agave.Engine.getSubState() == 72) {
			super.paintCursor(g);
			return;
		}
		Row row = getRow(getSelected());
		String label = row.getComponent(0).toString();
		int labelWidth;
		// The width source depends on the screen. Uppercase menus use the game's bitmap font,
		// other screens the default font, and sub-state 204 scales the default-font width by 1.75
		// (40 becomes 70).
		if (GameView.isUpperCaseMenu(game) && com.lannolor.agave.Engine.getSubState() != 47 && com.lannolor.agave.Engine.getState() != 13) {
			if (com.lannolor.agave.Engine.getSubState() == 204) {
				labelWidth = GameView.defaultFont.stringWidth(label);
				labelWidth += labelWidth * 3 / 4;
			} else {
				labelWidth = GameView.fontOf(game).measureText(label);
			}
		} else {
			labelWidth = GameView.defaultFont.stringWidth(label);
		}
		// Rows are positioned in scrolled coordinates, so the translation is applied for painting
		// and undone afterwards.
		g.translate(0, getScrollOffset());
		GameView.arrowOf(game).setTransform(Sprite.TRANS_NONE);
		// Each arrow sits a quarter arrow width plus arrowOffset from the label. With screen 240,
		// label 60, arrow 8 and offset 2, the left arrow spans 78..86 and the right starts at 154,
		// leaving 4 pixels on either side of 90..150.
		GameView.arrowOf(game).setPosition(com.lannolor.agave.Engine.screenWidth / 2 - labelWidth / 2 - GameView.arrowOf(game).getWidth() * 5 / 4 - GameView.arrowOffsetOf(game), row.getY() + (row.getHeight() - GameView.arrowOf(game).getHeight()) / 2);
		GameView.arrowOf(game).paint(g);
		// TRANS_MIRROR mirrors the sprite horizontally. The right arrow reuses the left one's Y.
		GameView.arrowOf(game).setTransform(Sprite.TRANS_MIRROR);
		GameView.arrowOf(game).setPosition(com.lannolor.agave.Engine.screenWidth / 2 + labelWidth / 2 + GameView.arrowOf(game).getWidth() / 4 + GameView.arrowOffsetOf(game), GameView.arrowOf(game).getY());
		GameView.arrowOf(game).paint(g);
        g.translate(0, -getScrollOffset());
        GameView.animateArrowOf(game, GameView.arrowOf(game).getWidth() / 4);
		if (GameView.isLevelScreenShown(game)) {
			GameView.setRowColor(row, 0xfff85800);
		}
	}

	public final void handleKey(int key) {
		// Keys 85 and 87 (and 50, 56) wrap the selection at both ends. All other keys are dropped, unless the
		// row is highlighted and the level list is on page 3; then every key goes to the base class.
		if (!GameView.isLevelScreenShown(game) || GameView.levelList.getCurrentPage() != 3) {
	        switch (key) {
	            case 50:
	            case 85:
	                if (getSelected() == 0) {
	                    select(getRows().length - 1);
	                    scrollToEnd();
	                    return;
	                }
	                selectPrevious();
	                return;

	            case 56:
	            case 87:
	                if (getSelected() == getRows().length - 1) {
	                    select(0);
	                    scrollToStart();
	                    return;
	                }
	                selectNext();
	                return;

	            default:
	                return;
	        }
		}
		super.handleKey(key);
    }
	
}
