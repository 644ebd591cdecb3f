/*
 * Runs one side-scrolling battle stage. step() advances the simulation: wave spawning, unit
 * updates, attack-entry movement, the player and the camera. update() draws the frame and resolves
 * every hit between attack entries, towers, enemies and the player, then draws the HUD and the
 * end-of-stage panel. Units live in the enemies and towers vectors, while short-lived attacks and
 * effects are plain int arrays in projectiles, arrows and timedEvents, each read field by field by
 * index. Much state is static and reached through the instance, player and camera set by the
 * constructor. onCommand(4) must run before step() or update() because it creates the vectors both
 * use, and onCommand(9) then starts a stage by adding a unitType 36 enemy and resetting the
 * timers.
 */
package brivotor.battle;

import android.util.Log;

import java.util.Random;
import java.util.Vector;

public final class BattleScene {
	static byte reserve = 0;
	/**
	 * Shared with the static helpers strikeIfInRange and updateAttacks; the constructor replaces
	 * it.
	 */
	static BattleUnit player;
	static Random random = new Random();
	static Camera camera;
	boolean ready = false;
	/**
	 * Counts step() calls while phase is 0. It drives the spawn schedule, the star count and the
	 * time shown on the result panel, and onCommand(9) resets it.
	 */
	static int elapsedTicks = 0;
	/**
	 * Attack entries that update() tests against towers and then the player.
	 */
	static Vector projectiles;
	Vector towers;
	/**
	 * Attack entries that update() tests against enemies.
	 */
	static Vector arrows;
	Vector enemies;
	/**
	 * One counter for each of the nine slots. The HUD code in update() lowers each nonzero counter
	 * once per drawn frame and draws an overlay from it, and onCommand(5) replaces the array with
	 * zeros.
	 */
	static int[] cooldowns = new int[9];
	static int[] summonCosts = { 10, 20, 30, 40, 50, 60, 70, 80, 90 };
	/**
	 * Stays 0 while the battle runs. updateStageResult sets 1 when the enemy list empties, 2 when
	 * the player's action is 8, and moves 1 to 3 for the result panel. step() spawns and counts
	 * ticks only at phase 0.
	 */
	int phase = 0;
	int lastPhase = 0;
	static Vector trails;
	/**
	 * Effect entries added by addTimedEvent, then drawn and aged in update() and removed when
	 * their frame sequence ends. onCommand(4) empties this vector but keeps the same object.
	 */
	public static Vector timedEvents = new Vector();
	/**
	 * Wave table chosen by step() from level. Row 0 holds common unit types, row 1 the types
	 * picked at a ten percent chance, and an optional row 2 whose first value is the type the
	 * unitType 36 enemy turns into.
	 */
	short[][] spawnPattern;

	int frameCount;
	int blinkTicks;
	boolean started;
	int[] skillCosts = { 20, 32, 25, 27, 40, 10 };

	/**
	 * This replaces the static instance, player and camera, so the most recently built scene owns
	 * them. The unit lists are created later by onCommand(4).
	 */
	public BattleScene() {
		instance = this;
		view = GameView2.currentView;
		// Camera and player are both built against this scene, so static code reaching them uses
		// the newest scene.
		camera = new Camera(this);
		player = new BattleUnit(this);
	}

	/**
	 * Clamps percent into 1 to 99, so 0 still succeeds about once in a hundred and 150 acts as 99.
	 * The unsigned shift drops the sign bit, giving a value from 0 to 99, and percent 10 succeeds
	 * for values 0 to 9.
	 */
	private static boolean randomPercent(int percent) {
		if (percent > 99) {
			percent = 99;
		}

		if (percent <= 0) {
			percent = 1;
		}

		int value = (random.nextInt() >>> 1) % 100;
		return value < percent;
	}

	/**
	 * Returns a value from the smaller bound up to, but not including, the larger, in either
	 * argument order: randomRange(0, 3) and randomRange(3, 0) both give 0, 1 or 2. Equal bounds
	 * return that bound, which also keeps the modulo from dividing by zero.
	 */
	public static int randomRange(int bound1, int bound2) {
		if (bound1 != bound2) {
			int lower = bound2;
			int upper = bound1;
			if (bound1 <= bound2) {
				lower = bound1;
				upper = bound2;
			}
			return ((random.nextInt() >>> 1) % (upper - lower) + lower);
		}
		return bound1;
	}

	/**
	 * The shift keeps the index non-negative, so any element can be picked. An empty array would
	 * make the modulo divide by zero.
	 */
	private static int randomElement(short[] array) {
		int idx = (random.nextInt() >>> 1) % array.length;
		return array[idx];
	}

	// entry: x, y, frame counter, event type, unused, layer, extra
	public static void addTimedEvent(int x, int y, byte frameId,
			int spawnType, int extra) {
		// The frame counter at index 2 starts at zero and update() advances it. Index 4 is always
		// zero here, so update() passes true as the flip flag for entries added through this
		// method.
		timedEvents.addElement(new int[] { x, y, 0, frameId, 0, spawnType,
				extra });
	}

	/**
	 * Draws a two-digit field from a tick count divided by ten. Type 0 shows the remainder modulo
	 * 60 and type 1 the quotient by 60, with a leading 0 image when the value is below ten. For
	 * scoreVal 1234 the base is 123, so type 0 draws 0 and then 3 twelve pixels right, and type 1
	 * draws 0 and then 2 fifteen pixels right. Any other type draws nothing.
	 */
	private static void drawTimeDigits(int x, int y, int scoreVal, int type) {
		int w = 17;
		int s, tens;
		switch (type) {
		case 0:
			s = (scoreVal / 10) % 60;
			tens = s / 10;
			if (tens < 1) {
				ImageDraw.drawNumber(99, 0, x, y, w, 1, 1, 500, 24);
				ImageDraw.drawNumber(99, s, x + 12, y, w, 1, 1, 500, 24);

			} else {
				ImageDraw.drawNumber(99, s, x, y, w, 1, 1, 500, 24);

			}

			break;
		case 1:
			s = (scoreVal / 10) / 60;
			tens = s / 10;
			if (tens < 1) {
				ImageDraw.drawNumber(99, 0, x, y, w, 1, 1, 500, 24);
				ImageDraw.drawNumber(99, s, x + 15, y, w, 1, 1, 500, 24);

			} else {
				ImageDraw.drawNumber(99, s, x, y, w, 1, 1, 500, 24);

			}

			break;
		default:
			break;
		}
	}

	/**
	 * Packs an attack entry. Indexes 0 and 1 hold the position, 2 the kind, 3 the direction (-1
	 * when left, else 1), 4 and 5 the velocity, 6 and 7 two extra values, 8 the frame counter, 9
	 * spriteKey, and 10 the current animation frame that update() uses for hit boxes. The counter
	 * and frame both start at zero.
	 */
	public static void addEntry(int x, int y, int kind, boolean left,
			int velocityX, int velocityY, int extra1,
			int extra2, Vector array, int spriteKey) {
		array.addElement(new int[] { x, y, kind, left ? -1 : 1, velocityX,
				velocityY, extra1, extra2, 0, spriteKey, 0 });
	}

