/*
 * Models the player's keep on the battle map and its two weapons. setType sets health, range and
 * creature damage from the type, and siege damage from the first unlocked siege weapon (branch).
 * draw paints the castle, gate, edge sprites, creature and siege weapon, and also advances their
 * animation. update runs the siege weapon on fireTimer and the creature on typeFireTimer; each
 * weapon damages an enemy through Enemy methods and queues a shot in EffectPool. horizontalOffset,
 * verticalOffset, dx, dy, target and bestDistance are static, so every Tower shares them as
 * scratch values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;

// The keep (castle): draws it, picks its targets and runs its attacks
public final class Tower {
    /**
     * setType sets this together with health; bonusPercent 20 gives 1200 for both.
     */
    public int maxHealth;
    public int health;
    /**
     * update clears this at the start of every call, and this class never sets it.
     */
    public boolean underAttack;
    /**
     * These are grid coordinates. Screen x grows 40 per column and shrinks 18 per row, and screen
     * y grows 36 per row, giving a slanted grid.
     */
    public int column = 3;
    public int row = 7;
    private int type = 0;
    private int blinkTimer = 0;
    private int animState = 0;
    /**
     * setType sets radius to 108 and caches its square, 11664, so isInRange compares squares
     * without a root.
     */
    private int radius;
    private int rangeSquared;
    private int damage;
    private int tallDamage;
    private int poisonDamage;
    private int screenX;
    private int screenY;
    /**
     * -1 means no siege weapon; 0, 1 and 2 select the catapult, ballista or cannon sprite, its
     * damage and its shot effect.
     */
    private int branch = -1;
    /**
     * spriteFrame is the siege sprite frame; frameCounter steps it through the firing animation
     * and is zeroed at each shot.
     */
    private int spriteFrame = 0;
    private int frameCounter = 0;
    /**
     * After a siege shot this runs down from reloadTime - 1 = 29, so the branch weapon fires at
     * most once per 30 updates.
     */
    private int fireTimer;
    private int reloadTime;
    private int projectileDamage;
    private int projectileDotDamage;
    /**
     * isInRange writes these, and the type 3 splash loop reuses them for its own distance test.
     */
    private static int dx;
    private static int dy;
    private static Enemy target;
    private static int bestDistance;
    private int typeFireTimer;
    private int typeReloadTime;
    /**
     * Tables are indexed by type, so setType accepts only 0..3. Type 0 has zero damage and never
     * attacks. For now damageTable and tallDamageTable hold equal values, so tall and short
     * targets take the same hit.
     */
    private static int[] damageTable = new int[]{0, 30, 40, 25};
    private static int[] tallDamageTable = new int[]{0, 30, 40, 25};
    private static int[] poisonTable = new int[]{0, 0, 15, 15};
    private static int[] splashTable = new int[]{0, 0, 1, 2};
    private static int horizontalOffset = 0;
    private static int verticalOffset = 0;

    /**
     * bonusPercent scales the base 1000 health: 25 gives 1000 + 25 * 1000 / 100 = 1250. If no
     * siege weapon is unlocked, branch stays -1 and projectileDamage keeps whatever it held
     * before.
     */
    public final void setType(int type, int bonusPercent) {
        this.type = type;
        this.health = 1000;
        if (bonusPercent != 0) {
            this.health += bonusPercent * this.health / 100;
        }
        this.maxHealth = this.health;

        this.typeFireTimer = 0;
        // The type weapon fires every 24 updates. typeFireTimer starts at 0 so the first shot can
        // come on the first update.
        this.typeReloadTime = 24;

        // 18 * 6 = 108 pixels, so rangeSquared is 11664.
        this.radius = 18 * 6;
        this.rangeSquared = this.radius * this.radius;

        this.damage = damageTable[this.type];
        this.tallDamage = tallDamageTable[this.type];
        this.poisonDamage = poisonTable[this.type];

        this.branch = -1;
        // Siege weapons are checked in index order, and the first unlocked one wins even if a
        // later one is also unlocked.
        if (GameCore.getInstance().getSiegeWeapons()[0].isUnlocked()) {
            this.branch = 0;
            this.projectileDamage = 30;
            this.projectileDotDamage = 0;
        } else if (GameCore.getInstance().getSiegeWeapons()[1].isUnlocked()) {
            this.branch = 1;
            this.projectileDamage = 50;
            this.projectileDotDamage = 15;
        } else if (GameCore.getInstance().getSiegeWeapons()[2].isUnlocked()) {
            this.branch = 2;
            this.projectileDamage = 70;
            this.projectileDotDamage = 15;
        }
        // All three branches share this reload time.
        this.reloadTime = 30;
    }

    /**
     * Sets the shared offsets that place the creature sprite relative to screenX and screenY; draw
     * uses them to paint and update uses them as shot origins. Type 0 matches no case and leaves
     * the previous values in place.
     */
    private void applyTypeOffsets() {
        switch (this.type) {
            case 1:
                horizontalOffset = 28;
                verticalOffset = -76;
                break;
            case 2:
                horizontalOffset = 15;
                verticalOffset = -73;
                break;
            case 3:
                horizontalOffset = 5;
                verticalOffset = -41;
        }

        if (BattleScreen.themeIndex == 16) {
            --horizontalOffset;
        }
    }

    /**
     * Same role as applyTypeOffsets, for the siege weapon sprite; branch -1 leaves the offsets
     * unchanged.
     */
    private void applyBranchOffsets() {
        switch (this.branch) {
            case 0:
                horizontalOffset = 166;
                verticalOffset = -81;
                return;
            case 1:
                horizontalOffset = 167;
                verticalOffset = -79;
                return;
            case 2:
                horizontalOffset = 154;
                verticalOffset = -81;
        }

    }

    /**
     * This also advances animState, blinkTimer, spriteFrame and frameCounter, so it should run
     * once per frame. It also sets screenX and screenY, which update reads as projectile origins;
     * update needs at least one prior draw.
     */
    public final void draw(Graphics graphics) {
        // Example: column 3, row 7 and a scenery width of 246 give 120 - 126 + 246 / 41 = 0 for x
        // and 252 for y.
        this.screenX = this.column * 40 - this.row * 18 + BattleScreen.themeScenery.getWidth() / 41;
        this.screenY = this.row * 36;

        graphics.setColor(GameView.colorCream);
        // The range ellipse is drawn only when the keep has a creature or a siege weapon. It is
        // centred on half the scenery width, and its height is scaled by 36/40 like isInRange;
        // radius 108 gives a 216 by 194 box.
        if (this.type != 0 || this.branch == 0 || this.branch == 1 || this.branch == 2) {
            graphics.drawArc(
                BattleScreen.themeScenery.getWidth() / 2 + this.column * 40 - this.row * 18 + BattleScreen.mapOffsetX - this.radius,
                this.row * 36 + BattleScreen.mapOffsetY - this.radius * 36 / 40,
                this.radius << 1,
                (this.radius << 1) * 36 / 40,
                0,
                360
            );
        }

        // Animation state only advances outside action mode; in action mode animState and
        // spriteFrame keep their last values.
        if (!BattleScreen.actionMode) {
            this.animState = 0;
            // After a type shot, typeFireTimer runs down from 23. Values 20..23 (the first 4
            // updates) show frame 2; for type 1 only, values 16..19 show frame 3.
            if (this.typeFireTimer > this.typeReloadTime - 1 - 4) {
                this.animState = 2;
            } else if (this.type == 1 && this.typeFireTimer > this.typeReloadTime - 1 - 8) {
                this.animState = 3;
            }

            // While idle, blinkTimer reloads to 24..31 and counts down. Values above 20 show
            // frame 1, a blink of 3 to 10 frames at the start of each cycle.
            if (this.animState == 0) {
                if (this.blinkTimer <= 0) {
                    this.blinkTimer = 24 + Math.abs(Tower2.random.nextInt() % 8);
                }

                if (this.blinkTimer > 0) {
                    --this.blinkTimer;
                }

                if (this.blinkTimer > 20) {
                    this.animState = 1;
                }
            }

            // At rest the siege sprite shows frame 0, or frame 6 for branch 2.
            this.spriteFrame = 0;
            if (this.branch == 2) {
                this.spriteFrame = 6;
            }

            // During reload, frameCounter advances only when fireTimer is even, so each animation
            // frame lasts about two updates. Branches 0 and 2 step through frames 0..6 and branch
            // 1 through 0..3; after that, spriteFrame falls back to its rest value.
            if (this.fireTimer > 0) {
                switch (this.branch) {
                    case 0:
                        if (this.frameCounter < 7) {
                            this.spriteFrame = this.frameCounter;
                            if (this.fireTimer % 2 == 0) {
                                ++this.frameCounter;
                            }
                        }
                        break;
                    case 1:
                        if (this.frameCounter < 4) {
                            this.spriteFrame = this.frameCounter;
                            if (this.fireTimer % 2 == 0) {
                                ++this.frameCounter;
                            }
                        }
                        break;
                    case 2:
                        if (this.frameCounter < 7) {
                            this.spriteFrame = this.frameCounter;
                            if (this.fireTimer % 2 == 0) {
                                ++this.frameCounter;
                            }
                        }
                }
            }
        }

        this.screenX = this.column * 40 - this.row * 18 + BattleScreen.themeScenery.getWidth() / 41;
        this.screenY = this.row * 36;

        // Paints the keep only when the scenery rectangle, widened by fixed margins of 29, 18 and
        // 40 pixels, overlaps the screen.
        if (this.screenX + BattleScreen.mapOffsetX + BattleScreen.themeScenery.getWidth() + 29 >= 0 
            && this.screenY + BattleScreen.mapOffsetY + 18 >= 0 
            && this.screenX + BattleScreen.mapOffsetX - 40 <= GameView.screenWidth 
            && this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight() + 18 
            <= GameView.screenHeight) {

            // Subtracting the height anchors the scenery by its bottom edge at the tile's y.
            BattleScreen.themeScenery.setPosition(
                this.screenX + BattleScreen.mapOffsetX,
                this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight()
            );
            BattleScreen.themeScenery.setFrame(0);
            BattleScreen.themeScenery.paint(graphics);

            // The gate sits 100/246 of the scenery width from its left edge and 5/3 of its own
            // height above the scenery bottom.
            BattleScreen.gatesSprite.setPosition(
                BattleScreen.themeScenery.getX() + BattleScreen.themeScenery.getWidth() * 100 / 246,
                BattleScreen.themeScenery.getY() + BattleScreen.themeScenery.getHeight() - BattleScreen.gatesSprite.getHeight() * 5 / 3
            );
            // Wall levels are checked in order, and the first unlocked one picks gate frame 0, 1
            // or 2; if none is unlocked, no gate is painted.
            if (GameCore.getInstance().getWallLevels()[0].isUnlocked()) {
                BattleScreen.gatesSprite.setFrame(0);
                BattleScreen.gatesSprite.paint(graphics);
            } else if (GameCore.getInstance().getWallLevels()[1].isUnlocked()) {
                BattleScreen.gatesSprite.setFrame(1);
                BattleScreen.gatesSprite.paint(graphics);
            } else if (GameCore.getInstance().getWallLevels()[2].isUnlocked()) {
                BattleScreen.gatesSprite.setFrame(2);
                BattleScreen.gatesSprite.paint(graphics);
            }

            // These offsets are only for the edge sprites. They overwrite whatever
            // applyBranchOffsets left behind during update, and applyTypeOffsets overwrites them
            // again below.
            if (BattleScreen.themeIndex == 16) {
                horizontalOffset = -1;
                verticalOffset = 6;
            } else {
                horizontalOffset = 0;
                verticalOffset = 0;
            }

            BattleScreen.themeEdge.setPosition(
                this.screenX + BattleScreen.mapOffsetX + horizontalOffset + 20,
                this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight() - BattleScreen.themeEdge.getHeight() + verticalOffset + 55
            );
            // Four edge sprites sit at x + 20, +80, +187 and +220, and the outer two are 55 pixels
            // lower. Each cycles frames 0..2 every two ticks, with a one-frame phase shift between
            // neighbours; at tick 4 the frames are 2, 0, 1, 2.
            BattleScreen.themeEdge.setFrame(BattleScreen.getTickCount() / 2 % 3);
            BattleScreen.themeEdge.paint(graphics);

            BattleScreen.themeEdge.setPosition(
                this.screenX + BattleScreen.mapOffsetX + horizontalOffset + 80,
                this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight() - BattleScreen.themeEdge.getHeight() + verticalOffset
            );
            BattleScreen.themeEdge.setFrame((BattleScreen.getTickCount() / 2 + 1) % 3);
            BattleScreen.themeEdge.paint(graphics);

            BattleScreen.themeEdge.setPosition(
                this.screenX + BattleScreen.mapOffsetX + horizontalOffset + 187,
                this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight() - BattleScreen.themeEdge.getHeight() + verticalOffset
            );
            BattleScreen.themeEdge.setFrame((BattleScreen.getTickCount() / 2 + 2) % 3);
            BattleScreen.themeEdge.paint(graphics);

            BattleScreen.themeEdge.setPosition(
                this.screenX + BattleScreen.mapOffsetX + horizontalOffset + 220,
                this.screenY + BattleScreen.mapOffsetY - BattleScreen.themeScenery.getHeight() - BattleScreen.themeEdge.getHeight() + verticalOffset + 55
            );
            BattleScreen.themeEdge.setFrame(BattleScreen.getTickCount() / 2 % 3);
            BattleScreen.themeEdge.paint(graphics);

            // Type 0 matches no case, so no creature is painted.
            this.applyTypeOffsets();
            switch (this.type) {
                case 1:
                    BattleScreen.wyvernSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.wyvernSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.wyvernSprite.setFrame(this.animState);
                    BattleScreen.wyvernSprite.paint(graphics);
                    break;
                case 2:
                    BattleScreen.dragonSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.dragonSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.dragonSprite.setFrame(this.animState);
                    BattleScreen.dragonSprite.paint(graphics);
                    break;
                case 3:
                    BattleScreen.hydraSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.hydraSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.hydraSprite.setFrame(this.animState);
                    BattleScreen.hydraSprite.paint(graphics);
            }

            // Branch -1 matches no case, so no siege weapon is painted.
            this.applyBranchOffsets();
            switch (this.branch) {
                case 0:
                    BattleScreen.catapultSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.catapultSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.catapultSprite.setFrame(this.spriteFrame);
                    BattleScreen.catapultSprite.paint(graphics);
                    break;
                case 1:
                    BattleScreen.ballistaSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.ballistaSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.ballistaSprite.setFrame(this.spriteFrame);
                    BattleScreen.ballistaSprite.paint(graphics);
                    break;
                case 2:
                    BattleScreen.cannonSprite.setPosition(
                        this.screenX + BattleScreen.mapOffsetX + horizontalOffset,
                        this.screenY + BattleScreen.mapOffsetY - BattleScreen.cannonSprite.getHeight() + verticalOffset
                    );
                    BattleScreen.cannonSprite.setFrame(this.spriteFrame);
                    BattleScreen.cannonSprite.paint(graphics);
            }

        }
    }

    // Elliptical range check (vertical distances scaled by 36/40)
    private boolean isInRange(int pixelX, int pixelY) {
        // The centre uses half the scenery width, like the ellipse in draw, not screenX's width /
        // 41. Vertical distance is stretched by 40/36 to turn the ellipse into a circle: an enemy
        // 90 px straight below gives dy = 100 and 10000 ≤ 11664, so it is in range; at 100 px it
        // gives dy = 111 and 12321, so it is out.
        int centerX = this.column * 40 - this.row * 18 + BattleScreen.themeScenery.getWidth() / 2;
        int centerY = this.row * 36;

        dx = pixelX - centerX;
        dy = (pixelY - centerY) * 40 / 36;
        return dx * dx + dy * dy <= this.rangeSquared;
    }

    /**
     * Two independent weapons: the branch weapon is timed by fireTimer and the type weapon by
     * typeFireTimer. Each searches targets separately. Both pick the in-range enemy with the
     * smallest remainingDistance; the strict < keeps the lowest index on ties.
     */
    public final void update() {
        this.underAttack = false;

        if (this.fireTimer > 0) {
            --this.fireTimer;
        } else {
            // The 1000000 sentinel lets any in-range enemy with a smaller remainingDistance win;
            // an enemy at 1000000 or more is never picked.
            bestDistance = 1000000;
            int foundTargetIndex = -1;

            for (int i = 0; i < EnemyList.enemies.size(); ++i) {
                target = (Enemy) EnemyList.enemies.elementAt(i);
                if (target.remainingDistance < bestDistance && this.isInRange(target.screenX, target.screenY)) {
                    bestDistance = target.remainingDistance;
                    foundTargetIndex = i;
                }
            }

            // With no target or no siege weapon, fireTimer stays 0 and the search repeats on the
            // next update.
            if (foundTargetIndex >= 0 && (this.branch == 0 || this.branch == 1 || this.branch == 2)) {
                // Branch 1 passes 14 as the blast's second argument and the other branches pass
                // 20; tall and short targets are treated alike here.
                if (this.branch == 1) {
                    if (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).isTall()) {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyBlastDamage(this.projectileDamage, 14);
                    } else {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyBlastDamage(this.projectileDamage, 14);
                    }
                } else {
                    ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).isTall();
                    ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyBlastDamage(this.projectileDamage, 20);
                }

                // Branch 1 adds burn and branch 2 adds poison, each using projectileDotDamage (15).
                if (this.branch == 1) {
                    ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).addBurnDamage(this.projectileDotDamage, 14);
                }

                if (this.branch == 2) {
                    ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).addPoisonDamage(this.projectileDotDamage, 20);
                }

                // Setting 29 means 29 decrements before the next search, so shots come 30 updates
                // apart. Zeroing frameCounter restarts the firing animation in draw.
                this.fireTimer = this.reloadTime - 1;
                this.frameCounter = 0;
                // The shot origin uses the siege weapon's offsets plus screenX and screenY from
                // the last draw.
                this.applyBranchOffsets();

                if (this.branch == 0) {
                    // Arguments after the target point are duration, type, delay and arc. Branches
                    // 0 and 2 arc; branch 1 flies straight.
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset,
                        this.screenY + verticalOffset - BattleScreen.catapultSprite.getHeight(),
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY + 18,
                        12, 5, 8, true
                    );
                }

                // The ballista shot leaves from a tenth of the sprite width in and four tenths of
                // its height up, and starts moving on its 6th update.
                if (this.branch == 1) {
                    EffectPool.addDelayed(
                        this.screenX + BattleScreen.ballistaSprite.getWidth() / 10 + horizontalOffset,
                        this.screenY + verticalOffset - (BattleScreen.ballistaSprite.getHeight() << 2) / 10,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY + 18,
                        8, 6, 6, false
                    );
                }

                // The cannon shot is set up like the catapult shot, arced with delay 8, but uses
                // effect type 7.
                if (this.branch == 2) {
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset,
                        this.screenY + verticalOffset - BattleScreen.cannonSprite.getHeight(),
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY + 18,
                        12, 7, 8, true
                    );
                }

            }
        }

        // typeFireTimer also drives animState in draw.
        if (this.typeFireTimer > 0) {
            --this.typeFireTimer;
        } else {
            // The creature searches separately and may pick the same enemy the siege weapon just
            // hit.
            bestDistance = 1000000;
            int foundTargetIndex = -1;

            for (int i = 0; i < EnemyList.enemies.size(); ++i) {
                target = (Enemy) EnemyList.enemies.elementAt(i);
                if (target.remainingDistance < bestDistance && this.isInRange(target.screenX, target.screenY)) {
                    bestDistance = target.remainingDistance;
                    foundTargetIndex = i;
                }
            }

            // Type 0 never fires. With no target, typeFireTimer stays 0 and the search repeats on
            // the next update.
            if (foundTargetIndex >= 0 && this.type != 0) {
                // Type 3 splashes around the chosen enemy. Every enemy within rangeSquared / 4 =
                // 2916 of it (54 px), the chosen one included, takes damage and a burn of
                // poisonDamage (15). An enemy 50 px away gives 2500 and is hit; at 60 px it gives
                // 3600 and is not.
                if (this.type == 3) {
                    target = (Enemy) EnemyList.enemies.elementAt(foundTargetIndex);
                    int targetX = target.screenX;
                    int targetY = target.screenY;

                    // Splash: every enemy within half the range of the main target takes damage
                    for (int j = 0; j < EnemyList.enemies.size(); ++j) {
                        target = (Enemy) EnemyList.enemies.elementAt(j);
                        Enemy candidate = target;
                        dx = targetX - candidate.screenX;
                        dy = (targetY - candidate.screenY) * 40 / 36;
                        if (dx * dx + dy * dy <= this.rangeSquared / 4) {
                            candidate.applyHitDamage(this.damage, 8);
                            candidate.addBurnDamage(this.poisonDamage, 8);
                        }
                    }
                } else if (this.type == 1) {
                    // Types 1 and 2 pick tallDamage or damage by target height; type 1 passes 12
                    // and type 2 passes 8.
                    if (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).isTall()) {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyHitDamage(this.tallDamage, 12);
                    } else {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyHitDamage(this.damage, 12);
                    }
                } else if (this.type == 2) {
                    if (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).isTall()) {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyHitDamage(this.tallDamage, 8);
                    } else {
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).applyHitDamage(this.damage, 8);
                    }
                }

                // Only type 2 has splashTable value 1, so only it adds poison here; type 3's burn
                // came from the splash loop.
                if (splashTable[this.type] == 1) {
                    ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).addPoisonDamage(this.poisonDamage, 8);
                }

                // typeReloadTime - 1 gives one type shot every 24 updates, matching the fireTimer
                // scheme.
                this.typeFireTimer = this.typeReloadTime - 1;
                // The creature's offsets become the shot origin, relative to screenX and screenY
                // from the last draw.
                this.applyTypeOffsets();

                // The dragon shot leaves from 7/9 of the sprite width and aims at mid-height of
                // the enemy (screenY - height / 2 + 18). With delay 0 it moves from the first
                // update.
                if (this.type == 2) {
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset + BattleScreen.dragonSprite.getWidth() * 7 / 9,
                        this.screenY + verticalOffset - BattleScreen.dragonSprite.getHeight() / 10,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY - (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).height >> 1) + 18,
                        8, 14, 0, false
                    );
                }

                // The wyvern shot starts two thirds across the sprite and moves from its 4th
                // update.
                if (this.type == 1) {
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset + (BattleScreen.wyvernSprite.getWidth() << 1) / 3,
                        this.screenY + verticalOffset - BattleScreen.wyvernSprite.getHeight() / 10,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY - (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).height >> 1) + 18,
                        8, 3, 4, false
                    );
                }

                // Three undelayed shots, one per head, leave from 75%, 90% and 40% of the hydra
                // width. They aim at half, three quarters and a quarter of the enemy height.
                if (this.type == 3) {
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset + BattleScreen.hydraSprite.getWidth() * 75 / 100,
                        this.screenY + verticalOffset - BattleScreen.hydraSprite.getHeight() / 10,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY - (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).height >> 1) + 18,
                        8, 4, 0, false
                    );
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset + BattleScreen.hydraSprite.getWidth() * 90 / 100,
                        this.screenY + verticalOffset - BattleScreen.hydraSprite.getHeight() * 5 / 10,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY - ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).height * 3 / 4 + 18,
                        8, 4, 0, false
                    );
                    EffectPool.addDelayed(
                        this.screenX + horizontalOffset + (BattleScreen.hydraSprite.getWidth() << 2) / 10,
                        this.screenY + verticalOffset - BattleScreen.hydraSprite.getHeight() * 30 / 100,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenX + 29,
                        ((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).screenY - (((Enemy) EnemyList.enemies.elementAt(foundTargetIndex)).height >> 2) + 18,
                        8, 4, 0, false
                    );
                }

            }
        }
    }
}
