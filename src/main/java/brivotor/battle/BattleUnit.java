/*
 * Models one combatant on the three-lane battlefield: the player hero (types -1 and -2), summoned
 * allied units (types 0–19) and enemies and bosses (types 20 and above). init or reset fills in
 * stats, spawn position and the action/frame tables chosen by loadAnimSet. Each tick, update()
 * first applies the action queued by setNextAction. It then steps that action's frame row, either
 * in its own player branch or through playAnimation, spawning projectiles and timed effects
 * through BattleScene, and ends by recomputing the hit boxes. render() draws the frame, health bar
 * and status effects. Taps go through handleTap into onCommand, and takeDamage or takeHit lower
 * hp, with kills feeding addExperience on the scene's player. The static scene reference game is
 * shared by all units and must be set through the BattleScene constructor before any unit updates
 * or takes input.
 */
package brivotor.battle;

import android.util.Log;

import java.util.Vector;

/**
 * A unit runs as a small state machine. action is the running animation, nextAction the queued
 * one, and animTick the position inside the running action's frame row.
 */
public final class BattleUnit extends Sprite {

    /** 所属游戏场景引用 */
    public static BattleScene game;

    /**
     * Vertical offset shared by all units; reset adds it to posY when it seeds drawY.
     */
    public static byte baseY = 0;
    /**
     * Cleared by the knockback/death slide (8, 43), by walking (21) and when a frame row hands
     * over to 21.
     */
    boolean stopped;
    /**
     * Index 0–2 into laneYs. Unit type 4 and bosses above type 36 are forced to the middle lane 1.
     */
    int lane;

    /**
     * Extra vertical draw offset added to drawY in draw() and render(). Idle and walking reset it
     * to 0.
     */
    int drawDy;

    /**
     * Becomes true when the player's idle action 9 runs in update(). takeHit ignores all hits
     * until then.
     */
    boolean active;

    /**
     * Status timers set by takeDamage effect codes 5 (flash, 10 ticks), 6 (shock, 40) and 7
     * (burst, 20). render() counts down only one per call, in the order burst, shock, flash. When
     * the running one reaches zero it queues walking action 21.
     */
    int flashTimer;
    int shockTimer;
    int burstTimer;
    /**
     * Summon slot 0–8 chosen by tapping hotspots 1–9. Used as the index into BattleScene cooldowns
     * and summonCosts and into GameView.unitLevelBytes.
     */
    int selectedSlot;

    /** 通道Y坐标：上/中/下 */
    final int laneY0 = 182;
    final int laneY1 = 192;
    final int laneY2 = 202;
    /**
     * Indexed by lane, so lane 0/1/2 gives y 182/192/202.
     */
    final int[] laneYs = {laneY0, laneY1, laneY2};

    boolean hasMoved = false;

    public int spawnOffsetX = -10;
    byte[] animBuffer = null;
    byte[] animBuffer2 = null;

    int[] cooldownA = new int[11];
    int[] cooldownB = new int[11];
    /**
     * Equipped skill id minus 8, chosen in onCommand. The player's action 10 in update() switches
     * on it and handles values 0–5.
     */
    int skillIndex = 0;

    final byte idleFrame = 5;
    final byte moveFrame = 11;
    final byte hitFrame = 17;
    final byte deathFrame = 34;
    boolean attacking = false;
    int targetIndex = -1;
    /**
     * Defaults to 20. init gives enemies a random value between 15 and 25.
     */
    int actionDelay = 20;
    /**
     * drawY and moveY are the screen y and x that update() rebuilds from posY and posX every tick.
     * spawnY keeps the spawn row, and sightRange is 200 for enemies.
     */
    int drawY, spawnY, sightRange, delay, ready;

    /**
     * Builds a ready unit of the given type. The scene must already be stored in the static game
     * field.
     */
    public BattleUnit(byte type) {
        this.init(type);
    }

    /**
     * Only stores the scene in the static field shared by every unit. Stats, tables and position
     * stay at their defaults until reset or init runs.
     */
    public BattleUnit(BattleScene battle) {
        BattleUnit.game = battle;
    }

    /**
     * 在动画数组中按动作类型查找索引，每行第[0]列为类型标识。
     */
    private int findAnimIndex(int type, byte[][] anims) {
        // Each row is {actionId, nextActionId, frame, frame, ...}. The first row whose [0] equals
        // type wins. For rows {9,...},{21,...} a lookup of 21 returns 1.
        if (anims != null) {
            for (int i = 0; i < anims.length; i++) {
                if (anims[i][0] == type) {
                    return i;
                }
            }
            return -1;
        }
        // A null table means loadAnimSet has not matched this unitType. The type is printed and -1
        // makes callers skip the tick's animation.
        System.out.println("type:" + unitType);
        return -1;
    }

    /**
     * Called with the player as actor whenever a unit dies. exp is the dead unit's reward, and the
     * same call also pays out gold.
     */
    public static void addExperience(BattleUnit actor, int exp) {
        // * and % have equal precedence and run left to right, so the bonus term is (bonus * exp)
        // % 100 and always lies in 0–99. For example, exp 40 with bonus 3 gives 120 % 100 = 20, so
        // bonusExp is 60.
        int bonusExp = exp + GameView.getUpgradeBonus(4) * exp % 100;
        // Only on stage 4, the level-curve value is added as a percentage of exp. With curve 50
        // and exp 40 that adds 20 on top of bonusExp.
        actor.experience += (GameView.selectedStage == 4
                ? GameView2.screens.getLevelCurveValue(GameView.selectedStage) * exp / 100 : 0) + bonusExp;
        int level = BattleScene.level;
        // Gold is drawn at random between level + 5 and level/10 + level + 10. Scene level 20
        // gives a range of 25 to 32.
        int randomGold = BattleScene.randomRange(level + 5, level / 10 + (level + 10));
        // Same left-to-right % rule as bonusExp: with bonus 5 and randomGold 30, 150 % 100 = 50,
        // so bonusGold is 80.
        int bonusGold = GameView.getUpgradeBonus(2) * randomGold % 100 + randomGold;
        // Stage 3 adds an extra percentage of randomGold taken from the level curve. Other stages
        // add only bonusGold.
        GameView.addGold((GameView.selectedStage == 3 ? randomGold * GameView2.screens.getLevelCurveValue(GameView.selectedStage) / 100 : 0) + bonusGold);
        // Level-up happens when the accumulated experience reaches nextLevelExp, the
        // threshold set by applyLevel. Hp and mp are refilled, the counter restarts at zero, and
        // action 18 plays the level-up effect.
        if (actor.experience >= actor.nextLevelExp) {
            BattleUnit.game.delay = 7;
            // scale serves as the hero's level here. nextLevelExp is not recomputed in this
            // method; only applyLevel sets it, and reset calls applyLevel(scale).
            actor.scale++;
            actor.experience = 0;
            actor.hp = actor.maxHp;
            actor.mp = actor.maxMp;
            actor.setNextAction((byte) 18);
        }
    }

