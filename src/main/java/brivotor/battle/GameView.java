/*
 * Runs the menu screens shown outside battle: a unit shop, item and skill upgrades, a prize wheel,
 * chapter and stage maps, a skill shop, a small menu, save cards and a paid shop. The static
 * screenId chooses what paint draws and how onPointerPressed, onPointerReleased and onKeyPressed
 * react, and setScreen changes it. Progress lives in static fields shared by every instance: gold,
 * the per-screen cursor array selections (read and written through getSelection, setSelection and
 * getSelectedIndex), the level byte arrays, equipped slots, wheel counts and stage progress.
 * resetGame rebuilds these fields. Paid actions set a flag and call the billing library with
 * payCallback, and saveData and loadData keep two ints in a file named "food".
 */
package brivotor.battle;

import cn.cmgame.billing.api.GameInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Drawing uses instance state (heroState, scroll and animation counters), while gold, selections
 * and progress are static, so a second GameView sees the same progress as the first.
 */
public final class GameView
{	
	//Values stored in the "food" file
	public static int savedGold,
		savedLevel;

	/**
	 * Per-unit table indexed by unit id 0 to 8. Columns read here: 3 and 6 give base and per-level
	 * defense, 7 and 8 base and per-level attack, 4 the unlock price divided by 100, 5 the
	 * per-level price, and 9 the price used by getUpgradeCost.
	 */
	static int[][] unitStats;
	/**
	 * Per item or skill table indexed by id 0 to 13. Columns 7 and 8 feed getUpgradeGoldCost, and
	 * each stat column is paired with a growth column in computeLevelStat and getNextStat (for
	 * example 5 grows by 6, 13 by 14).
	 */
	static int[][] levelStats;

	boolean soundMuted;

	/**
	 * Frame count, picked at random between 20 and 50 when the wheel starts, after which the wheel
	 * stops speeding up and begins to slow down. It is cleared to 0 when the slow-down starts.
	 */
	static int waveTarget;
	/**
	 * Shared frame counter for the wheel on screen 4. setScreen also resets it, so a screen change
	 * restarts any count in progress.
	 */
	static int frameCounter;

	//Current screen that is being displayed
	static int screenId;

	/**
	 * Index of the last skill chosen on screen 8. setScreen(8) copies it back into that screen's
	 * cursor, and getUpgradeCost gives an extra discount when it is 2.
	 */
	static int selectedStage;

	//Current player gold
	static int gold = 999;
	
	//Selected index of each screen
	static int[] selections = new int[20];

	/**
	 * Pressed-button state per screen, used only for highlighting: entry 1 for screen 0, entry 2
	 * for screen 1, entry 6 for the save cards and entry 12 for screen 8. Presses set a value and
	 * onPointerReleased puts -1 back.
	 */
	static int[] tabSelection = new int[20];
	/**
	 * Set by setScreen whenever the screen changes. This class only writes it, so whatever reads
	 * it lies outside this class.
	 */
	public static boolean needsRefresh = false;
	
	/**
	 * Level of each item (ids 0 to 7) and skill (ids 8 to 13). 0 means not opened, and
	 * tryUpgradeSkill stops at 10. Entry 8 starts at 1, and equippedSlots starts with 8 in slot 2,
	 * so that skill begins both opened and equipped.
	 */
	static byte[] unlockLevels = new byte[14];
	static
	{
		unlockLevels[8] = 1;
	}

	/**
	 * Five equip slots holding item or skill ids, with -1 for empty. The pointer handlers put
	 * items (ids below 8) into slots 0 and 1 and skills into slots 2 to 4.
	 */
	static byte[] equippedSlots = {-1, -1, 8, -1, -1};
	
	static int[][] rectTable = new int[5][15];
	
	static int[] counters = new int[5];
	
	/**
	 * Short effect animations, each an int[] with x at 0, y at 1, type at 2 and frame at 8. paint
	 * draws type 0 and removes it after four frames. Leaving screen 8 with key -7 clears the
	 * vector.
	 */
	static Vector effects = new Vector();
	
	/**
	 * Per save-slot summary, with slot columns 0 to 2 matching card values 3 to 5. The save screen
	 * treats a value in row 0 above zero as a slot that holds progress, and handleKeyAction clears
	 * rows 0 and 1 when a slot is restarted.
	 */
	static int[][] slotSummaries = new int[3][3];
	
	/**
	 * Level of each of the nine units, where 0 means not bought. Screen 0 stops at 20. Unit 0
	 * starts at level 1.
	 */
	static byte[] unitLevelBytes = new byte[9];
	
	static
	{
		unitLevelBytes[0] = 1;
	}
	
	/**
	 * Level of each of the five skills on screen 8, capped at 5 by the buy path. The value indexes
	 * levelCurves columns and the six rows of levelRegions, so it must stay between 0 and 5.
	 */
	static byte[] skillLevels = new byte[5];
	
	static
	{
		skillLevels[0] = 1;
	}
	
	/**
	 * Count won on each of the 19 wheel cells. Cells holding -1 are never increased by the wheel
	 * and are skipped by applyBonuses. Cell 13 is also read by getUpgradeCost as a 2% discount per
	 * point.
	 */
	static int[] bonusSlots;
	
	static
	{
		int[] defaultBonusSlots = new int[19];
		defaultBonusSlots[1] = -1;
		defaultBonusSlots[3] = -1;
		defaultBonusSlots[5] = -1;
		defaultBonusSlots[6] = -1;
		defaultBonusSlots[8] = -1;
		defaultBonusSlots[9] = -1;
		defaultBonusSlots[10] = -1;
		defaultBonusSlots[12] = -1;
		defaultBonusSlots[14] = -1;
		GameView.bonusSlots = defaultBonusSlots;
	}
	
	/**
	 * Row 0 holds one flag for each of five chapters, where 1 means open. Rows 1 to 5 hold the 24
	 * stages of each chapter: 0 is locked, 1 open, and 2 to 4 add one to three stars on the stage
	 * grid. Only the first chapter and its first stage start open.
	 */
	static byte[][] stageProgress = new byte[6][];
	
	static
	{
		stageProgress[0] = new byte[5];
		stageProgress[0][0] = 1;
		stageProgress[1] = new byte[24];
		stageProgress[1][0] = 1;
		stageProgress[2] = new byte[24];
		stageProgress[3] = new byte[24];
		stageProgress[4] = new byte[24];
		stageProgress[5] = new byte[24];
	}
	
	/**
	 * Chapter chosen from the save cards (1 to 3), passed to saveStore.updateRecord when a shop
	 * screen is left through its menu button.
	 */
	static int chapter = 1;
	
	/**
	 * Cell of the paid shop (1 to 12) that is drawn highlighted while pressed, with 0 for none.
	 * Any release on screen 13 sets it back to 0.
	 */
	public static int purchaseIndex = 0;
	
	///////////////		CLASS FIELDS
	int animFrame;
	/**
	 * Direction of the save-card slide: false slides the cards in, and true slides them out, after
	 * which drawStorage leaves the screen through onKeyPressed(-7).
	 */
	boolean scrollingBack;
	String chapterKey;
	boolean locked;
	boolean notified;
	/**
	 * Moves in steps of 40 between 0 and 440 while the cards slide.
	 */
	int scrollOffset = 0; //Save screen scroll position 
	/**
	 * Counts 0 to 4 to alternate the two rows of the blinking hint image on screens 0, 1 and 8.
	 */
	int blinkCounter = 0;
	/**
	 * Base position added to the sprite offsets for the wheel, the small menu, the restart dialog
	 * and the default screen. The small menu's hit regions read it too.
	 */
	int offsetX = 110,
			offsetY = 50;
	/**
	 * Frame of the 12-frame animation drawn by drawAnimatedIcon, running 0 to 11 and then back to
	 * 0.
	 */
	int spriteIndex = 0;
	public boolean dirty = false;
	int pendingX = 0;
	int pendingY = 0;

	/**
	 * Gold price of the next level for each of the five skills on screen 8, indexed by skill.
	 */
	final int[] upgradePrices = {20000, 30000, 40000, 50000, 60000};
	/**
	 * One row per skill and one column per skill level 0 to 5. Screen 8 shows the current and next
	 * entries, and getLevelCurveValue reads the current one.
	 */
	final int[][] levelCurves = new int[][] { 
			{0, 3, 6, 9, 12, 20},
			{0, 5, 10, 15, 20, 30}, 
			{0, 5, 8, 12, 15, 20}, 
			{0, 3, 6, 9, 12, 20}, 
			{0, 6, 8, 10, 12, 20} };

	/**
	 * Wheel state on screen 4: 0 idle, 1 speeding up, 2 slowing down, 3 stopped and waiting for a
	 * key.
	 */
	int subState = 0;
	
	//Flags set before starting a billing request
	public boolean boughtPack1 = false;
	public boolean boughtPack2 = false;
	public boolean boughtPack3 = false;
	public boolean boughtPack4 = false;
	public boolean boughtPack5 = false;
	public boolean boughtPack6 = false;
	public boolean boughtPack7 = false;
	public boolean boughtPack8 = false;
	public boolean boughtPack9 = false;
	boolean boughtStage1 = false;
	boolean boughtStage2 = false;
	boolean boughtStage3 = false;
	boolean boughtStage4 = false;
	boolean boughtStage5 = false;
	boolean boughtStage6 = false;
	boolean boughtStage7 = false;
	boolean boughtStage8 = false;
	boolean boughtStage9 = false;
	boolean boughtStage10 = false;
	boolean boughtStage11 = false;
	boolean boughtStage12 = false;
	
	//Items
	public boolean boughtItem0 = false;
	public boolean boughtItem1 = false;
	public boolean boughtItem2 = false;
	public boolean boughtItem3 = false;
	public boolean boughtItem4 = false;
	public boolean boughtItem5 = false;
	public boolean boughtItem6 = false;
	public boolean boughtItem7 = false;
	public boolean boughtItem8 = false;
	public boolean boughtItem9 = false;
	public boolean boughtItem10 = false;
	public boolean boughtItem11 = false;
	public boolean boughtItem12 = false;
	public boolean boughtItem13 = false;
	
	//Skills
	boolean boughtSkill0 = false;
	boolean boughtSkill1 = false;
	boolean boughtSkill2 = false;
	boolean boughtSkill3 = false;
	boolean boughtSkill4 = false;
	
	/**
	 * One callback built for this view and passed to every doBilling call in this class.
	 */
	final GameInterface.IPayCallback payCallback = new PayCallback(this);
	BattleScene game; 
	BattleUnit heroState; //Used to paint unit sprites
	/**
	 * Becomes true once the save cards have slid fully in. Presses and releases on screen 11 are
	 * ignored until then.
	 */
	boolean scrollDone;

	//Constructor
	public GameView(BattleScene game)
	{
		// Builds the sprite used to draw the hero on the shop, skill and save screens, starting
		// with type 0, action 59 and 100 hp. paint sets the action again before each draw.
		this.game = game;
		heroState = new BattleUnit(this.game);	
		
		//Default hero sprite and hp
		heroState.setType((byte) 0);
		heroState.setNextAction((byte) 59);
		heroState.hp = 100;
		
		// selections is static, so each new view clears the save-slot selection. A value of -1
		// also hides the start button drawn in drawScreenFrame case 11.
		selections[6] = -1;
		scrollDone = false;
	}

	//Function to get gold 
	static final int getGold()
	{
		return gold;
	}

	/**
	 * Attack grows in a straight line with level: base column 7 plus column 8 per level. For
	 * example, base 100 and growth 50 at level 4 give 300.
	 */
	static int getAttack(int unitId, int level)
	{
		return unitStats[unitId][7] + unitStats[unitId][8] * level;
	}
	
	/**
	 * A negative amount spends gold. There is no lower bound here, so each caller checks gold
	 * against the price before spending.
	 */
	static final void addGold(int gold)
	{
		GameView.gold += gold;
	}

	/**
	 * The y argument picks a 55-pixel column of the strip, not a screen position; the icon is
	 * drawn at screen y 435. State 0 uses the source row at 0 and state 1 the row at 61, and any
	 * other state draws nothing.
	 */
	public static void drawTabIcon(final int x, final int y, final int state)
	{
		switch(state)
		{
		case 0:
			ImageDraw.queueImageClip(142, x, 435, y * 55, 0, 55, 61, 2,
					(byte) 0, 200);
			break;
		case 1:
			ImageDraw.queueImageClip(142, x, 435, y * 55, 61, 55, 61, 2,
					(byte) 0, 200);
			break;
		}
	}	
	
	/**
	 * Unit-sized 49-pixel cell of an item id. State 0 (opened) and state 1 (not opened) read the
	 * same cell from two different images. The level badge is drawn larger for the item that is
	 * currently selected.
	 */
	private static void drawUnitSlot(final int x, final int y,
			final int id, final int state, final boolean hasAnimation,
			final boolean drawLevel)
	{
		switch(state)
		{
			case 0:
				ImageDraw.queueImageClip(67, x, y, id * 49, 0, 49, 49, 2,
						(byte) 0, 2000);
				break;

			case 1:
				ImageDraw.queueImageClip(65, x, y, id * 49, 0, 49, 49, 2,
						(byte) 0, 2000);
				break;
		}

		if (hasAnimation)
		{
			ImageDraw.queueImageClip(86, x + 3, y + 3, 0, 69, 71, 71, 2,
					(byte) 0, 2001);
		}

		if (drawLevel)
		{
			if (id == getSelection(1))
			{
				ImageDraw.queueImageClip(86, x + 2, y + 49, 0, 140, 73, 26, 2,
						(byte) 0, 2001);
				ImageDraw.drawScore(94, 94,
						unlockLevels[id], 10, x - 2, y + 48, 14, 18, 2002,
						2);
			}
			else
			{
				ImageDraw.drawScore(92, 92,
						unlockLevels[id], 10, x - 3, y + 49, 12, 16, 2001,
						2);
			}
		}

	}

	/**
	 * Defense is base column 3 plus column 6 per level, the same straight line as getAttack.
	 */
	static int getDefense(int unitId, int level)
	{
		return unitStats[unitId][3] + unitStats[unitId][6] * level;
	}

	/**
	 * Switches the outer state to 23 before setting the screen.
	 */
	public static void setScreen(final int screen)
	{
		GameView2.changeState((byte) 23);
		screenId = screen;
		// Going to screen 8 puts the last chosen skill back under the cursor.
		if (screen == 8)
			setSelection(screenId, selectedStage);
		needsRefresh = true;
		// Resetting here means the wheel and any other frame count start from zero on the new
		// screen.
		frameCounter = 0; 
	}
	
