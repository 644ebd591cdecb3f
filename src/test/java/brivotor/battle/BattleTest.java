/*
 * Drives stage one under Robolectric and checks battle rules by reading static game state from the
 * test thread while the game's render thread runs. Every test begins in enterStageOne, which taps
 * from the story through the menus into the battle and requires screen state 7. Every test ends by
 * stopping the surface, so no render loop carries over into the next test. Touch points are pixels
 * of the 800x480 mdpi display set in @Config. Timing is handled by polling conditions with
 * waitFor, not by stepping frames.
 */
package brivotor.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	GameHost host;

	@Before
	public void enterStageOne() throws Exception {
		host = new GameHost();
		host.enterBattle();
		assertEquals(7, GameView2.screenState);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void playerWalksWhileHeldAndSummonsAndCasts() throws Exception {
		BattleUnit player = BattleScene.player;
		int start = player.posX;
		host.press(MotionEvent.ACTION_DOWN, 180, 350);
		assertTrue("walks right", host.waitFor(() -> player.posX > start + 40, 3));
		host.press(MotionEvent.ACTION_UP, 180, 350);
		// waitFor with a condition that never holds is a plain wait that still runs the main
		// looper. One second lets the player settle, and the second wait proves it no longer
		// moves.
		host.waitFor(() -> false, 1);
		int stopped = player.posX;
		host.waitFor(() -> false, 1);
		assertEquals("stops on release", stopped, player.posX);

		// With exp at zero, the summon tap at (130, 430) must be refused with the toast, and no
		// tower may appear.
		player.exp = 0;
		host.tap(130, 430);
		assertEquals("幻化精神力不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, host.view.battleScene.towers.size());
		// The second tap is made only after exp has grown back to summonCosts[0].
		assertTrue(host.waitFor(() -> player.exp >= BattleScene.summonCosts[0], 5));
		host.tap(130, 430);
		assertEquals(1, host.view.battleScene.towers.size());
		assertTrue("the unit walks into the field", host.waitFor(() -> ((BattleUnit) host.view.battleScene.towers.get(0)).posX > 100, 3));

		// The skill tap is tried first with no mp, where it must be refused, and then with full
		// mp.
		player.mp = 0;
		host.tap(610, 360);
		assertEquals("魔法值不足", ShadowToast.getTextOfLatestToast());
		player.mp = player.maxMp;
		host.tap(610, 360);
		assertTrue("the equipped skill is cast", host.waitFor(() -> BattleScene.arrows.size() > 0, 2));
		assertTrue(player.mp < player.maxMp);
	}

	@Test
	public void enemiesComeFromTheRightAndKillsPayAndLevelThePlayer() throws Exception {
		BattleUnit player = BattleScene.player;
		int hp = player.hp;
		// Puts an entry straight into BattleScene.projectiles at the player's moveY and hitWidth.
		// The hit therefore does not wait for an enemy to come into range.
		BattleScene.addEntry(player.moveY, player.hitWidth, 25, false, 0, 0, 0, 0, BattleScene.projectiles, 0);
		assertTrue("an enemy shot hits the player with no unit on the field", host.waitFor(() -> player.hp < hp, 2));
		// The unit is built off the field. Before it has played any frame, spritesCollide must
		// find no contact with the player.
		BattleUnit late = new BattleUnit((byte) 28);
		assertEquals("type 28 draws its own image", 28, late.image);
		assertFalse("no strike before its first frame", Sprites.spritesCollide(late, player));

		// Index 0 of enemies is the base (type 36, as the base test asserts), so the test waits
		// for a second entry, which is a walking enemy.
		assertTrue(host.waitFor(() -> host.view.battleScene.enemies.size() > 1, 5));
		BattleUnit enemy = (BattleUnit) host.view.battleScene.enemies.get(1);
		int spawnedAt = enemy.posX;
		assertTrue(spawnedAt > 1500);
		assertTrue("walks left", host.waitFor(() -> enemy.posX < spawnedAt - 50, 3));
		int gold = GameView.gold;
		int level = BattleScene.player.scale;
		// Setting the enemy's experience to the player's nextLevelExp makes this one kill worth
		// exactly one level. The level is read from player.scale.
		enemy.experience = BattleScene.player.nextLevelExp;
		enemy.takeDamage(enemy.hp, 0, false);
		assertTrue(GameView.gold > gold);
		assertEquals("a kill's experience levels the player up", level + 1, BattleScene.player.scale);
		assertTrue("the dead enemy leaves", host.waitFor(() -> !host.view.battleScene.enemies.contains(enemy), 3));
	}

	@Test
	public void destroyingTheBaseWinsTheStage() throws Exception {
		BattleUnit base = (BattleUnit) host.view.battleScene.enemies.get(0);
		assertEquals(36, base.unitType);
		int gold = GameView.gold;
		// A stored 3 must turn into 4 after a three-star win. The next stage's cell,
		// stageProgress[1][1], must become 1.
		GameView.stageProgress[1][0] = 3;
		base.takeDamage(base.hp, 0, false);
		assertTrue("result screen", host.waitFor(() -> host.view.battleScene.phase == 3, 5));
		assertTrue("stage grid", host.waitFor(() -> GameView2.screenState == 23 && GameView.screenId == 9, 10));
		assertEquals("three stars replace two", 4, GameView.stageProgress[1][0]);
		assertEquals("next stage opened", 1, GameView.stageProgress[1][1]);
		assertTrue("reward paid", GameView.gold >= gold + 400);
		// The render thread is stopped first. Then the in-memory flag is cleared, and
		// loadRecord("1") must bring back 1 from the database.
		host.stop();
		GameView.stageProgress[1][1] = 0;
		GameView2.saveStore.loadRecord("1");
		assertEquals("progress saved to slot 1", 1, GameView.stageProgress[1][1]);
	}

	@Test
	public void winningTheLastStageRollsTheCreditsThenTheGrid() throws Exception {
		BattleUnit base = (BattleUnit) host.view.battleScene.enemies.get(0);
		base.takeDamage(base.hp, 0, false);
		assertTrue(host.waitFor(() -> host.view.battleScene.phase == 3, 5));
		// The level is changed while the result screen (phase 3) shows. The win then leads to
		// state 18 instead of the stage grid.
		BattleScene.level = 119;
		assertTrue(host.waitFor(() -> GameView2.screenState == 18 && GameView2.stepCounter > 40, 15));
		host.stop();
		// Counts pure white pixels in the band x 340 to 459 of the bitmap that GameHost draws
		// into. More than 100 means text lines were drawn there.
		int lit = 0;
		for (int y = 0; y < 480; y++) {
			for (int x = 340; x < 460; x++) {
				lit += host.screen.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		assertTrue("the credits' lines show", lit > 100);
		// A new surface resumes the credits, and the credits then move on to the stage grid.
		host.start();
		assertTrue(host.waitFor(() -> GameView2.screenState == 23 && GameView.screenId == 9, 10));
	}

	@Test
	public void losingAllHpShowsTheLoseScreen() throws Exception {
		// Only hp is set. The render loop must notice it on its own and switch to state 20.
		BattleScene.player.hp = 0;
		assertTrue(host.waitFor(() -> GameView2.screenState == 20, 5));
		host.tap(40, 450);
		assertTrue("continue goes to the stage grid", GameView2.screenState == 23 && GameView.screenId == 9);
	}
}
