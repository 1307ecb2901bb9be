/*
 * Models one placed tower: it derives an isometric screen position from a grid cell, per-type
 * stats for levels 1 to 3, optional boosts from the shared upgrades array, and the choice and
 * hitting of a target. The constructor sizes the tower from its type's sprite and calls initStats,
 * and upgrade spends BattleScreen.gold and calls initStats again. updateAndAttack sets target,
 * facing, cooldown and attackTicks, and paintTower reads facing and attackTicks to pick animation
 * frames. The static scratch fields, offsets and random are shared by every tower, so each call
 * overwrites them for all instances. In campaign mode updateAndAttack reads upgrades, which
 * initStats fills only on a boosted call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;

public final class Tower2 extends Creature
{
    /**
     * Sprite frame index that paintTower computes and draws; while actionMode is set, paintTower
     * leaves it as it was.
     */
    private int    frame;
    /**
     * Countdown that updateAndAttack sets on each shot (4 for types 20 and 21, 6 for the rest);
     * paintTower decrements it once per call while it shows attack frames.
     */
    private int    attackTicks;
    public int     level;
    /**
     * Holds a raw value of 10 to 17 from initStats until scaleRange turns it into screen pixels.
     */
    public int     range;
    /**
     * Squared so range checks compare squared distances and need no square root; scaleRange
     * rewrites it after every change to range.
     */
    private int    rangeSquared;
    public int     splashRange;
    private int    splashRangeSquared;
    public int     damage;
    /**
     * Damage dealt instead of damage when the target is tall; types 20 and 23 set it to 0.
     */
    public int     tallDamage;
    private int    slowChance;
    private int    dotStrength;
    private int    auraTicks;
    /**
     * Number of updateAndAttack calls between shots; boosts can lower it.
     */
    public int     fireInterval;
    private int    cooldown;
    private int    blinkTimer;
    /**
     * Grid cell of the tower; screenX and screenY are derived from col and row, not stored apart
     * from them.
     */
    public int     col;
    public int     row;
    private boolean facingFront;
    private boolean facingLeft;
    /**
     * Scratch values shared by all towers and overwritten on every range check and target scan.
     */
    private static int deltaX;
    private static int deltaY;
    private static Enemy scanEnemy;
    private static int bestDistance;
    private static int bestTallDistance;
    private static boolean foundTall;
    public static Random random;
    /**
     * Fetched once from GameCore on the first boosted initStats call and then reused by every
     * tower. initStats reads entries 0 to 5, and updateAndAttack reads 9, 10 and 11.
     */
    public static LevelInfo[] upgrades;
    private static int offsetX;
    private static int offsetY;
    /**
     * Last enemy fired at; it is not cleared when a later scan finds nothing.
     */
    private Enemy target;

    /**
     * Multiplies in place, so it must run exactly once after initStats has reassigned range; each
     * path through initStats does this. 40 * 3 / 20 is a factor of 6, so range 10 with percent 0
     * gives 60 pixels and rangeSquared 3600, and with percent 20 it gives 72. Type 23's
     * splashRange of 11 becomes 66.
     */
    private void scaleRange(final int percent) {
        range = range * 40 * 3 / 20 * (percent + 100) / 100;
        rangeSquared = range * range;
        splashRange = splashRange * 40 * 3 / 20 * (percent + 100) / 100;
        splashRangeSquared = splashRange * splashRange;
    }

    // Vertical distance is rescaled to compensate for the isometric tile ratio
    private boolean isInRange(final int targetX, final int targetY) {
        // Example: a target one row lower (36 pixels) gets deltaY 40, the same weight as a
        // one-column step of 40. It is in range when deltaX² + deltaY² is at most rangeSquared.
        Tower2.deltaX = targetX - screenX;
        Tower2.deltaY = (targetY - screenY) * 40 / 36;
        return Tower2.deltaX * Tower2.deltaX + Tower2.deltaY * Tower2.deltaY <= rangeSquared;
    }

    // Converts grid cell to isometric world coordinates
    public final void setGridPosition(final int col, final int row) {
        this.col = col;
        this.row = row;
        // The constructor repeats this formula, so the two must stay in sync. Example: col 2, row
        // 1 gives screenX = 62, screenY = 36.
        screenX = col * 40 - row * 18;
        screenY = row * 36;
    }

    /**
     * Types 20 to 25 each use their own towerIcon sprite for width and height. Any other type
     * leaves size and stats unset, and initStats is never called for it.
     */
    public Tower2(final int col, final int row, final int type, final boolean boosted) {
        super();
        this.facingFront = true;
        this.facingLeft = true;
        this.col = col;
        this.row = row;
        this.screenX = col * 40 - row * 18;
        this.screenY = row * 36;
        this.type = type;
        this.frame = 0;
        this.cooldown = 0;
        this.level = 1;
        this.facingFront = true;
        this.facingLeft = true;
        switch (this.type) {
            case 20: {
                this.width = BattleScreen.towerIcon0.getWidth();
                this.height = BattleScreen.towerIcon0.getHeight();
                // Boosts apply only when the caller asks for them and campaign mode is on.
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
            case 21: {
                this.width = BattleScreen.towerIcon1.getWidth();
                this.height = BattleScreen.towerIcon1.getHeight();
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
            case 22: {
                this.width = BattleScreen.towerIcon2.getWidth();
                this.height = BattleScreen.towerIcon2.getHeight();
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
            case 23: {
                this.width = BattleScreen.towerIcon3.getWidth();
                this.height = BattleScreen.towerIcon3.getHeight();
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
            case 24: {
                this.width = BattleScreen.towerIcon4.getWidth();
                this.height = BattleScreen.towerIcon4.getHeight();
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
            case 25: {
                this.width = BattleScreen.towerIcon5.getWidth();
                this.height = BattleScreen.towerIcon5.getHeight();
                this.initStats(boosted & BattleScreen.campaignMode);
                break;
            }
        }
    }

    public final boolean upgrade() {
        // Level 3 is the cap. The price is the cost of the next level; for type 20 at level 1 it
        // is 20 gold.
        if (this.level < 3 && this.getUpgradeCost(this.level + 1) <= BattleScreen.gold) {
            BattleScreen.gold -= this.getUpgradeCost(this.level + 1);
            ++this.level;
            // Stats are rebuilt from BattleScreen.campaignMode alone, not from the boosted flag
            // the tower was built with.
            this.initStats(BattleScreen.campaignMode);
            return true;
        }
        return false;
    }

    public final int getSellRefund() {
        // Adds the build price and every upgrade paid so far, then halves with integer division.
        // Type 20 at level 3 gives (40 + 20 + 40) / 2 = 50, and type 23 at level 2 gives (70 + 35)
        // / 2 = 52.
        int total = 0;
        for (int lvl = 1; lvl <= this.level; ++lvl) {
            total += this.getUpgradeCost(lvl);
        }
        return total / 2;
    }

    /**
     * Level 1 is the build price and level 2 costs half of it. Level 3 and any other level number
     * cost the full build price again. Unknown types cost 0.
     */
    public final int getUpgradeCost(final int upgradeLevel) {
        switch (this.type) {
            case 20: {
                if (upgradeLevel == 1) {
                    return 40;
                }
                if (upgradeLevel == 2) {
                    return 20;
                }
                return 40;
            }
            case 23: {
                if (upgradeLevel == 1) {
                    return 70;
                }
                if (upgradeLevel == 2) {
                    return 35;
                }
                return 70;
            }
            case 21: {
                if (upgradeLevel == 1) {
                    return 60;
                }
                if (upgradeLevel == 2) {
                    return 30;
                }
                return 60;
            }
            case 24: {
                if (upgradeLevel == 1) {
                    return 90;
                }
                if (upgradeLevel == 2) {
                    return 45;
                }
                return 90;
            }
            case 22: {
                if (upgradeLevel == 1) {
                    return 50;
                }
                if (upgradeLevel == 2) {
                    return 25;
                }
                return 50;
            }
            case 25: {
                if (upgradeLevel == 1) {
                    return 80;
                }
                if (upgradeLevel == 2) {
                    return 40;
                }
                return 80;
            }
            default: {
                return 0;
            }
        }
    }

    public final void initStats(final boolean boosted) {
        // splashRange is cleared first, so only type 23 ends up with a non-zero splash radius.
        // Fields that a branch below does not assign, such as slowChance for the types that never
        // slow, keep the value they already had.
        this.splashRange = 0;
        switch (this.type) {
            case 20: {
                this.tallDamage = 0;
                if (this.level == 1) {
                    this.range = 10;
                    this.damage = 20;
                    this.fireInterval = 12;
                    break;
                }
                if (this.level == 2) {
                    this.range = 10;
                    this.damage = 25;
                    this.fireInterval = 12;
                    break;
                }
                this.range = 10;
                this.damage = 30;
                this.fireInterval = 8;
                break;
            }
            case 21: {
                if (this.level == 1) {
                    this.damage = 5;
                    this.tallDamage = 15;
                    this.range = 13;
                    this.fireInterval = 12;
                    break;
                }
                if (this.level == 2) {
                    this.damage = 10;
                    this.tallDamage = 20;
                    this.range = 14;
                    this.fireInterval = 12;
                    break;
                }
                this.damage = 15;
                this.tallDamage = 25;
                this.range = 15;
                this.fireInterval = 8;
                break;
            }
            case 22: {
                if (this.level == 1) {
                    this.range = 12;
                    this.damage = 15;
                    this.tallDamage = 10;
                    this.fireInterval = 16;
                    this.slowChance = 70;
                    break;
                }
                if (this.level == 2) {
                    this.damage = 20;
                    this.tallDamage = 15;
                    this.range = 13;
                    this.fireInterval = 16;
                    this.slowChance = 80;
                    break;
                }
                this.damage = 25;
                this.tallDamage = 20;
                this.range = 14;
                this.fireInterval = 12;
                this.slowChance = 90;
                break;
            }
            case 23: {
                this.tallDamage = 0;
                if (this.level == 1) {
                    this.range = 10;
                    this.splashRange = 11;
                    this.damage = 30;
                    this.fireInterval = 12;
                    break;
                }
                if (this.level == 2) {
                    this.range = 10;
                    this.splashRange = 11;
                    this.damage = 35;
                    this.fireInterval = 12;
                    break;
                }
                this.range = 10;
                this.splashRange = 11;
                this.damage = 40;
                this.fireInterval = 8;
                break;
            }
            case 24: {
                if (this.level == 1) {
                    this.damage = 10;
                    this.tallDamage = 20;
                    this.range = 15;
                    this.fireInterval = 12;
                    this.dotStrength = 8;
                    break;
                }
                if (this.level == 2) {
                    this.damage = 15;
                    this.tallDamage = 25;
                    this.range = 16;
                    this.dotStrength = 10;
                    this.fireInterval = 12;
                    break;
                }
                this.damage = 20;
                this.tallDamage = 30;
                this.range = 17;
                this.fireInterval = 8;
                this.dotStrength = 12;
                break;
            }
            case 25: {
                if (this.level == 1) {
                    this.range = 13;
                    this.damage = 15;
                    this.tallDamage = 15;
                    this.fireInterval = 16;
                    this.slowChance = 0;
                    this.dotStrength = 8;
                    break;
                }
                if (this.level == 2) {
                    this.damage = 20;
                    this.tallDamage = 20;
                    this.range = 14;
                    this.fireInterval = 16;
                    this.dotStrength = 12;
                    break;
                }
                this.damage = 25;
                this.tallDamage = 25;
                this.range = 15;
                this.fireInterval = 12;
                this.dotStrength = 16;
                break;
            }
        }
        // Range, damage and fire-interval boosts each take the first unlocked entry of their pair
        // (0 before 1, 4 before 5, 2 before 3). Range always goes through scaleRange, with 0
        // percent when neither range entry is unlocked.
        if (boosted) {
            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.getInstance().getElixirs();
            }
            if (Tower2.upgrades[0].isUnlocked()) {
                this.scaleRange(Tower2.upgrades[0].getValue());
            }
            else if (Tower2.upgrades[1].isUnlocked()) {
                this.scaleRange(Tower2.upgrades[1].getValue());
            }
            else {
                this.scaleRange(0);
            }
            if (Tower2.upgrades[4].isUnlocked()) {
                // Percent increase with truncation: damage 20 with a value of 10 gives 20 * 110 /
                // 100 = 22.
                this.tallDamage = this.tallDamage * (100 + Tower2.upgrades[4].getValue()) / 100;
                this.damage = this.damage * (100 + Tower2.upgrades[4].getValue()) / 100;
            }
            else if (Tower2.upgrades[5].isUnlocked()) {
                this.tallDamage = this.tallDamage * (100 + Tower2.upgrades[5].getValue()) / 100;
                this.damage = this.damage * (100 + Tower2.upgrades[5].getValue()) / 100;
            }
            if (Tower2.upgrades[2].isUnlocked()) {
                // Percent reduction with truncation: an interval of 12 with a value of 25 gives 12
                // * 75 / 100 = 9 calls between shots.
                this.fireInterval = this.fireInterval * (100 - Tower2.upgrades[2].getValue()) / 100;
            }
            else if (Tower2.upgrades[3].isUnlocked()) {
                this.fireInterval = this.fireInterval * (100 - Tower2.upgrades[3].getValue()) / 100;
            }
        }
        else {
            this.scaleRange(0);
        }
    }

    public final void paintBase(final Graphics graphics) {
        // Centres frame 1 of the decor sprite on the tower's point. The +29 and +18 offsets are
        // the same ones used for the tower sprite and projectiles, so all of them line up.
        BattleScreen.themeDecor.setPosition(this.screenX + BattleScreen.mapOffsetX - (BattleScreen.themeDecor.getWidth() >> 1) + 29, this.screenY + BattleScreen.mapOffsetY - (BattleScreen.themeDecor.getHeight() >> 1) + 18);
        BattleScreen.themeDecor.setFrame(1);
        BattleScreen.themeDecor.paint(graphics);
        if (this.type == 23) {
            BattleScreen.auraFxSprite.setPosition(this.screenX + BattleScreen.mapOffsetX - (BattleScreen.auraFxSprite.getWidth() >> 1) + 29, this.screenY + BattleScreen.mapOffsetY - (BattleScreen.auraFxSprite.getHeight() >> 1) + 18);
            // The aura of type 23 cycles through four frames driven by the battle tick count.
            BattleScreen.auraFxSprite.setFrame(BattleScreen.getTickCount() % 4);
            BattleScreen.auraFxSprite.paint(graphics);
        }
    }

    public final void paintTower(final Graphics graphics) {
        // Type 21 applies only offsetX when drawn, types 22 to 25 apply only offsetY, and type 20
        // applies both, with a back-facing shift of its own.
        Tower2.offsetX = 0;
        Tower2.offsetY = 0;
        if (this.type == 21) {
            Tower2.offsetX = -8;
        }
        else if (this.type == 24) {
            Tower2.offsetY = 2;
        }
        else if (this.type == 25 || this.type == 22) {
            Tower2.offsetY = 2;
        }
        else if (this.type == 20) {
            if (this.facingFront) {
                Tower2.offsetX = -14;
            }
            else {
                Tower2.offsetX = 2;
                Tower2.offsetY = 2;
            }
        }
        else if (this.type == 23) {
            Tower2.offsetY = 8;
        }
        if (!BattleScreen.actionMode) {
            // Types 22 and 25 have five frames per facing (idle, blink, three attack frames). With
            // attackTicks 6, frame 2 shows at 6 and 5, frame 3 at 4 and 3, and frame 4 at 2 and 1.
            if (this.type == 25 || this.type == 22) {
                if (this.attackTicks > 0) {
                    if (this.attackTicks > 4) {
                        this.frame = 2;
                    }
                    else if (this.attackTicks > 2) {
                        this.frame = 3;
                    }
                    else {
                        this.frame = 4;
                    }
                    --this.attackTicks;
                }
                else {
                    this.frame = 0;
                }
            }
            else if (this.attackTicks > 0) {
                if (this.attackTicks > 2) {
                    this.frame = 2;
                }
                else {
                    this.frame = 3;
                }
                --this.attackTicks;
            }
            else {
                this.frame = 0;
            }
            // Idle towers blink occasionally
            if (this.frame == 0) {
                // An empty timer is refilled with 24 to 31, and frame 1 shows while the value
                // after the decrement is above 20. A refill of 24 blinks for three calls and one
                // of 31 for ten, then about twenty idle calls pass before the next refill.
                if (this.blinkTimer <= 0) {
                    this.blinkTimer = 24 + Math.abs(Tower2.random.nextInt() % 8);
                }
                if (this.blinkTimer > 0) {
                    --this.blinkTimer;
                }
                if (this.blinkTimer > 20) {
                    this.frame = 1;
                }
            }
            // Back-facing frames follow the front set, so the shift equals the frames per facing:
            // 5 for types 22 and 25, 4 otherwise.
            if (this.type == 25 || this.type == 22) {
                if (!this.facingFront) {
                    this.frame += 5;
                }
            }
            else if (!this.facingFront) {
                this.frame += 4;
            }
        }
        // When facing right, the sprite is drawn mirrored (TRANS_MIRROR), so the horizontal offset
        // is flipped to match.
        if (!this.facingLeft) {
            Tower2.offsetX = -Tower2.offsetX;
        }
        switch (this.type) {
            case 20: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon0.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon0.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon0.setPosition(this.screenX + Tower2.offsetX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + Tower2.offsetY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon0.setFrame(this.frame);
                BattleScreen.towerIcon0.paint(graphics);
                break;
            }
            case 21: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon1.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon1.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon1.setPosition(this.screenX + Tower2.offsetX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon1.setFrame(this.frame);
                BattleScreen.towerIcon1.paint(graphics);
                break;
            }
            case 22: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon2.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon2.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon2.setPosition(this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + Tower2.offsetY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon2.setFrame(this.frame);
                BattleScreen.towerIcon2.paint(graphics);
                break;
            }
            case 23: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon3.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon3.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon3.setPosition(this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + Tower2.offsetY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon3.setFrame(this.frame);
                BattleScreen.towerIcon3.paint(graphics);
                break;
            }
            case 24: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon4.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon4.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon4.setPosition(this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + Tower2.offsetY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon4.setFrame(this.frame);
                BattleScreen.towerIcon4.paint(graphics);
                break;
            }
            case 25: {
                if (this.facingLeft) {
                    BattleScreen.towerIcon5.setTransform(Sprite.TRANS_NONE);
                }
                else {
                    BattleScreen.towerIcon5.setTransform(Sprite.TRANS_MIRROR);
                }
                BattleScreen.towerIcon5.setPosition(this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29, this.screenY + Tower2.offsetY + BattleScreen.mapOffsetY - this.height + 18);
                BattleScreen.towerIcon5.setFrame(this.frame);
                BattleScreen.towerIcon5.paint(graphics);
                break;
            }
        }
        // Star frame is level - 1, so 0 to 2. Every type places it using towerIcon0's height.
        BattleScreen.levelStarsSprite.setFrame(this.level - 1);
        BattleScreen.levelStarsSprite.setPosition(this.screenX + BattleScreen.mapOffsetX, this.screenY + BattleScreen.mapOffsetY - BattleScreen.towerIcon0.getHeight() + BattleScreen.levelStarsSprite.getHeight());
        BattleScreen.levelStarsSprite.paint(graphics);
    }

    public final void updateAndAttack() {
        // Aura tower periodically damages flying enemies within its splash range
        if (this.type == 23) {
            ++this.auraTicks;
            // Runs on every fourth call, even during the cooldown. Flying enemies get 4 damage
            // when inside the splash radius (66 pixels unboosted), not inside range.
            if (this.auraTicks >= 4) {
                this.auraTicks = 0;
                for (int i = 0; i < EnemyList.enemies.size(); ++i) {
                    Tower2.scanEnemy = (Enemy)EnemyList.enemies.elementAt(i);
                    if (Tower2.scanEnemy.isFlying()) {
                        Tower2.deltaX = Tower2.scanEnemy.screenX - this.screenX;
                        Tower2.deltaY = (Tower2.scanEnemy.screenY - this.screenY) * 40 / 36;
                        if (Tower2.deltaX * Tower2.deltaX + Tower2.deltaY * Tower2.deltaY <= this.splashRangeSquared) {
                            ((Enemy)EnemyList.enemies.elementAt(i)).takeDamage(4);
                        }
                    }
                }
            }
        }
        // A shot sets cooldown to fireInterval - 1, so with an interval of 12 the tower fires,
        // skips 11 calls and fires on the 12th.
        if (this.cooldown > 0) {
            --this.cooldown;
            return;
        }
        // 1000000 stands in for "none found"; an enemy whose remainingDistance is at least this
        // never gets picked.
        Tower2.bestDistance = 1000000;
        Tower2.bestTallDistance = 1000000;
        Tower2.foundTall = false;
        int targetIndex = -1;
        if (this.type == 20 || this.type == 23) {
            // These towers ignore tall enemies and pick the one with the least remaining distance
            for (int i = 0; i < EnemyList.enemies.size(); ++i) {
                Tower2.scanEnemy = (Enemy)EnemyList.enemies.elementAt(i);
                // The lowest remainingDistance wins. The strict comparison keeps the earlier index
                // on ties.
                if (Tower2.scanEnemy.remainingDistance < Tower2.bestDistance) {
                    if (!Tower2.scanEnemy.isTall()) {
                        if (this.isInRange(Tower2.scanEnemy.screenX, Tower2.scanEnemy.screenY)) {
                            Tower2.bestDistance = Tower2.scanEnemy.remainingDistance;
                            targetIndex = i;
                        }
                    }
                }
            }
        }
        else {
            // Tall enemies in range take priority over all others
            for (int i = 0; i < EnemyList.enemies.size(); ++i) {
                Tower2.scanEnemy = (Enemy)EnemyList.enemies.elementAt(i);
                if (Tower2.scanEnemy.isTall()) {
                    // Once a tall enemy is found, non-tall enemies later in the list are ignored,
                    // and a non-tall pick made earlier is replaced.
                    if (Tower2.scanEnemy.remainingDistance < Tower2.bestTallDistance && this.isInRange(Tower2.scanEnemy.screenX, Tower2.scanEnemy.screenY)) {
                        Tower2.foundTall = true;
                        Tower2.bestTallDistance = Tower2.scanEnemy.remainingDistance;
                        targetIndex = i;
                    }
                }
                else if (!Tower2.foundTall && Tower2.scanEnemy.remainingDistance < Tower2.bestDistance && this.isInRange(Tower2.scanEnemy.screenX, Tower2.scanEnemy.screenY)) {
                    Tower2.bestDistance = Tower2.scanEnemy.remainingDistance;
                    targetIndex = i;
                }
            }
        }
        if (targetIndex >= 0) {
            this.target = (Enemy)EnemyList.enemies.elementAt(targetIndex);
            // Greater screenY means lower on screen, so the tower shows its front frames. A target
            // to the right clears facingLeft, which paintTower draws as a mirrored sprite.
            if (this.target.screenY > this.screenY) {
                this.facingFront = true;
            }
            else {
                this.facingFront = false;
            }
            if (this.target.screenX > this.screenX) {
                this.facingLeft = false;
            }
            else {
                this.facingLeft = true;
            }
            // With upgrades entry 10 in campaign mode, every type rolls slowChance + 50 percent.
            // Type 22 at level 3 gets 140, so it always slows, and types that never set slowChance
            // get 50. Without it, only type 22 rolls its own chance.
            if (BattleScreen.campaignMode && Tower2.upgrades[10].isUnlocked()) {
                if (Math.abs(Tower2.random.nextInt()) % 100 < this.slowChance + 50) {
                    this.target.applySlow(72);
                }
            }
            else if (this.type == 22) {
                if (Math.abs(Tower2.random.nextInt()) % 100 < this.slowChance) {
                    this.target.applySlow(72);
                }
            }
            // Tall enemies take tallDamage. Types 20 and 23 never get here with a tall target.
            if (this.target.isTall()) {
                this.target.takeDamage(this.tallDamage);
            }
            else {
                this.target.takeDamage(this.damage);
            }
            // With entry 11 every type applies a burn of 7, and type 24 adds its dotStrength to
            // that. Without it, only type 24 burns, at dotStrength alone. Poison below follows the
            // same pattern with entry 9 and type 25.
            if (BattleScreen.campaignMode && Tower2.upgrades[11].isUnlocked()) {
                if (this.type == 24) {
                    this.target.applyBurn(this.dotStrength + 7);
                }
                else {
                    this.target.applyBurn(7);
                }
            }
            else if (this.type == 24) {
                this.target.applyBurn(this.dotStrength);
            }
            if (BattleScreen.campaignMode && Tower2.upgrades[9].isUnlocked()) {
                if (this.type == 25) {
                    this.target.applyPoison(this.dotStrength + 7);
                }
                else {
                    this.target.applyPoison(7);
                }
            }
            else if (this.type == 25) {
                this.target.applyPoison(this.dotStrength);
            }
            this.cooldown = this.fireInterval - 1;
            this.attackTicks = 3;
            // Types 20 and 21 get 4 ticks and all other types end up with 6, matching the frame
            // counts that paintTower steps through.
            if (this.type == 20 || this.type == 21) {
                this.attackTicks = 4;
            }
            else {
                this.attackTicks += 3;
            }
            // Ranged towers launch a visible projectile toward the target
            if (this.type == 21 || this.type == 24) {
                int muzzleOffset = 0;
                if (!this.facingLeft) {
                    int arrowType;
                    if (this.facingFront) {
                        arrowType = 1;
                        if (this.type == 24) {
                            // Front-facing type 24 launches a quarter of its height lower than the
                            // other cases.
                            muzzleOffset = this.height >> 2;
                        }
                    }
                    else {
                        arrowType = 9;
                    }
                    // Starts a third of the sprite width to the side the tower faces and aims at
                    // the middle of the target's height.
                    EffectPool.add(this.screenX + this.width / 3 + 29, this.screenY - (this.height >> 1) + muzzleOffset + 18, this.target.screenX + 29, this.target.screenY - (this.target.height >> 1) + 18, 4, arrowType, false);
                }
                else {
                    int arrowType;
                    if (this.facingFront) {
                        arrowType = 2;
                        if (this.type == 24) {
                            muzzleOffset = this.height >> 2;
                        }
                    }
                    else {
                        arrowType = 8;
                    }
                    EffectPool.add(this.screenX - this.width / 3 + 29, this.screenY - (this.height >> 1) + muzzleOffset + 18, this.target.screenX + 29, this.target.screenY - (this.target.height >> 1) + 18, 4, arrowType, false);
                }
            }
            return;
        }
        // With no target, facing falls back to front and left, the same as at construction.
        this.facingFront = true;
        this.facingLeft = true;
    }

    public final boolean isOnScreenWithMargin() {
        // The same test as isOnScreen except at the top edge: adding 36 instead of 18 keeps a
        // tower counted as visible 18 pixels further above the screen.
        return this.screenX + BattleScreen.mapOffsetX + (this.width >> 1) + 29 >= 0 && this.screenY + BattleScreen.mapOffsetY + 36 >= 0 && this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29 <= GameView.screenWidth && this.screenY + BattleScreen.mapOffsetY - this.height + 18 <= GameView.screenHeight;
    }

    public final boolean isOnScreen() {
        return this.screenX + BattleScreen.mapOffsetX + (this.width >> 1) + 29 >= 0 && this.screenY + BattleScreen.mapOffsetY + 18 >= 0 && this.screenX + BattleScreen.mapOffsetX - (this.width >> 1) + 29 <= GameView.screenWidth && this.screenY + BattleScreen.mapOffsetY - this.height + 18 <= GameView.screenHeight;
    }

    static {
        // One generator is shared by every tower for blink timing and slow rolls.
        Tower2.random = new Random();
    }
}