	/**
	 * Draws each attack entry and advances the animations that own their lifetime, walking from
	 * the end so removals skip nothing. Kinds 2 to 5, 20, 21, 22, 25 and 27 are not counted here;
	 * moveEvents ages them and removes them at 30.
	 */
	private void updateAttacks(Vector list) {
		for (int idx = list.size() - 1; idx >= 0; idx--) {
			int[] o = (int[]) list.elementAt(idx);
			// An entry whose counter reached 30 is removed and the loop ends for this call, so
			// entries at lower indexes are not drawn until the next frame.
			if (o[8] >= 30) {
				list.removeElementAt(idx);
				break;
			} else {
				// A direction of -1 selects mirrored drawing for every kind below.
				boolean b = (o[3] == -1);
				switch (o[2]) {
				case 2:
				case 3:
					ImageDraw.renderAnimFrame(111, o[2] == 2 ? 31
							: 32, o[0], o[1],
							GameView2.tableData2, b, 200);
					break;
				case 20:
					byte[] aniFrame = { 14, 15 };
					// Two frames alternate with the parity of the counter, which moveEvents
					// advances.
					int anim = o[8] % 2;
					ImageDraw.renderAnimFrame(19, aniFrame[anim],
							o[0], o[1], GameView2.tableData11,
							b, 200);
					break;
				case 4:
				case 5:
					aniFrame = o[2] == 4 ? new byte[] { 0, 1, 2 }
							: new byte[] { 3, 4, 5 };
					ImageDraw.renderAnimFrame(40, aniFrame[o[8] % 3],
							o[0], o[1], GameView2.tableData24,
							b, 200);
					break;
				case 23:
					aniFrame = new byte[] { 14, 15, 16, 17, 14, 15,
							16, 17, 14, 15, 16, 17, 6, 7, 8,
							9, 6, 7, 8, 9, 6, 7, 8, 9, 6 };
					// The counter indexes this 25-entry table directly, so the entry must end when
					// the counter reaches the table length, as it does below.
					o[10] = aniFrame[o[8]];
					// At count 11 the vertical velocity reverses and x is set to the value kept in
					// index 6, so moveEvents carries the entry back along y from there.
					if (o[8] == 11) {
						o[5] = -o[5];
						o[0] = o[6];
					}
					// The last frame, at count 24, is drawn at the y kept in index 7 rather than
					// at the moving y.
					ImageDraw
							.renderAnimFrame(
									41,
									o[10],
									o[0],
									o[8] == aniFrame.length - 1 ? o[7]
											: o[1],
									GameView2.tableData25,
									b, 200);

					// Also draws a marker clip at the index 6 and 7 position, switching between
					// two 87-pixel columns every two counts: counts 0 and 1 use column 0, and
					// counts 2 and 3 use column 87.
					ImageDraw.queueImageClip(35, o[6], o[7],
							(o[8] / 2 % 2) * 87, 0,
							87, 46, 2,
							(byte) 0, 20);
					o[8]++;
					// After the 25th frame this entry is replaced by a kind 24 entry placed at the
					// index 7 y in projectiles. Its five frames are then hit-tested against towers
					// and the player.
					if (o[8] == aniFrame.length) {
						BattleScene.addEntry(o[0], o[7], 24, b,
								0, 0, 0, 0, projectiles, o[1] + 1);
						list.removeElementAt(idx);
					}
					break;
				case 24:
					aniFrame = new byte[] { 0, 1, 2, 3, 5 };
					// The counter indexes the table directly, and the fifth count ends the entry
					// after showing frames 0, 1, 2, 3 and 5.
					o[10] = aniFrame[o[8]];
					ImageDraw
							.renderAnimFrame(
									41,
									o[10],
									o[0],
									o[1],
									GameView2.tableData25,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {
						list.removeElementAt(idx);
					}
					break;
				case 25:
					aniFrame = new byte[] { 27, 28 };
					// The frame follows counter parity; ageing and removal at 30 come from
					// moveEvents.
					int framecount = o[8] % 2;
					o[10] = aniFrame[framecount];
					ImageDraw.renderAnimFrame(2, o[10],
							o[0], o[1], GameView2.tableData2,
							b, 200);
					break;
				case 26:
					aniFrame = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
							8, 9, 10, 11 };
					o[10] = aniFrame[o[8]];
					ImageDraw
							.renderAnimFrame(
									42,
									o[10],
									o[0],
									o[1],
									GameView2.tableData26,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {
						list.removeElementAt(idx);
					}
					break;
				case 27:
					aniFrame = new byte[] { 10, 11, 12, 13 };
					// Loops four frames. Like kind 25 it is aged by moveEvents, not here.
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									41,
									o[10],
									o[0],
									o[1],
									GameView2.tableData25,
									b, 200);
					break;
				case 28:
					aniFrame = new byte[] { 0, 1, 2, 3, 4 };
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									119,
									o[10],
									o[0],
									o[1],
									GameView2.tableData41,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {
						list.removeElementAt(idx);
					}
					break;
				case 29:
					aniFrame = new byte[] { 0, 1, 3, 2, 4, 4 };
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									120,
									o[10],
									o[0],
									o[1],
									GameView2.tableData42,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {
						list.removeElementAt(idx);
					}
					break;
				case 30:
					aniFrame = new byte[] { 0, 1, 2, 3 };
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									121,
									o[10],
									o[0],
									o[1],
									GameView2.tableData43,
									b, 200);
					o[8]++;
					// The four frames loop twice through the modulo, so the entry lasts eight
					// counts before removal; moveEvents only moves it.
					if (o[8] == 8) {
						list.removeElementAt(idx);
					}
					break;
				case 31:
					aniFrame = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
							8, 9, 10 };

					// ext is indexed by the shown frame and shifts the drawing right: frames 4 and
					// 5 by 100, frames 6 and 7 by 200, and frames 8 to 10 by 300.
					int[] ext = { 0, 0, 0, 0, 100, 100, 200, 200,
							300, 300, 300 };
					o[10] = aniFrame[o[8] % aniFrame.length];

					ImageDraw
							.renderAnimFrame(
									122,
									o[10],
									ext[o[10]]
											+ o[0],
									o[1],
									GameView2.tableData44,
									b, 200);

					o[8]++;
					if (o[8] == aniFrame.length) {
						list.removeElementAt(idx);
					}
					break;
				case 21:
				case 22:
					// Kinds 21 and 22 each loop three frames and are aged by moveEvents.
					aniFrame = o[2] == 21 ? new byte[] { 21, 22, 23 }
							: new byte[] { 19, 20, 8 };
					ImageDraw.renderAnimFrame(22,
							aniFrame[o[8] % 3], o[0], o[1],
							GameView2.tableData14, b,
							200);
					break;
				case 32:
					aniFrame = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
							8, 9, 10 };
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									123,
									o[10],
									o[0],
									o[1],
									GameView2.tableData45,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {
						// After the eleventh frame, exp grows by twice upgrade bonus 13 and is
						// capped at gold, which the HUD draws as the pair exp over gold. For a
						// bonus of 5, exp 95 and gold 100, exp becomes 100.
						player.exp = 2
						* GameView.getUpgradeBonus(13)
								+ player.exp;
						if (player.mp < 0) {
							player.mp = 0;
						}

						if (player.exp > player.gold) {
							player.exp = player.gold;
						}

						list.removeElementAt(idx);
					}
					break;
				case 33:
					aniFrame = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
							8, 9, 10, 11, 12, 13, 14, 15, 16 };
					o[10] = aniFrame[o[8] % aniFrame.length];
					ImageDraw
							.renderAnimFrame(
									124,
									o[10],
									o[0],
									o[1],
									GameView2.tableData46,
									b, 200);
					o[8]++;
					if (o[8] == aniFrame.length) {

						// After seventeen frames, towers with posX strictly between offsetX and
						// offsetX plus 800 gain upgrade bonus 11 as hp, and the player gains it as
						// well. With no towers nobody is healed, and player hp above maxHp is cut
						// back by the HUD code in update().
						if (towers.size() > 0) {
							for (int j = 0; j < towers.size(); j++) {
								BattleUnit uj = (BattleUnit) towers
										.elementAt(j);
								if (uj.posX > Sprites.offsetX
										&& uj.posX < (Sprites.offsetX + 800)) {
									uj.hp = uj.hp
											+ GameView
													.getUpgradeBonus(11);

								}

							}

							player.hp = player.hp
									+ GameView.getUpgradeBonus(11);
						}

						list.removeElementAt(idx);
					}
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Tests frame i of the attack table frm against the target's current frame. Both boxes come
	 * from Sprite.computeFrameBox with the facing flag inverted. They are then offset, the
	 * attacker by the entry position and the target by its moveY and hitWidth fields, and compared
	 * with rectsOverlap. An attack box whose third value is zero never hits.
	 */
	private static boolean checkHit(int atkX, int atkY, short[][] frm, int i,
			boolean b, Sprite p) {
		int[] a = Sprite.computeFrameBox(frm[1], i, true, !b);
		int[] a2 = Sprite.computeFrameBox(p.frameData[1], p.frameIndex,
				false, !p.facingLeft);
		if (a[2] == 0) {
			return false;
		}
		return Sprites.rectsOverlap(a[0] + atkX, a[1] + atkY, a[2], a[3],
				a2[0] + p.moveY, a2[1] + p.hitWidth, a2[2], a2[3]);

	}

	/**
	 * Lets each active attacker in list a strike at most one unit of list e per call, scanning
	 * defenders from the end. update() calls it twice, towers against enemies and then enemies
	 * against towers. A null list does nothing.
	 */
	private void resolveCollisions(Vector a, Vector e) {
		if (a == null || e == null) {
			return;
		}

		for (int idx = 0; idx < a.size(); idx++) {
			BattleUnit a1 = (BattleUnit) a.elementAt(idx);

			// Stopped attackers and unitType 36 never strike here.
			if (a1.stopped || a1.unitType == 36) {
				continue;

			}

			for (int ej = e.size() - 1; ej >= 0; ej--) {
				BattleUnit e1 = (BattleUnit) e.elementAt(ej);

				// Defenders in action 43, dead ones, and those still on hitCooldown are passed
				// over, and the scan moves on to the next defender.
				if (e1.action != 43 && e1.hp > 0) {

					if (e1.hitCooldown > 0) {
						continue;
					}

					if (Sprites.spritesCollide(a1, e1)) {

						// Attackers with unitType below 20 stop after their first hit. Values
						// 28 and 40 do not stop, so they keep hitting on later frames.
						if (a1.unitType < 20) {
							// unitType 5 always uses effect 3. Other types below 20 use effect 1
							// only in action 12, otherwise 0, and pass action 12 as the last flag
							// too.
							if (a1.unitType == 5) {
								e1.takeDamage(a1.attack, 3,
										a1.action == 12);
							} else {
								e1.takeDamage(a1.attack,
										a1.action == 12 ? 1
												: 0,
										a1.action == 12);
							}

							a1.stopped = true;
						} else {

							// Before the current target, a collision with any tower whose
							// unitType is 4 is checked. Such a tower takes the hit instead,
							// and the attacker's scan ends.
							if (tryRangedHit(a1)) {
								break;
							}

							// unitType 28 uses effect 5 in action 12 and is not stopped, and
							// unitType 40 always passes true as the last flag.
							if (a1.unitType == 28) {
								e1
										.takeDamage(
												a1.attack,
												a1.action == 12 ? 5
														: 0,
												false);

							} else if (a1.unitType == 40) {
								e1.takeDamage(a1.attack,
										a1.action == 12 ? 1
												: 0, true);

							} else {
								e1.takeDamage(a1.attack,
										a1.action == 12 ? 1
												: 0,
										a1.action == 12);
								a1.stopped = true;
							}

						}

						// Only the first colliding defender is struck by this attacker.
						break;
					}

				}

			}

		}

	}

