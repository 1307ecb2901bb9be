package unnamed;

import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.Interpolator;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy extends Creature {	
	
	//
	// MEMBERS
	//
	
	// tile coords
	private int tileX;
	private int tileY;
	
	// iso coords
	private int isoX;
	private int isoY;
	
	// end point
	private int nextIsoX;
	private int nextIsoY;
	
	// progress along current segment
	private int segProgress;
	/**
	 * segProgress and segLength are measured in tenths of a pixel along the segment's main axis.
	 */
	private int segLength;
	
	// path index and id
	private int pathId;
	private int pathIndex;
	
	// delayed damage
	private int hitDelay;
	private int hitDamage;
	
	// delayed blast damage
	private int blastDelay;
	private int blastDamage;
	
	// timers
	private int slowTimer;
	private int burnTimer;
	private int poisonTimer;
	
	// ticks since destruction
	private int deadTicks;
	
	// delayed damage
	private int burnAmount;
	private int burnDelay;
	
	// delayed damage
	private int poisonAmount;
	private int poisonDelay;
	
	// health
	public int health;
	private int maxHealth;
	
	// movement speed
	private int moveSpeed;
	
	// animation frame
	private int animTick;
	
	// path segment deltas
	private static int deltaCol;
	private static int deltaRow;
	
	// distance left to the end of the path
	public int remainingDistance;	
	
	// direction
	private boolean flipped = true;
	
	// slow sprite frame
	private static int slowFrame;
	
	// reward bonus from upgrade
	private static int upgradeBonus = 0;
	
	// upgrade info
	private static LevelInfo upgrades[];
	
	// hor mirror pos
	private static int mirrorOffset;
	
	// sprite vert offset
	private static int spriteOffsetY;
	
	// vertical offset used for escape checks
	private int escapeOffsetY;
	
	// health bar width
	private final int barWidth;
	
	// set up the given path segment
	private void startSegment(int seg) {
		// Segment 0 only holds the start tile, so valid segments run from 1 to length-1. When
		// update passes length after the last segment, this returns with all state left unchanged.
		if (seg <= 0 || seg >= BattleScreen.tileMap.getLength(pathId)) {
			return;
		}
		
		if (seg == 1) {
			// The first segment starts one column and one row before the stored start tile, and
			// the segment delta is then added from there.
			tileX = BattleScreen.tileMap.getCol(pathId, 0) - 1;		
			tileY = BattleScreen.tileMap.getRow(pathId, 0) - 1;
		}
		
		// Iso projection: each column moves 40 px right, and each row moves 18 px left and 36 px
		// down. For example, tile (3,2) gives isoX = 120 - 36 = 84 and isoY = 72.
		isoX = tileX * 40 - tileY * 18;
		isoY = tileY * 36;
		
		// These deltas are static scratch values that every enemy's call overwrites. They only
		// hold meaning inside this method.
		deltaCol = BattleScreen.tileMap.getCol(pathId, seg);
		deltaRow = BattleScreen.tileMap.getRow(pathId, seg);
		
		// don't overshoot
		if (seg == BattleScreen.tileMap.getLength(pathId) - 1) {
			// The last segment is shortened by one tile on its main axis, so the walk ends one
			// tile before the path's final tile. Only one axis is trimmed, and the column wins if
			// both are nonzero.
			if (deltaCol > 0) {
				--deltaCol;
			} else if (deltaCol < 0)  {
				++deltaCol;
			} else if (deltaRow > 0) {
				--deltaRow;
			} else if (deltaRow < 0) {
				++deltaRow;
			}
		}
		
		tileX += deltaCol;
		tileY += deltaRow;
		
		nextIsoX = tileX * 40 - tileY * 18;
		nextIsoY = tileY * 36;
		
		segProgress = 0;
		
		if (deltaCol != 0) {
			// segLength is ten times the pixel length of the main axis, and the column takes
			// precedence. For example, deltaCol = -3 gives 3 * 40 * 10 = 1200. If both deltas are
			// zero, segLength keeps its previous value.
			segLength = Math.abs(deltaCol * 40) * 10;
		} else if (deltaRow != 0) {
			segLength = Math.abs(deltaRow * 36) * 10;
		}
	}
	
	//
	// METHODS
	//
	
	// constructor
	public Enemy(int pathID, int enemyType, int difficultyPercent) {
		// pointers
		pathId = pathID;
		pathIndex = 1;
		
		// setup segment
		startSegment(pathIndex);		
		
		// update segment info
		remainingDistance = computeRemainingDistance();		
		
		// initial direction
		if (BattleScreen.tileMap.getCol(pathId, pathIndex) > 0 || BattleScreen.tileMap.getRow(pathId, pathIndex) < 0) {
			// Moving toward +column or -row keeps the sprite unmirrored. Every other direction
			// mirrors it.
			flipped = true;
		} else {
			flipped = false;
		}
			
		// iso coords
		screenX = isoX; 
		screenY = isoY;
		
		// type
		type = enemyType;
		
		// animation frame index
		animTick = 0;
			
		// default timers
		hitDelay = slowTimer = burnTimer = poisonTimer = deadTicks = 0;
		
		// type adjust
		switch (type) {
			// moveSpeed is added to segProgress each tick. For example, speed 15 crosses a 1200
			// segment in 80 ticks. Width and height come from the matching sprite frame.
			case 0:
				moveSpeed = 15;
				health = 250;
				width = BattleScreen.orcSprite.getWidth();
				height = BattleScreen.orcSprite.getHeight();
				break;
			case 1:
				moveSpeed = 20;
				health = 150;
				width = BattleScreen.skeletonSprite.getWidth();
				height = BattleScreen.skeletonSprite.getHeight();
				break;
			case 2:
				moveSpeed = 10;
				health = 400;
				width = BattleScreen.witchSprite.getWidth();
				height = BattleScreen.witchSprite.getHeight();
				break;
			case 3:
				moveSpeed = 10;
				health = 400;
				width = BattleScreen.demonSprite.getWidth();
				height = BattleScreen.demonSprite.getHeight();
				break;
			case 4:
				moveSpeed = 25;
				health = 100;
				width = BattleScreen.iceElementalSprite.getWidth();
				height = BattleScreen.iceElementalSprite.getHeight();
				break;
			case 5:
				moveSpeed = 20;
				health = 200;
				width = BattleScreen.fireElementalSprite.getWidth();
				height = BattleScreen.fireElementalSprite.getHeight();
				break;
			case 6:
				moveSpeed = 15;
				health = 350;
				width = BattleScreen.deathKnightSprite.getWidth();
				height = BattleScreen.deathKnightSprite.getHeight();
				break;
			case 7:
				moveSpeed = 5;
				health = 1500;
				width = BattleScreen.ghostSprite.getWidth();
				height = BattleScreen.ghostSprite.getHeight();
				break;
			case 8:
				moveSpeed = 5;
				health = 2500;
				width = BattleScreen.drakeSprite.getWidth();
				height = BattleScreen.drakeSprite.getHeight();
				break;
			default:
				// Other types only get a speed; health stays 0 and size stays unset.
				moveSpeed = 10;
		}
		
		// check if upgrades are taking effect
		if (upgrades == null) {
			// The upgrade table is static and is loaded by the first enemy only.
			upgrades = GameCore.getInstance().getElixirs();
		}
		
		if (BattleScreen.campaignMode) {
			// enemy speed
			if (upgrades[6].isUnlocked()) {
				// Upgrade 6 takes precedence over 7. The percent reduction rounds down; for
				// example, speed 15 at 20 percent gives 12.
				moveSpeed = (moveSpeed * (100 - upgrades[6].getValue())) / 100;				
			} else if (upgrades[7].isUnlocked()) {
				moveSpeed = (moveSpeed * (100 - upgrades[7].getValue())) / 100;
			}
			
			// reward bonus
			if (upgrades[8].isUnlocked()) {
				// upgradeBonus is static, so the most recently constructed enemy sets getReward for
				// every enemy. It is left unchanged while upgrades are inactive.
				upgradeBonus = 2;
			} else {
				upgradeBonus = 0;
			}
		}
		
		// scale health with difficulty
		health += health * difficultyPercent / 100;
		// maxHealth is taken after difficulty scaling, so the bar starts full. For example, 250 at
		// 20 percent gives 300.
		maxHealth = health;
		
		// health bar width
		int halfSpriteWidth = BattleScreen.orcSprite.getWidth() / 2;
				
		int barPos = 0;
		switch (type) {
			case 1:
				barPos = 1;
				break;
			case 4:
				barPos = 0;
				break;
			case 5:
				barPos = 2;
				break;
			case 6:
				barPos = 4;
				break;
			case 7:
				barPos = 6;
				break;
			case 8:
				barPos = 7;
				break;
			case 0:
				barPos = 3;
				break;
			case 2:
				barPos = 5;
				break;
			case 3:
				barPos = 5;
				break;
		}
				
		// The width is half of sprite0's width plus barPos elevenths of it. For example, a width
		// of 44 gives 22 + barPos * 4, so type 8 gets 50. Types not listed get barPos 0.
		barWidth = halfSpriteWidth + barPos * (BattleScreen.orcSprite.getWidth() / 11);
	}
	
	// shadow
	public final void paintShadow(Graphics g) {
		BattleScreen.themeDecor.setPosition(screenX + BattleScreen.mapOffsetX - (BattleScreen.themeDecor.getWidth() >> 1) + 29, screenY + BattleScreen.mapOffsetY - (BattleScreen.themeDecor.getHeight() >> 1) + 18);
		BattleScreen.themeDecor.setFrame(0);
		BattleScreen.themeDecor.paint(g);
	}
	
	// sprite
	public final void paintUnit(Graphics g) {
		// default mirror pos
		mirrorOffset = 0;
		
		// sprite vert offset
		spriteOffsetY = 0;
		
		// update animation frame
		if (!BattleScreen.actionMode) {
			// animation frame index
			animTick += 96;
			
			// check frame index
			if (type == 0) {
				// Each tick adds 96, and >> 8 turns it into a frame index. A wrap of 2048 gives
				// frames 0 to 7, and 1024 gives frames 0 to 3. Each frame lasts about 2.7 ticks.
				animTick %= 2048;
			} else if (type == 1) {
				animTick %= 2048;
			} else if (type == 2 || type == 3) {
				animTick %= 2048;
			} else if (type == 7) {
				animTick %= 2048;
			} else {
				animTick %= 1024;
			}
		}
		
		// draw sprites while alive
		if (deadTicks <= 4) {
			// draw unit determined by type
			switch (type) {
				// The sprite is still drawn for the first four ticks after death, so it overlaps
				// the start of the death effect.
				case 0:
					// sprite vert offset
					spriteOffsetY = 2;
				
					// set mirror
					if (flipped) {
						BattleScreen.orcSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.orcSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					
					// The sprite is centred at screenX + 29 with its bottom at screenY + 18 +
					// spriteOffsetY. Tall types 4 to 6 skip the 18.
					BattleScreen.orcSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
					
					// animate sprite every few ticks
					BattleScreen.orcSprite.setFrame(animTick >> 8);
					BattleScreen.orcSprite.paint(g);
					break;
					
				case 1:
					// sprite vert offset
					spriteOffsetY = 4;
					
					// set mirror
					if (flipped) {
						BattleScreen.skeletonSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.skeletonSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					
					BattleScreen.skeletonSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
					
					// animate sprite every few ticks
					BattleScreen.skeletonSprite.setFrame(animTick >> 8);
					BattleScreen.skeletonSprite.paint(g);
					break;
					
				case 2:
					// sprite vert offset
					spriteOffsetY = 12;
					
					// set mirror
					if (flipped) {
						BattleScreen.witchSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.witchSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					
					BattleScreen.witchSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
					
					// animate sprite every few ticks
					BattleScreen.witchSprite.setFrame(animTick >> 8);
					BattleScreen.witchSprite.paint(g);
					break;
					
				case 3:
					// sprite vert offset
					spriteOffsetY = 12;
					
					// set mirror
					if (flipped) {
						BattleScreen.demonSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.demonSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					
					BattleScreen.demonSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
					
					// animate sprite every few ticks
					BattleScreen.demonSprite.setFrame(animTick >> 8);
					BattleScreen.demonSprite.paint(g);
					break;
					
				case 4:
					// set mirror
					if (flipped) {
						BattleScreen.iceElementalSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.iceElementalSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					BattleScreen.iceElementalSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - height);
				
					// animate sprite every few ticks
					BattleScreen.iceElementalSprite.setFrame(animTick >> 8);
					BattleScreen.iceElementalSprite.paint(g);
					break;
					
				case 5:
					// set mirror
					if (flipped) {
						BattleScreen.fireElementalSprite.setTransform(Sprite.TRANS_NONE);						
					} else {
						BattleScreen.fireElementalSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					BattleScreen.fireElementalSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - height);
				
					// animate sprite every few ticks
					BattleScreen.fireElementalSprite.setFrame(animTick >> 8);
					BattleScreen.fireElementalSprite.paint(g);
					break;
				
				case 6:
					// set mirror
					if (flipped) {
						BattleScreen.deathKnightSprite.setTransform(Sprite.TRANS_NONE);						
					} else {
						BattleScreen.deathKnightSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					
					BattleScreen.deathKnightSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - height);
				
					// animate sprite every few ticks
					BattleScreen.deathKnightSprite.setFrame(animTick >> 8);
					BattleScreen.deathKnightSprite.paint(g);
					break;
					
				case 7:
					// sprite vert offset
					spriteOffsetY = 4;
					
					// set mirror
					if (flipped) {
						BattleScreen.ghostSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.ghostSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
				
					BattleScreen.ghostSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
				
					BattleScreen.ghostSprite.setFrame(animTick >> 8);
					BattleScreen.ghostSprite.paint(g);
					break;
					
				case 8:
					// sprite vert offset
					spriteOffsetY = 12;
					
					// set mirror
					if (flipped) {
						BattleScreen.drakeSprite.setTransform(Sprite.TRANS_NONE);
					} else {
						BattleScreen.drakeSprite.setTransform(Sprite.TRANS_MIRROR);
						mirrorOffset = -mirrorOffset;
					}
					BattleScreen.drakeSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + spriteOffsetY + BattleScreen.mapOffsetY - height + 18);
					
					// animate sprite every few ticks
					BattleScreen.drakeSprite.setFrame(animTick >> 8);
					BattleScreen.drakeSprite.paint(g);
					break;
			}
		}
		
		// draw health
		if (health > 0) {
			g.setColor(GameView.colorRed);
			
			// paint health bar
			if (isTall()) {
				// The bar's left edge is fixed at half the full width, so it shrinks from the
				// right. Its width is barWidth * health / maxHealth; for example, barWidth 50 at 150
				// of 300 gives 25. It is drawn as three 1 px rows: colour, shadow, then black.
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.fireFxSprite.getHeight() - 2 - height, (barWidth * health) / maxHealth, 1);					
				
				// draw health bar shadow
				g.setColor(GameView.colorPink);
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.fireFxSprite.getHeight() - 2 - height + 1, (barWidth * health) / maxHealth, 1);
							
				g.setColor(0xff000000);
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.fireFxSprite.getHeight() - 2 - height + 2, (barWidth * health) / maxHealth, 1);
			} else {
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - (BattleScreen.fireFxSprite.getHeight() >> 1) - 2 - height + 18, (barWidth * health) / maxHealth, 1);					
				
				// draw health bar shadow
				g.setColor(GameView.colorPink);
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - (BattleScreen.fireFxSprite.getHeight() >> 1) - 2 - height + 18 + 1, (barWidth * health) / maxHealth, 1);
				
				g.setColor(0xff000000);
				g.fillRect(screenX + BattleScreen.mapOffsetX - (barWidth >> 1) + 29, screenY + BattleScreen.mapOffsetY - (BattleScreen.fireFxSprite.getHeight() >> 1) - 2 - height + 18 + 2, (barWidth * health) / maxHealth, 1);
			}
		}
		
		// draw burn effect
		if (burnTimer > 0) {
			if (isTall()) {
				BattleScreen.fireFxSprite.setPosition(screenX + BattleScreen.mapOffsetX - (BattleScreen.fireFxSprite.getWidth() / 2) + 29, screenY + BattleScreen.mapOffsetY - height - BattleScreen.fireFxSprite.getHeight());
			} else {
				BattleScreen.fireFxSprite.setPosition(screenX + BattleScreen.mapOffsetX - (BattleScreen.fireFxSprite.getWidth() / 2) + 29, screenY + BattleScreen.mapOffsetY - height - (BattleScreen.fireFxSprite.getHeight() >> 1) + 18);
			}
			// The burn frame cycles 0 to 2, changing every two ticks.
			BattleScreen.fireFxSprite.setFrame((burnTimer / 2) % 3);
			BattleScreen.fireFxSprite.paint(g);
		}
		
		// draw slow icons
		if (slowTimer > 0) {
			if (isTall()) {
				BattleScreen.iceFxSprite.setPosition(screenX + (width >> 2) + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.iceFxSprite.getHeight());
				
				// special cases
				if (type == 5) {
					BattleScreen.iceFxSprite.setPosition(BattleScreen.iceFxSprite.getX(), BattleScreen.iceFxSprite.getY() + 5);
				}
			} else {
				BattleScreen.iceFxSprite.setPosition(screenX + (width >> 2) + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - ((BattleScreen.iceFxSprite.getHeight() << 1) / 3) + 18);
			}
			
			// animate from broken to complete
			slowFrame = (72 - slowTimer);
			if (slowFrame <= 6) {
				BattleScreen.iceFxSprite.setFrame(slowFrame % 11);
			} else if (slowTimer < 4) {
				BattleScreen.iceFxSprite.setFrame((11 - slowTimer) % 11);
			} else {
				BattleScreen.iceFxSprite.setFrame(6);
			}
			BattleScreen.iceFxSprite.paint(g);
		}
		
		// draw poison effect
		if (poisonTimer > 0) {
			if (isTall()) {
				BattleScreen.poisonFxSprite.setPosition(screenX + (width >> 2) + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - ((height * 3) >> 2));
				
				// special cases
				if (type == 5) {
					BattleScreen.poisonFxSprite.setPosition(BattleScreen.poisonFxSprite.getX(), BattleScreen.poisonFxSprite.getY() + 5);
				}
			} else {
				BattleScreen.poisonFxSprite.setPosition(screenX + (width >> 2) + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - (height >> 1) + 18);
			}
			BattleScreen.poisonFxSprite.setFrame(poisonTimer % 6);
			BattleScreen.poisonFxSprite.paint(g);
		}
		
		// draw death effect
		if (deadTicks > 0) {
			if (isTall()) {
				BattleScreen.deathMoneyFxSprite.setPosition(screenX + BattleScreen.mapOffsetX - (BattleScreen.deathMoneyFxSprite.getWidth() / 2) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.deathMoneyFxSprite.getHeight());
			} else {
				BattleScreen.deathMoneyFxSprite.setPosition(screenX + BattleScreen.mapOffsetX - (BattleScreen.deathMoneyFxSprite.getWidth() / 2) + 29, screenY + BattleScreen.mapOffsetY - BattleScreen.deathMoneyFxSprite.getHeight() + 18);
			}
			// deadTicks 1 to 8 maps to death frames 0 to 7.
			BattleScreen.deathMoneyFxSprite.setFrame((deadTicks - 1) % 8);
			BattleScreen.deathMoneyFxSprite.paint(g);
		}
	}
	
	private int segmentLength(int segIndex) {
		// Gives the pixel length without the factor of ten and without the last-tile trim that
		// startSegment applies.
		if (segIndex <= 0) {
			return 0;
		} else {
			int length = 0;
			
			int col = BattleScreen.tileMap.getCol(pathId, segIndex);
			int row = BattleScreen.tileMap.getRow(pathId, segIndex);
			
			if (col != 0) {				
				length += Math.abs(col * 40);
			} else if (row != 0) {
				length += Math.abs(row * 36);
			}
			
			return length;
		}
	}
	
	private int computeRemainingDistance() {
		// Adds the unwalked fraction of the current segment to the full pixel lengths of all later
		// segments. For example, a 120 px segment with segLength 1200 and segProgress 300 gives
		// 90. This divides by segLength, so segLength must be nonzero.
		int distance = 0;
		
		// current progress
		distance += (segmentLength(pathIndex) * (segLength - segProgress)) / segLength;
		
		// path segments
		for (int i = pathIndex + 1; i < BattleScreen.tileMap.getLength(pathId); ++i) {
			distance += segmentLength(i);
		}
		
		return distance;
	}
	
	// get point value
	public final int getReward() {
		switch (type) {
			case 0:
				return 5 + upgradeBonus;
			case 1:
				return 3 + upgradeBonus;
			case 2:
				return 10 + upgradeBonus;
			case 3:
				return 10 + upgradeBonus;
			case 4:
				return 5 + upgradeBonus;
			case 5:
				return 5 + upgradeBonus;
			case 6:
				return 10 + upgradeBonus;
			case 7:
				return 20 + upgradeBonus;
			case 8:
				return 30 + upgradeBonus;
			default:
				return 0;
		}
	}
	
	// returns false when done
	public final boolean update() {
		// update burn damage
		if (burnTimer > 0) {
			// Burn costs one health every third tick. applyBurn sets the timer to duration * 3, so
			// a burn deals exactly duration damage in total. For example, duration 4 gives a timer
			// of 12 and hits at 9, 6, 3 and 0.
			--burnTimer;
			
			if (burnTimer % 3 == 0) {
				--health;
			}
		}
		
		// activate delayed burn damage
		if (burnDelay > 0) {
			--burnDelay;
			
			if (burnDelay == 0) {
				// The pending burnAmount becomes the burn length, and therefore its total damage.
				applyBurn(burnAmount);
			}
		}
		
		// update poison damage
		if (poisonTimer > 0) {
			--poisonTimer;
			
			if (poisonTimer % 3 == 0) {
				--health;
			}
		}
		
		// activate delayed poison damage
		if (poisonDelay > 0) {
			--poisonDelay;
			
			if (poisonDelay == 0) {
				applyPoison(poisonAmount);
			}
		}
		
		// end if dead
		if (health <= 0) {
			// Dead enemies keep updating and drawing through the death effect. Returning false
			// only happens once deadTicks passes 8.
			if (deadTicks > 8) {
				return false;
			}
		}
		
		// update slow timer
		if (slowTimer > 0) {
			--slowTimer;
		}
		
		// update segment info
		remainingDistance = computeRemainingDistance();
		
		// decrement timers and apply delayed damage
		if (hitDelay > 0) {
			// simulate damage for targeting
			if (health - hitDamage - blastDamage <= 0) {
				// A remainingDistance of 1000000 marks an enemy that pending hit plus blast damage
				// will already kill, as the targeting comments describe.
				remainingDistance = 1000000;
			}
			
			--hitDelay;
			
			// apply damage after delay
			if (hitDelay == 0) {
				// hitDelay is replaced by each applyHitDamage call, so all accumulated hitDamage
				// lands on the latest call's delay.
				health -= hitDamage;
				hitDamage = 0;
			}
		}
		
		// do delayed blast damage
		if (blastDelay > 0) {
			// simulate damage for targeting
			if (health - hitDamage - blastDamage <= 0) {
				remainingDistance = 1000000;
			}
			
			--blastDelay;
			
			// apply blast damage after delay
			if (blastDelay == 0) {
				health -= blastDamage;
				blastDamage = 0;
			}
		}
		
		// check if dead
		if (health <= 0) {
			++deadTicks;
			
			// prevent future targeting
			remainingDistance = 1000000;
		}
		
		// set up segment
		Interpolator.setSegment(isoX, isoY, nextIsoX, nextIsoY);
		
		// interpolate between iso points
		int[] interCoords = Interpolator.interpolate(segProgress, segLength);
		
		// adjust screen coords
		screenX = interCoords[0];
		screenY = interCoords[1];
		
		// check if done with segment
		if (segProgress >= segLength) {
			// check if done with path
			if (pathIndex < BattleScreen.tileMap.getLength(pathId)) {
				// The pre-increment means that after the last segment, pathIndex equals the length
				// and startSegment leaves the state unchanged. The next tick then takes the leak
				// branch.
				startSegment(++pathIndex);
				
				// change direction if necessary
				if (BattleScreen.tileMap.getCol(pathId, pathIndex) > 0 || BattleScreen.tileMap.getRow(pathId, pathIndex) < 0) {
					flipped = true;
				} else {
					flipped = false;
				}
			} else {
				// check for remaining lives
				if (BattleScreen.stageStats.health > 0) {
					// only if pending damage won't kill it
					if (health - hitDamage - blastDamage > 0) {								
						// mark leak
						// types 7 and 8 take three lives
						BattleScreen.stageStats.underAttack = true;
						// Types 7 and 8 cost three lives. health is only checked to be positive
						// beforehand, so it can end up below zero.
						if (type != 8 && type != 7) {
							--BattleScreen.stageStats.health;
						} else {
							BattleScreen.stageStats.health -= 3;
						}
					}
				}
			}
		}
		
		// update segment progress
		if (segProgress < segLength) {
			// half speed if slowed; normal speed
			if (slowTimer > 0) {
				// When slowed, the enemy moves at half speed, rounded down. For example, speed 15
				// becomes 7.
				segProgress += moveSpeed >> 1;
			} else {
				segProgress += moveSpeed;
			}
			
			// don't overshoot
			if (segProgress > segLength) {
				segProgress = segLength;
			}
		}
		
		return true;
	}
	
	// check if on screen
	public final boolean isOnScreen() {
		// Unlike isVisible, this check uses the full screen height and does not account for the
		// bottom bar.
		if (screenX + BattleScreen.mapOffsetX + (width >> 1) + 29 < 0) {
			return false;
		}
		if (screenY + BattleScreen.mapOffsetY + 36 < 0) {
			return false;
		}
		if (screenX + BattleScreen.mapOffsetX - (width >> 1) + 29 > GameView.screenWidth) {
			return false;
		}
		if (screenY + BattleScreen.mapOffsetY - height + 18 > GameView.screenHeight) {
			return false;
		}
		
		return true;
	}	
	
	// check if a tall entity
	public final boolean isTall() {
		if (type == 4 || type == 5 || type == 6) {
			return true;
		} else {
			return false;
		}
	}
	
	// check if flying
	public final boolean isFlying() {
		if (type == 7 || type == 5 || type == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	// increment escape counter
	public final void countEscape() {
		// don't bother if on screen
		if (isVisible()) {
			return;
		}
		
		// vertical offset for small enemies
		if (isTall()) {
			escapeOffsetY = 0;
		} else {
			escapeOffsetY = 18;
		}
		
		// top
		if (screenY + BattleScreen.mapOffsetY + escapeOffsetY < 0) {
			// Directions are tested top, bottom, left, right, so each call raises at most one
			// counter and a corner counts as top or bottom.
			++BattleScreen.topCount;
		// bottom
		} else if (screenY + BattleScreen.mapOffsetY - height + escapeOffsetY > GameView.screenHeight - ((8 * BattleScreen.bottomPanel.getHeight()) / 10)) {
			++BattleScreen.bottomCount;
		// left
		} else if (screenX + BattleScreen.mapOffsetX + (width >> 1) + 29 < 0) {
			++BattleScreen.leftCount;
		// right
		} else if (screenX + BattleScreen.mapOffsetX - (width >> 1) + 29 > GameView.screenWidth) {
			++BattleScreen.rightCount;
		}
	}
	
	// visible
	public final boolean isVisible() {
		if (isTall()) {
			if (screenX + BattleScreen.mapOffsetX + (width >> 1) + 29 < 0) {
				return false;
			}
			if (screenY + BattleScreen.mapOffsetY < 0) {
				return false;
			}
			if (screenX + BattleScreen.mapOffsetX - (width >> 1) + 29 > GameView.screenWidth) {
				return false;
			}
			// The bottom limit leaves out 80 percent of the bottom bar's height. For example, a 40
			// px bar gives screenHeight - 32.
			if (screenY + BattleScreen.mapOffsetY - height > GameView.screenHeight - ((8 * BattleScreen.bottomPanel.getHeight()) / 10)) {
				return false;
			}
		} else {
			if (screenX + BattleScreen.mapOffsetX + (width >> 1) + 29 < 0) {
				return false;
			}
			if (screenY + BattleScreen.mapOffsetY + 18 < 0) {
				return false;
			}
			if (screenX + BattleScreen.mapOffsetX - (width >> 1) + 29 > GameView.screenWidth) {
				return false;
			}
			if (screenY + BattleScreen.mapOffsetY - height + 18 > GameView.screenHeight - ((8 * BattleScreen.bottomPanel.getHeight()) / 10)) {
				return false;
			}
		}
		
		return true;
	}
	
	// take generic damage
	public final void takeDamage(int damage) {
		health -= damage;
		// Clears the countdown only. Any accumulated hitDamage stays pending until a later
		// applyHitDamage restarts the delay.
		hitDelay = 0;
	}
	
	// take delayed damage
	public final void applyHitDamage(int damage, int delay) {
		hitDelay = delay;
		hitDamage += damage;
	}
	
	// take delayed blast damage
	public final void applyBlastDamage(int damage, int delay) {
		blastDelay = delay;
		blastDamage += damage;
	}
	
	// apply slow
	public final void applySlow(int duration) {
		if (type != 2) {
			// Type 2 is never slowed. The duration argument is not used, so every slow lasts 72
			// ticks.
			slowTimer = 72;
		}
	}
	
	// apply burn
	public final void applyBurn(int duration) {
		burnTimer = duration * 3;
	}
	
	// do damage over time
	public final void addBurnDamage(int damage, int delay) {
		if (burnDelay > 0) {
			// increase damage
			burnAmount += Math.abs(delay - burnDelay) / 3;
			
			// use shorter delay
			if (delay < burnDelay) {
				burnDelay = delay;
			}
		// use as is
		} else {
			// With no burn pending, the new damage and delay replace the old ones.
			burnDelay = delay;
			burnAmount = damage;
		}
	}
	
	// apply poison
	public final void applyPoison(int duration) {
		// Type 3 is never poisoned.
		if (type != 3) {
			poisonTimer = duration * 3;
		}
	}
	
	// do damage over time
	public final void addPoisonDamage(int damage, int delay) {
		if (poisonDelay > 0) {
			// increase damage
			poisonAmount += Math.abs(delay - poisonDelay) / 3;
			
			// use shorter delay
			if (delay < poisonDelay) {
				poisonDelay = delay;
			}
		// use as is
		} else {
			poisonAmount = damage;
			poisonDelay = delay;
		}
	}
}