    /**
     * Shared per-tick animation step for every non-player unit. isEnemy picks the opposing list:
     * towers (summoned allies) for enemies, enemies for allies. update() passes true for type 36
     * and unitType >= 20 otherwise.
     */
    private void playAnimation(byte[][] animData, boolean isEnemy) {
        int index = findAnimIndex(action, animData);

        if (index != -1) {
            // While walking, a unit that finds an opponent in range returns here before frameIndex
            // or animTick change. The strike helpers are then responsible for queuing the attack
            // action.
            if (action == 21) {
                Vector vec = isEnemy ? game.towers : game.enemies;
                if (BattleScene.strikeAnyInRange(this, vec)) {
                    return;
                }
                // Enemies get a second check with only this unit passed in, covering a target
                // outside the towers list.
                if (isEnemy && BattleScene.strikeIfInRange(this)) {
                    return;
                }
            }
            // Frame ids start at column 2, so animTick 0 reads column 2.
            frameIndex = animData[index][animTick + 2];

            switch (action) {
                // Death (8) and knockback (43) push the unit 10 px against its walking direction
                // for the first five ticks, 50 px in all. Type 36 is never pushed. For moveX 1
                // each tick moves −10.
                case 8:
                case 43:
                    stopped = false;
                    if (animTick < 5 && unitType != 36) {
                        moveBy(moveX == 1 ? -10 : 10);
                    }
                    drawDy = 0;
                    break;
                case 12:
                    // Action 12 adds timed effect 36 above the unit at tick 5 and then shares
                    // every type-specific projectile rule of action 10 below.
                    if (animTick == 5) {
                        BattleScene.addTimedEvent(posX, posY - 60, (byte) 36, posY + 5, 0);
                    }
                    // 继续执行与动作10相同的技能处理
                case 10:
                    // Each attacking type releases its projectile on fixed ticks of the attack
                    // row. Where a type has one projectile id per action, action 10 and action 12
                    // pick different ids.
                    switch (unitType) {
                        case 1:
                            if (animTick == 5) {
                                // facingLeft is the mirror flag (true for left-facing units), so action
                                // 10 and action 12 pick different projectile ids from the same spawn
                                // point.
                                BattleScene.addEntry(posX, posY + 28, action == 10 ? 2 : 3, facingLeft, 20, 0, 0, 0, BattleScene.arrows, posY + 1);
                            }
                            break;
                        case 7:
                            if (animTick == 5) {
                                BattleScene.addEntry(posX + 63, posY, action == 10 ? 4 : 5, facingLeft, 10, 0, 0, 0, BattleScene.arrows, posY + 1);
                            }
                            break;
                        case 22:
                            if (animTick == 4) {
                                // Projectiles spawn 50 px to the left of a left-facing unit, or 20
                                // px to the right of a right-facing one.
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY + 12, action == 10 ? 21 : 22, facingLeft, -15, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            break;
                        case 24:
                            // Type 24 releases two shots per attack, on ticks 6 and 9.
                            if (animTick == 6 || animTick == 9) {
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY + 20, action == 10 ? 21 : 22, facingLeft, -15, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            break;
                        case 33:
                            if (animTick == 4) {
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY + 25, 20, facingLeft, -10, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            break;
                        case 37:
                            // Type 37 fires once on action 10 (tick 12) and three times on action
                            // 12 (ticks 12, 18 and 23).
                            if (animTick == 12 || (action == 12 && animTick == 18) || (action == 12 && animTick == 23)) {
                                // findTargetIndex returns -1 for no target, -2 for the player, or
                                // otherwise an index into towers. Each shot is aimed at a random x
                                // within 5 px of the target and at y + 50.
                                int targetSlot = game.findTargetIndex();
                                if (targetSlot != -1) {
                                    if (targetSlot == -2) {
                                        BattleScene.addEntry(posX + (facingLeft ? -46 : 0), posY - 30, 23, facingLeft, 0, -25, BattleScene.randomRange(BattleScene.player.posX - 5, BattleScene.player.posX + 5), BattleScene.player.posY + 50, BattleScene.projectiles, posY + 1);
                                    } else {
                                        BattleUnit monster = (BattleUnit) game.towers.elementAt(targetSlot);
                                        BattleScene.addEntry(posX + (facingLeft ? -46 : 0), posY + 10, 23, facingLeft, 0, -50, BattleScene.randomRange(monster.posX - 5, monster.posX + 5), monster.posY + 50, BattleScene.projectiles, posY + 1);
                                    }
                                }
                            }
                            break;
                        case 38:
                            // Type 38 places ground effects directly on lane rows 182 and 202.
                            // Action 10 places both at tick 6.
                            if (animTick == 6 && action == 10) {
                                BattleScene.addTimedEvent(posX - 40, 202, (byte) 67, posY, 0);
                                BattleScene.addTimedEvent(posX - 40, 182, (byte) 67, posY, 0);
                            }
                            // Action 12 places four strikes in turn: ticks 6, 10, 15 and 20,
                            // alternating between x − 40 and x + 30 and between the two outer
                            // rows.
                            if (action == 12) {
                                if (animTick == 6) {
                                    BattleScene.addTimedEvent(posX - 40, 202, (byte) 67, posY, 0);
                                }
                                if (animTick == 10) {
                                    BattleScene.addTimedEvent(posX + 30, 182, (byte) 67, posY, 0);
                                }
                                if (action == 12 && animTick == 15) {
                                    BattleScene.addTimedEvent(posX - 40, 182, (byte) 67, posY, 0);
                                }
                                if (action == 12 && animTick == 20) {
                                    BattleScene.addTimedEvent(posX + 30, 202, (byte) 67, posY, 0);
                                }
                            }
                            break;
                        case 39:
                            if (animTick == 13) {
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY - 40, 25, facingLeft, -30, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            if (animTick == 18) {
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY - 40, 25, facingLeft, -30, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            break;
                        case 40:
                            // Type 40 attacks only on action 12, with a single projectile spawned
                            // 200 px left when facing left.
                            if (animTick == 6 && action == 12) {
                                BattleScene.addEntry(posX + (facingLeft ? -200 : 0), posY - 40, 26, facingLeft, 0, 0, 0, 0, BattleScene.projectiles, posY + 5 + 1);
                            }
                            break;
                        case 41:
                            // Type 41 fires once for action 10 (tick 2) and three times for action
                            // 12 (ticks 2, 5 and 8).
                            if (animTick == 2 || (action == 12 && animTick == 5) || (action == 12 && animTick == 8)) {
                                BattleScene.addEntry(posX + (facingLeft ? -50 : 20), posY, 27, facingLeft, -30, 0, 0, 0, BattleScene.projectiles, posY + 1);
                            }
                            break;
                    }
                    break;
                case 21:
                    stopped = false;
                    // moveX 1 walks right and anything else walks left, at walkSpeed pixels
                    // per tick (set to 6 in init).
                    moveBy(moveX == 1 ? walkSpeed : -walkSpeed);
                    drawDy = 0;
                    break;
                case 38:
                    // Action 38 holds only while an opponent is near. Otherwise the unit queues
                    // walking and returns without advancing animTick.
                    Vector vec2 = isEnemy ? game.towers : game.enemies;
                    if (!BattleScene.isNearAny(this, vec2)) {
                        setNextAction((byte) 21);
                        return;
                    }
                    break;
            }
            // A row holds length − 2 frames. With length 8, the sixth frame is shown at animTick 5
            // and the sequence ends when animTick reaches 6.
            animTick++;
            if (animTick == animData[index].length - 2) {
                // A row whose next action equals its own id loops from frame 0. Any other row
                // hands over to the action in column 1.
                if (animData[index][0] == animData[index][1]) {
                    animTick = 0;
                } else {
                    setNextAction(animData[index][1]);
                    if (animData[index][1] == 21) {
                        stopped = false;
                    }
                }
            }
        }
    }

    /**
     * 根据单位类型加载对应的動畫数据集和帧数据表。
     */
    private void loadAnimSet(int unitType) {
        // Picks the action table, the frame-geometry table and the image id from the unit type.
        // Types -1 and -2 share one set, and an unlisted type leaves the previous tables in place.
        switch (unitType) {
            case -1:
            case -2:
                mapData = UnitActions.animSetA;
                frameData = GameView2.tableData31;
                image = 109;
                break;
            case 0:
                mapData = UnitActions.animSetB;
                frameData = GameView2.tableData32;
                image = 110;
                break;
            case 1:
                mapData = UnitActions.animSetC;
                frameData = GameView2.tableData33;
                image = 111;
                break;
            case 2:
                mapData = UnitActions.animSetD;
                frameData = GameView2.tableData34;
                image = 112;
                break;
            case 3:
                mapData = UnitActions.animSetE;
                frameData = GameView2.tableData35;
                image = 113;
                break;
            case 4:
                mapData = UnitActions.animSetF;
                frameData = GameView2.tableData36;
                image = 114;
                break;
            case 5:
                mapData = UnitActions.animSetG;
                frameData = GameView2.tableData37;
                image = 115;
                break;
            case 6:
                mapData = UnitActions.animSetH;
                frameData = GameView2.tableData38;
                image = 116;
                break;
            case 7:
                mapData = UnitActions.animSetI;
                frameData = GameView2.tableData39;
                image = 117;
                break;
            case 8:
                mapData = UnitActions.animSetJ;
                frameData = GameView2.tableData40;
                image = 118;
                break;
            case 20:
                mapData = UnitActions.animSetK;
                frameData = GameView2.tableData6;
                image = 14;
                break;
            case 21:
                mapData = UnitActions.animSetL;
                frameData = GameView2.tableData7;
                image = 15;
                break;
            case 22:
                mapData = UnitActions.animSetM;
                frameData = GameView2.tableData14;
                image = 22;
                break;
            case 23:
                mapData = UnitActions.animSetN;
                frameData = GameView2.tableData15;
                image = 23;
                break;
            case 24:
                mapData = UnitActions.animSetO;
                frameData = GameView2.tableData16;
                image = 24;
                break;
            case 25:
                mapData = UnitActions.animSetP;
                frameData = GameView2.tableData17;
                image = 25;
                break;
            case 26:
                mapData = UnitActions.animSetQ;
                frameData = GameView2.tableData18;
                image = 26;
                break;
            case 27:
                mapData = UnitActions.animSetR;
                frameData = GameView2.tableData19;
                image = 27;
                break;
            case 28:
                mapData = UnitActions.animSetS;
                frameData = GameView2.tableData20;
                image = 28;
                break;
            case 29:
                mapData = UnitActions.animSetT;
                frameData = GameView2.tableData21;
                image = 29;
                break;
            case 30:
                mapData = UnitActions.animSetU;
                frameData = GameView2.tableData8;
                image = 16;
                break;
            case 31:
                mapData = UnitActions.animSetV;
                frameData = GameView2.tableData9;
                image = 17;
                break;
            case 32:
                mapData = UnitActions.animSetW;
                frameData = GameView2.tableData10;
                image = 18;
                break;
            case 33:
                mapData = UnitActions.animSetX;
                frameData = GameView2.tableData11;
                image = 19;
                break;
            case 34:
                mapData = UnitActions.animSetY;
                frameData = GameView2.tableData12;
                image = 20;
                break;
            case 35:
                mapData = UnitActions.animSetZ;
                frameData = GameView2.tableData13;
                image = 21;
                break;
            case 36:
                //BOSS1
                mapData = UnitActions.animSetUpperA;
                frameData = GameView2.tableData29;
                image = 60;
                break;
            case 37:
                //BOSS2
                mapData = UnitActions.animSetUpperE;
                frameData = GameView2.tableData0;
                image = 0;
                break;
            case 38:
                //BOSS3
                mapData = UnitActions.animSetUpperB;
                frameData = GameView2.tableData1;
                image = 1;
                break;
            case 39:
                //BOSS4
                mapData = UnitActions.animSetUpperC;
                frameData = GameView2.tableData2;
                image = 2;
                break;
            case 40:
                //BOSS5
                mapData = UnitActions.animSetUpperD;
                frameData = GameView2.tableData3;
                image = 3;
                break;
            case 41:
                //BOSS6
                mapData = UnitActions.animSetUpperG;
                frameData = GameView2.tableData4;
                image = 4;
                break;
            case 42:
                //BOSS7
                mapData = UnitActions.animSetUpperF;
                frameData = GameView2.tableData5;
                image = 5;
                break;
        }
    }

    /**
     * 按指定的像素/帧速度沿X轴移动，并将位置限制在场景边界内。
     */
    private void moveBy(int speed) {
        // Positions are clamped only while screenState is 7. Allied types 0–19 are bounded only on
        // the left at x = 10.
        this.posX += speed;
        if (GameView2.screenState == 7) {
            if (unitType >= 0 && unitType < 20) {
                this.posX = (short) Math.max(10, this.posX);
            } else {
                this.posX = (short) Math.max(10, this.posX);
                if (this.posX < -40) {
                    this.posX = this.animFrame;
                }
                // Other units are also kept from passing the world's right edge. With worldWidth
                // 1600 and boundsWidth 30, x stops at 1570.
                this.posX = (short) Math.min(this.posX, Camera.worldWidth - this.boundsWidth);
            }

            // y is kept between two map tiles' height and worldHeight − 1.
            this.posY = (short) Math.max(Camera.mapTileW * 2, this.posY);
            this.posY = (short) Math.min(this.posY, Camera.worldHeight - 1);
        }
    }

    /**
     * Resets the default box sizes, then derives attackBox and bodyBox from the geometry in
     * frameData[1] for the current frameIndex. A unit facing right passes true as the
     * mirror-related flag.
     */
    private void recalcBounds() {
        boolean mirrored = false;
        this.hitWidth = 18;
        this.hitHeight = 18;
        this.boundsWidth = 30;
        this.hitOffsetY = 8;
        this.drawOffsetX = 0;
        this.frameCount = 0;
        this.boundsHeight = 40;

        try {
            attackBox = computeFrameBox(this.frameData[1], frameIndex, true, !this.facingLeft);
            bodyBox = computeFrameBox(this.frameData[1], frameIndex, false, !this.facingLeft ? true : mirrored);
        } catch (Exception e) {
            System.out.println("type:" + unitType + "   " + frameIndex);
        }
    }

    /**
     * Stops the running sound. While the player is not invincible and the scene has not started, a
     * walking player (actions 21, 23 or 31, current or queued) is turned to idle 9 facing right.
     */
    private void processTurnState() {
        GameView2.houseRunningSound.stop();
        if (!invincible && !game.started) {
            if ((this.action == 10 || this.nextAction == 10) && !GameView2.isKeyHeld(-5)) {
                GameView2.isKeyHeld(53);
            }
            if (this.action == 21 || this.nextAction == 21 || this.action == 23 || this.action == 31 || this.nextAction == 31) {
                this.setNextAction((byte) 9);
                this.facingLeft = false;
            }
        }
    }

    /**
     * 将玩家角色恢复为开局状态。
     */
    public final void reset() {
        // Restores the hero for a new battle. applyLevel(scale) must run before hp and mp are
        // filled so they use the new maxima.
        walkSpeed = 12;
        skillCooldownB = 0;
        nextAction = 9;
        action = 9;
        animTick = 0;
        hitCooldown = 0;
        // setType loads the player's tables only if the type changes. The later loadAnimSet call
        // loads them again in every case.
        setType((byte) -1);
        posY = 192;
        posX = 10;
        applyLevel(scale);
        spawnY = posY;
        invincible = false;
        moveY = posX;
        // drawY is seeded here. update() overwrites it with posY + drawOffsetX on its first tick.
        drawY = posY + baseY;
        hp = maxHp;
        mp = maxMp;
        loadAnimSet(unitType);
        // exp is the summon resource that onCommand spends. render() refills it over time up to
        // gold.
        exp = 0;
        // mp was just filled to maxMp and is zeroed again, so a battle starts with empty mp that
        // render() regenerates.
        mp = 0;
    }

    /**
     * 按单位类型初始化属性、出生位置与动画。
     */
    final void init(byte type) {
        // Sets every stat from unitType. Types below 20 index the two 9-entry tables by unitType,
        // and types 20 and above index the enemy tables by unitType − 20.
        this.unitType = type;
        loadAnimSet(type);
        if (type < 20) {
            // Range and level per allied type 0–8. attackRange is twice the table value, so type 1
            // gets 160 × 2 = 320.
            int[] ranges = {40, 160, 68, 45, 50, 70, 60, 150, 84};
            int[] levels = {3, 5, 8, 12, 0, 15, 18, 21, 25};
            posX = -10;
            // Allies spawn at x = −10 on a random lane. Type 4 is fixed to the middle row 192.
            lane = BattleScene.randomLane();
            posY = laneYs[lane];
            if (unitType == 4) {
                posY = 192;
                lane = 1;
            }
            moveX = 1;
            facingLeft = false;
            attackRange = (short) (ranges[unitType] * 2);
            level = levels[unitType];
            // Attack and max hp come from GameView for the unit's upgrade level in unitLevelBytes.
            attack = GameView.getAttack(unitType, GameView.unitLevelBytes[unitType]);
            hp = maxHp = GameView.getDefense(unitType, GameView.unitLevelBytes[unitType]);
            // Stage 0 raises attack and stage 1 raises hp by the level-curve percentage. With
            // attack 100 and curve 20, attack becomes 120.
            switch (GameView.selectedStage) {
                case 0:
                    attack += attack * GameView2.screens.getLevelCurveValue(GameView.selectedStage) / 100;
                    break;
                case 1:
                    hp += hp * GameView2.screens.getLevelCurveValue(GameView.selectedStage) / 100;
                    break;
                default:
                    break;
            }
        } else {
            // Enemies spawn at a random x between about 1601 and 1620, facing left with moveX 0,
            // so walking moves them left.
            posX = BattleScene.randomRange(1, 20) + 800 + 800;
            lane = BattleScene.randomLane();
            posY = laneYs[lane];
            if (unitType > 36) {
                posY = 192;
                lane = 1;
            }
            moveX = 0;
            facingLeft = true;
            // An enemy's scale is the scene level plus a random 1–4. It drives max hp, attack, max
            // mp and the kill reward below.
            scale = BattleScene.level + BattleScene.randomRange(1, 4);
            // Indexed by unitType − 20. Type 22 gets range 150 × 2 = 300 and level 7.
            int[] ranges = {50, 50, 150, 55, 150, 70, 70, 60, 120, 150, 85, 100, 50, 130, 70, 90, 0,
                    200, 200, 200, 200, 200, 200};
            int[] levels = {3, 5, 7, 7, 10, 15, 15, 18, 18, 24, 27, 27, 30, 30, 35, 30, 0,
                    40, 45, 35, 50, 40, 0};
            level = levels[unitType - 20];
            attackRange = (short) (ranges[unitType - 20] * 2);
            int baseHp = (new int[]{1500, 1700, 1100, 2000, 1500, 3500, 3200, 3200, 4600, 3500, 5000, 5500, 6500, 8000,
                    12000, 18000, 18000, 18000, 18000, 18000, 18000, 18000, 18000, 18000})[unitType - 20];
            // Base hp is raised by scale percent. Base 1100 with scale 12 gives 1100 + 132 = 1232.
            maxHp = baseHp + scale * baseHp / 100;
            attack = scale * 2 + 10;
            maxMp = scale * 5 + 60;
            actionDelay = BattleScene.randomRange(15, 25);
            drawY = posY;
            sightRange = 200;
            // animFrame keeps the spawn x and moveBy can read it back.
            animFrame = (short) posX;
            spawnY = (short) posY;
            // Reward that takeDamage passes to addExperience when this enemy dies. Scale 12 is
            // worth 48.
            experience = scale * 4;
            hp = maxHp;
            // Types above 36 are pinned to the middle lane with 10000 hp and attack chapter × 10 +
            // 50. The switch below then replaces hp for those types.
            if (unitType > 36) {
                posY = 192;
                lane = 1;
                maxHp = 10000;
                hp = 10000;
                attack = BattleScene.chapter * 10 + 50;
            }
            // Boss hp becomes level × 1000 + 3000, so scene level 5 gives 8000. Type 36 is also
            // parked at x = 1580 on row 182 with walkSpeed 0.
            switch (unitType) {
                case 36:
                    hp = maxHp = BattleScene.level * 1000 + 3000;
                    walkSpeed = 0;
                    skillCooldownB = 0;
                    posX = 1580;
                    posY = 182;
                    lane = 1;
                    facingLeft = false;
                    setNextAction((byte) 9);
                    break;
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                    hp = maxHp = BattleScene.level * 1000 + 3000;
                    break;
                case 41:
                    posY = 212;
                    hp = maxHp = BattleScene.level * 1000 + 3000;
                    break;
                default:
                    break;
            }
        }
        // Every unit queues walking action 21 here. Because setNextAction only stores the latest
        // value, this replaces any action queued earlier in init.
        setNextAction((byte) 21);
        // Type -2 takes 200 hp and then falls through to the -1 settings: centre lane, x = 500.
        switch (type) {
            case -2:
                maxHp = 200;
                hp = 200;
                // 继续执行 -1 的设置
            case -1:
                walkSpeed = 6;
                skillCooldownB = 0;
                posX = 500;
                lane = 1;
                break;
            default:
                walkSpeed = 6;
                skillCooldownB = 0;
                break;
        }
        // Runs after the tables are loaded, so the first boxes match frame 0. The final spawn x
        // and y are then saved.
        recalcBounds();
        animFrame = posX;
        spawnY = posY;
    }

    /**
     * Handles key and command codes for the player. All input is dropped while the player is
     * invincible (set on death in update), the scene has started or the scene is frozen.
     */
    public void onCommand(int command) {
        if (invincible || game.started || game.frozen) {
            return;
        }
        GameView2.holdKey(command);
        // While the new-game tutorial is showing, any command only advances it.
        if (GameView2.screenState == 7 && game.isNewGame) {
            game.updateNewGame();
            return;
        }
        switch (command) {
            case -3:
            case 52:
                // Movement commands only start from idle action 9. Setting facingLeft to true mirrors
                // the sprite to face left.
                if (action == 9) {
                    setNextAction((byte) 21);
                    moveX = 0;
                    facingLeft = true;
                    if (GameView2.soundOn) {
                        GameView2.houseRunningSound.play();
                        return;
                    }
                    return;
                }
                return;
            case -7:
                GameView.setScreen(0);
                return;
            case -6:
                GameView2.changeState((byte) 3);
                return;
            case -5:
            case 53:
                System.out.println("ok");
                // A summon needs the slot's cooldown at 0 or below, the unit unlocked (level byte
                // > 0) and exp of at least the slot's cost. With exp 120 and cost 100, exp drops
                // to 20, the cooldown restarts and a tower is added.
                if (BattleScene.getCooldown(selectedSlot) <= 0 && GameView.unitLevelBytes[selectedSlot] > 0 && exp >= BattleScene.summonCosts[selectedSlot]) {
                    exp -= BattleScene.summonCosts[selectedSlot];
                    BattleScene.cooldowns[selectedSlot] = GameView2.screens.getUpgradeCost(selectedSlot);
                    game.addTower(selectedSlot);
                    if (GameView2.soundOn) {
                        GameView2.chubingSound.playEffect();
                        return;
                    }
                    return;
                }
                // Only a lack of exp gets a message. A locked unit or a running cooldown is
                // ignored without feedback.
                if (BattleScene.getCooldown(selectedSlot) <= 0 && GameView.unitLevelBytes[selectedSlot] > 0 && exp < BattleScene.summonCosts[selectedSlot]) {
                    GameView2.showToast("幻化精神力不足！");
                    return;
                }
                return;
            case -4:
            case 54:
                if (action == 9) {
                    setNextAction((byte) 21);
                    moveX = 1;
                    facingLeft = false;
                    if (GameView2.soundOn) {
                        GameView2.houseRunningSound.play();
                        return;
                    }
                    return;
                }
                return;
            case 35:
                // Skill keys 35, 42 and 48 use equipped slots 4, 2 and 3. A skill starts only from
                // idle 9 and only when mp covers getSkillValue for the equipped id. The mp is
                // deducted as the cast is queued.
                if (action == 9) {
                    skillIndex = GameView.equippedSlots[4] - 8;
                    if (GameView.equippedSlots[4] != -1) {
                        int mpCost = game.getSkillValue(GameView.equippedSlots[4]);
                        if (mp >= mpCost) {
                            setNextAction((byte) 10);
                            mp -= mpCost;
                            return;
                        }
                        GameView2.showToast("魔法值不足");
                        return;
                    }
                    return;
                }
                return;
            case 42:
                if (action == 9) {
                    skillIndex = GameView.equippedSlots[2] - 8;
                    if (GameView.equippedSlots[2] != -1) {
                        int mpCost = game.getSkillValue(GameView.equippedSlots[2]);
                        if (mp >= mpCost) {
                            setNextAction((byte) 10);
                            mp -= mpCost;
                            return;
                        }
                        GameView2.showToast("魔法值不足");
                        return;
                    }
                    return;
                }
                return;
            case 48:
                if (action == 9) {
                    skillIndex = GameView.equippedSlots[3] - 8;
                    if (GameView.equippedSlots[3] != -1) {
                        int mpCost = game.getSkillValue(GameView.equippedSlots[3]);
                        if (mp >= mpCost) {
                            setNextAction((byte) 10);
                            mp -= mpCost;
                            return;
                        }
                        GameView2.showToast("魔法值不足");
                        return;
                    }
                    return;
                }
                return;

        }
    }

    /**
     * Touch input: findRegion matches the tap against {x, y, width, height} rectangles and returns
     * the matching row index. Each index is translated into an onCommand code or a screen, sound
     * or shop action.
     */
    final void handleTap(int tapX, int tapY) {
        if (GameView2.screenState == 7 && game.isNewGame) {
            game.updateNewGame();
        } else {
            int[][] hotspots = {
                    {520, 0, 100, 70},
                    {109, 406, 50, 60},
                    {161, 406, 50, 60},
                    {216, 406, 50, 60},
                    {269, 406, 50, 60},
                    {325, 406, 50, 60},
                    {435, 406, 50, 60},
                    {492, 406, 50, 60},
                    {546, 406, 50, 60},
                    {600, 406, 50, 60},
                    {230, 256, 80, 30},
                    {630, 0, 100, 70},
                    {579, 326, 70, 81},
                    {649, 277, 70, 81},
                    {731, 277, 70, 81},
                    {33, 322, 80, 72},
                    {142, 322, 80, 72},
                    {716, 380, 100, 100},
                    {716, 8, 70, 60}
            };

            // Indexes 1–9 select summon slots 0–8 and summon at once. 10 summons the current slot,
            // 12–14 cast skills, 15 and 16 walk, 17 toggles sound and 18 opens screen 13.
            int hitIndex = GameView2.findRegion(hotspots, tapX, tapY);
            switch (hitIndex) {
                case 0:
                    this.onCommand(-6);
                    if (GameView2.soundOn) {
                        GameView2.buttonClickSound.playEffect();
                        return;
                    }
                    break;
                case 11:
                    this.onCommand(-7);
                    if (GameView2.soundOn) {
                        GameView2.battleMusic.release();
                        GameView2.buttonClickSound.playEffect();
                        return;
                    }
                    break;
                case 12:
                    this.onCommand(42);
                    break;
                case 13:
                    this.onCommand(48);
                    break;
                case 14:
                    this.onCommand(35);
                    break;
                case 15:
                    this.onCommand(52);
                    break;
                case 16:
                    this.onCommand(54);
                    break;
                case 17:
                    GameView2.soundOn = !GameView2.soundOn;
                    if (!GameView2.soundOn) {
                        GameView2.battleMusic.stop();
                    } else {
                        GameView2.battleMusic.play();
                    }
                    break;
                case 18:
                    GameView.setScreen(13);
                    if (GameView2.soundOn) {
                        GameView2.buttonClickSound.playEffect();
                        GameView2.battleMusic.stop();
                        GameView2.vipShopSound.play();
                        return;
                    }
                    break;
                default:
                    if (hitIndex >= 1 && hitIndex <= 9) {
                        this.selectedSlot = hitIndex - 1;
                        this.onCommand(53);
                    } else if (hitIndex == 10) {
                        this.onCommand(53);
                    }
                    break;
            }
        }
    }

    /**
     * Damage is ignored while hitCooldown is still counting down from an earlier hit, while the
     * unit is in action 19, 8, 45, 12 or 13, or once hp is already zero or below.
     */
    public final void takeDamage(int rawDamage, int effectCode, boolean knockback) {
        if (this.hitCooldown <= 0 && this.action != 19 && this.action != 8 && this.action != 45 && this.action != 12 && this.action != 13 && this.hp > 0) {
            // Type 41 is never knocked back.
            if (this.unitType == 41) {
                knockback = false;
            }
            // The hit is randomised between the raw value and 20% above it, so 100 becomes 100 to
            // 120.
            rawDamage = BattleScene.randomRange(rawDamage, rawDamage / 5 + rawDamage);
            if (GameView2.soundOn) {
                GameView2.weaponBeatSound.playEffect();
            }
            // 如果没有无敌状态则应用伤害并设置冷却
            if (this.hitCooldown <= 0) {
                this.hp -= rawDamage;
                // This opens a four-tick window of immunity. update() lowers hitCooldown by one
                // each tick, and render() shows the health bar while it is above zero.
                this.hitCooldown = 4;
                // 如果死亡，播放死亡动画并分配经验
                if (this.hp <= 0) {
                    // Queuing death action 8 also blocks further hits, because the guard above
                    // rejects action 8.
                    this.setNextAction((byte) 8);
                    BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 46, this.posY, 0);
                    // For enemies, experience holds the reward set in init() (scale *
                    // 4). For the player, the same field accumulates experience.
                    BattleUnit.addExperience(BattleScene.player, this.experience);
                } else {
                    // Type 36 flinches (action 17) on every hit it survives, whatever the effect
                    // code.
                    if (this.unitType == 36) {
                        this.setNextAction((byte) 17);
                    }
                    // 根据效果类型分支处理
                    switch (effectCode) {
                        case 0:
                            BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 64, this.posY, 0);
                            break;
                        case 1:
                            BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 46, this.posY, 0);
                            break;
                        case 2:
                            if (this.unitType >= 36) {
                                BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 46, this.posY, 0);
                                return;
                            }
                            BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 46, this.posY, 0);
                            this.setNextAction((byte) 58);
                            break;
                        case 3:
                            BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 65, this.posY, 0);
                            break;
                        case 4:
                            BattleScene.addTimedEvent(this.posX, this.posY, (byte) 66, this.posY + 1, 0);
                            break;
                        case 5:
                            if (this.unitType < 36) {
                                this.setNextAction((byte) 35);
                                this.flashTimer = 10;
                                break;
                            }
                            return;
                        case 6:
                            this.setNextAction((byte) 35);
                            BattleScene.addTimedEvent(this.posX, this.posY, (byte) 68, this.posY, 0);
                            this.shockTimer = 40;
                            break;
                        case 7:
                            this.setNextAction((byte) 35);
                            BattleScene.addTimedEvent(this.posX, this.posY - 20, (byte) 65, this.posY, 0);
                            this.burstTimer = 20;
                            break;
                        default:
                            break;
                    }
                    // 类型36以外且允许击退时播放击退动画
                    if (this.unitType != 36 && knockback) {
                        this.setNextAction((byte) 43);
                    }
                }
            }
        }
    }

    /**
     * Second damage path with a 15-tick cooldown and a 1-point minimum per hit. It acts only once
     * hitCooldown has counted down to exactly 0 and the unit is active. Death is not handled here;
     * update() queues action 8 once hp is 0 or below.
     */
    public final void takeHit(int rawDamage, boolean knockback) {
        if (this.action != 19 && this.action != 8 && this.action != 12 && this.action != 13 && this.action != 20 && this.action != 14 && this.active) {
            int finalDamage = rawDamage > 0 ? rawDamage : 1;
            if (this.hitCooldown == 0) {
                this.hp -= finalDamage;
                this.hitCooldown = 15;
                if (this.hp > 0) {
                    // A survivor plays effect 46 or 64 depending on knockback, then recoils with
                    // action 17. For the player, update() moves it 4 px per tick in that action.
                    BattleScene.addTimedEvent(this.posX, this.posY - 20, knockback ? (byte) 46 : (byte) 64, this.posY, 0);
                    this.setNextAction((byte) 17);
                }
            }
        }
    }

    /**
     * Per-tick step. It applies the queued action, counts down hitCooldown, then advances the
     * animation in the branch for the unit's type. Screen position and hit boxes are rebuilt at
     * the end.
     */
    public void update() {
        // Tables are loaded on demand for units built without init, such as through the scene
        // constructor.
        if (frameData == null) {
            loadAnimSet(unitType);
        }
        animBuffer = null;
        animBuffer2 = null;
        // moveY and drawY are zeroed here because each branch below rebuilds them from posX and
        // posY.
        moveY = 0;
        drawY = 0;
        // setNextAction only stores the action in nextAction. The switch of action happens here on
        // the next tick, restarting the animation.
        if (nextAction != action) {
            animTick = 0;
            action = nextAction;
        }

        // Counts down the immunity window started by takeDamage or takeHit, one tick per update.
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        switch (unitType) {
            // Player branch. At hp 0 or below it queues death, sets invincible (so onCommand
            // ignores input) and marks the view dirty until action 19 runs.
            case -1:
                if (hp <= 0 && action != 8 && action != 19) {
                    setNextAction((byte) 8);
                    invincible = true;
                    BattleScene.view.dirty = true;
                }
                if (action == 19) {
                    BattleScene.view.dirty = false;
                }
                byte[][] animData = mapData;
                int index = findAnimIndex(action, animData);
                if (index != -1) {
                    frameIndex = animData[index][animTick + 2];
                    switch (action) {
                        case 9:
                            drawDy = 0;

                            // moveBy(0) only applies the screen-7 position clamp while idle.
                            moveBy(0);
                            active = true;
                            break;
                        case 10:
                            // Skills fire on tick 5 of action 10. Most cases first set attack from
                            // that skill's upgrade bonus, then spawn the skill's projectile into
                            // arrows.
                            if (animTick == 5) {
                                switch (skillIndex) {
                                    case 0:
                                        BattleScene.addEntry(posX + 195, posY - 20, 28, facingLeft, 20, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        attack = GameView.getUpgradeBonus(8);
                                        if (GameView2.soundOn) {
                                            GameView2.fireSkillSound.playEffect();
                                        }

                                        break;
                                    case 1:
                                        BattleScene.addEntry(posX + 180, posY + 40, 31, facingLeft, 20, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        attack = GameView.getUpgradeBonus(9);
                                        if (GameView2.soundOn) {
                                            GameView2.iceSkillSound.playEffect();
                                        }

                                        break;
                                    case 2:
                                        attack = GameView.getUpgradeBonus(10);
                                        // findEnemyIndex returns -1 when no enemy is found, and
                                        // the strike then lands 200 px ahead of the player.
                                        // Otherwise it lands on the chosen enemy's x at row 177.
                                        int enemySlot = game.findEnemyIndex();
                                        Log.i("skill2", enemySlot + "");
                                        if (enemySlot == -1) {
                                            BattleScene.addEntry(posX + 200, 177, 29, facingLeft, 30, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        } else {
                                            BattleUnit target = (BattleUnit) game.enemies.elementAt(enemySlot);
                                            BattleScene.addEntry(target.posX, 177, 29, facingLeft, 30, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        }

                                        if (GameView2.soundOn) {
                                            GameView2.electricitySkillSound.playEffect();
                                        }
                                        break;
                                    case 3:
                                        BattleScene.addEntry(posX, posY, 33, facingLeft, 30, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        if (GameView2.soundOn) {
                                            GameView2.recoverySound.playEffect();
                                        }

                                        break;
                                    case 4:
                                        attack = GameView.getUpgradeBonus(12);
                                        BattleScene.addEntry(posX + 170, posY - 10, 30, facingLeft, 70, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        if (GameView2.soundOn) {
                                            GameView2.powerSkillSound.playEffect();
                                        }

                                        break;
                                    case 5:
                                        BattleScene.addEntry(posX + 15, posY - 50, 32, facingLeft, 30, 0, 0, 0, BattleScene.arrows, posY + 1);
                                        if (GameView2.soundOn) {
                                            GameView2.angelSkillSound.playEffect();
                                        }

                                }
                            }
                            break;
                        case 17:
                            // The hit recoil moves the player 4 px per tick away from the
                            // direction it faces.
                            if (this.facingLeft) {
                                moveBy(4);
                            } else {
                                moveBy(-4);
                            }
                            if (GameView2.soundOn) {
                                GameView2.weaponBeatSound.playEffect();
                            }

                            break;
                        case 18:
                            // The level-up action queued by addExperience adds its effect once, on
                            // its first tick.
                            if (animTick == 0) {
                                BattleScene.addTimedEvent(posX, posY, (byte) 22, 0, posY);
                            }
                            break;
                        case 21:
                            // moveX 0 walks left and 1 walks right; 2 and 3 stand still but keep
                            // the clamp.
                            switch (moveX) {
                                case 0:
                                    moveBy(-walkSpeed);
                                    break;
                                case 1:
                                    moveBy(walkSpeed);
                                    break;
                                case 2:
                                    moveBy(0);
                                    break;
                                case 3:
                                    moveBy(0);
                                    break;
                            }

                            this.drawDy = 0;
                            break;
                    }
                    this.animTick++;
                    // Same end-of-row rule as playAnimation: the row loops when its two ids match,
                    // otherwise it hands over to column 1.
                    if (this.animTick == animData[index].length - 2) {
                        if (animData[index][0] == animData[index][1]) {
                            this.animTick = 0;
                        } else {
                            this.setNextAction(animData[index][1]);
                        }
                    }

                }
                // drawY was zeroed above, so this sets it to posY + drawOffsetX; moveY becomes the
                // draw x.
                this.drawY += this.posY + this.drawOffsetX;
                this.moveY = this.posX;
                break;
            case 36:
                // Type 36 skips the death check done for other units.
                this.playAnimation(this.mapData, true);
                this.drawY += this.posY + this.drawOffsetX;
                this.moveY = this.posX;
                break;
            default:
                if (this.hp <= 0 && this.action != 8 && this.action != 19) {
                    this.setNextAction((byte) 8);
                }

                // Any unit at hp 0 or below that is not dying already gets death queued. Types 20
                // and up animate as enemies.
                this.playAnimation(this.mapData, this.unitType >= 20);
                this.drawY += this.posY + this.drawOffsetX;
                this.moveY = this.posX;
        }

        // Boxes are rebuilt after frameIndex changes so collision matches the frame just chosen.
        this.recalcBounds();
    }

    /**
     * Only queues the action; update() switches to it on the next tick. animTick is zeroed here
     * too, so the running row restarts its count at once.
     */
    public final void setNextAction(byte action) {
        this.nextAction = action;
        this.animTick = 0;
    }

    // 根据等级初始化角色属性（血量、魔法、防御、金币等）并加载升级加成
    public final void applyLevel(int level) {
        // Worked for level 3: gold 24, maxMp 54, maxHp 190, attack 80, defense 6, level 13, speed
        // 8 and nextLevelExp 3 × 5 × 3 + 10 = 55. gold is the cap that render() applies to exp.
        this.gold = level * 2 + 20 - 2;
        this.maxMp = level * 2 + 50 - 2;
        // facingX and facingY are the frame intervals for render()'s regeneration: +1 exp and +1
        // mp every 6 frames.
        this.facingX = 6;
        this.facingY = 6;
        this.maxHp = level * 30 + 100;
        this.attack = level * 10 + 50;
        this.defense = level + 3;
        this.level = level + 10;
        this.speed = level + 5;
        this.nextLevelExp = level * 5 * level + 10;
        // applyBonuses runs before any getUpgradeBonus read below.
        GameView.applyBonuses();
        this.gold += GameView.getUpgradeBonus(1);
        // The same left-to-right % rule applies: maxHp 190 with bonus 10 gives 1900 % 100 = 0, so
        // maxHp stays 190.
        this.maxHp = this.maxHp + this.maxHp * GameView.getUpgradeBonus(5) % 100;
        this.maxMp += GameView.getUpgradeBonus(7);
        // Saved values are loaded and added last, on top of the level and upgrade results.
        GameView.loadData();
        this.gold = this.gold + GameView.savedGold;
        this.maxMp = this.maxMp + GameView.savedLevel;
    }

    public final void showMenuAt(int tapX, int tapY) {
        int[][] hotspots = {{30, 280, 60, 40}, {113, 280, 60, 40}};
        GameView2.findRegion(hotspots, tapX, tapY);
        // Each processTurnState call stops the running sound and may turn a walking player to
        // idle.
        this.processTurnState();
        this.processTurnState();
    }

    public final void draw() {
        // Draws the current frame at the screen position built by update(), with drawDy applied
        // and facingLeft passed as the mirror flag.
        ImageDraw.renderAnimFrame(this.image, this.frameIndex, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, 502);
    }

    public final void setType(byte type) {
        // Tables are reloaded and the animation restarted only when the type actually changes.
        if (this.unitType != type) {
            this.animTick = 0;
            this.loadAnimSet(type);
        }

        this.unitType = type;
    }

    public final void render() {
        // Clamps hp, mp and exp to their caps before drawing, since regeneration and level changes
        // can push them over.
        this.recalcBounds();
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

        if (this.exp > this.gold) {
            this.exp = this.gold;
        }

        if (this.frameIndex != -1) {
            int barX;
            int barY;
            // The health bar appears only while hitCooldown runs, and not for the player or type
            // 36. Fill width is hp × 35 / maxHp, so 50 of 200 hp gives 8 px.
            if (this.unitType != -1 && this.hitCooldown > 0) {
                barX = this.moveY - 20;
                barY = this.drawY - 60;
                if (this.unitType != 36) {
                    ImageDraw.queueImageClip(80, barX, barY, 0, 6, 39, 9, 0, (byte) 0, barY);
                    ImageDraw.queueImageClip(80, barX + 2, barY + 2, 2, 16, this.hp * 35 / this.maxHp, 5, 0, (byte) 0, barY);
                }
            }

            // While a status timer runs, only its effect clip is drawn (nothing for shock) instead
            // of the unit's frame. Each call takes one tick off that timer.
            if (this.action != 19) {
                int effectY1;
                if (this.burstTimer > 0) {
                    --this.burstTimer;
                    barX = this.moveY - 50;
                    barY = this.drawY + 60;
                    ImageDraw.queueImageClip(37, barX, barY, GameView2.frameCount % 3 * 92, 0, 92, 100, 1, (byte) 1, 20);
                    if (this.burstTimer == 0) {
                        this.setNextAction((byte) 21);
                    }
                } else if (this.shockTimer > 0) {
                    --this.shockTimer;
                    if (this.shockTimer == 0) {
                        this.setNextAction((byte) 21);
                    }
                } else if (this.flashTimer > 0) {
                    --this.flashTimer;
                    barX = this.moveY;
                    barY = this.drawY - 30;
                    effectY1 = this.posY;
                    ImageDraw.queueImageClip(34, barX, barY, this.flashTimer % 2 * 52, 0, 52, 67, 2, (byte) 0, effectY1);
                    if (this.flashTimer == 0) {
                        this.setNextAction((byte) 21);
                    }
                } else if (this.unitType == 36) {
                    // Type 36 is drawn in layers: an extra frame 26 or 27 below the body for some
                    // frames, then the body itself. Below half hp, cycling damage frames 4–7 are
                    // added, and below a third, frames 8–11.
                    if (this.frameIndex < 4) {
                        ImageDraw.renderAnimFrame(this.image, 26, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, this.posY / 2);
                    } else if (this.frameIndex == 24 || this.frameIndex == 25) {
                        ImageDraw.renderAnimFrame(this.image, 27, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, this.posY / 2);
                    }

                    ImageDraw.renderAnimFrame(this.image, this.frameIndex, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, this.posY * 2);
                    if (this.hp > 0) {
                        if (this.hp < this.maxHp / 3) {
                            ImageDraw.renderAnimFrame(this.image, GameView2.frameCount % 4 + 8, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, 300);
                        } else if (this.hp < this.maxHp / 2) {
                            ImageDraw.renderAnimFrame(this.image, GameView2.frameCount % 4 + 4, this.moveY, this.drawY + this.drawDy, this.frameData, this.facingLeft, 300);
                        }
                    }
                } else {
                    barX = this.frameIndex;
                    barY = this.moveY;
                    effectY1 = this.drawY + this.drawDy;
                    // Type 4 is passed posY − 1 instead of posY as the last draw argument.
                    ImageDraw.renderAnimFrame(this.image, barX, barY, effectY1, this.frameData, this.facingLeft, this.unitType == 4 ? this.posY - 1 : this.posY);
                }

                // The player's stage effect is drawn, and on screen 7 it also regenerates. exp
                // gains 1 every facingX frames, up to gold, and every 20 frames exp, mp and hp
                // gain their upgrade bonuses. mp gains 1 every facingY frames. hp is capped at
                // maxHp by the clamp at the next render().
                if (this.unitType == -1) {
                    GameView2.screens.animateEffect(this.posX, this.posY + 50, GameView.selectedStage, 20);
                    if (GameView2.screenState == 7) {
                        if (GameView2.frameCount % this.facingX == 0) {
                            ++this.exp;
                            if (this.exp > this.gold) {
                                this.exp = this.gold;
                            }
                        }

                        if (GameView2.frameCount % 20 == 0) {
                            this.exp += GameView.getUpgradeBonus(0);
                            this.mp += GameView.getUpgradeBonus(3);
                            this.hp += GameView.getUpgradeBonus(6);
                        }

                        if (GameView2.frameCount % this.facingY == 0) {
                            ++this.mp;
                            if (this.mp > this.maxMp) {
                                this.mp = this.maxMp;
                            }
                        }
                    }
                }
            }
        }
    }
}
