/*
 * Walks the menus and the battle's shop screens with taps at fixed 800x480 points. It checks
 * GameView2.screenState, and GameView.screenId while the state is 23: 2 is the main menu, 40 a
 * message box, 6 the chapter map and 9 the stage grid. Purchases go through GameInterface, whose
 * answer is failure unless a test sets success, and the answer is put back after every test.
 * Saving is checked by reading slot 1 back through GameView2.saveStore.
 */
package brivotor.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	GameHost host;

	@Before
	public void launch() throws Exception {
		host = new GameHost();
	}

	@After
	public void stop() throws Exception {
		host.stop();
		// Statics outlive a test in Robolectric's sandbox, so a success set by one test would
		// otherwise carry into the next.
		GameInterface.setBillingAnswer(GameInterface.BILLING_FAILED);
	}

	/**
	 * (760, 20) is the strip that skips the story, and state 2 is the main menu.
	 */
	private void toMenu() throws Exception {
		host.start();
		host.tap(760, 20);
		assertEquals(2, GameView2.screenState);
	}

	/** Waits out a message box and returns it. */
	private String message() throws Exception {
		// The first line is read while the box is showing. The box then returns to state 23
		// without a tap, within 3 seconds.
		assertEquals(40, GameView2.screenState);
		String text = GameView2.messageLines[0];
		assertTrue(host.waitFor(() -> GameView2.screenState == 23, 3));
		return text;
	}

	private void tapUntil(int x, int y, int screenId) throws Exception {
		host.tap(x, y);
		assertTrue(host.waitFor(() -> GameView2.screenState == 23 && GameView.screenId == screenId, 3));
	}

	/**
	 * Reads the private mediaPlayer of GameView2.battleMusic through reflection. A null player
	 * counts as not playing.
	 */
	private boolean battleMusicPlaying() throws Exception {
		Field player = SoundPlayer.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		MediaPlayer music = (MediaPlayer) player.get(GameView2.battleMusic);
		return music != null && music.isPlaying();
	}

	@Test
	public void startWithoutASaveBeginsANewGameOnTheMap() throws Exception {
		// Gold starts at 5, so the 1000 seen after Start shows that the new game set the gold.
		GameView.gold = 5;
		toMenu();
		host.tap(700, 257);
		assertTrue(host.waitFor(() -> GameView2.screenState == 23, 3));
		assertEquals(6, GameView.screenId);
		assertEquals(1000, GameView.gold);
	}

	@Test
	public void startContinuesTheGameSavedInSlotOne() throws Exception {
		// updateRecord only changes an existing row, so this step relies on slot 1 existing after
		// launch. Gold is then set to 5, so a 4321 after Start can only come from loading the
		// slot.
		GameView.gold = 4321;
		GameView2.saveStore.updateRecord(1);
		GameView.gold = 5;
		toMenu();
		host.tap(700, 257);
		assertTrue(host.waitFor(() -> GameView2.screenState == 23, 3));
		assertEquals(4321, GameView.gold);
	}

	@Test
	public void helpAboutMoreGamesAndExit() throws Exception {
		toMenu();
		// (700, 317) opens state 5 and (700, 377) opens state 6. Both wait until panelOpen is set,
		// and a tap in the middle returns to the menu.
		host.tap(700, 317);
		assertTrue(host.waitFor(() -> GameView2.screenState == 5, 2));
		assertTrue("help slides in", host.waitFor(() -> host.view.panelOpen, 3));
		host.tap(400, 240);
		assertTrue("and out to the menu", host.waitFor(() -> GameView2.screenState == 2, 3));
		host.tap(700, 377);
		assertTrue(host.waitFor(() -> GameView2.screenState == 6, 2));
		assertTrue(host.waitFor(() -> host.view.panelOpen, 3));
		host.tap(400, 240);
		assertTrue(host.waitFor(() -> GameView2.screenState == 2, 3));

		host.tap(150, 440);
		assertEquals("更多游戏", ShadowToast.getTextOfLatestToast());

		host.tap(700, 437);
		assertTrue("exit asks first", host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, GameView2.screenState);
		// Reset, so the dialog fetched after the back key can only be the one that key opened.
		ShadowAlertDialog.reset();

		host.midlet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
		// Cancelling from the back key must keep the activity running.
		assertFalse(host.midlet.isFinishing());
	}

	@Test
	public void lockedChaptersAndStagesAreRefused() throws Exception {
		toMenu();
		host.tap(700, 257);
		assertTrue(host.waitFor(() -> GameView2.screenState == 23, 3));
		// Tapping the locked chapter at (280, 150) shows the message box and leaves the map at
		// screenId 6.
		host.tap(280, 150);
		assertEquals("关卡尚未开通", message());
		assertEquals(6, GameView.screenId);
		host.tap(740, 440);
		assertEquals("back goes to the menu", 2, GameView2.screenState);

		host.tap(700, 257);
		assertTrue(host.waitFor(() -> GameView2.screenState == 23, 3));
		tapUntil(110, 300, 9);
		// A stage cell is tapped twice, the same way enterBattle enters stage one.
		host.tap(240, 150);
		host.tap(240, 150);
		assertEquals("关卡尚未开通", message());
		assertEquals(9, GameView.screenId);
	}

	@Test
	public void pauseMenuSoundAndTheActivityPausing() throws Exception {
		host.enterBattle();
		// (560, 30) pauses into state 3, and (400, 140) resumes to 7. A second pause, then (400,
		// 210), opens help in state 5.
		host.tap(560, 30);
		assertEquals(3, GameView2.screenState);
		host.tap(400, 140);
		assertEquals("resume", 7, GameView2.screenState);
		host.tap(560, 30);
		host.tap(400, 210);
		assertEquals("help from the pause menu", 5, GameView2.screenState);
		// Returns to the battle directly, without going through help's close tap.
		GameView2.changeState((byte) 7);

		assertTrue("battle music plays", battleMusicPlaying());
		host.tap(760, 420);
		// (760, 420) toggles sound. Both the flag and the actual playback are asserted.
		assertFalse("sound off", GameView2.soundOn || battleMusicPlaying());
		host.tap(760, 420);
		assertTrue("sound on", GameView2.soundOn && battleMusicPlaying());

		// Called directly on the activity, without a lifecycle transition, so its effect is seen
		// at once.
		host.midlet.onPause();
		assertFalse("music stops on pause", battleMusicPlaying());
		assertEquals("pausing the activity pauses the battle", 3, GameView2.screenState);
		host.tap(400, 350);
		assertTrue("back to the main menu", host.waitFor(() -> GameView2.screenState == 2, 2));
	}

	@Test
	public void barracksRecruitsForGoldAndSellsPacksThroughBilling() throws Exception {
		host.enterBattle();
		tapUntil(660, 30, 0);
		host.tap(195, 125);
		// 100 gold is too little for the recruit. With 5000 gold it is paid for: 400 is taken and
		// unitLevelBytes[1] goes from 0 to 1.
		GameView.gold = 100;
		host.tap(600, 255);
		assertEquals("您的金钱不足", message());
		assertEquals(0, GameView.unitLevelBytes[1]);
		GameView.gold = 5000;
		host.tap(600, 255);
		host.waitFor(() -> false, 1);
		assertEquals(1, GameView.unitLevelBytes[1]);
		assertEquals(5000 - 400, GameView.gold);

		// With the default failing answer, the pack tap must neither set boughtPack2 nor change
		// the recruited level.
		host.tap(425, 260);
		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
		assertFalse(GameView2.screens.boughtPack2);
		assertEquals(1, GameView.unitLevelBytes[1]);

		// Leaving for the battle at (630, 420) saves the game. slotSummaries[0][0] = 1 shows that
		// slot 1's Save column was written.
		host.tap(630, 420);
		assertEquals(7, GameView2.screenState);
		GameView2.saveStore.loadRecordStats("1", 0);
		assertEquals("the slot is saved", 1, GameView.slotSummaries[0][0]);
	}

	@Test
	public void equipmentUpgradesAndEquipsItems() throws Exception {
		host.enterBattle();
		tapUntil(660, 30, 0);
		tapUntil(405, 50, 1);
		host.tap(146, 143);
		GameView.gold = 0;
		// The upgrade is refused with 0 gold. With 5000 gold it costs 500, leaving 4500 and level
		// 1. The bonus stays 0 until the item is equipped.
		host.tap(190, 380);
		assertEquals("您的金钱不足", message());
		GameView.gold = 5000;
		host.tap(190, 380);
		assertEquals("升级成功", message());
		assertEquals(1, GameView.unlockLevels[0]);
		assertEquals(4500, GameView.gold);
		assertEquals(0, GameView.getUpgradeBonus(0));

		host.tap(299, 409);
		assertEquals("物品装备成功", message());
		assertEquals(0, GameView.equippedSlots[0]);
		assertTrue("an equipped item works in battle", GameView.getUpgradeBonus(0) > 0);
		// (368, 409) tries to equip an item that is already equipped and must be refused.
		host.tap(368, 409);
		assertEquals("该物品不能重复装备", message());

		// A level of 10 counts as the maximum, so the same upgrade tap gives the max-level box.
		GameView.unlockLevels[0] = 10;
		host.tap(190, 380);
		assertEquals("已升级至最高等级", message());
	}

	@Test
	public void formationsBrowseAndUpgrade() throws Exception {
		host.enterBattle();
		tapUntil(660, 30, 0);
		tapUntil(590, 50, 8);
		// Two taps at (363, 187) step the selection forward, and (639, 187) steps it back,
		// wrapping from 0 to 4. For example, chosen 2 goes back to 1 and forward again to 2.
		host.tap(363, 187);
		host.tap(363, 187);
		int chosen = GameView.selectedStage;
		host.tap(639, 187);
		assertEquals("browse back", chosen == 0 ? 4 : chosen - 1, GameView.selectedStage);
		host.tap(363, 187);
		assertEquals(chosen, GameView.selectedStage);
		int level = GameView.skillLevels[chosen];
		GameView.gold = 100000;
		// The upgrade must raise skillLevels[chosen] by one and take exactly
		// upgradePrices[chosen].
		host.tap(200, 424);
		assertEquals(level + 1, GameView.skillLevels[chosen]);
		assertEquals(100000 - host.view.screens.upgradePrices[chosen], GameView.gold);
	}

	@Test
	public void vipShopGrantsOnlyPaidPurchases() throws Exception {
		host.enterBattle();
		tapUntil(740, 30, 13);
		int gold = GameView.gold;
		// An unpaid answer must leave gold unchanged and boughtStage1 false.
		host.tap(180, 100);
		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(gold, GameView.gold);
		assertFalse(GameView2.screens.boughtStage1);

		// After a paid answer, the 100 gold is granted and slot 1 is saved.
		GameInterface.setBillingAnswer(GameInterface.BILLING_SUCCESS);
		host.tap(180, 100);
		assertEquals("购买 成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(gold + 100, GameView.gold);
		GameView2.saveStore.loadRecordStats("1", 0);
		assertEquals(1, GameView.slotSummaries[0][0]);
	}

	/**
	 * Needs no host. The values are cleared between saveData and loadData, so the asserts can only
	 * see what was read back.
	 */
	@Test
	public void foodFileKeepsSavedGoldAndLevel() {
		GameView.savedGold = 7;
		GameView.savedLevel = 9;
		GameView.saveData();
		GameView.savedGold = 0;
		GameView.savedLevel = 0;
		GameView.loadData();
		assertEquals(7, GameView.savedGold);
		assertEquals(9, GameView.savedLevel);
	}
}