	/**
	 * Queues the frame, tabs and buttons shared by a screen. The state is the screen id: 0 unit
	 * shop, 1 upgrades, 8 skills, 11 save cards. Other states only clear the screen.
	 */
	private void drawScreenFrame(final int offsetX, final int offsetY, final int state)
	{

		// Clearing first keeps the last screen's queued images from showing under this one.
		GameView2.clearScreen();
		switch (state)
		{
			case 0:
				drawShopFrame(offsetX, offsetY, state);
				ImageDraw.queueImage(89, offsetX, offsetY + 40, 2, 500);
				
				// Value 1 is set while the button in region 12 of screen 0 is pressed and swaps in
				// the pressed picture; onPointerReleased resets it.
				if(tabSelection[1] == 1)
					ImageDraw.queueImageClip(48, offsetX + 245, offsetY + 170,
						0, 88, 73, 39, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(47, offsetX + 250, offsetY + 170, 
						0, 88, 73, 39, 4, (byte) 0, 501);
				
				if(tabSelection[1] == 2)
					ImageDraw.queueImageClip(52, offsetX + 200, offsetY, 0, 45, 90, 45, 4,
							(byte) 0, 501);
				else
					ImageDraw.queueImageClip(52, offsetX + 200, offsetY, 0, 0, 90, 42, 4,
							(byte) 0, 501);
				
				//Blink the hint only if below level 20
				if(unitLevelBytes[selections[1]] != 20)
				{
					// The counter steps 1, 2, 3, 4, 0 and repeats, so the first image row shows
					// for three paints out of five (values 1, 2, 0) and the second row for two (3,
					// 4).
					blinkCounter++;
					if(blinkCounter > 4)
						blinkCounter = 0;
					if(blinkCounter <= 2)
					{
						ImageDraw.queueImageClip(149, offsetX + 25, offsetY + 5,
								0, 0, 120, 41, 4, (byte) 0, 501);
					}
					else if(blinkCounter > 2 && blinkCounter <= 4)
					{
						ImageDraw.queueImageClip(149, offsetX + 25, offsetY + 5,
								0, 41, 120, 41, 4, (byte) 0, 501);
					}
				}
				break;
			case 1:
				drawShopFrame(offsetX, offsetY, state);
				ImageDraw.queueImage(68, offsetX, offsetY + 40, 2, 500);
				if(tabSelection[2] == 1)
					ImageDraw.queueImageClip(48, offsetX + 250, offsetY + 170,
						0, 88, 73, 39, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(47, offsetX + 250, offsetY + 170,
						0, 88, 73, 39, 4, (byte) 0, 501);
				
				if(tabSelection[2] == 2)
					ImageDraw.queueImageClip(52, offsetX - 210, offsetY + 120,
						0, 45, 90, 45, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(52, offsetX - 210, offsetY + 120,
						0, 0, 90, 42, 4, (byte) 0, 501);
				
				// Items and skills blink the hint only while their level is below 10, the cap used
				// by tryUpgradeSkill.
				if(unlockLevels[getSelection(1)] < 10)
				{
					blinkCounter++;
					if(blinkCounter > 4)
						blinkCounter = 0;
					if(blinkCounter <= 2)
					{
						ImageDraw.queueImageClip(149, offsetX + 180, 325,
								0, 0, 120, 41, 0, (byte) 0, 501);
					}
					else if(blinkCounter > 2 && blinkCounter <= 4)
					{
						ImageDraw.queueImageClip(149, offsetX + 180, 325,
								0, 41, 120, 41, 0, (byte) 0, 501);
					}
				}
				break;
				
			case 8:
				drawShopFrame(offsetX, offsetY, state);
				ImageDraw.queueImage(69, offsetX, offsetY + 40, 2, 500);
				if(tabSelection[12] == 1)
					ImageDraw.queueImageClip(48, offsetX + 250, offsetY + 170,
							0, 88, 73, 39, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(47, offsetX + 250, offsetY + 170,
							0, 88, 73, 39, 4, (byte) 0, 501);
				
				if(tabSelection[12] == 2)
					ImageDraw.queueImageClip(52, offsetX - 200, offsetY + 165,
						0, 45, 90, 45, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(52, offsetX - 200, offsetY + 165,
						0, 0, 90, 42, 4, (byte) 0, 501);
				
				if(tabSelection[12] == 3)
					ImageDraw.queueImageClip(13, offsetX - 90, offsetY - 80,
						55, 0, 54, 56, 4, (byte) 1, 501);
				else
					ImageDraw.queueImageClip(13, offsetX - 90, offsetY - 80,
						0, 0, 54, 56, 4, (byte) 1, 501);
				
				if(tabSelection[12] == 4)
					ImageDraw.queueImageClip(13, offsetX + 240, offsetY - 80,
						55, 0, 54, 56, 4, (byte) 0, 501);
				else
					ImageDraw.queueImageClip(13, offsetX + 240, offsetY - 80,
						0, 0, 54, 56, 4, (byte) 0, 501);
				
				// Skills blink the hint only below level 5, the cap on screen 8.
				if(skillLevels[getSelectedIndex()] < 5)
				{
					blinkCounter++;
					if(blinkCounter > 4)
						blinkCounter = 0;
					if(blinkCounter <= 2)
					{
						ImageDraw.queueImageClip(149, offsetX - 255, 350,
								0, 0, 120, 41, 0, (byte) 0, 501);
					}
					else if(blinkCounter > 2 && blinkCounter <= 4)
					{
						ImageDraw.queueImageClip(149, offsetX - 255, 350,
								0, 41, 120, 41, 0, (byte) 0, 501);
					}
				}
				break;
				
			case 11:
			{
				// Source rectangles {x, y, w, h}: rows 0 and 1 for the start button and row 2 for
				// the back button.
				final int[][] rc = new int[][] { { 0, 1, 144, 42 },
						{ 0, 43, 144, 45 }, { 0, 88, 73, 39 } };

				ImageDraw.advanceQueue();
				ImageDraw.queueImage(63, offsetX, offsetY, 2, 30);
				// On the save screen tabSelection[6] holds the pressed region: 2 is the back
				// button and 0 the start button. The start button is drawn only once a save slot
				// is chosen (selections[6] >= 0).
				if(tabSelection[6] == 2)
				{
					ImageDraw.queueImageRegion(48, offsetX + 200, offsetY + 160, rc[2], 4, 31);
				}
				else
				{
					ImageDraw.queueImageRegion(47, offsetX + 200, offsetY + 160, rc[2], 4, 31);
				}

				if(tabSelection[6] == 0)
				{
					if(selections[6] >= 0)
						ImageDraw.queueImageRegion(48, offsetX, offsetY + 160, rc[0], 4, 31);
				}
				else
				{
					if(selections[6] >= 0)
						ImageDraw.queueImageRegion(47, offsetX, offsetY + 160, rc[0], 4, 31);
				}
				break;
			}
		}
	}

	/**
	 * Skill-sized cell for ids 8 to 13: subtracting 8 gives a column of 0 to 5 in a 56-pixel strip
	 * that starts at source y 49.
	 */
	private static void drawMonsterSlot(final int x, final int y,
			final int id, final int state, final boolean hasAnimation,
			final boolean drawLevel)
	{
		
		int off = 8;
		switch(state)
		{
			case 0:
				ImageDraw.queueImageClip(67, x, y, (id-off) * 56, 49, 56, 57, 2,
						(byte) 0, 2000);
				break;

			case 1:
				ImageDraw.queueImageClip(65, x, y, (id-off) * 56, 49, 56, 57, 2,
						(byte) 0, 2000);
				break;
		}

		if (hasAnimation)
		{
			ImageDraw.queueImageClip(86, x, y, 2, 0, 68, 69, 2,
					(byte) 0, 2001);
		}

		if (drawLevel)
		{
			if (id == getSelection(1))
			{
				ImageDraw.queueImageClip(86, x + 2, y + 47, 0, 140, 73, 26, 2,
						(byte) 0, 2001);
				ImageDraw.drawScore(94, 94,
						unlockLevels[id], 10, x - 8, y + 46, 14, 18, 2002,
						2);
			}
			else
			{
				ImageDraw.drawScore(92, 92,
						unlockLevels[id], 10, x - 6, y + 47, 12, 16, 2001,
						2);
			}
		}

	}

	/**
	 * Screens 0, 1, 2, 6, 8, 9, 10, 11 and 12 are mapped to their selections entry here, and any
	 * other screen gives -1. setSelection and getSelectedIndex use the same entries for these
	 * screens, so change all three together.
	 */
	static int getSelection(int offs)
	{
		int i;
		switch (offs)
		{
			case 2:
				i = selections[5];
				break;

			case 1:
				i = selections[3];
				break;

			case 0:
				i = selections[1];
				break;

			case 6:
				i = selections[14];
				break;
				
			case 8:
				i = selections[12];
				break;

			case 9:
				i = selections[15];
				break;
				
			case 10:
				i = selections[0];
				break;

			case 11:
				i = selections[6];
				break;

			case 12:
				i = selections[16];
				break;
				
			default:
				i = -1;
				break;
		}

		return i;
	}
	
	/**
	 * Draws the header and three tabs 200 pixels apart, then the active tab on top: screen 0 on
	 * the left, screen 1 in the middle, screen 8 on the right.
	 */
	private static void drawShopFrame(final int offsetX, final int offsetY,
			final int state)
	{
		final int[][] rc = new int[][]
		{
				{0, 0, 96, 50},
				{0, 50, 97, 49},
				{0, 99, 97, 49}
		};
		
		ImageDraw.queueImage(73, offsetX, offsetY - 188, 2, 501);
		
		for(int i = 0; i < 3; i++)
		{
			ImageDraw.queueImageRegion(51, offsetX - 200 + (i * 200), offsetY - 188, rc[i], 2, 502);
		}
		switch(state)
		{
			case 0:
				ImageDraw.queueImageClip(50, offsetX - 200, offsetY - 188, 0, 0, 92, 58, 2,
						(byte) 0, 503);
				break;
				
			case 8:
				ImageDraw.queueImageClip(50, offsetX + 200, offsetY - 188, 0, 0+116, 100, 55, 2,
						(byte) 0, 503);
				break;
				
			case 1:
				ImageDraw.queueImageClip(50, offsetX, offsetY - 188, 0, 0+59, 106, 56, 2,
						(byte) 0, 503);
				break;
		}
	}
	
	/**
	 * Returns the stat column plus its growth column times the level, where -1 counts as 0. For
	 * example, base 20 with growth 5 at level 2 gives 30. Stat 24 instead falls by one per level
	 * (10 at level 3 gives 7), stat 16 rises by one per level, and stats not listed get no growth.
	 */
	private static int computeLevelStat(int index, int stat, int upLvl)
	{
		if(upLvl == -1)
			upLvl = 0;
		int value = levelStats[index][stat];
		switch(stat)
		{
			case 13:
				value += levelStats[index][14] * upLvl;
				break;
				
			case 9:
				value += levelStats[index][10] * upLvl;
				break;

			case 5:
				value += levelStats[index][6] * upLvl;
				break;
				
			case 3:
				value += levelStats[index][4] * upLvl;
				break;
				
			case 2:
				value += levelStats[index][22] * upLvl;
				break;
				
			case 17:
				value += levelStats[index][18] * upLvl;
				break;
				
			case 21:
				value += levelStats[index][23] * upLvl;
				break;
				
			case 24:
				value -= upLvl;
				break;
				
			case 25:
				value += levelStats[index][26] * upLvl;
				break;
				
			case 19:
				value += levelStats[index][20] * upLvl;
				break;
				
			case 15:
				value += levelStats[index][16] * upLvl;
				break;
				
			case 16:
				value += upLvl;
				break;
		}
		return value;
	}
	
	//Bonus of an unlocked and equipped item or skill
	static int getUpgradeBonus(final int index)
	{
		// Items that are not opened add nothing.
		if(unlockLevels[index] == 0)
			return 0;
		
		int value = 0;
		int p_index =- 1;
			
		// The bonus counts only if the id sits in one of the five equipped slots; otherwise the
		// loop leaves the flag at -1 and 0 is returned.
		for(int i = 0; i < GameView.equippedSlots.length; i++)
		{
			if(index == GameView.equippedSlots[i])
			{
				p_index = index;
				break;
			}
		}
		
		if(p_index != -1)
		{
			// The level is taken down by one so that level 1 gives the base value. For example,
			// item 2 at level 3 gives column 13 plus column 14 times 2. Ids 8, 9, 10 and 12 all
			// read stat column 5.
			int lvl = unlockLevels[index];
			switch(index)
			{
				case 0:
					lvl = lvl - 1;
					value = computeLevelStat(index, 15, lvl);
					break;
					
				case 1:
					lvl = lvl - 1;
					value = computeLevelStat(index, 21, lvl);
					break;
					
				case 2:
					lvl = lvl - 1;
					value = computeLevelStat(index, 13, lvl);
					break;	
					
				case 3:
					lvl = lvl - 1;
					value = computeLevelStat(index, 19, lvl);
					break;	
					
				case 4:
					lvl = lvl - 1;
					value = computeLevelStat(index, 17, lvl);
					break;	
					
				case 5:
					lvl = lvl - 1;
					value = computeLevelStat(index, 9, lvl);
					break;	
					
				case 6:
					lvl = lvl - 1;
					value = computeLevelStat(index, 24, lvl);
					break;	

				case 7:
					lvl = lvl - 1;
					value = computeLevelStat(index, 2, lvl);
					break;	

				case 8:
					lvl = lvl - 1;
					value = computeLevelStat(index, 5, lvl);
					break;		

				case 9:
					lvl = lvl - 1;
					value = computeLevelStat(index, 5, lvl);
					break;	

				case 10:
					lvl = lvl - 1;
					value = computeLevelStat(index, 5, lvl);
					break;		
					
				case 11:
					lvl = lvl - 1;
					value = computeLevelStat(index, 25, lvl);
					break;	
					
				case 12:
					lvl = lvl - 1;
					value = computeLevelStat(index, 5, lvl);
					break;	
					
				case 13:
					lvl = lvl - 1;
					value = computeLevelStat(index, 16, lvl);
					break;		
			}
		}
		return value;
	}
	
	/**
	 * Adds wheel winnings to the player. Scaled cells multiply their count, so cell 0 with a count
	 * of 2 adds 20 max hp. The other cells listed add a fixed amount of gold or experience once
	 * for each call. Cells 13 and 18 have no effect here.
	 */
	static void applyBonuses()
	{
		for(int i = 0; i < bonusSlots.length; i++)
		{
			// -1 marks a cell with no winnings to apply.
			if(bonusSlots[i] == -1)
				continue;
			switch(i)
			{
				case 0:
					BattleScene.player.maxHp += bonusSlots[i] * 10;
					break;
					
				case 1:
					addGold(500);
					break;
					
				case 2:
					BattleScene.player.maxMp += bonusSlots[i] * 10;
					break;
					
				case 3:
					BattleUnit.addExperience(BattleScene.player, 50);
					break;
					
				case 4:
					BattleScene.player.gold += bonusSlots[i] * 5;
					break;
					
				case 5:
					BattleUnit.addExperience(BattleScene.player, 100);
					break;
					
				case 6:
					addGold(1000);
					break;
					
				case 7:
					BattleScene.player.maxMp += bonusSlots[i] * 15;
					break;
					
				case 8:
					addGold(1500);
					break;
					
				case 9:
					BattleUnit.addExperience(BattleScene.player, 150);
					break;
					
				case 10:
					addGold(2000);
					break;
					
				case 11:
					BattleScene.player.maxHp += bonusSlots[i] * 20;
					break;
					
				case 12:
					BattleUnit.addExperience(BattleScene.player, 200);
					break;
					
				case 14:
					addGold(2500);
					break;
					
				case 15:
					BattleScene.player.maxHp += bonusSlots[i] * 30;
					break;
					
				case 16:
					BattleScene.player.gold += bonusSlots[i] * 10;
					break;
					
				case 17:
					BattleScene.player.maxMp += bonusSlots[i] * 20;
					break;
			}
		}
	}
	
	/**
	 * Mirror of getSelection that also handles screen 4, the wheel position in selections[13].
	 * Screen ids not listed are ignored without an error.
	 */
	private static void setSelection(int p, int new_id)
	{
		switch (p)
		{
			case 2:
				selections[5] = new_id;
				break;

			case 1:
				selections[3] = new_id;
				break;

			case 0:
				selections[1] = new_id;
				break;
				
			case 4:
				selections[13] = new_id;
				break;

			case 6:
				selections[14] = new_id;
				break;
				
			case 8:
				selections[12] = new_id;
				break;
				
			case 9:
				selections[15] = new_id;
				break;
				
			case 10:
				selections[0] = new_id;
				break;

			case 11:
				selections[6] = new_id;
				break;

			case 12:
				selections[16] = new_id;
				break;
		}
	}
	
	//Draws the hero sprite at the given position
	private void showHero(int x, int y, int id)
	{
		
		// Resets the shared sprite's hp and position on every call, so the hero shown is never
		// affected by earlier draws. update runs before draw so the animation advances one step
		// per paint.
		heroState.hp = 100;
		heroState.posX = x;
		heroState.posY = y;

		heroState.setType((byte) id);
		
		heroState.update();
		heroState.draw();
	}

	/**
	 * Upgrade screen for items and skills: the icon grid, empty equip slots, a description with
	 * current and next values, the equipped icons and the gold count.
	 */
	private void drawUpgradeScreen(int x, int y)
	{
		int i;
		drawScreenFrame(x, y, 1);

		// Ids 0 to 7 sit in a row with 72-pixel spacing. Ids 8 to 13 form a second row with
		// 97-pixel spacing; i % 8 gives their column, so id 10 lands at column 2, x - 255 + 194 +
		// 9.
		for (i = 0; i < 14; i++)
		{
			if (i < 8)
				drawUnitSlot(x - 255 + i % 8 * 72, y + i / 8 * 55 - 97, i,
						(unlockLevels[i] != 0 ? 0 : 1),
						getSelection(1) == i, true);
			else
				drawMonsterSlot(x - 255 + i % 8 * 97 + 9, y + i / 8 * 55 - 97
						+ 43, i, (unlockLevels[i] != 0 ? 0 : 1),
						getSelection(1) == i, true);
		}

		// Two animated slot markers for an item and three for a skill, matching equip slots 0 and
		// 1 and slots 2 to 4.
		if (getSelection(1) < 8)
		{
			for (i = 0; i < 2; i++)
				drawAnimatedIcon(x - 99 + i * 68,
						y + 169);

		}
		else
		{
			for (i = 0; i < 3; i++)
				drawAnimatedIcon(x + 40 + i * 72, 
						y + 169);

		}

		String[] s = null;
		int slot = getSelection(1);
		// From here on i holds the level of the selected id (0 to 10), which picks the text
		// variant below.
		i = unlockLevels[slot];
		int cost = getUpgradeGoldCost();
		switch (slot)
		{
			default:
				break;
		
			case 0:
				// back is the value at the current level and next the value after one more level.
				// At level 0, i - 1 is -1, which getNextStat treats as 0, so the locked text shows
				// the level 1 value.
				int back = getNextStat(15, i -1 );
				int next = getNextStat(15, i);
				s = new String[] {
						"点击升级按钮开通，开启后每2秒额外增加" + back + "点幻化精神" + ",升级所需金钱" + cost,
						"已升至最高级，每2秒额外增加" + back + "点幻化精神",
						"每2秒额外增加" + back + "点幻化精神, 下一级每2秒额外增加" + next + "点幻化精神, 升级所需金钱"
								+ cost };
				break;
				
			case 1: 
				back = getNextStat(21, i -1 );
				next = getNextStat(21, i);
				s = new String[] {
						"点击升级按钮开通，开启后增加角色" + back + "点幻化精神上限"
								+ ",升级所需金钱" + cost,
						"已升至最高级，增加角色" + back + "点幻化精神上限",
						"增加角色" + back + "点幻化精神上限, 下一级增加角色" + next
								+ "点幻化精神上限, 升级所需金钱" + cost };
				break;
								
			case 2:
				back = getNextStat(13, i -1 );
				next = getNextStat(13, i);
				s = new String[] {
						"点击升级按钮开通，开启后角色获得金钱额外增加" + back +"%,升级所需金钱" + cost,
						"已升至最高级，角色获得金钱额外增加" + back + "%,",
						"角色获得金钱额外增加" + back + "%,下一级角色获得金钱额外增加" + next + "%,升级所需金钱" + cost };
				break;
				
			case 3:
				back = getNextStat(19, i -1 );
				next = getNextStat(19, i);
				s = new String[] {
						"点击升级按钮开通，开启后每2秒额外增加" + back + "点法力值"
								+ ",升级所需金钱" + cost,
						"已升至最高级，每2秒额外增加" + back + "点法力值",
						"每2秒额外增加" + back + "点法力值, 下一级每2秒额外增加" + next + "点法力值, 升级所需金钱"
								+ cost };
				break;
				
			case 4:
				back = getNextStat(17, i -1 );
				next = getNextStat(17, i);
				s = new String[] {
						"点击升级按钮开通，开启后角色获得的经验值额外增加" + back +"%,升级所需金钱" + cost,
						"已升至最高级，角色获得的经验值额外增加" + back + "%",
						"角色获得的经验值额外增加" + back + "%,下一级角色获得的经验值额外增加" + next + "%,升级所需金钱" + cost };
				break;

			case 5:
				back = getNextStat(9, i -1 );
				next = getNextStat(9, i);
				s = new String[] {
						"点击升级按钮开通，开启后增加角色" + back + "%体力值"
								+ ",升级所需金钱" + cost,
						"已升至最高级，增加角色" + back + "%体力值",
						"增加角色" + back + "%体力值, 下一级增加角色" + next
								+ "%体力值, 升级所需金钱" + cost };
				break;
				
			case 6:
				back = getNextStat(24, i -1 );
				next = getNextStat(24, i);
				s = new String[] {
						"点击升级按钮开通，开启后角色每" + back + "秒回复2点体力值"
								+ ",升级所需金钱" + cost,
						"已升至最高级，角色每" + back + "秒回复2点体力值",
						"角色每" + back + "秒回复2点体力值, 下一级角色每" + next + "秒回复2点体力值, 升级所需金钱"
								+ cost };
				break;
				
			case 7:
				back = getNextStat(2, i -1 );
				next = getNextStat(2, i);
				s = new String[] {
						"点击升级按钮开通，开启后增加角色" + back + "点法力值上限"
								+ ",升级所需金钱" + cost,
						"已升至最高级，增加角色" + back + "点法力值上限",
						"增加角色" + back + "点法力值上限, 下一级增加角色" + next
								+ "点法力值上限, 升级所需金钱" + cost };
				break;
			case 8:
				back = getNextStat(5, i -1 );
				next = getNextStat(5, i);
				s = new String[] {
						"点击升级按钮开通，开启后用火焰燃烧敌人"
								+ ",本级攻击" + back + ",升级所需金钱"
								+ cost,
						"已升至最高级，用火焰燃烧敌人,本级攻击" + back,
						"用火焰燃烧敌人,本级攻击" + back
								+ ", 下一级攻击" + next
								+ ", 升级所需金钱" + cost };
				break;
			case 9:
				back = getNextStat(5, i -1 );
				next = getNextStat(5, i);
				s = new String[] {
						"点击升级按钮开通，冰冻敌方一定时间,"
								+ "开启后本级攻击" + back + "," + getNextStat(3, i) 
								+ "%几率冰冻敌人，升级所需金钱" + cost,
						"已升至最高级，冰冻敌方一定时间," + "本级攻击" + back + "," 
								+ getNextStat(3, i) + "%几率冰冻敌人",
						"冰冻敌方一定时间," + "本级攻击" + back + "," + getNextStat(3, i) 
								+ "%几率冰冻敌人"
								+ ",下一级攻击" + next + "," + getNextStat(3, i + 1) 
								+ "%几率冰冻敌人, 升级所需金钱" + cost };
				break;
								
			case 10:
				back = getNextStat(5, i -1 );
				next = getNextStat(5, i);
				s = new String[] {
						"点击升级按钮开通，以雷电重创对手,"
								+ "开启后本级攻击" + back + ",升级所需金钱"
								+ cost,
						"已升至最高级，以雷电重创对手,本级攻击" + back,
						"以雷电重创对手,本级攻击" + back
								+ ", 下一级攻击" + next
								+ ", 升级所需金钱" + cost };
				break;	
				
			case 11:
				back = getNextStat(25, i -1 );
				next = getNextStat(25, i);
				s = new String[] {
						"点击升级按钮开通，开启后治疗我方区域内的士兵"
								+ back + "点生命,升级所需金钱"
								+ cost,
						"已升至最高级，治疗我方区域内的士兵"
								+ back + "点生命",
						"治疗我方区域内的士兵,本级治疗" + back
								+ "点生命, 下一级治疗" + next
								+ "点生命, 升级所需金钱" + cost };
				break;			
				
			case 12:
				back = getNextStat(5, i -1 );
				next = getNextStat(5, i);
				s = new String[] {
						"点击升级按钮开通，强大的区域杀伤魔法,"
								+ "开启后本级攻击" + back + ",升级所需金钱"
								+ cost,
						"已升至最高级，强大的区域杀伤魔法,本级攻击" + back,
						"强大的区域杀伤魔法,本级攻击" + back
								+ ", 下一级攻击" + next
								+ ", 升级所需金钱" + cost };
				break;					
						
			case 13:
				back = getNextStat(16, i -1 );
				next = getNextStat(16, i);
				s = new String[] {
						"点击升级按钮开通，将法力转换成幻化精神" + ",开启后本级消耗" + back + "点法力值"
								+ "回复" + back * 2 + "点兵粮，升级所需金钱" + cost,
						"已升至最高级，将法力转换成幻化精神" + ",本级消耗" + back + "点法力值"
								+ "回复" + back * 2 + "点兵粮",
						"将法力转换成幻化精神" + ",本级消耗" + back + "点法力值"
								+ "回复" + back * 2 + "点兵粮"
								+ ",下一级消耗" + next + "点法力值"
								+ "回复" + next * 2 + "点兵粮, 升级所需金钱" + cost };
				break;		
		}
		//0 = locked, 1 = max level, 2 = upgradable
		int textIndex = 1;
		// Text variant chosen from the level: 0 shows the open prompt, 10 the max-level text, and
		// any other level the current and next values.
		if(i == 0)
			textIndex = 0;
		else if(i != 10)
			textIndex = 2;
		
		s[textIndex].length();
		
		final Vector text = GameView2.splitText(s[textIndex], 30);

		for(i = 0; i < text.size(); i++)
		{
			ImageDraw.queueText((String) text.elementAt(i), x - 10, y
					+ 70 + i * 20, 4, 0xFF0000FF, 1000);
		}
		
		drawSlots(x - 100, y + 168);
		
		drawCoins(x - 400 + 160, y + 175, gold);
	}
	
	private static void drawCoins(final int x, final int y, int gold)
	{
		ImageDraw.drawNumber(93, gold, x, y, 14, 0, 0, 501, 18);
	}
	
	/**
	 * Writes savedGold and savedLevel as two big-endian ints (8 bytes) to the app-private file
	 * "food", replacing its contents. Mode 0 is Android's private mode. Errors are printed and not
	 * passed to the caller.
	 */
	public static void saveData()
	{
		try
		{
			FileOutputStream fileOutputStream = GameView2.context.openFileOutput("food", 0);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			try
			{
				dataOutputStream.writeInt(savedGold);
				dataOutputStream.writeInt(savedLevel);
				fileOutputStream.close();
				dataOutputStream.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Every call advances the shared frame, so the two or three icons drawn in one paint show
	 * consecutive frames rather than the same one.
	 */
	private void drawAnimatedIcon(int x, int y)
	{
		ImageDraw.renderAnimFrame(38, spriteIndex, x, y,
				GameView2.tableData49, false, 2001);
		spriteIndex++;
		if (spriteIndex > 11)
			spriteIndex = 0;

	}
	
	/**
	 * Draws the icon of each filled equip slot in a row: unit-sized cells 70 pixels apart for item
	 * ids below 8 and skill cells 71 pixels apart for the rest. Empty slots (-1) are skipped.
	 */
	private static void drawSlots(int x, int y)
	{
		int proper_x;
		for (int i = 0; i < equippedSlots.length; i++)
		{
			if (equippedSlots[i] != -1)
			{
				proper_x = i % 8;
				if (equippedSlots[i] < 8)
					drawUnitSlot(x + proper_x * 70, y, equippedSlots[i],
							0, false, false);
				else
					drawMonsterSlot(x + proper_x * 71, y, equippedSlots[i],
							0, false, false);
			}
		}
	}
	
	/**
	 * Reads the two ints written by saveData back into savedGold and savedLevel. A missing file or
	 * a read error is printed and leaves both values as they were.
	 */
	public static boolean loadData()
	{
		try
		{
			final FileInputStream fileInputStream = GameView2.context.openFileInput("food");
			final DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			try
			{
				// An empty file is skipped here, so the old values are kept instead of failing
				// with an end-of-file error.
				if (dataInputStream.available() > 0)
				{
					try
					{
						savedGold = dataInputStream.readInt();
						savedLevel = dataInputStream.readInt();
						fileInputStream.close();
						dataInputStream.close();
					}
					catch (final IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Scans all five slots. An empty slot holds -1, which never equals a valid id.
	 */
	private static boolean isEquipped(int itemId)
	{
		boolean match = false;
		for (int i = 0; i < equippedSlots.length; i++)
		{
			if (itemId == equippedSlots[i])
				match = true;
		}
		return match;
	}
	
	/**
	 * Same mapping as getSelection but keyed on the current screenId; it also covers screen 4 (the
	 * wheel in selections[13]). Screens with no entry give -1.
	 */
	private static int getSelectedIndex()
	{
		int i = -1;
		switch (screenId)
		{
			case 2:
				i = selections[5];
				break;

			case 1:
				i = selections[3];
				break;

			case 0:
				i = selections[1];
				break;

			case 4:
				i = selections[13];
				break;

			case 6:
				i = selections[14];
				break;
				
			case 8:
				i = selections[12];
				break;
				
			case 9:
				i = selections[15];
				break;

			case 10:
				i = selections[0];
				break;
			case 11:
				i = selections[6];
				break;
				
			case 12:
				i = selections[16];
				break;
		}

		return i;
	}
	
	/**
	 * Same formula as computeLevelStat, but the row is always the id selected on screen 1, so the
	 * values only match the upgrade screen's selection.
	 */
	private static int getNextStat(int stat_id, int upgrade_lvl)
	{
		if (upgrade_lvl == -1)
			upgrade_lvl = 0;
		int unitLvl = getSelection(1);
		int value = levelStats[unitLvl][stat_id];
		switch(stat_id)
		{
			case 13:
				value += levelStats[unitLvl][14] * (upgrade_lvl);
				break;
				
			case 9:
				value += levelStats[unitLvl][10] * (upgrade_lvl);
				break;

			case 5:
				value += levelStats[unitLvl][6] * (upgrade_lvl);
				break;
				
			case 3:
				value += levelStats[unitLvl][4] * (upgrade_lvl);
				break;
				
			case 2:
				value += levelStats[unitLvl][22] * (upgrade_lvl);
				break;
				
			case 17:
				value += levelStats[unitLvl][18] * (upgrade_lvl);
				break;
				
			case 21:
				value += levelStats[unitLvl][23] * (upgrade_lvl);
				break;
				
			case 24:
				value -= upgrade_lvl;
				break;
				
			case 25:
				value += levelStats[unitLvl][26] * (upgrade_lvl);
				break;
				
			case 19:
				value += levelStats[unitLvl][20] * (upgrade_lvl);
				break;
				
			case 15:
				value += levelStats[unitLvl][16] * (upgrade_lvl);
				break;
				
			case 16:
				value += upgrade_lvl;
				break;
		}
		return value;
	}
	
	//Key handler of the save slot screen
	private void handleKeyAction(int key)
	{
		// Keys for the restart dialog on screen 12. selections[6] is the save slot and
		// selections[16] the dialog choice, 0 or 1.
		switch (key)
		{
			// Steps the slot forward through 0, 1, 2 and wraps, and resets the dialog choice to 0.
			case 54:
			case -4:
				if (getSelection(11) < 2)
					setSelection(11, getSelection(11) + 1);
				else
					setSelection(11, 0);
				setSelection(12, 0);
				break;

			case 52:
			case -3:
				if (getSelection(11) > 0)
					setSelection(11, getSelection(11) - 1);
				else
					setSelection(11, 2);
				setSelection(12, 0);
				break;

			// With only two choices, both branches here and under keys 50 and -1 toggle between 0
			// and 1.
			case 56:
			case -2:
				if (getSelectedIndex() <= 0)
					setSelection(screenId, getSelectedIndex() + 1);
				else
					setSelection(screenId, 0);
				break;

			case 50:
			case -1:
				if (getSelectedIndex() > 0)
					setSelection(screenId, getSelectedIndex() - 1);
				else
					setSelection(screenId, 1);
				break;

			case 53:
			case -5:
			case -6:
			{
				// Choice 0 keeps the save and opens the chapter map.
				if(getSelectedIndex() == 0)
				{
					setScreen(6);
				}
				else
				{
					// Any other choice clears the slot's summary, resets all progress and returns
					// to the save cards. Slot value 3 maps to column 0.
					slotSummaries[0][getSelection(11) - 3] = 0;
					slotSummaries[1][getSelection(11) - 3] = 0;
					resetGame();
					BattleScene.player.scale = 0;
					setScreen(11);
				}
				break;
			}
				
			// -7 goes back to the save cards without changing anything.
			case -7:
				setScreen(11);
				break;

			default:
				break;
		}
	}
	
	/**
	 * An item that is not opened costs column 7 times 100. After that, each level costs the
	 * current level times column 8, so level 3 with column 8 at 500 costs 1500.
	 */
	private static int getUpgradeGoldCost()
	{
		int id = getSelection(1); 
		int scale = unlockLevels[id];

		if(scale != 0)
		{
			scale = (scale) * levelStats[id][8];
		}
		else
			scale = levelStats[id][7] * 100;
			
		return scale;
	}
	
	/**
	 * Draws the three save cards. The chosen card (slot value 3 to 5 minus 3) shows the animated
	 * hero, and the others show a static card.
	 */
	private void drawStorage(int x, int y)
	{
		final String[] strings = {"存档1","存档2","存档3"};
		drawScreenFrame(x, y + scrollOffset, 11);

		for(int i = 0; i < strings.length; i++)
		{
			if(i == getSelection(11) - 3)
			{
				if(heroState.action != 9)
					heroState.setNextAction((byte) 9);
				showHero(x - 175 + (i * 200), y - 35 + scrollOffset, -2); 
			}
			else
			{
				ImageDraw.queueImage(81, x - 200 + (i * 200), y + 50 + scrollOffset, 3, 30);
			}
		}
		
		// Sliding out takes 40 pixels per paint. At 0 it calls onKeyPressed(-7), which on screen
		// 11 leaves the screen and resets the scroll fields.
		if(scrollingBack)
		{
			if(scrollOffset > 0) 
				scrollOffset -= 40;
			else
			{
				onKeyPressed(-7);
			}
		}
		else
		{
			// Sliding in: from 0 it reaches 440 after 11 paints, and the 12th paint marks the
			// slide as done so input is accepted.
			if(scrollOffset < 440) 
				scrollOffset += 40;
			else
			{
				scrollDone = true;
				scrollOffset = 440;

			}
		}
	}
	
	/**
	 * Upgrades the item or skill selected on screen 1 by one level, up to 10, if the player has
	 * enough gold. Each outcome shows a message for the current screen.
	 */
	private static void tryUpgradeSkill()
	{
		if (unlockLevels[getSelection(1)] < 10)
		{
			if (gold >= getUpgradeGoldCost())
			{
				// The price is taken before the level goes up, so the player pays the price of the
				// current level.
				addGold(-getUpgradeGoldCost());
				unlockLevels[getSelection(1)]++;
				GameView2.showMessage(new String[]
				{
					"升级成功"
				}, GameView.screenId);
			}
			else
			{
				GameView2.showMessage(new String[]
				{
					"您的金钱不足"
				}, GameView.screenId);
			}
		}
		else
		{
			GameView2.showMessage(new String[]
			{
				"已升级至最高等级"
			}, GameView.screenId);
		}
	}

	/**
	 * Draws the chapter map. The tables give the screen position (s) and source rectangle (p) of
	 * each of the five chapters, which are drawn only while open.
	 */
	private static void drawMapLevel(int x, int y)
	{
		ImageDraw.queueImage(72, x, y, 0, 2);
		// On the map screen the chapter title strip is picked by the cursor, 51 pixels per row.
		if (screenId == 6)
		{
			ImageDraw.queueImageClip(74, x + 400, y + 40, 0, getSelectedIndex() * 51, 235, 50, 2, (byte) 0, 2);
		}
		int[][] s = new int[][] 
		{
			{ 52, 239},
			{ 223, 95},
			{255, 268},
			{573, 81},
			{456, 245},
		};

		int[][] p = new int[][] 
		{ 
				{227, 476, 340, 600 },
				{325, 254, 440, 373},
				{76, 223, 187, 334 },
				{348, 14, 473, 140}, 
				{37, 26, 188, 161},
		};

		for (int i = 0; i < stageProgress[0].length; i++)
		{
			if (stageProgress[0][i] == 1)
				ImageDraw.queueImageRegion(71, s[i][0] + x, s[i][1] + y, p[i], 0, 10);
		}
		ImageDraw.queueImageClip(47, x + 800 - 20, y + 480 - 15, 0, 88, 73, 39, 6, (byte) 0, 21);

	}

	/**
	 * Unit price from its level. A unit not yet bought costs column 4 times 100; otherwise it
	 * costs (level + 1) times column 5, so level 2 with column 5 at 300 costs 900. It reads
	 * getSelectedIndex, so it matches screen 0's cursor.
	 */
	private static int getUnitCost()
	{
		int units = unitLevelBytes[getSelectedIndex()];
		int index = getSelectedIndex();
		if (units != 0)
		{
			units += 1;
			units *= unitStats[index][5];
		}
		else
			units = unitStats[index][4] * 100;
		
		return units;
	}
	
	/**
	 * Plays the effect of skill id (0 to 4) with one image per skill. animFrame indexes the frame
	 * table and wraps after 10 paints.
	 */
	final void animateEffect(final int x, final int y, int id, final int slot)
	{
		// Frame 0 shows for one paint and frames 2 to 5 for two paints each.
		final int[] frames = { 0, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
		ImageDraw.renderAnimFrame((new int[] { 130, 131, 132, 133, 134 })[id], frames[animFrame % frames.length] , x, y, GameView2.tableData48, false, slot);
		animFrame = animFrame + 1;
		if (animFrame >= frames.length)
		{
			animFrame = 0;
		}
	}

	/**
	 * Draws the current screen, then advances and draws the effect animations. It runs once per
	 * frame.
	 */
	public final void paint()
	{
		int i;

		switch(screenId)
		{
			case 0:
			{
				game.update();
				final int offsetX = Sprites.offsetX + 400;
				final int offsetY = Sprites.offsetY + 240;
				drawScreenFrame(offsetX, offsetY, 0);

				// 3 by 3 unit grid: i % 3 picks the column (68 pixels) and i / 3 the row (96
				// pixels). Unit 5 lands at column 2, row 1, at offsetX - 124, offsetY - 9.
				for(i = 0; i < 9; i++)
				{
					final int cellX = offsetX - 260 + ((i % 3) * 68);
					final int cellY = offsetY - 105 + ((i / 3) * 96);
					// State 0 reads the bought row of the image and 1 the row at source y 59.
					final int state = (unitLevelBytes[i] != 0 ? 0 : 1);
					final boolean hasAnimation = (getSelectedIndex() == i);

					switch(state)
					{
						case 0:
						{
							ImageDraw.queueImageClip(84, cellX, cellY, i * 62, 0, 60, 58, 2,
									(byte) 0, 501);
							if(hasAnimation)
							{
								ImageDraw.queueImageClip(86, cellX, cellY, 0, 69, 71, 71, 2,
										(byte) 0, 501);
							}
							break;
						}
						case 1:
						{
							ImageDraw.queueImageClip(84, cellX, cellY, i * 62, 59, 60, 58, 2,
									(byte) 0, 501);
							if(hasAnimation)
							{
								ImageDraw.queueImageClip(86, cellX, cellY, 0, 69, 71, 71, 2,
										(byte) 0, 501);
							}
							break;
						}
					}

					//Level number below the unit
					if (getSelectedIndex() == i)
					{
						ImageDraw.queueImageClip(86, cellX - 2, cellY + 46, 0, 140, 73, 26, 2,
								(byte) 0, 501);
						ImageDraw.drawScore(94,
								94, unitLevelBytes[i], 20, cellX - 8, cellY + 45,
								14, 18, 502, 2);
					}
					else
					{
						ImageDraw.drawScore(92,
								92, unitLevelBytes[i], 20, cellX - 8, cellY + 46,
								12, 16, 501, 2);
					}
				}
				
				//Unit stats at the bottom
				final int x = offsetX - 140;
				// Stat panel for the selected unit at its current level.
				final int y = offsetY + 220;
				int id = GameView.selections[1];
				final byte level = unitLevelBytes[GameView.selections[1]];
				ImageDraw.queueImageClip(88, x, y, 0, 0, 346, 70, 1,
						(byte) 0, 502);
				
				//Attack
				int j = getAttack(id, level);
				// Bar widths scale the value so that 2700 attack fills 282 pixels. 1350 attack
				// draws 141 pixels. The back bar shows the level 20 value and the front bar the
				// current one.
				ImageDraw.queueImageClip(88, x + 48, y - 43, 0, 89, getAttack(id, 20) * 282 / 2700,
						15, 1, (byte) 0, 502);
				ImageDraw.queueImageClip(88, x + 48, y - 43, 0, 73, j * 282 / 2700,
						15, 1, (byte) 0, 502);
				
				//Defence
				j = getDefense(id, level);
				// Defense bars use the same scaling with 2420 as the full width.
				ImageDraw.queueImageClip(88, x + 48, y - 11, 0, 89, getDefense(id, 20) * 282 / 2420,
						15, 1, (byte) 0, 502);
				ImageDraw.queueImageClip(88, x + 48, y - 11, 0, 73, j * 282 / 2420,
						15, 1, (byte) 0, 502);
				
				//Other numbers
				final int infoX = offsetX + 230;
				final int infoY = offsetY + 50;
				id = GameView.selections[1];
				final byte level2 = unitLevelBytes[GameView.selections[1]];
				//Unit cost
				ImageDraw.drawNumber(93, getUnitCost(), infoX - 65 + 23, infoY - 95 + 13,
						14, 0, 0, 502, 18);
				//Gold count
				ImageDraw.drawNumber(93, gold, infoX - 400 - 70, infoY + 125,
						14, 0, 0, 502, 18);

				// A unit not yet bought shows its base values (columns 3 and 7), and a bought one
				// shows its growth per level (columns 6 and 8).
				ImageDraw.drawNumber(94, unitStats[id][level2 == 0 ? 3 : 6],
						infoX - 35 + 15, infoY - 162 + 8, 14, 0, 0, 502, 18);
				ImageDraw.drawNumber(94, unitStats[id][level2 == 0 ? 7 : 8],
						infoX - 35 + 15, infoY - 110 + 12, 14, 0, 1, 502, 18);

				//Unit descriptions
				int unit_id = selections[1];
				i = 0;
				String str2;
				String[] str = new String[] { 
						"人形步兵： 攻击力低，防御力中等，在初期的战争中起着稳固阵营的作用。点击升级按钮对兵种升级。", 
						"弓箭兵： 远程攻击兵种，但是近身战却是他们致命的弱点。点击升级按钮开通或对兵种升级。", 
						"枪兵： 攻击力和防御力上都超过步兵，擅长近身作战。点击升级按钮开通或对兵种升级。", 
						"功夫武者： 拥有一对强大的拳头，不论是力量还是速度都高人一等，是战场上绝对的激情选手。点击升级按钮开通或对兵种升级。", 
						"盾兵： 无战斗力，防御兵种，保护重要人物的存在。点击升级按钮开通或对兵种升级。", 
						"武器兵： 拥有巨大杀伤力的兵种，手中的炮弹是他们对敌人致命的武器，防御力低，速度慢。点击升级按钮开通或对兵种升级。", 
						"重盔兵： 巨大的身材和穿着的重型盔甲，使他无论是攻击还是防御上都高人一等，缺点是速度慢。点击升级按钮开通或对兵种升级。", 
						"法师： 此刻以无需过问是否是黑暗魔法，能杀敌的都是有益的，攻击力强，防御低。点击升级按钮开通或对兵种升级。", 
						"骑兵： 注意！能驯服怪兽的人物实力自然可以想象，拥有他就相当于拥有了半个部队。点击升级按钮开通或对兵种升级。", };
				str2 = str[unit_id];
				// Wraps the description at 19 characters with 25 pixels between lines.
				Vector vec = GameView2.splitText(str2, 19);
				while(i < vec.size())
				{
					ImageDraw.queueText((String) vec.elementAt(i), offsetX + 100,
							offsetY + 58 + (i * 25), 4, 0xFFFFFF40, 1000);
					i++;
				}

				if(heroState.action != 59)
					heroState.setNextAction((byte) 59);
				showHero(offsetX + 10, offsetY - 70, selections[1]);
				break;
			}

			case 1:
				game.update();
				drawUpgradeScreen(Sprites.offsetX + 400,
						Sprites.offsetY + 240);
				break;
				
			case 4:
			{
				game.update();
				// Wheel screen: the board, the marker on the current cell and the picture of that
				// cell in the middle.
				final int offsetX = Sprites.offsetX + 160 + this.offsetX;
				final int offsetY = Sprites.offsetY + 40 + this.offsetY;

				ImageDraw.queueImage(78, offsetX, offsetY, 0, 500);

				// The 19 cells run round the board's edge, 41 pixels apart: 0 to 5 across the top,
				// 6 to 9 down the right, 10 to 14 back along the bottom and 15 to 18 up the left.
				// Cell 12 sits at x offset (15 - 12) * 41 = 123 on the bottom row.
				if(getSelectedIndex() < 6)
					ImageDraw.queueImageClip(79, offsetX + getSelectedIndex() * 41, offsetY, 127, 444, 41, 43, 0, (byte) 0, 5000);

				else if(getSelectedIndex() < 10)
					ImageDraw.queueImageClip(79, offsetX + 205, offsetY + ((getSelectedIndex() - 6) * 41), 127, 444, 41, 43, 0, (byte) 0, 5000);

				else if(getSelectedIndex() < 15)
					ImageDraw.queueImageClip(79, offsetX + ((15 - getSelectedIndex()) * 41), offsetY + 164, 127, 444, 41, 43, 0, (byte) 0, 5000);

				else if(getSelectedIndex() < 19)
					ImageDraw.queueImageClip(79, offsetX + 1, offsetY + ((18 - getSelectedIndex()) * 41), 127, 444, 41, 43, 0, (byte) 0, 5000);

				// Source rectangles of the centre picture for each of the 19 cells.
				int[][] arr1 = 
					{
							{2, 2, 121, 53},
							{2, 58, 108, 25},
							{2, 86, 121, 53},
							{2, 141, 102, 52},
							{2, 196, 121, 53},
							{2, 250, 102, 54},
							{3, 306, 115, 25},
							{2, 333, 121, 53},
							{3, 388, 115, 25},
							{2, 416, 102, 53},
							{129, 2, 116, 25},
							{127, 29, 123, 53},
							{134, 84, 102, 52},
							{126, 139, 120, 53},
							{129, 195, 116, 25},
							{129, 223, 121, 52},
							{127, 277, 122, 52},
							{128, 332, 121, 53},
							{127, 388, 119, 53},
					};
								
				// Screen 4 spin, one step per paint: state 0 is idle, state 1 speeds up until
				// frameCounter passes waveTarget, state 2 slows down over 50 frames, and state 3
				// has stopped and waits for confirm. The position is kept in selections[13]
				// through setSelection(4) and getSelectedIndex, and runs over 19 cells, 0 to 18.
				switch (subState) {
				case 0:
					ImageDraw.queueImageRegion(79, offsetX + 125,offsetY + 100, arr1[18], 2, 5000);
					break;
				case 1:
					ImageDraw.queueImageRegion(79, offsetX + 125,offsetY + 100, arr1[getSelectedIndex() == 18 ? 0 : getSelectedIndex()], 2, 5000);
					frameCounter++;
					// Speed-up: one cell per paint for frames 1 to 19, two for frames 20 to 39,
					// then two and three cells in turn.
					if(frameCounter < 20)
						setSelection(4, getSelectedIndex() + 1);
					else if(frameCounter < 40)
						setSelection(4, getSelectedIndex() + 2);
					else
							if(frameCounter % 2 == 0)
								setSelection(4, getSelectedIndex() + 2);
							else
								setSelection(4, getSelectedIndex() + 3);
						
					// Past cell 18 the position wraps by subtracting 19, so 17 + 2 becomes 0.
					// After frame 40 it jumps straight to 0 instead.
					if(getSelectedIndex() > 18)
					{
						if(frameCounter > 40)
							setSelection(4, 0);
						else
							setSelection(4, getSelectedIndex() - 19);
					}
					// Once the count passes the random target, the slow-down state starts its own
					// count from zero.
					if(frameCounter > waveTarget)
					{
						frameCounter = 0;
						subState = 2;
						waveTarget = 0;		
					}

					break;
				case 2:
					ImageDraw.queueImageRegion(79, offsetX + 125,offsetY + 100, arr1[getSelectedIndex() == 18 ? 0 : getSelectedIndex()], 2, 5000);

					frameCounter++;
					// Slow-down: two cells per paint up to frame 9, one per paint up to 19, one
					// every second paint up to 29 and one every third paint up to 49. At frame 50
					// the wheel stops where it is.
					if(frameCounter < 10)
						setSelection(4, getSelectedIndex() + 2);
					else if(frameCounter < 20)
						setSelection(4, getSelectedIndex() + 1);
					else if(frameCounter < 30)
					{
						if(frameCounter % 2 == 0)
							setSelection(4, getSelectedIndex() + 1);
					}
					else if(frameCounter < 50)
					{
						if(frameCounter % 3 == 0)
							setSelection(4, getSelectedIndex() + 1);
					}
					else
					{
						subState = 3;
						frameCounter = 0;
					}
					if(getSelectedIndex() > 18)
						setSelection(4, getSelectedIndex() - 19);
					break;

				case 3:
					// Counting on while stopped lets the key handler require more than 20 paints
					// before the prize is taken.
					frameCounter++;
					ImageDraw.queueImageRegion(79, offsetX + 125,offsetY + 100, arr1[getSelectedIndex() == 18 ? 0 : getSelectedIndex()], 2, 5000);
					break;
				}

				break;
			}

			case 6:
			{
				drawMapLevel(Sprites.offsetX, Sprites.offsetY);
				break;
			}

			case 8:
			{
				game.update();
				final int offsetX = Sprites.offsetX + 400;
				final int offsetY = Sprites.offsetY + 240;
				drawScreenFrame(offsetX, offsetY, 8);
				final int[][] array = new int[][] 
				{
						{ 3, 2, 137, 48 },
						{1, 52, 139, 47},
						{3, 102, 135, 47},
						{2, 151, 138, 50},
						{4, 204, 137, 47},

				};

				// The skill's level (0 to 5) picks the level badge row and the current value from
				// levelCurves.
				final byte tmp = skillLevels[getSelectedIndex()];

				int[][] levelRegions = new int[][]
				{
					{145, 2 , 131, 40},
					{145, 49, 109, 45},
					{145, 99, 111, 45},
					{145, 149, 112, 45},
					{145, 198, 112, 45},
					{150, 247, 101, 41},
				};
				
				ImageDraw.queueImageRegion(90,
						offsetX - 250, offsetY + 57,
						levelRegions[tmp], 0, 501);
				ImageDraw.drawNumber(93, upgradePrices[getSelectedIndex()],
						offsetX - 250 + 40, offsetY - 75, 14, 0, 0, 501, 18);

				ImageDraw.queueImageClip(64, offsetX - 250 + 50,
						offsetY - 30, 0,
						getSelectedIndex() * 29, 150, 29, 4,
						(byte) 0, 501);
				ImageDraw.queueImageClip(64, offsetX - 250 + 58,
						offsetY + 10, 0, (getSelectedIndex() == 2 ? 5 : 6) * 29, 168, 29,
						4, (byte) 0, 501);

				ImageDraw.drawCenteredNumber(94,
						levelCurves[getSelectedIndex()][tmp], offsetX - 250 + 35,
						offsetY + 15);	
				
				// The next value is the following column, held at column 5 once the level is
				// already 5 or more.
				final int j = levelCurves[getSelectedIndex()][tmp > 4 ? 5 : tmp + 1];
				ImageDraw.drawCenteredNumber(93,
						j, offsetX - 250 + 95, offsetY + 15);

				
				if(heroState.action != 9)
					heroState.setNextAction((byte) 9);
				showHero(offsetX + 100, offsetY + 30, -2);

				ImageDraw.queueImageRegion(90, offsetX + 30,
						offsetY - 130,
						array[getSelectedIndex()], 0, 501);

				animateEffect(offsetX + 100, offsetY + 80, getSelectedIndex(), 501);

				drawCoins(offsetX - 30, offsetY + 178, gold);
				break;
			}
			case 9:
			{
				drawMapLevel(Sprites.offsetX, Sprites.offsetY);

				final int offsetX = Sprites.offsetX;
				final int offsetY = Sprites.offsetY;
				ImageDraw.queueImage(83, offsetX, offsetY, 0, 11);
				ImageDraw.queueImageClip(74, offsetX + 400, offsetY + 40, 0,
						getSelection(6) * 51, 235, 50, 2, (byte) 0, 2);

				// Stage grid of the chosen chapter: 6 columns 110 pixels apart and 4 rows 80
				// pixels apart. The chapter cursor picks row 1 to 5 of stageProgress.
				for (i = 0; i < stageProgress[1].length; i++)
				{
					final int x = offsetX + 90 + (i % 6) * 110;
					final int y = offsetY + 120 + (i / 6) * 80;
					final byte data = stageProgress[1 + getSelection(6)][i];
					final boolean hasAnimation = (i == getSelectedIndex());
					final int level = i + 1;

					switch(data)
					{
						case 0:
						{
							ImageDraw.queueImageClip(87, x, y, 0, 127, 84, 59, 0,
									(byte) 0, 20);
							break;
						}

						//Stars fall through to the stage box
						case 4:
							// Cases fall through, so value 4 draws three stars, 3 two and 2 one,
							// each 15 pixels lower than the last, before the stage box of case 1.
							ImageDraw.queueImageClip(87, x + 58, y + 35, 0, 248, 17, 16, 0,
									(byte) 0, 30);
						case 3:
							ImageDraw.queueImageClip(87, x + 58, y + 20, 0, 248, 17, 16, 0,
									(byte) 0, 30);
						case 2:
							ImageDraw.queueImageClip(87, x + 58, y + 5, 0, 248, 17, 16, 0,
									(byte) 0, 30);
						case 1:
						{
							int chapter = getSelection(6);
							short[][] monsterData = null;

							// Wave data is read per chapter only to choose the box picture; a
							// stage with exactly three wave rows uses the second picture.
							switch(chapter)
							{
								case 0:
									monsterData = BattleScene.getChapter0Waves(i);
									break;
									
								case 1:
									monsterData = BattleScene.getChapter1Waves(i);
									break;
									
								case 2:
									monsterData = BattleScene.getChapter2Waves(i);
									break;
									
								case 3:
									monsterData = BattleScene.getChapter3Waves(i);
									break;
									
								case 4:
									monsterData = BattleScene.getChapter4Waves(i);
									break;
									
								default:
									break;
							}
							if (monsterData.length != 3)
								ImageDraw.queueImageClip(87, x, y, 0, 0, 84, 59, 0,
										(byte) 0, 20);
							else
								ImageDraw.queueImageClip(87, x, y, 0, 63, 84, 59, 0,
										(byte) 0, 20);

							// One-digit numbers start 5 pixels further right than two-digit ones
							// to stay centred.
							ImageDraw.drawNumber(96, level, x + (level < 10 ? 18 : 13),
									y + 42, 18, 1, 1,
									20, 24);
							break;
						}
					}

					if (hasAnimation)
					{
						ImageDraw.queueImageClip(87, x, y, 0, 186, 85, 60, 0,
								(byte) 0, 20);
					}
				}

				ImageDraw.queueImageClip(47, offsetX + 800 - 20, offsetY + 480 - 15, 0, 88, 73, 39, 6,
						(byte) 0, 21);
				break;
			}
				
			case 10:
			{
				game.update();
				break;
			}

			case 11:
			{
				drawStorage(Sprites.offsetX + 400, Sprites.offsetY - 200);
				break;
			}
				
			case 12:
			{
				final int offsetX = Sprites.offsetX + this.offsetX;
				final int offsetY = Sprites.offsetY + this.offsetY;
				drawStorage(offsetX, offsetY);

				ImageDraw.queueImageClip(81, offsetX + 60, offsetY + 205, 88, 39,86, 31, 0,
						(byte) 0, 200);
				ImageDraw.queueImageClip(81, offsetX + 176, offsetY + 205, 88, 79, 86, 31, 0,
						(byte) 0, 200);
				break;
			}
				
			case 13:
			{
				game.update();
				final int x = Sprites.offsetX + 400;
				ImageDraw.queueImage(128, x, Sprites.offsetY + 240, 2, 500);
				switch(purchaseIndex)
				{
					case 7:
						ImageDraw.queueImage(150, x - 308, 251, 0, 500);
						break;
						
					case 8:
						ImageDraw.queueImage(150, x - 86, 252, 0, 500);
						break;
						
					case 9:
						ImageDraw.queueImage(150, x + 135, 252, 0, 500);
						break;
						
					case 1:
						ImageDraw.queueImage(150, x - 308, 71, 0, 500);
						break;
						
					case 2:
						ImageDraw.queueImage(150, x - 86, 71, 0, 500);
						break;
						
					case 3:
						ImageDraw.queueImage(150, x + 135, 70, 0, 500);
						break;
						
					case 4:
						ImageDraw.queueImage(150, x - 308, 162, 0, 500);
						break;
						
					case 5:
						ImageDraw.queueImage(150, x - 86, 161, 0, 500);
						break;
						
					case 6:
						ImageDraw.queueImage(150, x + 135, 160, 0, 500);
						break;
						
						
					case 10:
						ImageDraw.queueImage(150, x - 308, 345, 0, 500);
						break;
						
					case 11:
						ImageDraw.queueImage(150, x - 86, 345, 0, 500);
						break;
						
					case 12:
						ImageDraw.queueImage(150, x + 135, 345, 0, 500);
						break;
				}
				break;
			}
			default: 
				drawUpgradeScreen(Sprites.offsetX + 100 + offsetX,
						Sprites.offsetY + 60 + offsetY);
		}

		int j;
		// Walks the list backwards so removing the finished effect at i does not skip the next
		// entry.
		for(i = effects.size() - 1; i >= 0; i--)
		{
			final int[] data = (int[]) effects.elementAt(i);
			switch(data[2])
			{
				case 0:
				{
					final byte[] animData = {0, 2, 1, 3};

					ImageDraw.queueImageClip(30, data[0], data[1], 0,
							animData[data[8]] * 35, 35, 35, 2,
							(byte) 0, 30);
					j = 8;
					// data[8] steps through the frame order 0, 2, 1, 3, and the effect is removed
					// when it reaches 4.
					data[j]++;
					if(data[j] == animData.length)
						effects.removeElementAt(i);
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Handles a press. Each screen lists hit rectangles {x, y, w, h}, and findRegion gives the
	 * index of the one hit or -1. Some buttons only set a highlight here and act in
	 * onPointerReleased.
	 */
	public final void onPointerPressed(final int x, final int y)
	{
		int id = -1;

		switch(screenId)
		{
			case 0:
			{
				// The order matters: 0 to 8 are the unit cells in the same order as the grid drawn
				// in paint, 9 and 10 the tabs, 11 the upgrade button, 12 the menu button and 13
				// the paid pack button.
				final int[][] regions = new int[][]
				{
						{110, 105, 55, 50},
						{175, 105, 55, 50},
						{240, 105, 55, 50},
						{110, 200, 55, 50},
						{175, 200, 55, 50},
						{240, 200, 55, 50},
						{110, 295, 55, 50},
						{175, 295, 55, 50},
						{240, 295, 55, 50},
						
						//Tab buttons on top
						{325, 25, 160, 50},
						{510, 25, 160, 50},
						
						{555, 235, 90, 40},
						
						//MENU
						{595, 400, 75, 40},
						{350, 220, 150, 80},
				};	

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{						
						case 0:
						case 1:
						case 2:				
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						{
							// Selecting a unit on screen 0 writes selections[1], the same entry
							// the key handler and paint use.
							setSelection(0, id);
							if(GameView2.soundOn)
							{
								GameView2.buttonChooseSound.playEffect();
							}
							break;
						}
		
						case 9:
						{
							setScreen(1);
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
							}
							break;
						}
		
						case 10:
						{
							setScreen(8);
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
							}
							break;
						}
						
					// Sets only the highlight; the upgrade itself happens on release through
					// onKeyPressed(-6).
					case 11:	
					{
						tabSelection[1] = 2;
						if(GameView2.soundOn)
							GameView2.buttonShenjiSound.playEffect();
						break;
					}

					case 12:	
					{
						tabSelection[1] = 1;
						if(GameView2.soundOn)
							GameView2.buttonClickSound.playEffect();
						break;
					}
					
					case 13:
						{
							// Units already at level 20 get no paid pack.
							if(unitLevelBytes[selections[1]] == 20)
								break;
							
							if(GameView2.soundOn)
								GameView2.buttonShenjiSound.playEffect();
							
							// Each unit has its own product code and flag. The flag is set before
							// doBilling so the callback can tell which purchase finished.
							switch(selections[1])
							{
								case 0:
									boughtPack1 = true;
									GameInterface.doBilling(GameView2.context, true, true,
										"013", null, payCallback);
									break;
									
								case 1:
									boughtPack2 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"014", null, payCallback);
									break;
									
								case 2:
									boughtPack3 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"015", null, payCallback);
									break;
									
								case 3:
									boughtPack4 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"016", null, payCallback);
									break;
									
								case 4:
									boughtPack5 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"017", null, payCallback);
									break;
									
								case 5:
									boughtPack6 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"018", null, payCallback);
									break;
									
								case 6:
									boughtPack7 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"019", null, payCallback);
									break;
									
								case 7:
									boughtPack8 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"020", null, payCallback);
									break;
									
								case 8:
									boughtPack9 = true;
									GameInterface.doBilling(GameView2.context, true, true,
											"021", null, payCallback);
									break;
							}
							break;
						}
					}
				}

				break;
			}
							
			case 1:
			{
				// Regions 0 to 13 are the item and skill icons, 14 and 15 the item slots, 16 to 18
				// the skill slots, 19 the upgrade button, 20 and 21 the tabs, 22 the menu button
				// and 23 the paid upgrade button.
				final int[][] regions = new int[][]
				{
						{117, 114, 58, 59},
						{187, 114, 58, 59},
						{260, 114, 58, 59},
						{332, 114, 58, 59},
						{403, 114, 58, 59},
						{476, 114, 58, 59},
						{548, 114, 58, 59},
						{620, 114, 58, 59},
						{125, 209, 66, 66},
						{218, 209, 66, 66},
						{315, 209, 66, 66},
						{412, 209, 66, 66},
						{509, 209, 66, 66},
						{606, 209, 66, 66},
						{271, 380, 56, 59},
						{340, 380, 56, 59},
						{407, 376, 62, 64},
						{481, 376, 62, 64},
						{552, 376, 62, 64},
						{134, 360, 115, 41},
						{120, 25, 160, 50},
						{510, 25, 160, 50},
						{595, 400, 75, 40},
						{530, 320, 140, 45},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						{
							setSelection(1, id);
							
							if(GameView2.soundOn)
							{
								GameView2.buttonChooseSound.playEffect();
							}
							break;
						}
						case 14:
						case 15:
						{
							// Item slots take only item ids below 8. id - 14 maps regions 14 and
							// 15 to equip slots 0 and 1.
							if(getSelection(1) < 8)
							{
								if(unlockLevels[getSelection(1)] == 0)
								{
									GameView2.showMessage(new String[]
										{	"未开启"}
									, GameView.screenId);
								}
								else if(isEquipped(getSelection(1)))
									GameView2.showMessage(new String[]{
										"该物品不能重复装备"
									}, screenId);
								else
								{
									GameView2.showMessage(new String[]{
										"物品装备成功"
									}, screenId);
									// Overwrites whatever item the slot held before.
									GameView.equippedSlots[id - 14] = (byte)getSelection(1);
								}
							}
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
						case 16:
						case 17:
						case 18:
						{
							// Skill slots take only ids 8 and above. id - 14 maps regions 16 to 18
							// to equip slots 2 to 4.
							if(getSelection(1) >= 8)
							{
								if(unlockLevels[getSelection(1)] == 0)
								{
									GameView2.showMessage(new String[]
											{	"未开启"}
										, screenId);
								}
								else if(isEquipped(getSelection(1)))
									GameView2.showMessage(new String[]{
										"该技能不能重复装备"
									}, screenId);
								else
								{
									GameView2.showMessage(new String[]{
										"技能装备成功"
									}, screenId);
									equippedSlots[id - 14] = (byte)getSelection(1);
								}
							}
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
						
						case 19:
						{
							tabSelection[2] = 2;
							if(GameView2.soundOn)
								GameView2.buttonShenjiSound.playEffect();
							break;
						}

						case 20:
						{
							setScreen(0);
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
						
						case 21:
						{
							setScreen(8);
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
						
						case 22:
						{
							tabSelection[2] = 1;
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
								GameView2.battleMusic.play();
							}
							break;
						}
						
						case 23:
						{
							// Paid upgrades are offered only below level 10, the same cap as the
							// gold upgrade.
							if(unlockLevels[getSelection(1)] < 10)
							{
								if(GameView2.soundOn)
									GameView2.buttonShenjiSound.playEffect();
								
								switch(getSelection(1))
								{
									case 0:
										boughtItem0 = true;
										GameInterface.doBilling(GameView2.context, true, true,
											"022", null, payCallback);
										break;
										
									case 1:
										boughtItem1 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"023", null, payCallback);
										break;
										
									case 2:
										boughtItem2 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"024", null, payCallback);
										break;
										
									case 3:
										boughtItem3 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"025", null, payCallback);
										break;
										
									case 4:
										boughtItem4 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"026", null, payCallback);
										break;
										
									case 5:
										boughtItem5 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"027", null, payCallback);
										break;
										
									case 6:
										boughtItem6 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"028", null, payCallback);
										break;
										
									case 7:
										boughtItem7 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"029", null, payCallback);
										break;
										
									case 8:
										boughtItem8 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"030", null, payCallback);
										break;

									case 9:
										boughtItem9 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"031", null, payCallback);
										break;
										
									case 10:
										boughtItem10 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"032", null, payCallback);
										break;
										
									case 11:
										boughtItem11 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"033", null, payCallback);
										break;
										
									case 12:
										boughtItem12 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"034", null, payCallback);
										break;
										
									case 13:
										boughtItem13 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"035", null, payCallback);
										break;
								}
							}
							break;
						}
					}
				}