	/**
	 * This scans this scene's towers whatever list the unit is in. Effect 4 applies only when the
	 * unit's unitType is 33.
	 */
	private boolean tryRangedHit(BattleUnit unit) {
		for (int ti = 0; ti < towers.size(); ti++) {

			BattleUnit t = (BattleUnit) towers.elementAt(ti);

			if (t.unitType == 4) {
				if (Sprites.spritesCollide(unit, t)) {
					t.takeDamage(unit.attack, unit.unitType == 33 ? 4
							: 0, false);
					// A stopped unit is passed over as an attacker by resolveCollisions, and
					// update() stops enemies the same way after they touch the player.
					unit.stopped = true;

					// Returning true tells callers the tower took the hit, so they skip their own
					// target.
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * When the player is alive and closer horizontally than the attacker's stepSize, queues action
	 * 12 with a chance equal to the attacker's level (clamped 1 to 99), or else action 10, and
	 * returns true. For level 25 about one strike in four is action 12. A dead or distant player
	 * leaves the action unchanged and returns false.
	 */
	public static boolean strikeIfInRange(BattleUnit attacker) {
		if (player.hp > 0
				&& Math.abs(attacker.posX - player.posX) < attacker.stepSize) {

			if (randomPercent(attacker.level)) {
				attacker.setNextAction((byte) 12);
			} else {
				attacker.setNextAction((byte) 10);
			}

			return true;
		}

		return false;
	}

	/**
	 * Makes the same choice against the first listed unit within stepSize. The units' hp is not
	 * checked, and an empty list returns false.
	 */
	public static boolean strikeAnyInRange(BattleUnit attacker,
			Vector enemies) {
		for (int i = 0; i < enemies.size(); i++) {
			BattleUnit e = (BattleUnit) enemies.elementAt(i);

			if (Math.abs(attacker.posX - e.posX) < attacker.stepSize) {

				if (randomPercent(attacker.level)) {
					attacker.setNextAction((byte) 12);
				} else {
					attacker.setNextAction((byte) 10);
				}

				return true;
			}

		}

		return false;
	}

	/**
	 * Runs on every frame from update() with offsetX and offsetY; odx and mdy only position the
	 * result panel.
	 */
	private void updateStageResult(int odx, int mdy) {
		boolean shouldShow = enemies.size() <= 0;

		// Only the first empty-list frame in phase 0 counts as a win. There the player becomes
		// invincible and the save store records the chapter, and later frames are in phase 1 or 3.
		if (shouldShow && phase == 0) {
			phase = 1;
			player.invincible = true;
			GameView2.saveStore.updateRecord(GameView.chapter);
		}

		if (enemies.size() > 0) {
			BattleUnit firstEnemy = (BattleUnit) enemies.elementAt(0);
			// While the first enemy's unitType is below 36, every living enemy is set to zero
			// hp on each frame. Units at 36 or above are the ones whose hp bar the HUD draws.
			if (firstEnemy.unitType < 36) {

				for (int idx = 0; idx < enemies.size(); idx++) {
					BattleUnit e12 = (BattleUnit) enemies.elementAt(idx);

					if (e12.hp > 0) {
						e12.hp = 0;
					}

				}

			}

		}

		// Player action 8 ends the stage through phase 2, which switches to state 15 once stageTime
		// passes 20. The win path (phase 1) moves to phase 3 on its first counted tick.
		if (player.action == 8 && phase == 0) {
			phase = 2;
			player.invincible = true;
		}

		if (phase > 0) {
			switch (phase) {
			case 3:
				// Phase 3 redraws the result panel on each frame: the time fields from
				// elapsedTicks, a six-digit score and a star count.
				ImageDraw.queueImage(66, odx + 400, mdy + 240, 2, 500);

				drawTimeDigits((odx + 400 - 25), mdy + 120 + 140,
						elapsedTicks, 1);
				drawTimeDigits((odx + 400 + 30), mdy + 120 + 140,
						elapsedTicks, 0);

				// The score is getStartX(): level 3 gives 550. It is split into digits 0, 5, 5, 0,
				// 0, 0 from the lowest upward and drawn highest first as 000550.
				int scoreVal = getStartX();
				int[] combine = new int[6];
				int div = scoreVal;

				for (int a = 0; a < combine.length; a++) {
					combine[a] = div % 10;
					div = div / 10;
				}

				int xxi = odx + 400 - 30;
				int yyi = mdy + 240 + 70;

				for (int b = 0; b < combine.length; b++) {
					ImageDraw.queueImageClip(98, xxi + b * 18, yyi,
							17 * combine[combine.length - 1 - b], 0, 17,
							24, 1, (byte) 0, 500);

				}

				// Stars are 3 below 1500 ticks, 2 below 2700, and otherwise 1, so 2000 ticks gives
				// 2.
				int cha = 0;

				if (elapsedTicks < 1500) {
					cha = 3;
				} else if (elapsedTicks < 2700) {
					cha = 2;
				} else {
					cha = 1;
				}

				for (int t = 0; t < cha; t++) {
					ImageDraw.queueImageClip(87, odx + 400 - 13 + t
							* 39, mdy + 240 + 130, 0, 248, 17, 16, 1,
							(byte) 0, 500);

				}

				// Once stageTime passes 80, the reward is paid, progress is saved and the state is
				// set to 15. The music switches only when sound is on.
				if (stageTime > 80) {
					GameView.addGold(getStartX());
					// Progress is stored per chapter row (level / 24 + 1) and stage column (level
					// % 24) as the star count plus one, and only a better count replaces it.
					if (cha + 1 > GameView.stageProgress[level / 24 + 1][level
							% 24]) {

						GameView.stageProgress[level / 24 + 1][level
								% 24] = (byte) (cha + 1);
					}

					GameView2.changeState((byte) 15);

					if (GameView2.soundOn) {
						GameView2.battleMusic.stop();
						GameView2.menuMusic.play();
					}
				}

				break;
			default:
				break;
			}

			// stageTime counts only once a phase has been chosen, and onCommand(9) sets it back to
			// zero.
			stageTime++;

			if (stageTime > 0) {
				view.pendingTransition = false;

				if (phase == 2) {
					if (stageTime > 20) {
						GameView2.changeState((byte) 15);
					}
				} else if (phase == 1) {
					// Phase 1 becomes 3 at stageTime 1, so the panel appears from the next frame
					// on.
					phase = 3;
				}

			}
		}
	}

	/**
	 * Moves and ages attack entries, walking from the end so removal is safe. Default kinds move
	 * by their velocity from the second count on, then count up and are removed at 30. Kinds 23
	 * and 30 move without counting, since updateAttacks counts and ends them, and the other listed
	 * kinds stay still and are aged only by updateAttacks.
	 */
	private static void moveEvents(Vector arr) {
		for (int a = arr.size() - 1; a >= 0; a--) {
			int[] t = (int[]) arr.elementAt(a);
			switch (t[2]) {
			case 23:
				if (t[8] > 0) {
					t[0] = t[0] + t[4];
					t[1] = t[1] + t[5];

				}

				break;
			case 32:
				break;
			case 30:
				if (t[8] > 0) {
					t[0] = t[0] + t[4];
					t[1] = t[1] + t[5];

				}
				break;
			case 31:
				break;
			case 26:
				break;
			case 24:
				break;
			case 33:
				break;
			case 28:
				break;
			case 29:
				break;
			default:

				if (t[8] > 0) {
					t[0] = t[0] + t[4];
					t[1] = t[1] + t[5];

				}

				t[8]++;
				if (t[8] == 30) {
					arr.removeElementAt(a);

				}
			}
		}
	}

	/**
	 * Returns true when any listed unit is closer horizontally than the unit's stepSize; hp and
	 * action are ignored.
	 */
	public static boolean isNearAny(BattleUnit unit, Vector obstacles) {
		for (int i = 0; i < obstacles.size(); i++) {
			BattleUnit o = (BattleUnit) obstacles.elementAt(i);
			if (Math.abs(unit.posX - o.posX) < unit.stepSize) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Static fields are initialised before any instance, so gridSize is already 40 here and SIZE
	 * has 40 entries.
	 */
	byte[] SIZE = new byte[gridSize];
	public static byte gridStep = 20;
	byte lastKey = 0;
	int scrollX = 0;

	/**
	 * Draws a minimap dot for each enemy, for the player and for each tower, scaling posX by 193
	 * over Camera.worldWidth. With worldWidth 3860, posX 1930 lands at 96 plus x plus 10. update()
	 * passes mdy as y, so dots sit 435 pixels above it plus the lane offset.
	 */
	private void drawMinimap(int x, int y) {
		int offs = 0;

		for (int i = 0; i < enemies.size(); i++) {
			BattleUnit e = (BattleUnit) enemies.elementAt(i);
			// Lanes 0, 1 and 2 give offsets -21, -15 and -9. Any other lane keeps the offset left
			// by the previous unit.
			switch (e.lane) {
			case 0:
				offs = -21;
				break;
			case 1:
				offs = -15;
				break;
			case 2:
				offs = -9;
				break;
			default:
				break;
			}

			// Only unitType 36 enemies use their lane offset; other enemies and the player sit at
			// the fixed -15 height.
			if (e.unitType == 36) {
				ImageDraw.queueRect(((e.posX) * 193 / Camera.worldWidth)
						+ (x + 10), y + offs - 450 + 15, 8, 8, 1,
						0xFFFF4A4A, 1000);

			} else {
				ImageDraw.queueRect(((e.posX) * 193 / Camera.worldWidth)
						+ (x + 10), y - 15 - 450 + 15, 8, 8, 1,
						0xFFBF6DDA, 1001);

			}

		}

		ImageDraw.queueRect(((player.posX) * 193 / Camera.worldWidth) + (x + 10),
				y - 15 - 450 + 15, 8, 8, 1, 0xFFFFFC1A, 1000);

		for (int i = 0; i < towers.size(); i++) {
			BattleUnit t = (BattleUnit) towers.elementAt(i);

			switch (t.lane) {
			case 0:
				offs = -21;
				break;
			case 1:
				offs = -15;
				break;
			case 2:
				offs = -9;
				break;
			default:
				break;
			}
			// Towers always use their lane offset.
			ImageDraw.queueRect(((t.posX) * 193 / Camera.worldWidth)
					+ (x + 10), y + offs - 450 + 15, 8, 8, 1, 0xFF00FFEA,
					1001);
		}
	}

	/**
	 * Handles stage commands. 4 creates fresh unit and attack lists and clears effects, and must
	 * come before 9, step() and update(). 9 starts a stage, 5 zeros the cooldowns, 6 resets the
	 * player, 7 clears started and queues player action 9, 8 passes level to the camera, and 2
	 * clears delay, scrollX and isNewGame.
	 */
	public final void onCommand(int key) {
		switch (key) {
		case 2:
			delay = 0;
			scrollX = 0;
			if (level == 0) {
				isNewGame = false;
				break;
			}
			isNewGame = false;
			break;
		case 5:

			cooldowns = new int[9];
			break;
		case 6:
			player.reset();

			break;
		case 7:
			started = false;
			player.invincible = false;
			player.setNextAction((byte) 9);
			break;
		case 8:
			camera.setRank(level);

			break;
		case 9:
			GameView2.heldKeys = 0;
			GameView2.releaseKey(54);
			GameView2.releaseKey(-4);

			GameView2.releaseKey(52);
			GameView2.releaseKey(-3);

			// This unitType 36 enemy becomes element 0, so the HUD draws its hp bar and step() can
			// turn it into the type in row 2 of the wave table.
			enemies.addElement(new BattleUnit((byte) 36));
			elapsedTicks = 0;
			phase = 0;
			stageTime = 0;
			player.invincible = false;
			view.pendingTransition = false;
			// chapter is level divided by 24, matching the 24 stages per chapter that step() uses
			// to pick wave tables.
			chapter = (byte) (level / 24);

			break;
		case 4:
			ready = false;
			timedEvents.removeAllElements();
			Sprites.clearCache();
			projectiles = new Vector();
			arrows = new Vector();
			trails = new Vector();
			enemies = new Vector();
			towers = new Vector();
			break;
		default:
			break;
		}
	}

	/**
	 * Key 48 defeats the first enemy by zeroing its hp and queuing action 8. Every other key is
	 * ignored.
	 */
	public final void onKey(int key) {
		switch (key) {
		case 48:

			if (enemies.size() > 0) {
				BattleUnit onet = (BattleUnit) enemies.elementAt(0);
				onet.hp = 0;
				onet.setNextAction((byte) 8);
			}

			break;
		default:
			break;
		}
	}

	static byte chapter;
	static byte level = 0;

	boolean isNewGame = false;
	static GameView2 view;
	int delay;
	int stageTime;
	byte timer;
	public static byte gridSize = 40;
	int lastState;

	/**
	 * Wave tables for chapter 1, indexed by stage 0 to 23; any other stage returns null. Row 0
	 * lists common types, row 1 the types picked at ten percent, and an optional row 2 the type
	 * the unitType 36 enemy becomes. A value repeated in a row is picked more often: row 0 of
	 * stage 4 yields 23 three times in five.
	 */
	static short[][] getChapter1Waves(int lv) {
		short[][] w = null;
		switch (lv) {
		case 0:
			w = new short[][] { { 23, 23, 23, 23, 23 }, { 25 }, { 39 } };

			break;
		case 1:
			w = new short[][] { { 23, 23, 23, 23, 23 }, { 25 } };

			break;
		case 3:
			w = new short[][] { { 20, 20, 20, 20 }, { 25, 25 } };

			break;
		case 2:
			w = new short[][] { { 23, 23, 23, 23, 23 }, { 25 } };

			break;
		case 4:
			w = new short[][] { { 23, 23, 23, 24, 24 }, { 25, 25 } };

			break;
		case 5:
			w = new short[][] { { 23, 23, 23, 24, 24 }, { 25, 25 } };

			break;
		case 6:
			w = new short[][] { { 23, 23, 25, 24, 24 }, { 26 } };

			break;
		case 7:
			w = new short[][] { { 23, 23, 25, 24, 24 }, { 26 } };

			break;
		case 9:
			w = new short[][] { { 23, 23, 25, 25, 24 }, { 26, 26 } };

			break;
		case 8:
			w = new short[][] { { 23, 23, 25, 24, 24 }, { 26 } };

			break;
		case 10:
			w = new short[][] { { 23, 23, 25, 25, 24 }, { 26, 26 } };

			break;
		case 11:
			w = new short[][] { { 23, 23, 25, 25, 24 }, { 26, 26 }, { 40 } };

			break;
		case 12:
			w = new short[][] { { 23, 23, 25, 25, 24 }, { 26, 26 } };

			break;
		case 13:
			w = new short[][] { { 23, 23, 25, 25, 24 }, { 26, 26 } };

			break;
		case 14:
			w = new short[][] { { 25, 25, 25, 24, 24 }, { 26, 26 } };

			break;
		case 15:
			w = new short[][] { { 25, 25, 25, 24, 24 }, { 26, 26 } };

			break;
		case 16:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27 } };

			break;
		case 17:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27 } };

			break;
		case 18:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27 } };

			break;
		case 19:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27 } };

