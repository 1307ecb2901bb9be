/*
 * Runs a four-page selection screen over 21 slots. Pages 0 to 2 hold seven slots each, and page 3
 * shows a single text block that leads on to state 217. Per-slot unlock flags and single-digit
 * levels are kept in two arrays, which are read from and written back to record-store entries 7
 * and 8 as 21-character strings. initLayout must run before paint, because it creates the sprites
 * and geometry that paint uses; release drops them again. keyPressed hands each key to the first
 * open layer (sub-screen, pending hold, purchase confirm, locked-slot detail) and otherwise to
 * navigation, which calls updateLayout to refill the shared menu on every page change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.Controller;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;

public final class UpgradeScreen {
	/**
	 * Tab art for pages 1 and 2, switched by frame in paint; it uses sprite id 7, the same id as
	 * panelSprite.
	 */
	private Sprite levelTabSprite;

	private Sprite homeTabSprite;

	private Sprite arrowSprite;

	/**
	 * Drawn as page 3's tab. Its top edge sits on the status bar's body top, and it anchors the
	 * arrows, status text and list below it.
	 */
	private Sprite headerSprite;

	/**
	 * Shows one frame per recorded level; its last frame marks a slot with no level.
	 */
	private Sprite slotSprite;

	/**
	 * Drawn under the tab and beside each row while the page is locked, and centred under the
	 * panel in the confirm overlay.
	 */
	private Sprite cursorSprite;

	private Sprite confirmSprite;

	/**
	 * One eighth of the bitmap font line height, e.g. 2 pixels for a 16-pixel line.
	 */
	private int margin;

	/**
	 * Y of the status text, one margin below the header sprite.
	 */
	private int listY;

	/**
	 * Y of the rule under the status text; the menu starts one margin below it.
	 */
	private int bottomLineY;

	private GameView game;

	/**
	 * While active, it takes every key and is painted in place of the soft keys.
	 */
	private Controller subScreen;

	/**
	 * One flag per slot, where slot = page * 7 + row; saved to record 7 as a string of '1' and
	 * '0'.
	 */
	private boolean[] unlocked;

	/**
	 * One value per slot, with 0 meaning none recorded. Saved to record 8 as one character per
	 * slot, so each value must stay within 0 to 9.
	 */
	private int[] levels;

	/**
	 * First locked slot after the selection, or 21 when none is left; set by findNextLocked and
	 * read by unlockAndSetLevel.
	 */
	private int nextLockedSlot;

	/**
	 * 0 to 2 are slot pages; 3 is the text page.
	 */
	private int currentPage;

	/**
	 * Row within the page, 0 to 6.
	 */
	private int selectedIndex;

	/**
	 * True on page 3 and once a hold passes its first second; Up and Down then do nothing, and
	 * fire opens state 217.
	 */
	private boolean transitioning;

	/**
	 * Entries 0 and 1 gate pages 1 and 2 through isComplete, and through isOwned they pre-unlock
	 * those pages' first slots on reset.
	 */
	private MenuOption[] towers;

	private boolean holdTriggered;

	/**
	 * Both hold phases are measured from this single start time.
	 */
	private long holdStartTime;

	/**
	 * While true, every key is swallowed and updateHold must be polled to finish the hold.
	 */
	private boolean holdPending;

	private ProgressBar statusBar;

	/**
	 * Purchase overlay for a locked page; its sprites exist only between showConfirm and
	 * hideConfirm.
	 */
	private boolean confirmOpen;

	/**
	 * Set when a purchase fails. The confirm then shows the funds message, and only fire clears
	 * this flag.
	 */
	private boolean notEnoughFunds;

	/**
	 * Overlay shown for a locked slot on an unlocked page; it holds confirmSprite until fire
	 * closes it.
	 */
	private boolean detailOpen;

	/**
	 * Rules and title row of the detail overlay, computed when it opens.
	 */
	private int dividerY;

	private int titleY;

	private int footerDividerY;

	/**
	 * Text 271 followed by the one-based slot number, e.g. slot 9 gives 10.
	 */
	private String titleText;

	private Sprite panelSprite;

	private Sprite buttonSprite;

	private Sprite iconSprite;

	// confirm layout
	private int headerY;
	/**
	 * Rows of the confirm overlay, computed in showConfirm from the panel sprite.
	 */
	private int titleTextY;
	private int footerY;
	private String costText;
	
	/**
	 * Text box shared by the confirm and detail overlays; each sets its size, position and text
	 * when it opens.
	 */
	private MessageBox dialog;

	/**
	 * Sizes both slot arrays for 21 slots. They stay zeroed until loadUnlocked and loadLevels fill
	 * them.
	 */
	public UpgradeScreen(GameView game, Controller subScreen) {
		this.game = game;
		this.subScreen = subScreen;
		this.currentPage = 0;
		this.selectedIndex = 0;
		this.transitioning = false;
		this.unlocked = new boolean[21];
		this.levels = new int[21];
		this.towers = GameCore.getInstance().getCampaigns();
		this.statusBar = new ProgressBar();
		this.dialog = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);
		ProgressBar.applyStyle(dialog);
	}

	public final void initLayout() {
		if (this.subScreen.isActive()) {
			this.subScreen.update();
		}
		// The status bar is reloaded first because the confirm layout and every tab position below
		// read its body top.
		this.statusBar.loadSprites();
		this.statusBar.centerOnScreen();
		if (this.confirmOpen) {
			// Confirm sprites are dropped by release, so an open confirm must rebuild them here,
			// from the reloaded status bar, before it is painted again.
			showConfirm();
		}
		this.levelTabSprite = GameView.createSprite(7);
		this.homeTabSprite = GameView.createSprite(35);
		this.headerSprite = GameView.createSprite(27);
		this.arrowSprite = GameView.createSprite(127);
		this.slotSprite = GameView.createSprite(88);
		this.cursorSprite = GameView.createSprite(122);
		// Tabs and header share a bottom edge at body top plus header height, which puts the
		// header's top on the body top.
		int tabBottom = this.statusBar.getBodyTop() + this.headerSprite.getHeight();
		this.levelTabSprite.setPosition((Engine.screenWidth - this.levelTabSprite.getWidth()) / 2, tabBottom
				- this.levelTabSprite.getHeight());
		this.homeTabSprite.setPosition((Engine.screenWidth - this.homeTabSprite.getWidth()) / 2, tabBottom
				- this.homeTabSprite.getHeight());
		this.headerSprite.setPosition((Engine.screenWidth - this.headerSprite.getWidth()) / 2, tabBottom
				- this.headerSprite.getHeight());
		this.margin = this.game.getBitmapFont().getLineHeight() / 8;
		this.listY = this.headerSprite.getY() + this.headerSprite.getHeight() + this.margin;
		this.bottomLineY = this.listY + this.game.getBitmapFont().getLineHeight() + this.margin;
		// Refills the menu for the current page using the new geometry.
		this.updateLayout();
	}

	/**
	 * Frees sprites when leaving for state 207 or 217, then restores the shared menu's spacing,
	 * top and size, which updateLayout had overridden.
	 */
	public final void refresh() {
		if (Engine.getNextState() == 207 || Engine.getNextState() == 217) {
			this.release();
		}

		this.game.getMenu().setLineSpacing(GameView.menuOffset(this.game.getBitmapFont()));
		this.game.getMenu().setPosition(this.game.getMenu().getX(), GameView.getMenuTop());
		this.game.getMenu().setSize(GameView.getMenuWidth(), GameView.getMenuHeight());
	}

	/**
	 * Frees the status bar and the six screen sprites and nulls their fields; paint cannot run
	 * again until initLayout recreates them.
	 */
	public final void release() {
		this.statusBar.releaseSprites();
		Engine.releaseSprite(7);
		Engine.releaseSprite(35);
		Engine.releaseSprite(127);
		Engine.releaseSprite(27);
		Engine.releaseSprite(88);
		Engine.releaseSprite(122);
		this.levelTabSprite = null;
		this.homeTabSprite = null;
		this.arrowSprite = null;
		this.headerSprite = null;
		this.slotSprite = null;
		this.cursorSprite = null;
	}

	public final void paint(Graphics g) {
		this.game.getMenu().setColors(-7388160, -7388160);
		this.game.paintMenuBackground(g);
		this.statusBar.paintFull(g);
		// Page 0 uses its own tab, pages 1 and 2 use the shared tab at frames 1 and 3, and page 3
		// uses the header; the cursor is added only on locked pages.
		switch (this.currentPage) {
			case 0:
				this.homeTabSprite.paint(g);
				this.drawCursor(g, this.homeTabSprite);
				break;
			case 1:
				this.levelTabSprite.setFrame(1);
				this.levelTabSprite.paint(g);
				this.drawCursor(g, this.levelTabSprite);
				break;
			case 2:
				this.levelTabSprite.setFrame(3);
				this.levelTabSprite.paint(g);
				this.drawCursor(g, this.levelTabSprite);
				break;
			case 3:
				this.headerSprite.paint(g);
				break;
			default:
				break;
		}

		// Both arrows share one sprite: the left one is drawn mirrored and the transform is reset
		// to TRANS_NONE before the right one, or it would also paint mirrored.
		int arrowY = this.headerSprite.getY()
				+ (this.headerSprite.getHeight() - this.arrowSprite.getHeight()) / 2;
		this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);
		this.arrowSprite.setPosition(ProgressBar.leftBound, arrowY);
		this.arrowSprite.paint(g);
		this.arrowSprite.setTransform(Sprite.TRANS_NONE);
		this.arrowSprite.setPosition(ProgressBar.rightBound - this.arrowSprite.getWidth(), arrowY);
		this.arrowSprite.paint(g);
		this.game.getBitmapFont().drawText(g, this.game.getStatusText(), Engine.screenWidth / 2, this.listY,
				Graphics.HCENTER | Graphics.TOP);
		g.setColor(-3621766);
		g.drawLine(ProgressBar.leftBound, this.bottomLineY, ProgressBar.rightBound,
				this.bottomLineY);
		// The slot list is drawn only in sub-state 204. Page 3 skips the row styling and paints
		// just its text block.
		if (Engine.getSubState() == 204) {
			if (this.currentPage != 3) {
				MessageBox menu = this.game.getMenu();

				for (int rowIndex = 0; rowIndex < menu.getRows().length; ++rowIndex) {
					Row row = menu.getRow(rowIndex);
					int slot = this.toSlot(rowIndex);
					if (this.unlocked[slot]) {
						GameView.setRowColor(row, -7388160);
					} else {
						GameView.setRowColor(row, -5264229);
					}

					if (this.isPageUnlocked()) {
						// With no level, the last frame is shown; otherwise level n uses frame
						// n-1, e.g. level 3 shows frame 2.
						int frame = this.slotSprite.getFrameSequenceLength() - 1;
						if (this.hasLevel(slot)) {
							frame = this.levels[slot] - 1;
						}

						this.slotSprite.setFrame(frame);
						this.drawRowIcon(g, row, this.slotSprite);
					} else {
						// On a locked page, every row gets the cursor sprite instead of a level
						// icon.
						this.drawRowIcon(g, row, this.cursorSprite);
					}
				}
			}

			GameView.resetHighlightColor();
			this.game.getMenu().setPosition(this.game.getMenu().getX(),
					this.game.getMenu().getY());
			this.game.getMenu().paint(g);
		}

		if (this.subScreen.isActive()) {
			this.subScreen.paint(g);
		} else {
			GameView.paintLeftSoftKey(g);
			// The right soft key is hidden while the funds message or the detail overlay waits for
			// fire.
			if (!this.notEnoughFunds && !this.detailOpen) {
				GameView.paintRightSoftKey(g);
			}
		}

		if (this.confirmOpen) {
			this.statusBar.paintFull(g);
			// Page 1 gives frame 1 and page 2 gives frame 3, matching the tab frames above; the
			// confirm opens only on those two locked pages.
			this.panelSprite.setFrame(((this.currentPage - 1) << 1) + 1);
			this.panelSprite.paint(g);
			this.cursorSprite.setPosition(this.panelSprite.getX()
					+ (this.panelSprite.getWidth() - this.cursorSprite.getWidth()) / 2, this.panelSprite.getY()
					+ this.panelSprite.getHeight() - this.cursorSprite.getHeight() * 3 / 4);
			this.cursorSprite.paint(g);
			g.setColor(-3621766);
			g.drawLine(ProgressBar.leftBound, this.headerY, ProgressBar.rightBound,
					this.headerY);
			this.game.getBitmapFont().drawText(g, this.game.getStatusText(), Engine.screenWidth / 2,
					this.titleTextY, Graphics.HCENTER | Graphics.TOP);
			g.drawLine(ProgressBar.leftBound, this.footerY, ProgressBar.rightBound,
					this.footerY);
			// Button, half a button of gap and the cost text are centred as one group. E.g. screen
			// 240, button 20 and text 100 give a total of 130, button x 55 and text x 85.
			int buttonX = (Engine.screenWidth - this.buttonSprite.getWidth() * 3 / 2 - GameView.getDefaultFont()
					.stringWidth(this.costText)) / 2;
			this.buttonSprite.setPosition(buttonX, this.footerY + this.buttonSprite.getHeight()
					/ 3);
			this.buttonSprite.paint(g);
			int textX = this.buttonSprite.getX() + this.buttonSprite.getWidth() * 3 / 2;
			int textY = this.buttonSprite.getY()
					+ (this.buttonSprite.getHeight() - GameView.getDefaultFont().getHeight()) / 2;
			g.setFont(GameView.getDefaultFont());
			g.setColor(-7388160);
			g.drawString(this.costText, textX, textY, Graphics.TOP | Graphics.LEFT);
			this.dialog.setPosition(this.dialog.getX(), this.dialog.getY());
			this.dialog.paint(g);
			IconRenderer.drawIcon(g, this.iconSprite, this.buttonSprite);
		}

		if (this.detailOpen) {
			this.statusBar.paintFull(g);
			this.positionConfirm();
			this.confirmSprite.setFrame(0);
			this.confirmSprite.paint(g);
			g.setColor(-3621766);
			g.drawLine(ProgressBar.leftBound, this.dividerY, ProgressBar.rightBound,
					this.dividerY);
			this.game.getBitmapFont().drawText(g, this.titleText, Engine.screenWidth / 2, this.titleY,
					Graphics.HCENTER | Graphics.TOP);
			g.drawLine(ProgressBar.leftBound, this.footerDividerY, ProgressBar.rightBound,
					this.footerDividerY);
			this.dialog.setPosition(this.dialog.getX(), this.dialog.getY());
			this.dialog.paint(g);
		}
	}

	/**
	 * Centres the cursor under a tab so its top sits three quarters of its height above the tab's
	 * bottom edge; nothing is drawn on unlocked pages.
	 */
	private void drawCursor(Graphics g, Sprite sprite) {
		if (!isPageUnlocked()) {
			cursorSprite.setPosition(sprite.getX()
					+ (sprite.getWidth() - cursorSprite.getWidth()) / 2, sprite.getY()
					+ sprite.getHeight() - cursorSprite.getHeight() * 3 / 4);
			cursorSprite.paint(g);
		}
	}

	/**
	 * Places the icon right of the row's label, assuming the label is centred in the menu width,
	 * with a gap of a quarter icon width. Adding the scroll offset makes the icon follow the
	 * scrolled rows. Clipping to the menu rectangle cuts off icons of rows scrolled out of view,
	 * and the old clip is restored afterwards.
	 */
	private void drawRowIcon(Graphics g, Row row, Sprite icon) {
		MessageBox menu = game.getMenu();
		String label = ((Label) row.getComponent(0)).toString();
		int labelWidth = GameView.getDefaultFont().stringWidth(label);
		int labelLeft = menu.getX() + (menu.getWidth() - labelWidth) / 2;
		int iconX = labelLeft + labelWidth + icon.getWidth() / 4;
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.setClip(menu.getX(), menu.getY(), menu.getWidth(), menu.getHeight());
		icon.setPosition(iconX, row.getY() + (row.getHeight() - icon.getHeight()) / 2
				+ menu.getScrollOffset());
		icon.paint(g);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	public final void keyPressed(int key, int selectedId, int backState) {
		boolean handled;
		if (this.subScreen.isActive()) {
			this.subScreen.handleKey(key);
			handled = true;
		} else if (this.holdPending) {
			handled = true;
		} else if (this.confirmOpen) {
			if (this.notEnoughFunds) {
				switch (key) {
					case '5':
					case Engine.KEY_SOFT_LEFT:
					case Engine.KEY_FIRE:
						this.notEnoughFunds = false;
						// The confirm stays open; only the funds flag is cleared.
						this.game.getTowerScreen().openCrystalPacks();
						break;
					default:
						break;
				}
			} else {
				switch (key) {
					case '2':
					case '8':
					case Engine.KEY_UP:
					case Engine.KEY_DOWN:
						this.dialog.handleKey(key);
						break;
					case '5':
					case Engine.KEY_SOFT_LEFT:
					case Engine.KEY_FIRE:
						MenuOption tower = GameCore.getInstance().getCampaigns()[this.currentPage - 1];
						// A false result leaves the page locked and swaps the confirm text for the
						// funds message.
						if (!tower.purchase(1)) {
							this.notEnoughFunds = true;
							this.dialog.setText(Engine.texts[276], null, Label.FONT, GameView.getDefaultFont(),
									null, Graphics.HCENTER | Graphics.VCENTER);
							GameView.setMenuColors(this.dialog);
							break;
						}

						// Unlocks and saves the bought page's first slot; hideConfirm then frees
						// the overlay sprites.
						this.unlockPage(this.currentPage);
						this.confirmOpen = false;
						this.hideConfirm();
						break;
					case Engine.KEY_SOFT_RIGHT:
					case Engine.KEY_CLEAR:
						this.confirmOpen = false;
						this.hideConfirm();
						break;
					default:
						break;
				}
			}
			handled = true;
		} else if (this.detailOpen) {
			switch (key) {
				case '5':
				case Engine.KEY_SOFT_LEFT:
				case Engine.KEY_FIRE:
					this.detailOpen = false;
					Engine.releaseSprite(85);
					this.confirmSprite = null;
					break;
				default:
					break;
			}
			handled = true;
		} else {
			handled = false;
		}

		// Navigation runs only when no layer above has taken the key.
		if (!handled) {
			switch (key) {
				case '2':
				case Engine.KEY_UP:
					if (!this.transitioning) {
						// Up moves within the page. At row 0 it moves to the previous page's row
						// 6, but never from page 0 to page 3.
						if (this.selectedIndex > 0) {
							--this.selectedIndex;
							this.game.getMenu().handleKey(key);
							return;
						}

						if (this.selectedIndex == 0 && this.currentPage > 0) {
							this.game.getMenu().handleKey(key);
							this.previousPage();
							return;
						}
					}
					break;
				case '4':
				case Engine.KEY_LEFT:
					// Left and Right always change page and wrap, e.g. Left on page 0 goes to page
					// 3.
					this.previousPage();
					return;
				case '5':
				case Engine.KEY_SOFT_LEFT:
				case Engine.KEY_FIRE:
					if (this.transitioning) {
						this.openTowerScreen();
						return;
					}

					// selectedId is a menu item id. An unlocked slot on an unlocked page is
					// started through state 251, after nextLockedSlot is refreshed.
					if (this.isUnlocked(selectedId) && this.isPageUnlocked()) {
						this.findNextLocked();
						GameView.changeState(17, 251, 1, false);
						return;
					}

					if (!this.isPageUnlocked()) {
						this.confirmOpen = true;
						this.showConfirm();
						return;
					}

					if (!this.isUnlocked(selectedId) && this.isPageUnlocked()) {
						this.detailOpen = true;
						this.confirmSprite = GameView.createSprite(85);
						this.positionConfirm();
						// Rows are spaced by a twelfth of the sprite height, and the first rule
						// sits a twentieth of that height below the sprite.
						int lineSpacing = this.confirmSprite.getHeight() / 12;
						this.dividerY = this.confirmSprite.getY() + this.confirmSprite.getHeight()
								+ this.confirmSprite.getHeight() / 20;
						this.titleY = this.dividerY + lineSpacing + 1;
						this.footerDividerY = this.dividerY + this.game.getBitmapFont().getLineHeight()
								+ 1 + lineSpacing * 2;
						this.titleText = Engine.texts[271] + " " + (this.getSelectedIndex() + 1);
						// The text box spans from the footer rule down to the bottom of the status
						// bar's four-segment area.
						this.dialog.setSize(ProgressBar.rightBound - ProgressBar.leftBound + 1,
								this.statusBar.getBodyTop() + this.statusBar.getFourSegmentHeight()
										- this.footerDividerY);
						this.dialog.setPosition(ProgressBar.leftBound, this.footerDividerY);
						this.dialog.setText(Engine.texts[358], null, Label.FONT, GameView.getDefaultFont(),
								null, Graphics.HCENTER | Graphics.VCENTER);
						GameView.setMenuColors(this.dialog);
						return;
					}
					break;
				case '6':
				case Engine.KEY_RIGHT:
					this.nextPage();
					return;
				case '8':
				case Engine.KEY_DOWN:
					if (!this.transitioning) {
						// Down stops at row 6 of page 2 and never wraps to page 3.
						if (this.selectedIndex < 6) {
							++this.selectedIndex;
							this.game.getMenu().handleKey(key);
							return;
						}

						if (this.selectedIndex == 6 && this.currentPage < 2) {
							this.game.getMenu().handleKey(key);
							this.nextPage();
							return;
						}
					}
					break;
				case Engine.KEY_SOFT_RIGHT:
				case Engine.KEY_CLEAR:
					GameView.changeState(17, backState, 2, false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Wraps page 3 to 0 and starts at the top row.
	 */
	private void nextPage() {
		this.currentPage = (this.currentPage + 1) % 4;
		this.selectedIndex = 0;
		this.updateLayout();
	}

	/**
	 * Wraps page 0 to 3 and starts at the bottom row, so Up from row 0 lands on the previous
	 * page's row 6.
	 */
	private void previousPage() {
		this.currentPage = this.currentPage - 1 < 0 ? 3 : this.currentPage - 1;
		this.selectedIndex = 6;
		this.updateLayout();
	}

	/**
	 * Both branches put the menu one margin below the bottom rule and end it one margin above the
	 * four-segment area's bottom. E.g. body top 40, segment height 200, rule 80 and margin 2 give
	 * y 82 and height 156.
	 */
	private void updateLayout() {
		if (this.currentPage == 3) {
			this.transitioning = true;
			this.game.setStatusText(this.game.getItemTitle(217));
			this.game.getMenu().setPosition(ProgressBar.leftBound, this.bottomLineY + this.margin);
			this.game.getMenu().setSize(
					ProgressBar.rightBound - ProgressBar.leftBound,
					this.statusBar.getBodyTop() + this.statusBar.getFourSegmentHeight()
							- this.game.getMenu().getY() - this.margin);
			this.game.getMenu().setText(Engine.texts[370], null, Label.FONT, GameView.getDefaultFont(),
					null, Graphics.VCENTER | Graphics.LEFT);
		} else {
			this.transitioning = false;
			this.game.setStatusText(this.game.getItemTitle(211));
			this.game.getMenu().setLineSpacing(0);
			this.game.getMenu().setPosition(ProgressBar.leftBound, this.bottomLineY + this.margin);
			this.game.getMenu().setSize(
					ProgressBar.rightBound - ProgressBar.leftBound,
					this.statusBar.getBodyTop() + this.statusBar.getFourSegmentHeight()
							- this.game.getMenu().getY() - this.margin);
			this.game.setStatusText(this.game.getItemTitle(211));
			this.game.setMenuLabels(this.game.getMenuTexts(this.getPageTitleId()));
			// The selection is set only after the labels are replaced, so it points into the new
			// page's rows.
			this.game.getMenu().select(this.selectedIndex);
			GameView.scrollToRow(this.selectedIndex, this.game.getMenu());
		}
	}

	/**
	 * Loads the panel, confirm, icon and button sprites and lays out the overlay: panel near the
	 * body top, header rule an eighth of the panel height below it, title and footer rules spaced
	 * by a twelfth of the confirm height, then the button row, and the text box two button heights
	 * below the button. It reads the cost from campaign currentPage - 1, so it needs page 1 or 2.
	 */
	private void showConfirm() {
		this.panelSprite = GameView.createSprite(7);
		this.confirmSprite = GameView.createSprite(85);

		panelSprite.setPosition((Engine.screenWidth - panelSprite.getWidth()) / 2,
				statusBar.getBodyTop() + panelSprite.getHeight() / 10);

		int lineSpacing = confirmSprite.getHeight() / 12;
		headerY = panelSprite.getY() + panelSprite.getHeight() + panelSprite.getHeight() / 8;
		titleTextY = headerY + lineSpacing + 1;
		footerY = headerY + game.getBitmapFont().getLineHeight() + 1 + lineSpacing * 2;

		iconSprite = GameView.createSprite(195);
		costText = Engine.texts[343] + ": "
				+ GameCore.getInstance().getCampaigns()[currentPage - 1].getCost();
		buttonSprite = GameView.createSprite(132);

		int totalWidth = buttonSprite.getWidth() * 3 / 2
				+ GameView.getDefaultFont().stringWidth(costText);
		int buttonX = (Engine.screenWidth - totalWidth) / 2;
		buttonSprite.setPosition(buttonX, footerY + buttonSprite.getHeight() / 3);

		dialog.setSize(ProgressBar.rightBound - ProgressBar.leftBound + 1, statusBar.getBodyTop()
				+ statusBar.getFourSegmentHeight() - buttonSprite.getY() - buttonSprite.getHeight() * 3);
		dialog.setPosition(ProgressBar.leftBound, buttonSprite.getY() + buttonSprite.getHeight() * 2);
		dialog.setText(Engine.texts[341], null, Label.FONT, GameView.getDefaultFont(),
				null, Graphics.HCENTER | Graphics.VCENTER);
		GameView.setMenuColors(dialog);
	}

	/**
	 * Frees all four overlay sprites that showConfirm loaded.
	 */
	private void hideConfirm() {
		GameView.releaseSprite(7);
		GameView.releaseSprite(132);
		GameView.releaseSprite(195);
		this.panelSprite = null;
		this.buttonSprite = null;
		this.iconSprite = null;
		Engine.releaseSprite(85);
		this.confirmSprite = null;
	}

	/**
	 * Clears only the flag; the overlay sprites stay loaded.
	 */
	public final void dismissConfirm(boolean value) {
		this.confirmOpen = false;
	}

	private void openTowerScreen() {
		GameView.changeState(17, 217, 1, false);
	}

	/**
	 * Pages 1 and 2 open once campaigns 0 and 1 report complete; every other page is always open.
	 */
	private boolean isPageUnlocked() {
		switch (this.currentPage) {
			case 0:
			case 3:
			default:
				return true;
			case 1:
				return this.towers[0].isComplete();
			case 2:
				return this.towers[1].isComplete();
		}
	}

	/**
	 * One-based number of the selected slot.
	 */
	public final int getSelectedLevel() {
		return this.getSelectedIndex() + 1;
	}

	public final int getSelectedIndex() {
		return this.toSlot(this.selectedIndex);
	}

	/**
	 * E.g. page 1, row 2 gives slot 9.
	 */
	private int toSlot(int row) {
		return row + this.currentPage * 7;
	}

	/**
	 * '1' marks a slot unlocked and any other character locked; the record must hold at least 21
	 * characters.
	 */
	public final void loadUnlocked() {
		String record = this.game.getRecordStore().readString(7);

		for (int slot = 0; slot < this.unlocked.length; ++slot) {
			this.unlocked[slot] = record.charAt(slot) == '1';
		}

	}

	/**
	 * Selects the last unlocked slot before the first locked one, e.g. slots 0 to 9 unlocked and
	 * 10 locked give page 1, row 2. found keeps only the first match; with no such gap the
	 * selection stays at slot 20.
	 */
	public final void restoreSelection() {
		this.transitioning = false;
		this.currentPage = 2;
		this.selectedIndex = 6;
		boolean found = false;

		for (int slot = 0; slot < this.unlocked.length; ++slot) {
			if (!found && !this.unlocked[slot] && this.unlocked[slot - 1]) {
				this.currentPage = (slot - 1) / 7;
				this.selectedIndex = (slot - 1) % 7;
				found = true;
			}
		}

		this.findNextLocked();
	}

	/**
	 * Advances one slot across page boundaries, e.g. page 0 row 6 becomes slot 7, page 1 row 0;
	 * slot 20 stays put.
	 */
	public final void moveNext() {
		this.transitioning = false;
		int next = this.currentPage * 7 + this.selectedIndex + 1;
		if (next < this.unlocked.length) {
			this.currentPage = next / 7;
			this.selectedIndex = next % 7;
		}

		this.findNextLocked();
	}

	/**
	 * Scans from the slot after the selection and leaves 21 when every later slot is unlocked.
	 */
	private void findNextLocked() {
		this.nextLockedSlot = 21;

		for (int slot = this.getSelectedIndex() + 1; slot < 21; ++slot) {
			if (!this.unlocked[slot]) {
				this.nextLockedSlot = slot;
				break;
			}
		}

	}

	/**
	 * Locks everything except slot 0 and the first slots of pages whose campaigns are owned,
	 * saves, and then writes 21 zero levels to record 8 directly.
	 */
	public final void resetProgress() {
		for (int slot = 0; slot < this.unlocked.length; ++slot) {
			this.unlocked[slot] = false;
		}

		this.unlocked[0] = true;
		if (this.towers[0].isOwned()) {
			this.unlocked[7] = true;
		}

		if (this.towers[1].isOwned()) {
			this.unlocked[14] = true;
		}

		this.saveUnlocked();

		for (int slot = 0; slot < this.levels.length; ++slot) {
			this.levels[slot] = 0;
		}

		this.game.getRecordStore().writeString(emptyUnlockString(), 8);
	}

	private void saveUnlocked() {
		StringBuffer buffer = new StringBuffer();

		for (int slot = 0; slot < this.unlocked.length; ++slot) {
			buffer.append(this.unlocked[slot] ? "1" : "0");
		}

		this.game.getRecordStore().writeString(buffer.toString(), 7);
	}

	/**
	 * Each of the first 21 characters is parsed as one decimal digit; Integer.parseInt throws on
	 * anything else.
	 */
	public final void loadLevels() {
		String record = this.game.getRecordStore().readString(8);

		for (int slot = 0; slot < this.levels.length; ++slot) {
			this.levels[slot] = Integer.parseInt(String.valueOf(record.charAt(slot)));
		}

	}

	/**
	 * Only pages 1 and 2 have a purchasable first slot (7 or 14); an already unlocked slot skips
	 * the save.
	 */
	public final void unlockPage(int page) {
		switch (page) {
			case 1:
			case 2:
				int slot = page * 7;
				if (!this.unlocked[slot]) {
					this.unlockSlot(slot);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Rewrites the whole flag string on every call.
	 */
	public final void unlockSlot(int slot) {
		this.unlocked[slot] = true;
		this.saveUnlocked();
	}

	/**
	 * 21 '0' characters; used here to clear the levels record.
	 */
	public static String emptyUnlockString() {
		StringBuffer buffer = new StringBuffer();

		for (int slot = 0; slot < 21; ++slot) {
			buffer.append(Integer.toString(0));
		}

		return buffer.toString();
	}

	// item ids of the slots start at 218
	private boolean isUnlocked(int itemId) {
		// E.g. item 225 maps to slot 7.
		return this.unlocked[itemId - 218];
	}

	private boolean hasLevel(int slot) {
		if (this.levels[slot] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * E.g. level 3 recorded: a limit of 4 gives true, 2 gives false; no recorded level always
	 * gives false.
	 */
	public final boolean isLevelAtMost(int slot, int level) {
		if (this.hasLevel(slot) && this.levels[slot] <= level) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the live array, so writes through it change this screen's levels without saving
	 * them.
	 */
	public final int[] getElixirs() {
		return this.levels;
	}

	/**
	 * Keeps the lowest non-zero level on unlocked slots only, e.g. 3 then 2 saves 2, and a later 4
	 * leaves it at 2.
	 */
	public final void setLevel(int slot, int level) {
		if (this.unlocked[slot]) {
			if (this.levels[slot] == 0 || this.levels[slot] > level) {
				this.levels[slot] = level;
				this.saveLevels();
			}
		}

	}

	private void saveLevels() {
		StringBuffer buffer = new StringBuffer();

		for (int slot = 0; slot < this.levels.length; ++slot) {
			buffer.append(this.levels[slot]);
		}

		this.game.getRecordStore().writeString(buffer.toString(), 8);
	}

	/**
	 * Unlocks nextLockedSlot only when the given slot sits directly before it, e.g. next locked 5
	 * and slot 4 unlocks 5, then records the level.
	 */
	public final void unlockAndSetLevel(int slot, int level) {
		boolean allUnlocked = this.nextLockedSlot == 21;

		if (!allUnlocked && slot + 1 == this.nextLockedSlot && !this.unlocked[this.nextLockedSlot]) {
			this.unlockSlot(this.nextLockedSlot);
		}

		this.setLevel(slot, level);
	}

	/**
	 * Page 3 has no title and gives an empty string.
	 */
	public final String getTitle() {
		switch (this.currentPage) {
			case 0:
				return Engine.texts[268];
			case 1:
				return Engine.texts[269];
			case 2:
				return Engine.texts[270];
			default:
				return "";
		}
	}

	/**
	 * Must be polled while a hold is pending. Both thresholds count from holdStartTime, so
	 * transitioning is set after 1 s and state 217 opens after 2 s.
	 */
	public final void updateHold() {
		if (this.holdPending) {
			long now = System.currentTimeMillis();
			long elapsed = now - this.holdStartTime;
			if (!this.holdTriggered) {
				if (elapsed > 1000L) {
					this.holdTriggered = true;
					this.transitioning = true;
				}
			} else if (elapsed > 2000L) {
				this.holdPending = false;
				this.openTowerScreen();
			}
		}

	}

	/**
	 * Arms a hold; keyPressed ignores keys from here until updateHold completes it.
	 */
	public final void startHold() {
		this.holdPending = true;
		this.holdTriggered = false;
		this.holdStartTime = System.currentTimeMillis();
	}

	/**
	 * Centres the sprite horizontally, one eleventh of the four-segment height below the body top.
	 */
	private void positionConfirm() {
		this.confirmSprite.setPosition(
				(Engine.screenWidth - this.confirmSprite.getWidth()) / 2,
				this.statusBar.getBodyTop() + this.statusBar.getFourSegmentHeight()
						/ 11);
	}

	/**
	 * Gives the menu text id for pages 0 to 2; page 3 gives -1, and updateLayout never requests it
	 * there.
	 */
	public final int getPageTitleId() {
		switch (this.currentPage) {
			case 0:
				return 262;
			case 1:
				return 263;
			case 2:
				return 264;
			default:
				return -1;
		}
	}

	public final int getCurrentPage() {
		return this.currentPage;
	}
}