				break;
			}
				
			case 2:
			{
				int[][] regions;
				final int[][] itemRegions = new int[][] 
				{
						{ offsetX + 129, 76, 66, 28},
						{offsetX + 126, 108, 66, 28},
						{offsetX + 127, 146, 66, 28},
						{offsetX + 126, 180, 66, 28}, 
				};
				
				// Skills have five menu rows and items four, matching the row counts in the screen
				// 2 key handler.
				if(getSelection(1) > 7)
				{		
					regions = new int[][] 
					{
							{offsetX + 126, 76, 67, 21},
							{offsetX + 125, 102, 67, 21},
							{offsetX + 124, 128, 67, 21},
							{offsetX + 124, 157, 67, 21},
							{offsetX + 125, 182, 67, 21},
					};
				}
				else
					regions = itemRegions;

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					// A tap selects the row and then runs it as if key -6 had been pressed.
					setSelection(2, id);
					onKeyPressed(-6);
				}
				
				break;
			}

			case 4:
			{
				// A press anywhere in the wheel area acts like key 53: it starts the wheel or
				// takes the prize.
				final int[][] regions = new int[][]
				{
						{0, 0, 480, 400},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
							onKeyPressed(53);
							break;
					}
				}

				break;
			}

			case 6:
			{
				final int[][] regions = new int[][] {
						{ 52, 239, 126, 131 },
						{223, 95, 122, 130},
						{255, 268, 122, 115},
						{573, 81, 130, 129},
						{456, 245, 156, 138},
						{710, 425, 74, 40},
				};
				
				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch (id)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						{				
							// An open chapter is selected and its stage grid is shown; a locked
							// one shows a message that returns to screen 6.
							if(stageProgress[0][id] == 1)
							{
								setSelection(6, id);
								setScreen(9);
							}
							else 
								GameView2.showMessage(new String[]
										{	"关卡尚未开通"}
									, 6);
							// These lines run for locked chapters too, so they also store the
							// chapter index in the save-slot cursor.
							chapterKey = "1";
							chapter = 1;
							setSelection(11, id);
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
						case 5:
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
					}
				}
				break;
			}
				
			case 8:
			{
				// Regions 0 and 1 are the skill arrows, 2 and 3 the tabs, 4 the upgrade button, 5
				// the menu button and 6 the paid upgrade button.
				final int[][] regions = new int[][] {
						{326, 155, 74, 65},
						{602, 155, 74, 65},
						{120, 25, 160, 50},
						{325, 25, 160, 50},
						{155, 400, 91, 48},
						{595, 400, 75, 40},
						{130, 335, 150, 55},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{	
						case 0:
						{
							tabSelection[12] = 3;
							if(GameView2.soundOn)
							{
								GameView2.buttonChooseSound.playEffect();
							}
							break;
						}
							
						case 1:
						{
							tabSelection[12] = 4;
							if(GameView2.soundOn)
							{
								GameView2.buttonChooseSound.playEffect();
							}
							break;
						}
							
						case 2:
							setScreen(0);
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
							}
							break;
							
						case 3:
							setScreen(1);
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
							}
							break;
							
						case 4:
						{
							tabSelection[12] = 2;
							if(GameView2.soundOn)
							{
								GameView2.buttonShenjiSound.playEffect();
							}
							break;
						}
						
						case 5:
						{
							tabSelection[12] = 1;
							if(GameView2.soundOn)
							{
								GameView2.buttonClickSound.playEffect();
							}
							break;
						}
						
						case 6:
						{
							if(skillLevels[getSelectedIndex()] < 5)
							{
								if(GameView2.soundOn)
									GameView2.buttonShenjiSound.playEffect();
								// The product depends on the skill under the cursor,
								// getSelection(8), and only skills below level 5 are offered.
								switch(getSelection(8))
								{
									case 0:
										boughtSkill0 = true;
										GameInterface.doBilling(GameView2.context, true, true,
											"036", null, payCallback);
										break;
										
									case 1:
										boughtSkill1 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"037", null, payCallback);
										break;
										
									case 2:
										boughtSkill2 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"038", null, payCallback);
										break;
										
									case 3:
										boughtSkill3 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"039", null, payCallback);
										break;
										
									case 4:
										boughtSkill4 = true;
										GameInterface.doBilling(GameView2.context, true, true,
												"040", null, payCallback);
										break;
								}
							}
							break;
						}
						
					}
				}
				break;
			}

			case 9:
			{
				// Region 0 is the back button, so stage cells start at index 1 and stage = id - 1,
				// laid out 6 per row.
				final int[][] regions = new int[][] {
					{710, 425, 74, 40},
					{88, 119, 87, 60},
					{199, 119, 87, 60},
					{310, 119, 87, 60},
					{420, 119, 87, 60},
					{530, 119, 87, 60},
					{638, 119, 87, 60},

					{88, 199, 87, 60},
					{199, 199, 87, 60},
					{310, 199, 87, 60},
					{420, 199, 87, 60},
					{530, 199, 87, 60},
					{638, 199, 87, 60},

					{88, 279, 87, 60},
					{199, 279, 87, 60},
					{310, 279, 87, 60},
					{420, 279, 87, 60},
					{530, 279, 87, 60},
					{638, 279, 87, 60},

					{88, 359, 87, 60},
					{199, 359, 87, 60},
					{310, 359, 87, 60},
					{420, 359, 87, 60},
					{530, 359, 87, 60},
					{638, 359, 87, 60},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
						{
							if(GameView2.soundOn)
								GameView2.buttonClickSound.playEffect();
							break;
						}
					
						default:	
						{
							// The first tap on a stage selects it, and a second tap on the same
							// stage acts as key 53, which starts it if it is open.
							if(getSelection(screenId) != id - 1)
							{
								setSelection(screenId, id - 1);
								if(GameView2.soundOn)
									GameView2.buttonChooseSound.playEffect();
							}
							else
							{
								onKeyPressed(53);
								if(GameView2.soundOn)
								{
									GameView2.buttonClickSound.playEffect();
									GameView2.menuMusic.stop();
								}
							}
						}
					}
				}
				break;
			}

			case 10:
			{
				// Three stacked buttons about 45 pixels apart, placed from this view's offsetX and
				// offsetY, plus a back button.
				int offsetX = this.offsetX + 132;
				int offsetY = this.offsetY + 30;
				final int[][] regions = new int[][] {
						{offsetX, offsetY, 55, 40},
						{offsetX - 1, offsetY + 45, 55, 40},
						{offsetX, offsetY + 85, 55, 40},
						{490, 290, 40, 30}
				};				
				
				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
						case 1:
						case 2:
							{
								setSelection(10, id);
								onKeyPressed(53);
								break;
							}
							
						case 3:
							onKeyPressed(-7);
							break;
					}
				}
				break;
			}

			case 11:
				if (scrollDone)
				{
					// Index 0 is the start button and 2 the back button, matching the checks in
					// drawScreenFrame. Index 1 is an empty rectangle that keeps back at 2, and 3
					// to 5 are the cards.
					final int[][] regions = new int[][] {
						{320, 400, 150, 40},
						{0, 0, 0, 0},
						{555, 400, 70, 40},
						{110, 100, 185, 265},
						{315, 100, 185, 265},
						{515, 100, 185, 265},
					};
						
					GameView2.findRegion(regions, x, y);
					// The pressed region is only stored for highlighting; onPointerReleased acts
					// on it.
					tabSelection[6] = GameView2.findRegion(regions, x, y);
				}
				break;

			case 12:
			{
				// Regions 0 and 1 are the two dialog buttons and 2 to 4 the three save slots.
				final int[][] regions = new int[][]
				{
						{60, 205, 90, 30},
						{176, 205, 90, 30},
						{0, 50, 106, 150},
						{106, 50, 100, 150},
						{212, 50, 100, 150},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
						case 1:
						{
							setSelection(12, id);
							handleKeyAction(53);
							break;
						}

						case 2:
						case 3:
						case 4:
						{
							// Slot regions 2 to 4 become slot values 0 to 2.
							id -= 2;
							setSelection(11, id);
							break;
						}
					}
				}
				break;
			}
				
			case 13:
				// 3 by 4 grid of paid offers and a close button at index 12. A press outside every
				// region matches no case.
				final int[][] regions = new int[][] 
					{
					{90, 70, 185, 75},
					{315, 70, 185, 75},
					{535, 70, 185, 75},
					{90, 160, 185, 75},
					{315, 160, 185, 75},
					{535, 160, 185, 75},
					{90, 250, 185, 75},
					{315, 250, 185, 75},
					{535, 250, 185, 75},
					{90, 345, 185, 75},
					{315, 345, 185, 75},
					{535, 345, 185, 75},
					{725, 0, 75, 65},
					};

					id = GameView2.findRegion(regions, x, y);
					
					switch(id)
					{
					// purchaseIndex is id + 1 so that 0 can mean no highlight.
					case 0:
						purchaseIndex = 1;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage1 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"001", null, payCallback);
						break;
					case 1:
						purchaseIndex = 2;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage2 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"002", null, payCallback);
						break;
					case 2:
						purchaseIndex = 3;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage3 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"003", null, payCallback);
						break;
					case 3:
						purchaseIndex = 4;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage4 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"004", null, payCallback);
						break;
					case 4:
						purchaseIndex = 5;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage5 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"005", null, payCallback);
						break;
					case 5:
						purchaseIndex = 6;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage6 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"006", null, payCallback);
						break;
					case 6:
						purchaseIndex = 7;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage7 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"007", null, payCallback);
						break;
					case 7:
						purchaseIndex = 8;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage8 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"008", null, payCallback);
						break;
					case 8:
						purchaseIndex = 9;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage9 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"009", null, payCallback);
						break;
					case 9:
						purchaseIndex = 10;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage10 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"010", null, payCallback);
						break;
					case 10:
						purchaseIndex = 11;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage11 = true;
						GameInterface.doBilling(GameView2.context, true, true,
								"011", null, payCallback);
						break;
					case 11:
						purchaseIndex = 12;
						if (GameView2.soundOn)
							GameView2.buttonChooseSound.playEffect();
						boughtStage12 = true;
						GameInterface.doBilling(GameView2.context, true, true,
									"012", null, payCallback);
							break;
					// Leaves the paid shop for outer state 7 and switches from the shop sound to
					// the battle music.
					case 12:
						GameView2.changeState((byte) 7);
						if (GameView2.soundOn)
							{
							GameView2.buttonClickSound.playEffect();
							GameView2.vipShopSound.stop();
							GameView2.battleMusic.play();
							}
						break;
					}
				break;
		}
	}

	/**
	 * Handles a key on the current screen. Keys 54/-4 and 52/-3 step the cursor one way and the
	 * other, 56/-2 and 50/-1 step it by a row, 53, -5 and -6 act on the choice, and -7 leaves.
	 * While locked is true, screens 0, 1, 2, 6 and 9 ignore keys.
	 */
	public final void onKeyPressed(final int key)
	{
		switch(screenId)
		{
			case 0:
				if(!locked)
				{
					switch(key)
					{
						case -7:
							GameView2.changeState((byte) 7);
							break;
						case -6:
						case -5:
						case 53:
							// A unit is bought or raised one level only below 20 and only if gold
							// covers getUnitCost. The cost is read before the level changes, so
							// the player pays for the level being bought.
							if(unitLevelBytes[selections[1]] < 20)
							{
								if(gold >= getUnitCost())
								{
									addGold(-getUnitCost());
									unitLevelBytes[getSelectedIndex()]++;
								}
								else
									GameView2.showMessage(new String[]{
										"您的金钱不足"
									}, screenId);
							}
							else
								GameView2.showMessage(new String[]{
									"已升级至最高等级"
								}, screenId);
							break;
						case -4:
						case 54:
							// Left and right stop at 0 and 8 instead of wrapping.
							selections[1]++;
							if(selections[1] > 8)
								selections[1] = 8;
							break;
						case -3:
						case 52:
							selections[1]--;
							if(selections[1] < 0)
								selections[1] = 0;
							break;
						case -2:
						case 56:
							// Up and down move by a row of 3 only when the result stays inside 0
							// to 8, so 7 does not move down.
							if(selections[1] <= 5)
								selections[1] += 3;
							break;
						case -1:
						case 50:
							if(selections[1] > 2)
								selections[1] -= 3;
							break;
						default:
							break;
					}
				}
				break;
			case 1:
				if(!locked)
				{
					switch(key)
					{
						case -7:
							GameView2.changeState((byte) 7);
							break;
						case -6:
						case -5:
						case 53:
							setScreen(2);
							break;
						case -4:
						case 54:
							// The cursor wraps across all 14 ids, 0 to 13.
							if(getSelectedIndex() < unlockLevels.length - 1)
								setSelection(screenId, getSelectedIndex() + 1);
							else
								setSelection(screenId, 0);
							break;
						case -3:
						case 52:
							if(getSelectedIndex() > 0)
								setSelection(screenId, getSelectedIndex() - 1);
							else
								setSelection(screenId, unlockLevels.length - 1);
							break;
						case -2:
						case 56:
							// Up and down move by 7 and wrap: 3 becomes 10 and 10 becomes 3, while
							// 7 becomes 0 and 13 becomes 6.
							if(getSelectedIndex() < 7)
								setSelection(screenId, getSelectedIndex() + 7);
							else
								setSelection(screenId, getSelectedIndex() - 7);
							break;
						case -1:
						case 50:
							if(getSelectedIndex() > 6)
								setSelection(screenId, getSelectedIndex() - 7);
							else
								setSelection(screenId, getSelectedIndex() + 7);
							break;
						default:
							break;
					}
				}
				break;
			case 2:
				if(!locked)
				{
					switch(key)
					{
						// Back clears the menu cursor so the menu reopens on its first row.
						case -7:
							setSelection(screenId, 0);
							setScreen(1);
							break;
						case -6:
						case -5:
						case 53:
							// For a skill the menu is 0 upgrade, 1 to 3 equip into slots 2 to 4, 4
							// back. For an item it is 0 upgrade, 1 and 2 equip into slots 0 and 1,
							// 3 back.
							if(getSelection(1) > 7)
							{
								//Skill menu: upgrade, three skill slots, back
								switch(getSelectedIndex())
								{
									case 0:
										tryUpgradeSkill();
										break;
									case 1:
									case 2:
									case 3:
										if(unlockLevels[getSelection(1)] == 0)
										{
											GameView2.showMessage(new String[]{
												"未开启"
											}, screenId);
											break;
										}
										if(isEquipped(getSelection(1)))
										{
											GameView2.showMessage(new String[]{
												"该技能不能重复装备"
											}, screenId);
											break;
										}
										GameView2.showMessage(new String[]{
											"技能装备成功"
										}, screenId);
										// Rows 1 to 3 plus one give equip slots 2 to 4.
										equippedSlots[getSelectedIndex() + 1] = (byte) getSelection(1);
										break;
									case 4:
										setSelection(screenId, 0);
										setScreen(1);
										break;
									default:
										break;
								}
								break;
							}
							//Item menu: upgrade, two item slots, back
							switch(getSelectedIndex())
							{
								case 0:
									tryUpgradeSkill();
									break;
								case 1:
									if(unlockLevels[getSelection(1)] == 0)
									{
										GameView2.showMessage(new String[]{
											"未开启"
										}, screenId);
										break;
									}
									if(isEquipped(getSelection(1)))
									{
										GameView2.showMessage(new String[]{
											"该物品不能重复装备"
										}, screenId);
										break;
									}
									GameView2.showMessage(new String[]{
										"物品装备成功"
									}, screenId);
									equippedSlots[0] = (byte) getSelection(1);
									break;
								case 2:
									if(unlockLevels[getSelection(1)] == 0)
									{
										GameView2.showMessage(new String[]{
											"未开启"
										}, screenId);
										break;
									}
									if(isEquipped(getSelection(1)))
									{
										GameView2.showMessage(new String[]{
											"该物品不能重复装备"
										}, screenId);
										break;
									}
									GameView2.showMessage(new String[]{
										"技能装备成功"
									}, screenId);
									equippedSlots[1] = (byte) getSelection(1);
									break;
								case 3:
									setSelection(screenId, 0);
									setScreen(1);
									break;
								default:
									break;
							}
							break;
						case -2:
						case 56:
							if(getSelection(1) > 7)
							{
								// Up and down wrap over five rows for skills and four for items.
								if(getSelectedIndex() < 4)
									setSelection(screenId, getSelectedIndex() + 1);
								else
									setSelection(screenId, 0);
								break;
							}
							if(getSelectedIndex() < 3)
								setSelection(screenId, getSelectedIndex() + 1);
							else
								setSelection(screenId, 0);
							break;
						case -1:
						case 50:
							if(getSelection(1) > 7)
							{
								if(getSelectedIndex() > 0)
									setSelection(screenId, getSelectedIndex() - 1);
								else
									setSelection(screenId, 4);
								break;
							}
							if(getSelectedIndex() > 0)
								setSelection(screenId, getSelectedIndex() - 1);
							else
								setSelection(screenId, 3);
							break;
						default:
							break;
					}
				}
				break;
			case 4:
				// Any of these keys drives the wheel; it does not check locked.
				switch(key)
				{
					case -7:
					case -6:
					case -5:
					case 53:
						switch(subState)
						{
							case 0:
							{
								// Starts the wheel with a random length of 20 to 50 speed-up
								// frames.
								subState = 1;
								frameCounter = 0;
								waveTarget = BattleScene.randomRange(20, 50);
								break;
							}
							case 3:
								// The prize is taken only after the wheel has stood still for more
								// than 20 paints.
								if(frameCounter > 20)
								{
									// Only cells that do not hold -1 count up; the player's level
									// is then applied again and the outer state switches to 7.
									if(bonusSlots[getSelectedIndex()] != -1)
										bonusSlots[getSelectedIndex()]++;
									BattleScene.player.applyLevel(BattleScene.player.scale);
									frameCounter = 0;
									subState = 0;
									GameView2.changeState((byte) 7);
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			case 6:
				if(!locked)
				{
					switch(key)
					{
						case -6:
						case -5:
						case 53:
							// A locked chapter shows a message instead of the stage grid.
							if(stageProgress[0][getSelectedIndex()] == 1)
							{
								setScreen(9);
								break;
							}
							GameView2.showMessage(new String[]{
								"关卡尚未开通"
							}, 6);
							break;
						case -4:
						case -2:
						case 54:
						case 56:
							// All four direction keys step through the five chapters, wrapping at
							// both ends.
							if(getSelectedIndex() < stageProgress[0].length - 1)
								setSelection(screenId, getSelectedIndex() + 1);
							else
								setSelection(screenId, 0);
							break;
						case -3:
						case -1:
						case 50:
						case 52:
							if(getSelectedIndex() > 0)
								setSelection(screenId, getSelectedIndex() - 1);
							else
								setSelection(screenId, stageProgress[0].length - 1);
							break;
						default:
							break;
					}
				}
				break;
			case 8:
				switch(key)
				{
					case -7:
						// The chosen skill is remembered only if it has a level, and the effect
						// list is cleared on the way out.
						if(skillLevels[getSelectedIndex()] > 0)
							selectedStage = getSelectedIndex();
						GameView2.changeState((byte) 7);
						effects.removeAllElements();
						break;
					case -6:
					case -5:
					case 53:
						if(skillLevels[getSelectedIndex()] < 5)
						{
							// Skill levels cost the fixed price in upgradePrices and stop at 5.
							if(gold >= upgradePrices[getSelectedIndex()])
							{
								addGold(-upgradePrices[getSelectedIndex()]);
								skillLevels[getSelectedIndex()]++;
								break;
							}
							GameView2.showMessage(new String[]{
								"您的金钱不足"
							}, screenId);
							break;
						}
						GameView2.showMessage(new String[]{
							"已升级至最高等级"
						}, screenId);
						break;
					case -2:
					case 56:
						if(getSelectedIndex() < 4)
							setSelection(screenId, getSelectedIndex() + 1);
						else
							setSelection(screenId, 0);
						break;
					case -1:
					case 50:
						if(getSelectedIndex() > 0)
							setSelection(screenId, getSelectedIndex() - 1);
						else
							setSelection(screenId, 4);
						break;
					default:
						break;
				}
				break;
			case 9:
				if(!locked)
				{
					switch(key)
					{
						case -7:
							setScreen(6);
							break;
						case -6:
						case -5:
						case 53:
							// A stage starts only if its progress value is above 0. The level
							// number is chapter * 24 + stage, so chapter 1 stage 5 gives 29.
							if(stageProgress[getSelection(6) + 1][getSelectedIndex()] > 0)
							{
								GameView2.changeState((byte) 1);
								BattleScene.level = (byte) (getSelection(6) * 24 + getSelectedIndex());
								break;
							}
							GameView2.showMessage(new String[]{
								"关卡尚未开通"
							}, 9);
							break;
						case -4:
						case 54:
							if(getSelectedIndex() < stageProgress[1].length - 1)
								setSelection(screenId, getSelectedIndex() + 1);
							else
								setSelection(screenId, 0);
							break;
						case -3:
						case 52:
							if(getSelectedIndex() > 0)
								setSelection(screenId, getSelectedIndex() - 1);
							else
								setSelection(screenId, stageProgress[1].length - 1);
							break;
						case -2:
						case 56:
							// Up and down move by a row of 6 and wrap over 4 rows: 20 becomes 2
							// going down and 3 becomes 21 going up.
							if(getSelectedIndex() < 18)
								setSelection(screenId, getSelectedIndex() + 6);
							else
								setSelection(screenId, getSelectedIndex() - 18);
							break;
						case -1:
						case 50:
							if(getSelectedIndex() > 5)
								setSelection(screenId, getSelectedIndex() - 6);
							else
								setSelection(screenId, getSelectedIndex() + 18);
							break;
						default:
							break;
					}
				}
				break;
			case 10:
				switch(key)
				{
					case -7:
						GameView2.changeState((byte) 7);
						break;
					case -6:
					case -5:
					case 53:
						// Menu rows 0, 1 and 2 open the upgrade, unit and skill screens.
						switch(getSelectedIndex())
						{
							case 0:
								setScreen(1);
								break;
							case 1:
								setScreen(0);
								break;
							case 2:
								setScreen(8);
								break;
							default:
								break;
						}
						break;
					case -2:
					case 56:
						if(getSelectedIndex() < 2)
							setSelection(screenId, getSelectedIndex() + 1);
						else
							setSelection(screenId, 0);
						break;
					case -1:
					case 50:
						if(getSelectedIndex() > 0)
							setSelection(screenId, getSelectedIndex() - 1);
						else
							setSelection(screenId, 2);
						break;
					default:
						break;
				}
				break;
			case 11:
				switch(key)
				{
					// Leaving the save cards resets the chosen slot and the scroll so the next
					// visit slides in again.
					case -7:
						GameView2.changeState((byte) 2);
						selections[6] = -1;
						scrollOffset = 0;
						scrollingBack = false;
						break;
					case -6:
					case -5:
					case 53:
						// Nothing happens until a card is chosen (slot values 3 to 5). An empty
						// save slot (save entry 0) starts a fresh game at once. Otherwise screen
						// 12 asks whether to continue or restart.
						if(getSelection(11) < 3)
							break;
						if(slotSummaries[0][getSelection(11) - 3] == 0)
						{
							resetGame();
							GameView2.changeState((byte) 1);
							break;
						}
						setScreen(12);
						break;
					case -4:
					case 54:
						if(getSelectedIndex() < 2)
							setSelection(screenId, getSelectedIndex() + 1);
						else
							setSelection(screenId, 0);
						break;
					case -3:
					case 52:
						if(getSelectedIndex() > 0)
							setSelection(screenId, getSelectedIndex() - 1);
						else
							setSelection(screenId, 2);
						break;
					default:
						break;
				}
				break;
			case 12:
				// Screen 12 is the restart dialog and uses its own key handler.
				handleKeyAction(key);
				break;
			default:
				break;
		}
	}

	/**
	 * Handles a release: it clears the highlight set by the press whether or not a button was hit,
	 * then runs the button under the pointer.
	 */
	public final void onPointerReleased(final int x, final int y)
	{
		int id = -1;

		switch(screenId)
		{
			case 0:
			{
				final int[][] regions = {
				{595, 400, 75, 40},
				{555, 235, 90, 40},
				};

				id = GameView2.findRegion(regions, x, y);
				// The menu button (0) leaves to outer state 7 and writes the record for the chosen
				// chapter; the upgrade button (1) buys a unit level through key -6.
				tabSelection[1] = -1;
				switch(id)
				{
					case 0:
						onKeyPressed(-7);
						if(GameView2.soundOn)
							GameView2.battleMusic.play();
						GameView2.saveStore.updateRecord(chapter);
						break;

					case 1:
						onKeyPressed(-6);
						break;
				}
				break;
			}
		
			case 1:
			{
				final int[][] regions =
				{
						{595, 400, 75, 40},
						{134, 360, 115, 41},
				};

				id = GameView2.findRegion(regions, x, y);
				// Region 0 leaves like screen 0's menu button; region 1 upgrades the selected item
				// or skill with gold.
				tabSelection[2] = -1;

				switch(id)
				{
					case 0:
					{
						if(GameView2.soundOn)
							GameView2.battleMusic.play();
						
						GameView2.saveStore.updateRecord(chapter);
						onKeyPressed(-7);
					}
					break;

					case 1:
						tryUpgradeSkill();
						break;
				}
				break;
			}
			
			case 6:
			{
				final int[][] regions = new int[][] {
						{710, 425, 74, 40},
				};
				
				// The back button returns to outer state 2.
				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
							GameView2.changeState((byte) 2);
							break;
					}
				}
				break;
			}
				
			case 8:
			{
				final int[][] regions =
				{
						{326, 155, 74, 65},
						{602, 155, 74, 65},
						{155, 400, 91, 48},
						{595, 400, 75, 40},
				};

				id = GameView2.findRegion(regions, x, y);
				tabSelection[12] = -1;

				switch(id)
				{
					case 0:
					{
						// The arrows cycle the skill from 0 to 4, restart its effect animation and
						// remember it in selectedStage so setScreen(8) can restore it.
						if(getSelectedIndex() < 4)
						{	
							setSelection(screenId, getSelectedIndex() + 1);
							animFrame = 0;
							selectedStage = getSelectedIndex();
						}
						else
						{	
							setSelection(screenId, 0);
							animFrame = 0;
							selectedStage = getSelectedIndex();
						}
						break;				
					}

					case 1:
					{
						if(getSelectedIndex() > 0)
						{
							setSelection(screenId, getSelectedIndex() - 1);
							selectedStage = getSelectedIndex();
							animFrame = 0;
						}
						else
						{
							setSelection(screenId, 4);
							selectedStage = getSelectedIndex();
							animFrame = 0;
						}
						break;
					}
					case 2:
						// The upgrade button buys one skill level with gold through key -6.
						onKeyPressed(-6);
						break;
					case 3:
						onKeyPressed(-7);
						if(GameView2.soundOn)
							GameView2.battleMusic.play();
						
						GameView2.saveStore.updateRecord(chapter);
						break;
				}
				break;
			}
			
			case 9:
			{
				final int[][] regions = new int[][] {
						{710, 425, 74, 40},
				};

				id = GameView2.findRegion(regions, x, y);
				if(id != -1)
				{
					switch(id)
					{
						case 0:
							onKeyPressed(-7);
							break;
					}
				}
				break;
			}
			
			case 11:
			{
				// Releases are ignored until the cards have slid in.
				if(!scrollDone)
					break;
				final int[][] regions = {
						{320, 400, 150, 40},
						{0, 0, 0, 0},
						{555, 400, 70, 40},
						{110, 100, 185, 265},
						{315, 100, 185, 265},
						{515, 100, 185, 265},
				};

				int i;

				tabSelection[6] = -1;
				i = GameView2.findRegion(regions, x, y);

				switch(i)
				{
					case 0:
						// Slot values 3 to 5 map to slotSummaries columns 0 to 2, and before a
						// card is chosen the button does nothing. A slot with progress keeps it,
						// and any other slot resets the game first. Both paths close the cards
						// and open the map.
						if(getSelection(11) < 3)
							break;
						if(slotSummaries[0][getSelection(11) - 3] > 0)
						{
							scrollDone = false;
							scrollingBack = false;
							scrollOffset = 0;
							setSelection(11, 0);
							setScreen(6);
						}
						else
						{
							resetGame();
							scrollDone = false;
							scrollingBack = false;
							scrollOffset = 0;
							setSelection(11, 0);
							setScreen(6); 
						}
						break;
						
					// Back only starts the slide out; drawStorage finishes leaving the screen once
					// the scroll reaches 0.
					case 2:
						scrollDone = false;
						scrollingBack = true;
						
						break;
					// Card regions 3 to 5 are stored as slot values 3 to 5 and set chapter 1 to 3.
					case 3:
						chapterKey = "1";	
						chapter = 1;
						setSelection(11, i);
						break;

					case 4:
						chapterKey = "2";
						chapter = 2;
						setSelection(11, i);
						break;

					case 5:
					{
						chapterKey = "3";
						chapter = 3;	
						setSelection(11, i);
						break;

					}
				}
				
				
				break;
			}
			
			case 13:
				// Any release on the paid shop removes the highlight.
				purchaseIndex = 0;
				break;
		}
	}

	/**
	 * The base price comes from column 9. Each point in bonusSlots[13] takes 2% off, so a price of
	 * 200 with 3 points gives 200 - 12 = 188. With skill 2 chosen, levelCurves[2] at its level is
	 * taken off as a percentage as well. For example, at level 3 the curve gives 12, which is 24
	 * off a price of 200. Integer division truncates each term.
	 */
	final int getUpgradeCost(final int offset)
	{
		// Column 9 of the unit table holds the base price; both returns below take the discounts
		// from it.
		int price = unitStats[offset][9];
		if(selectedStage == 2)
			return price - getLevelCurveValue(selectedStage) * price / 100 - price *
					bonusSlots[13] * 2 / 100;
		
		return (price - bonusSlots[13] * price * 2 / 100);
		
	}
	
	/**
	 * This mirrors the static initializers, except that gold restarts at 1000 instead of 999. The
	 * arrays are replaced rather than cleared, so anything still holding an old array keeps the
	 * old values. bonusSlots, selections and slotSummaries are left as they are.
	 */
	final void resetGame()
	{
		// Unlike the field's starting value of 999, a reset game starts with 1000 gold, and the
		// battle scene's level, experience and lists are cleared as well.
		gold = 1000;
		BattleScene.player.skillIndex = 0;
		BattleScene.level = 0;
		BattleScene.player.scale = 1;
		game.enemies = null;
		game.towers = null;
		BattleScene.player.experience = 0;
	
		unlockLevels = new byte[14];
		unlockLevels[8] = 1;
		equippedSlots = new byte[] {-1, -1, 8, -1, -1};
		soundMuted = false;
		notified = false;
		stageProgress = new byte[6][];
		stageProgress[0] = new byte[5];
		stageProgress[0][0] = 1;
		stageProgress[1] = new byte[24];
		stageProgress[1][0] = 1;
		stageProgress[2] = new byte[24];
		stageProgress[3] = new byte[24];
		stageProgress[4] = new byte[24];
		stageProgress[5] = new byte[24];
		unitLevelBytes = new byte[9];
		unitLevelBytes[0] = 1;
		skillLevels = new byte[5];
		skillLevels[0] = 1;
	}
	
	/**
	 * Returns the curve value of a skill at its current level, so that level must be between 0 and
	 * 5. Skill 0 at level 5 gives 20.
	 */
	final int getLevelCurveValue(final int offset)
	{
		final byte value = skillLevels[offset];
		return levelCurves[offset][value];
	}
	
	
}