			break;
		case 20:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27, 27 } };

			break;
		case 21:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27, 27 } };

			break;
		case 22:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27, 27 } };

			break;
		case 23:
			w = new short[][] { { 26, 26, 25, 25, 24 }, { 27, 27 }, { 38 } };

			break;
		default:
			break;
		}
		return w;
	}

	/**
	 * Score shown on the result panel and gold paid at the end, 400 plus 50 per level: level 10
	 * gives 900.
	 */
	private static int getStartX() {
		return (level * 50) + 400;
	}

	/**
	 * Chapter 0 tables in the same shape; stages outside 0 to 23 return null.
	 */
	static short[][] getChapter0Waves(int lv) {
		short[][] w = null;
		switch (lv) {
		case 0:
			w = new short[][] { { 20, 20, 20, 20 }, { 21 } };

			break;
		case 1:
			w = new short[][] { { 20, 20, 20, 22 }, { 21 } };

			break;
		case 3:
			w = new short[][] { { 20, 20, 20, 22 }, { 21 } };

			break;
		case 2:
			w = new short[][] { { 20, 20, 20, 20 }, { 21 } };

			break;
		case 4:
			w = new short[][] { { 20, 20, 22 }, { 21 } };

			break;
		case 5:
			w = new short[][] { { 20, 20, 22 }, { 21 } };

			break;
		case 6:
			w = new short[][] { { 21, 22, 20 }, { 23 } };

			break;
		case 7:
			w = new short[][] { { 21, 22, 20 }, { 23 } };

			break;
		case 9:
			w = new short[][] { { 22, 21, 20 }, { 23 } };

			break;
		case 8:
			w = new short[][] { { 22, 21, 21 }, { 23 } };

			break;
		case 10:
			w = new short[][] { { 22, 21, 20 }, { 23 } };

			break;
		case 11:
			w = new short[][] { { 22, 21, 20 }, { 23 }, { 41 } };

			break;
		case 12:
			w = new short[][] { { 22, 21, 21, 21 }, { 23 } };

			break;
		case 13:
			w = new short[][] { { 22, 21, 21, 21 }, { 23 } };

			break;
		case 14:
			w = new short[][] { { 22, 21, 21, 21 }, { 23 } };

			break;
		case 15:
			w = new short[][] { { 22, 22, 21, 21, 21 }, { 23, 24 } };

			break;
		case 16:
			w = new short[][] { { 22, 22, 21, 21, 21 }, { 23, 24 } };

			break;
		case 17:
			w = new short[][] { { 23, 23, 21, 21, 21 }, { 24 } };

			break;
		case 18:
			w = new short[][] { { 23, 23, 22, 22, 21, 21, 21 }, { 24 } };

			break;
		case 19:
			w = new short[][] { { 23, 23, 22, 22, 21, 21, 21 }, { 24 } };

			break;
		case 20:
			w = new short[][] { { 23, 23, 21, 21, 21 }, { 24, 24 } };

			break;
		case 21:
			w = new short[][] { { 23, 23, 21, 21, 21 }, { 24, 24 } };

			break;
		case 22:
			w = new short[][] { { 23, 23, 21, 21, 21 }, { 24, 24 } };

			break;
		case 23:
			w = new short[][] { { 23, 23, 23, 21, 21 }, { 24, 24, 24 }, { 41 } };
			break;
		default:
			break;
		}
		return w;
	}

	/**
	 * Chapter 2 tables in the same shape.
	 */
	static short[][] getChapter2Waves(int lv) {
		short[][] w = null;
		switch (lv) {
		case 0:
			w = new short[][] { { 26, 26, 26, 26, 26 }, { 27 } };

			break;
		case 1:
			w = new short[][] { { 26, 26, 26, 26, 26 }, { 27 } };

			break;
		case 3:
			w = new short[][] { { 26, 26, 26, 26, 25 }, { 27, 28, 28 } };

			break;
		case 2:
			w = new short[][] { { 26, 26, 26, 26, 26 }, { 27 } };

			break;
		case 4:
			w = new short[][] { { 26, 26, 26, 26, 25 }, { 27, 28, 28 } };

			break;
		case 5:
			w = new short[][] { { 26, 26, 26, 26, 25 }, { 27, 28, 28 } };

			break;
		case 6:
			w = new short[][] { { 26, 26, 26, 26, 25 }, { 27, 28, 28 } };

			break;
		case 7:
			w = new short[][] { { 26, 26, 29, 29, 25 }, { 27, 28, 28 } };

			break;
		case 9:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 27, 28, 28 } };

			break;
		case 8:
			w = new short[][] { { 26, 26, 29, 29, 25 }, { 27, 28, 28 } };

			break;
		case 10:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 27, 28, 28 } };

			break;
		case 11:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 27, 28, 28 }, { 39 } };

			break;
		case 12:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 28, 28, 28 } };

			break;
		case 13:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 28, 28, 28 } };

			break;
		case 14:
			w = new short[][] { { 25, 25, 25, 24, 24 }, { 26, 26 } };

			break;
		case 15:
			w = new short[][] { { 25, 25, 29, 29, 25 }, { 28, 28, 28 } };

			break;
		case 16:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 17:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 18:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 19:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 20:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 21:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 22:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 } };

			break;
		case 23:
			w = new short[][] { { 25, 25, 29, 29, 26 }, { 30, 30, 28 }, { 39 } };

			break;
		default:
			break;
		}
		return w;
	}

	/**
	 * Chapter 3 tables in the same shape.
	 */
	static short[][] getChapter3Waves(int lv) {
		short[][] w = null;
		switch (lv) {
		case 0:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30 } };

			break;
		case 1:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30 } };

			break;
		case 3:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30, 30 } };

			break;
		case 2:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30 } };

			break;
		case 4:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30, 30 } };

			break;
		case 5:
			w = new short[][] { { 23, 26, 25, 23, 23 }, { 30, 30 } };

			break;
		case 6:
			w = new short[][] { { 23, 26, 25, 29, 29 }, { 30, 30, 31 } };

			break;
		case 7:
			w = new short[][] { { 23, 26, 25, 29, 29 }, { 30, 30, 31 } };

			break;
		case 9:
			w = new short[][] { { 26, 26, 25, 29, 29 }, { 30, 30, 31 } };

			break;
		case 8:
			w = new short[][] { { 26, 26, 25, 29, 29 }, { 30, 30, 31 } };

			break;
		case 10:
			w = new short[][] { { 26, 26, 25, 29, 29 }, { 30, 30, 31 } };

			break;
		case 11:
			w = new short[][] { { 26, 26, 25, 29, 29 }, { 30, 30, 31 }, { 37 } };

			break;
		case 12:
			w = new short[][] { { 32, 32, 29, 29, 25 }, { 30, 31, 31 } };

			break;
		case 13:
			w = new short[][] { { 32, 32, 29, 29, 25 }, { 30, 31, 31 } };

			break;
		case 14:
			w = new short[][] { { 32, 32, 29, 29, 25 }, { 30, 31, 31 } };

			break;
		case 15:
			w = new short[][] { { 32, 32, 29, 29, 25 }, { 30, 31, 31 } };

			break;
		case 16:
			w = new short[][] { { 32, 32, 29, 29, 26 }, { 31, 31, 31 } };

			break;
		case 17:
			w = new short[][] { { 32, 32, 29, 29, 26 }, { 31, 31, 31 } };

			break;
		case 19:
			w = new short[][] { { 32, 32, 25, 25, 28 }, { 31, 31, 27 } };

			break;
		case 18:
			w = new short[][] { { 32, 32, 25, 29, 26 }, { 31, 31, 27 } };

			break;
		case 20:
			w = new short[][] { { 32, 32, 25, 28, 28 }, { 31, 31, 27 } };

			break;
		case 21:
			w = new short[][] { { 32, 32, 25, 28, 28 }, { 31, 31, 27 } };

			break;
		case 22:
			w = new short[][] { { 32, 32, 25, 28, 28 }, { 31, 31, 27 } };

			break;
		case 23:
			w = new short[][] { { 32, 32, 25, 28, 28 }, { 31, 31, 27 }, { 37 } };

			break;
		default:
			break;
		}
		return w;
	}

	/**
	 * Chapter 4 tables in the same shape.
	 */
	static short[][] getChapter4Waves(int lv) {
		short[][] w = null;
		switch (lv) {
		case 0:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 1:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 3:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 2:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 4:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 5:
			w = new short[][] { { 32, 32, 27, 27, 27 }, { 31 } };
			break;
		case 6:
			w = new short[][] { { 28, 28, 32, 32, 29 }, { 31, 30 } };
			break;
		case 7:
			w = new short[][] { { 28, 28, 32, 32, 29 }, { 31, 30 } };
			break;
		case 8:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 30 } };
			break;
		case 10:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 30 } };
			break;
		case 9:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 30 } };
			break;
		case 11:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 30 }, { 42 } };
			break;
		case 12:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 30 } };
			break;
		case 13:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 35 } };
			break;
		case 14:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 34, 35 } };
			break;
		case 15:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 35, 35 } };
			break;
		case 16:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 35, 35 } };
			break;
		case 17:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 35, 35 } };
			break;
		case 18:
			w = new short[][] { { 33, 33, 30, 30, 28 }, { 35, 35 } };
			break;
		case 19:
			w = new short[][] { { 33, 33, 27, 30, 28 }, { 35, 35 } };
			break;
		case 20:
			w = new short[][] { { 33, 33, 27, 30, 28 }, { 35, 35 } };
			break;
		case 21:
			w = new short[][] { { 33, 33, 27, 30, 28 }, { 35, 35 } };
			break;
		case 22:
			w = new short[][] { { 33, 33, 27, 30, 28 }, { 35, 35 } };
			break;
		case 23:
			w = new short[][] { { 33, 33, 27, 30, 28 }, { 35, 35 }, { 42 } };
			break;
		default:
			break;
		}
		return w;
	}

	/**
	 * Draws one frame and resolves hits; movement belongs to step(). The order runs: background,
	 * or a cleared screen while delay runs; player, enemies and towers; attack entries; arrows
	 * against enemies; projectiles against towers and then the player; melee through
	 * resolveCollisions; enemy contact with the player; timed effects; HUD; stage result; and the
	 * new-game overlay.
	 */
	public final void update() {
		// frameCount advances only after started is set and while screenState is 7.
		if (started) {
			if (GameView2.screenState == 7) {
				frameCount++;
			}
		}

		// While delay is positive the screen is cleared, and the background layers are still drawn
		// if the camera is shaking.
		if (delay <= 0) {
			camera.drawBackgroundLayers();
		} else {
			if (Camera.shakeFrames > 0) {
				camera.drawBackgroundLayers();
			}

			GameView2.clearScreen();
		}

		if (player != null) {
			player.render();
		}

		if (enemies != null) {
			for (int idx = 0; idx < enemies.size(); idx++) {
				BattleUnit a = (BattleUnit) enemies.elementAt(idx);
				// Units in action 19 are not drawn; step() removes them.
				if (a != null && a.action != 19) {
					a.render();
				}
			}
		}

		if (towers != null) {
			for (int it = 0; it < towers.size(); it++) {
				BattleUnit a = (BattleUnit) towers.elementAt(it);
				if (a != null && a.action != 19) {
					a.render();
				}
			}
		}

		// updateAttacks sets each entry's frame before the tests below, so hit boxes use this
		// frame's ti[10].
		updateAttacks(projectiles);
		updateAttacks(arrows);

		if (enemies != null) {
			for (int idxe = 0; idxe < enemies.size(); idxe++) {
				BattleUnit e = (BattleUnit) enemies.elementAt(idxe);
				if (e.hp > 0) {

					// Only living enemies outside actions 35, 17, 19 and 8 can be hit by arrows.
					if (e.action != 35 && e.action != 17 && e.action != 19
							&& e.action != 8) {
						for (int iti = 0; iti < arrows.size(); iti++) {
							int[] ti = (int[]) arrows.elementAt(iti);
							boolean flip2 = ti[3] == -1;
							switch (ti[2]) {
							case 2:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData2, 31, flip2, e)) {
									// Kinds 2 to 5 deal damage from GameView.getDefense for slot 1
									// or slot 7 at that slot's level and are removed on their
									// first hit.
									e.takeDamage(GameView.getDefense(1,
											GameView.unitLevelBytes[1]), 0,
											false);
									arrows.removeElementAt(iti);
								}

								break;
							case 3:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData2, 32, flip2, e)) {
									e.takeDamage(GameView.getDefense(1,
											GameView.unitLevelBytes[1]), 3,
											true);

									arrows.removeElementAt(iti);
								}

								break;
							case 4:
							case 5:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData24, 0, flip2, e)) {
									e.takeDamage(GameView.getDefense(7,
											GameView.unitLevelBytes[7]),
											ti[2] == 4 ? 0 : 2, false);
									arrows.removeElementAt(iti);
								}

								break;
							case 32:
								break;
							// Kinds 28 to 31 test their current frame and deal the player's
							// attack. They are not removed on a hit, so they can strike again on
							// later frames while they overlap.
							case 30:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData43, ti[10], flip2,
										e)) {
									e.takeDamage(player.attack, 1, false);
								}

								break;
							case 31:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData44, ti[10], flip2,
										e)) {
									e.takeDamage(player.attack, 2, false);

								}

								break;
							case 28:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData41, ti[10], flip2,
										e)) {
									e.takeDamage(player.attack, 1, false);

								}

								break;
							case 29:
								if (checkHit(ti[0], ti[1],
										GameView2.tableData42, ti[10], flip2,
										e)) {
									e.takeDamage(player.attack, 5, false);

								}

								break;
							default:
								break;
							}
						}

					}

				}

			}

		}

		if (towers != null) {
			for (int idxe = 0; idxe < towers.size(); idxe++) {
				BattleUnit t = (BattleUnit) towers.elementAt(idxe);
				if (t.hp > 0) {

					if (t.action != 35 && t.action != 17 && t.action != 19
							&& t.action != 8) {
						// Towers take projectile hits only while alive, outside actions 35, 17, 19
						// and 8, and with delay and ready both at most zero; otherwise projectiles
						// pass on to the player test.
						if (t.delay <= 0 && t.ready <= 0) {
							for (int iti = 0; iti < projectiles.size(); iti++) {
								int[] ti = (int[]) projectiles.elementAt(iti);
								boolean flip22 = ti[3] == -1;
								switch (ti[2]) {
								// Each projectile tries the tower first and reaches the player
								// only if it misses the tower. A hit removes it, except kind 24
								// striking a tower, which stays.
								case 20:
									if (checkHit(ti[0], ti[1],
											GameView2.tableData11, 14, flip22, t)) {
										t.takeDamage(10, 4, false);
										projectiles.removeElementAt(iti);
									} else if (checkHit(ti[0], ti[1],
											GameView2.tableData11, 14, flip22,
											player)) {
										player.takeHit(10, false);

										projectiles.removeElementAt(iti);
									}

									break;
								case 21:
								case 22:
									if (checkHit(ti[0], ti[1],
											GameView2.tableData14, 21, flip22, t)) {
										t.takeDamage(10, ti[2] == 21 ? 4 : 2, false);
										projectiles.removeElementAt(iti);
									} else if (checkHit(ti[0], ti[1],
											GameView2.tableData14, 21, flip22,
											player)) {
										player.takeHit(10, false);
										projectiles.removeElementAt(iti);
									}

									break;
								case 24:
									if (checkHit(ti[0], ti[1],
											GameView2.tableData25, ti[10], flip22,
											t)) {
										t.takeDamage(10, 1, true);

									} else if (checkHit(ti[0], ti[1],
											GameView2.tableData25, ti[10], flip22,
											player)) {
										player.takeHit(10, false);
										projectiles.removeElementAt(iti);
									}

									break;
								case 25:
									if (checkHit(ti[0], ti[1],
											GameView2.tableData2, ti[10], flip22,
											t)) {
										t.takeDamage(10, 6, false);
										projectiles.removeElementAt(iti);
									} else if (checkHit(ti[0], ti[1],
											GameView2.tableData2, ti[10], flip22,
											player)) {
										player.takeHit(10, false);
										projectiles.removeElementAt(iti);
									}

									break;
								case 27:
									if (checkHit(ti[0], ti[1],
											GameView2.tableData25, ti[10], flip22,
											t)) {
										t.takeDamage(10, 7, false);
										projectiles.removeElementAt(iti);
									} else if (checkHit(ti[0], ti[1],
											GameView2.tableData25, ti[10], flip22,
											player)) {
										player.takeHit(10, false);
										projectiles.removeElementAt(iti);
									}

									break;
								// Kind 26 never damages towers; it tests the player only when it
								// does not overlap this tower.
								case 26:
									if (!checkHit(ti[0], ti[1],
											GameView2.tableData26, ti[10], flip22,
											t)) {
										if (checkHit(ti[0], ti[1],
												GameView2.tableData26, ti[10],
												flip22, player)) {
											player.takeHit(10, false);

											projectiles.removeElementAt(iti);
										}
									}

									break;
								default:
									break;
								}
							}

						}

					}

				}

			}

		}

		// Tests the player against every projectile whatever towers exist. Kind 23 is skipped, and
		// kind 24 stays after hitting.
		for (int iti = 0; iti < projectiles.size(); iti++) {
			int[] ti = (int[]) projectiles.elementAt(iti);
			boolean flip2 = ti[3] == -1;
			switch (ti[2]) {
			case 20:
				if (checkHit(ti[0], ti[1], GameView2.tableData11, 14, flip2,
						player)) {
					player.takeHit(10, false);
					projectiles.removeElementAt(iti);
				}

				break;
			case 23:
				break;

			case 21:
			case 22:
				if (checkHit(ti[0], ti[1], GameView2.tableData14, 21, flip2,
						player)) {
					player.takeHit(10, false);
					projectiles.removeElementAt(iti);
				}

				break;
			case 24:
				if (checkHit(ti[0], ti[1], GameView2.tableData25, ti[10], flip2,
						player)) {
					player.takeHit(10, false);

				}

				break;
			case 25:
			case 26:
			case 27:
				if (checkHit(ti[0], ti[1], ti[2] == 25 ? GameView2.tableData2
						: ti[2] == 26 ? GameView2.tableData26 : GameView2.tableData25,
						ti[10], flip2, player)) {
					player.takeHit(10, false);
					projectiles.removeElementAt(iti);
				}

				break;
			default:
				break;
			}
		}

		// Melee runs both ways, and then enemies' contact with the player is checked.
		resolveCollisions(towers, enemies);
		resolveCollisions(enemies, towers);

		if (enemies != null) {
			for (int idxe = 0; idxe < enemies.size(); idxe++) {
				BattleUnit e = (BattleUnit) enemies.elementAt(idxe);

				if (e.action != 43 && e.hp > 0) {
					if (e.hitCooldown > 0) {
						continue;
					}

					if (Sprites.spritesCollide(e, player)) {
						// A tower with unitType 4 absorbs the contact first. The player is hit
						// only when no such tower overlaps.
						if (tryRangedHit(e)) {
							continue;
						}

						player.takeHit(e.attack, e.action == 12);

						// An enemy is stopped after striking the player.
						e.stopped = true;
					}

				}

			}

		}

		// Walks effects from the end so finished ones can be removed. o[2] is the frame counter
		// and o[5] the draw layer.
		for (int idx = timedEvents.size() - 1; idx >= 0; idx--) {
			int[] o = (int[]) timedEvents.elementAt(idx);
			boolean b = (o[4] == 0);
			switch (o[3]) {
			case 22: {

				// The counter indexes the table directly, so removal at the table length keeps it
				// in range; the last seven counts hold frame 6.
				byte[] aniFrame = { 0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 6, 6 };
				ImageDraw.renderAnimFrame(125,
						aniFrame[o[2]], o[0], o[1],
						GameView2.tableData47, false, 200);
				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			}

			case 35: {
				short[][] ipx = { { 0, 0, 53, 88 }, { 53, 0, 77, 103 },
						{ 130, 0, 122, 115 }, { 0, 105, 142, 137 } };

				byte[] aniFrame = { 0, 1, 2, 3 };
				int fdrenk = aniFrame[o[2]];
				// The layer follows player.posY plus 10, so the effect sorts against the player
				// rather than on a fixed layer.
				ImageDraw.queueImageFrame(32, o[0], o[1],
						ipx[fdrenk], b ? (byte) 0 : (byte) 1, player.posY + 10);
				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}
				break;
			}
			case 36: {

				byte[] aniFrame = { 0, 1, 2, 2, 2 };
				int fdrenk = aniFrame[o[2]];
				// Clip rows are 100 pixels tall and picked by the frame, so frame 2 starts at y
				// 200.
				ImageDraw.queueImageClip(39, o[0], o[1], 0, 100
						* fdrenk, 102, 100, 2, (byte) 0, o[5]);

				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}

			}
				break;
			case 46: {

				short[][] ipx = { { 0, 0, 36, 33 }, { 37, 0, 51, 50 },
						{ 89, 0, 42, 43 }, { 131, 0, 40, 43 } };

				byte[] aniFrame = { 0, 1, 2, 3 };
				ImageDraw.queueImageFrame(32, o[0], o[1],
						ipx[(aniFrame[o[2]])], (byte) 0, o[5]);

				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}
			}
				break;
			case 64: {
				short[][] ipx = { { 0, 0, 69, 90 },
						{ 69, 0, 62, 90 }, { 131, 0, 66, 90 },
						{ 195, 0, 68, 90 } };

				byte[] aniFrame = { 0, 1, 2, 3 };
				ImageDraw
						.queueImageFrame(31, o[0], o[1],
								ipx[aniFrame[o[2]]], (byte) 0, o[5]);
				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			}
			case 65: {
				byte[] frames = { 4, 5, 6, 7, 8 };
				ImageDraw.renderAnimFrame(33, frames[o[2]], o[0], o[1],
						GameView2.tableData22, b, 200);
				o[2]++;
				if (o[2] == frames.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			}
			case 66: {
				byte[] frames = { 16, 17, 18, 19, 20 };
				ImageDraw.renderAnimFrame(19, frames[o[2] % frames.length],
						o[0], o[1], GameView2.tableData11, b, 200);
				o[2]++;
				if (o[2] == frames.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			}

			case 67:
				byte[] aniFrame = { 0, 1, 2, 3, 4, 5, 6, 7 };
				ImageDraw
						.renderAnimFrame(
								36,
								aniFrame[o[2]
										% aniFrame.length],
								o[0],
								o[1],
								GameView2.tableData23,
								b, 200);
				// On count 1, if fewer than 11 enemies exist, an enemy whose type comes from row 1
				// of spawnPattern appears at the effect's position with action 11.
				if (o[2] == 1) {
					if (enemies.size() < 11) {
						enemies
								.addElement(new BattleUnit(
										(byte) randomElement(spawnPattern[1])));

						BattleUnit e = (BattleUnit) enemies.elementAt(enemies
								.size() - 1);
						e.posX = o[0];
						e.posY = o[1];
						e.setNextAction((byte) 11);

					}

				}

				o[2]++;
				if (o[2] == aniFrame.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			case 68:
				// Lasts 39 counts: eleven animated frames, then frame 17 held for the rest.
				byte[] ati = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 17,
						17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17,
						17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17 };
				ImageDraw
						.renderAnimFrame(
								36,
								ati[o[2]
										% ati.length],
								o[0],
								o[1] + 5,
								GameView2.tableData23,
								b, 200);
				o[2]++;
				if (o[2] == ati.length) {
					timedEvents.removeElementAt(idx);
				}

				break;
			default:
				break;
			}
		}

		// The HUD is drawn only in screen states 7, 3 or 14, or when GameView.screenId is 4.
		if (GameView2.screenState == 7 || GameView2.screenState == 3
				|| GameView.screenId == 4
				|| GameView2.screenState == 14) {
			int odx = Sprites.offsetX;
			int mdy = 480 + Sprites.offsetY;

			int wd = 100;
			int wd2 = 100;
			int he = 70;
			int he2 = 70;
			int i;

			int[][] ipx = { { 0, 0, wd, he }, { wd, 0, wd2, he2 } };

			// hp and mp are cut to their maxima here, so a raise made elsewhere, such as the kind
			// 33 heal, is limited once the HUD is drawn.
			if (player.hp >= player.maxHp) {
				player.hp = player.maxHp;
			}

			if (player.mp >= player.maxMp) {
				player.mp = player.maxMp;
			}

			Log.i("drawInterFace", "" + player.gold);
			ImageDraw.queueImageRegion(44, odx + 550, mdy - 480, ipx[0], 0, 20);
			ImageDraw.queueImageRegion(44, odx + 630, mdy - 480, ipx[1], 0, 20);
			ImageDraw.queueImage(148, odx + 720, 0, 0, 600);
			ImageDraw.queueImage(139, odx, -12, 0, 20);

			int[][] ipx01 = { { 0, 0, 75, 77 }, { 77, 0, 150, 77 } };

			ImageDraw.drawNumber(92, player.scale, odx + 155, 30, 12, 1, 1, 20, 16);
			ImageDraw.drawScore(97, 97, player.exp, player.gold, odx
					+ 160 + 5, mdy - 435, 9, 12, 200 + 1, 0);
			ImageDraw.drawScore(97, 97, player.mp, player.maxMp, odx
					+ 160 + 5, mdy - 405, 9, 12, 200 + 1, 0);
			ImageDraw.queueImage(141, odx, 412, -1, 50);
			// Slots 0 to 4 and 5 to 8 are drawn from different x bases. Each icon uses variant 1
			// when the slot's unit level is 0, and variant 0 otherwise.
			for (i = 0; i < 5; i++) {
				byte ix = (byte) (GameView.unitLevelBytes[i] > 0 ? 0 : 1);

				GameView.drawTabIcon(odx + 100 + 25 + i * 55 + 5, i, ix);
				// Cooldowns tick down here, so they do not move while the HUD is not drawn.
				if (cooldowns[i] > 0) {
					cooldowns[i]--;
				}
				// The overlay height is the cooldown's share of 61 pixels: cooldown 30 with an
				// upgrade cost of 60 gives 30.
				int hf = cooldowns[i] * 61 / GameView2.screens.getUpgradeCost(i);
				ImageDraw.queueImageClip(77, odx + 100 + 22 + 10 + i * 55 + 5,
						435, 0, 0, 55, hf, 2, (byte) 0, 200);
			}
			for (i = 5; i < 9; i++) {
				byte ix = (byte) (GameView.unitLevelBytes[i] > 0 ? 0 : 1);

				GameView.drawTabIcon(odx + 435 - 265 + 10 + i * 55 + 5, i, ix);

				if (cooldowns[i] > 0) {
					cooldowns[i]--;
				}
				int hf = cooldowns[i] * 61 / GameView2.screens.getUpgradeCost(i);
				ImageDraw.queueImageClip(77, odx + 19 + 430 - 300 + 42 + i
						* 55 + 5, 435, 0, 0, 55, hf, 2, (byte) 0, 200);
			}
			ImageDraw.queueImage(140, odx + 400, 0, 4, 310);

			ImageDraw.queueImageClip(12, odx, mdy - 155, 0, 0, 70, 75, 4,
					(byte) 1, 310);

			ImageDraw.queueImageClip(12, odx + 180, mdy - 155, 0,
					0, 70, 75, 4, (byte) 0, 310);

			// The player hp bar is hp times 63 over maxHp wide, taken from a source x that moves
			// left as it grows: hp 50 of 100 gives width 31 from x 189.
			ImageDraw.queueImageClip(75, odx + 375 + 10, mdy - 480 + 53,
					180 + 8 + 32 - (player.hp * 63 / (player.maxHp)), 197,
					player.hp * 63 / (player.maxHp), 4, 5, (byte) 0, 310);

			if (enemies.size() > 0) {
				BattleUnit firstEnemy = (BattleUnit) enemies.elementAt(0);
				// Only a first enemy with unitType 36 or above gets the second hp bar.
				if (firstEnemy.unitType == 36 || firstEnemy.unitType > 36) {
					ImageDraw.queueImageClip(75, odx + 375 + 10 + 22 + 1, mdy
							- 480 + 53, 0, 197, firstEnemy.hp * 63
							/ (firstEnemy.maxHp), 4, 0, (byte) 0, 310);
				}

			}

			ImageDraw.queueImage(144, odx + 689, 278, 4, 600);

			// Equipped values of 8 and above pick a 44-pixel column, so value 10 uses x 88. Values
			// below 8 draw nothing.
			if (GameView.equippedSlots[2] - 8 >= 0) {
				ImageDraw.queueImageClip(82,
						odx + 591 + 27, 359,
						44 * (GameView.equippedSlots[2] - 8), 0, 44, 44, 2,
						(byte) 0, 600);
			}

			if (GameView.equippedSlots[3] - 8 >= 0) {
				ImageDraw.queueImageClip(82,
						odx + 659 + 27, 311,
						44 * (GameView.equippedSlots[3] - 8), 0, 44, 44, 2,
						(byte) 0, 600);
			}

			if (GameView.equippedSlots[4] - 8 >= 0) {
				ImageDraw.queueImageClip(82,
						odx + 742 + 27, 311,
						44 * (GameView.equippedSlots[4] - 8), 0, 44, 44, 2,
						(byte) 0, 600);
			}

			if (GameView2.soundOn) {
				ImageDraw.queueImageRegion(91, odx + 725, 480 - 80,
						ipx01[0], 0, 600);
			} else {
				ImageDraw.queueImageRegion(91, odx + 725, 480 - 80,
						ipx01[1], 0, 600);
			}

			drawMinimap(odx + 290, mdy);
		}

		// updateStageResult runs on every frame, whether or not the HUD was drawn.
		updateStageResult(Sprites.offsetX, Sprites.offsetY);

		if (isNewGame) {

			int bffx = 0;
			blinkTicks++;
			// blinkFrame 0 to 5 selects images 54 to 59; any other value leaves bffx at 0.
			switch (blinkFrame) {
			case 0:
				bffx = 54;
				break;
			case 1:
				bffx = 55;
				break;
			case 2:
				bffx = 56;
				break;
			case 3:
				bffx = 57;
				break;
			case 4:
				bffx = 58;
				break;
			case 5:
				bffx = 59;
				break;
			default:
				break;
			}

			ImageDraw.queueImage(bffx, Sprites.offsetX, Sprites.offsetY, 0,
					1000);

		}

	}

	/**
	 * Advances the new-game overlay. Once update() has counted more than 10 ticks, the frame steps
	 * on and the count restarts, so each of frames 0 to 5 shows for 11 update calls, and reaching
	 * frame 6 clears isNewGame.
	 */
	final void updateNewGame() {
		System.out.println("isNewGame:" + isNewGame + "   " + blinkFrame);
		if (isNewGame) {

			if (blinkTicks > 10) {
				blinkTicks = 0;
				blinkFrame++;
			}

			if (blinkFrame > 5) {
				isNewGame = false;
			}
		}
	}

	byte[] frameTable = new byte[23];

	/**
	 * Advances the simulation one tick: spawning, enemy and tower updates, attack-entry movement,
	 * the player and the camera. Spawning happens only in phase 0 outside the new-game overlay,
	 * and tick counting only in phase 0.
	 */
	public final void step() {

		if (phase <= 0 && !isNewGame) {
			// level splits into chapter cx and stage lv: level 30 gives chapter 1, stage 6.
			// Chapters above 4 keep the previous table.
			int cx = level / 24;
			int lv = level - cx * 24;
			switch (cx) {
			case 0:
				spawnPattern = getChapter0Waves(lv);
				break;
			case 1:
				spawnPattern = getChapter1Waves(lv);
				break;
			case 2:
				spawnPattern = getChapter2Waves(lv);
				break;
			case 3:
				spawnPattern = getChapter3Waves(lv);
				break;
			case 4:
				spawnPattern = getChapter4Waves(lv);
				break;
			default:
				break;
			}

			// Nothing spawns in the first 40 ticks or while more than 10 enemies exist. After
			// that, every 60 ticks brings one enemy before tick 1200, two before 2400, and three
			// from then on. The cap is checked before adding, so up to 13 can exist. Each pick
			// takes row 1 at ten percent, otherwise row 0.
			if (elapsedTicks < 40) {
			} else if (enemies.size() > 10) {
			} else if (elapsedTicks < 1200) {
				if (elapsedTicks % (60) == 0) {
					enemies
							.addElement(new BattleUnit(
									randomPercent(10) ? (byte) randomElement(spawnPattern[1])
											: (byte) randomElement(spawnPattern[0])));
				}

			} else if (elapsedTicks < 2400) {
				if (elapsedTicks % 60 == 0) {
					enemies
							.addElement(new BattleUnit(
									randomPercent(10) ? (byte) randomElement(spawnPattern[1])
											: (byte) randomElement(spawnPattern[0])));
					enemies
							.addElement(new BattleUnit(
									randomPercent(10) ? (byte) randomElement(spawnPattern[1])
											: (byte) randomElement(spawnPattern[0])));

				}

			} else if (elapsedTicks % 60 == 0) {
				enemies
						.addElement(new BattleUnit(
								randomPercent(10) ? (byte) randomElement(spawnPattern[1])
										: (byte) randomElement(spawnPattern[0])));
				enemies
						.addElement(new BattleUnit(
								randomPercent(10) ? (byte) randomElement(spawnPattern[1])
										: (byte) randomElement(spawnPattern[0])));
				enemies
						.addElement(new BattleUnit(
								randomPercent(10) ? (byte) randomElement(spawnPattern[1])
										: (byte) randomElement(spawnPattern[0])));

			}

		}

		int i;
		if (delay <= 0) {
			// frozen pauses enemies and towers but not attack entries, the player or the camera.
			if (!frozen) {

				if (enemies != null) {
					for (i = 0; i < enemies.size(); i++) {
						BattleUnit e = (BattleUnit) enemies.elementAt(i);
						e.update();
						// A unit in action 19 or posX below -10 leaves the list. Removing it
						// inside this forward loop shifts the next unit into index i, and that
						// unit is not updated until the next step.
						if (e.action == 19 || e.posX < -10) {
							// the boss is replaced by the next form of the pattern's third row
							if (e.unitType == 36
									&& spawnPattern.length == 3) {
								byte nextType = (byte) spawnPattern[2][0];

								// The unit keeps its list slot and position. Its type is changed
								// and init runs for the new type, and every tower takes a
								// zero-damage hit with effect 3.
								e.setType(nextType);

								e.init((byte) e.unitType);

								for (int bi = 0; bi < towers.size(); bi++) {
									BattleUnit tower = (BattleUnit) towers
											.elementAt(bi);
									tower.takeDamage(0, 3, true);

								}

							} else {
								enemies.removeElementAt(i);
							}

						}

					}

				}

			}

			if (!frozen) {

				if (towers != null) {
					for (i = 0; i < towers.size(); i++) {
						BattleUnit t = (BattleUnit) towers.elementAt(i);
						t.update();
						// Towers leave in action 19 or past worldWidth plus 10. As with enemies,
						// removing one in this forward loop delays the update of the next tower.
						if (t.action == 19
								|| t.posX > 10 + Camera.worldWidth) {
							towers.removeElementAt(i);
						}

					}

				}

			}

			moveEvents(projectiles);
			moveEvents(arrows);

		}

		// While delay is positive, units and attack entries do not move and update() clears the
		// screen; it counts down by one per step.
		if (delay > 0) {
			--delay;
		}

		// The player is not updated in screen state 10.
		if (GameView2.screenState != 10) {
			player.update();
		}

		camera.followTarget(player.posX, player.posY);
		Camera.shakeTick();

		// elapsedTicks stops once a result phase begins, so the time and stars cover only the
		// battle.
		if (phase <= 0) {
			elapsedTicks++;
		}

	}

	/**
	 * Set by each constructor call.
	 */
	static BattleScene instance;

	final void addTower(int type) {
		towers.addElement(new BattleUnit((byte) type));
	}

	/**
	 * Returns the highest index of an on-screen enemy, or -1 when there is none.
	 */
	final int findEnemyIndex() {

		if (enemies.size() > 0) {
			for (int i = enemies.size() - 1; i >= 0; i--) {
				BattleUnit e = (BattleUnit) enemies.elementAt(i);
				if (Sprites.isOnScreen(e.posX, e.posY, 10, 10, 1)) {
					return i;
				}

			}

		} else {
			return -1;
		}

		return -1;
	}

	/**
	 * Returns the lowest index of an on-screen tower. If no tower is on screen it returns -2 when
	 * the player is on screen (tested with a 40 by 40 box), otherwise -1. Callers must treat both
	 * negative values as non-indexes.
	 */
	final int findTargetIndex() {

		if (towers.size() > 0) {
			for (int i = 0; i < towers.size(); i++) {
				BattleUnit t = (BattleUnit) towers.elementAt(i);
				if (Sprites.isOnScreen(t.posX, t.posY, 10, 10, 1)) {
					return i;
				}

			}

			if (Sprites.isOnScreen(player.posX, player.posY, 40, 40, 1)) {
				return -2;
			}

			return -1;

		}

		if (Sprites.isOnScreen(player.posX, player.posY, 40, 40, 1)) {
			return -2;
		}

		return -1;
	}

	/**
	 * Lane 0, 1 or 2.
	 */
	static int randomLane() {
		return randomRange(0, 3);
	}

	static int getCooldown(int kind) {
		int enabled = cooldowns[kind];
		return enabled;
	}

	/**
	 * Skill types 8 to 12 read skillCosts entries 0 to 4, so type 10 gives 25. Type 13 returns
	 * upgrade bonus 13, the value that the kind 32 entry in updateAttacks doubles, and any other
	 * type gives 0.
	 */
	final int getSkillValue(int skillType) {
		int v = 0;
		switch (skillType) {

		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			v = skillCosts[skillType - 8];
			break;
		case 13:
			v = GameView.getUpgradeBonus(13);
			break;
		default:
			break;
		}

		return v;
	}

	boolean enabled;
	/**
	 * When true, step() leaves enemies and towers unchanged.
	 */
	boolean frozen;
	/**
	 * Overlay image index from 0 to 5, advanced by updateNewGame and read by update().
	 */
	int blinkFrame;
	int screenHeight = 480;
	int screenWidth = 800;
	String[] texts = null;
}
