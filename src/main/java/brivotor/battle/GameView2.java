/*
 * Runs a game's frame loop and input handling on a SurfaceView, with the static byte screenState
 * choosing what each frame draws in run() and how handleKey and onTouchEvent react. changeState is
 * the usual way to switch states and it resets the shared counters. The constructor loads sounds,
 * save slots, story bitmaps and two data tables. surfaceCreated then starts a thread that loops
 * over run(), and surfaceDestroyed stops that thread and joins it. Each frame, the state's drawing
 * goes through ImageDraw and Sprites, and flushSprites then paints Sprites' queue by depth on the
 * locked canvas. Most fields are static and are read and written by BattleScene, GameView and
 * SaveStore as well.
 */
package brivotor.battle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameView2 extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback, View.OnTouchListener, Runnable {
   /**
    * Set in the constructor by casting the Context, so the view must be built from a GameMidlet
    * context or construction throws ClassCastException.
    */
   public static GameMidlet midlet;
   /**
    * Read only when state 22 confirms: true leads to state 18, false to 17. drawMainMenu clears it
    * on every call.
    */
   static boolean retryAllowed = false;
   /**
    * Set by key 53 in state 2, either pressed or simulated by a touch release. It is consumed by
    * the next drawMainMenu call, which acts on selectedIndex and then clears both.
    */
   static boolean actionPending = false;
   public static byte pendingState = 0;
   /**
    * Gates every music and effect call in this class. It starts from
    * GameInterface.isMusicEnabled(), state 4 toggles it, and state 33 sets it.
    */
   static boolean soundOn = false;
   /**
    * Starts at 101, so the first frames run the story fade in run(). The same value selects the
    * drawing branch in run() and the input branch in handleKey and onTouchEvent.
    */
   static byte screenState = 101;
   /**
    * Target of the back key (-7) in several states. run() overwrites it with 2, 3 or 7 whenever it
    * draws one of those states, so it holds the last of those three that was shown.
    */
   static byte backKey = -3;
   /**
    * Used by state 40 when its message ends: if returnState is 23, GameView.screenId takes
    * returnIndex and state 23 resumes; otherwise screenState takes returnState.
    */
   static byte returnState = 0;
   static int returnIndex = 0;
   /**
    * Lines drawn by state 40. The array must be non-null while that state runs, because its length
    * is read there.
    */
   static String[] messageLines;
   /**
    * Each table field holds the output of loadTable for the same index. Tables 31 and 50 are
    * filled in the constructor and the rest by loadAllTables during loading states 1 and 34. Until
    * then they are null, and a failed load leaves null or a partly filled array.
    */
   static short[][] tableData22;
   static short[][] tableData23;
   static short[][] tableData24;
   static short[][] tableData25;
   static short[][] tableData26;
   static short[][] tableData47;
   static short[][] tableData49;
   static short[][] tableData48;
   static short[][] tableData31;
   static short[][] tableData41;
   static short[][] tableData42;
   static short[][] tableData43;
   static short[][] tableData44;
   static short[][] tableData45;
   static short[][] tableData46;
   static short[][] tableData28;
   static short[][] tableData29;
   static short[][] tableData32;
   static short[][] tableData33;
   static short[][] tableData34;
   static short[][] tableData35;
   static short[][] tableData36;
   static short[][] tableData37;
   static short[][] tableData38;
   static short[][] tableData39;
   static short[][] tableData40;
   static short[][] tableData6;
   static short[][] tableData7;
   static short[][] tableData14;
   static short[][] tableData15;
   static short[][] tableData16;
   static short[][] tableData17;
   static short[][] tableData18;
   static short[][] tableData19;
   static short[][] tableData20;
   static short[][] tableData21;
   static short[][] tableData8;
   static short[][] tableData9;
   static short[][] tableData10;
   static short[][] tableData11;
   static short[][] tableData12;
   static short[][] tableData13;
   static short[][] tableData0;
   static short[][] tableData1;
   static short[][] tableData2;
   static short[][] tableData3;
   static short[][] tableData4;
   static short[][] tableData5;
   static short[][] tableData50;
   /**
    * Bit set of held keys, one bit per code from keyBit, maintained by holdKey and releaseKey and
    * tested by isKeyHeld.
    */
   static int heldKeys = 0;
   /**
    * Canvas locked for the frame in progress. It is static so that flushSprites can paint on it,
    * and run() sets it to null before each lock.
    */
   private static Canvas frameCanvas;
   private static Paint paint;
   /**
    * Carries the alpha of the story fade in state 101, apart from paint, which flushSprites uses.
    */
   private static Paint fadePaint;
   /**
    * Ratio of the real screen to the 800x480 layout, fixed in the constructor. For example, a
    * 1280x720 screen gives scaleX 1.6 and scaleY 1.5.
    */
   public static float scaleX;
   public static float scaleY;
   public static Context context;
   /**
    * The three music players are released and recreated each time a view is constructed. The
    * effect players below are created only while still null, so they carry over to later views.
    */
   public static SoundPlayer bgMusic;
   public static SoundPlayer menuMusic;
   public static SoundPlayer battleMusic;
   public static SoundPlayer houseRunningSound;
   public static SoundPlayer chubingSound;
   public static SoundPlayer fireSkillSound;
   public static SoundPlayer iceSkillSound;
   public static SoundPlayer electricitySkillSound;
   public static SoundPlayer powerSkillSound;
   public static SoundPlayer angelSkillSound;
   public static SoundPlayer recoverySound;
   public static SoundPlayer weaponBeatSound;
   public static SoundPlayer vipShopSound;
   public static SoundPlayer buttonShenjiSound;
   public static SoundPlayer buttonChooseSound;
   public static SoundPlayer buttonClickSound;
   static BattleScene battleScene;
   static GameView2 currentView;
   static GameView screens;
   static SaveStore saveStore;
   /**
    * The constructor stores an unstarted thread here. surfaceCreated replaces it with a new,
    * started thread, and surfaceDestroyed joins that one.
    */
   private static Thread gameThread;
   /**
    * Design-space rectangles (800x480 units) for the four story images in state 101, scaled by
    * scaleX and scaleY at draw time. A top of -15 shifts each image 15 units above the screen
    * edge.
    */
   int scene1Left = 0;
   int scene1Top = -15;
   int scene1Width = 800;
   int scene1Height = 400;
   int scene2Left = 0;
   int scene2Top = -15;
   int scene2Width = 800;
   int scene2Height = 400;
   int scene3Left = 0;
   int scene3Top = -15;
   int scene3Width = 800;
   int scene3Height = 400;
   int scene4Left = 0;
   int scene4Top = -15;
   int scene4Width = 800;
   int scene4Height = 400;
   public static Bitmap storyImage1;
   public static Bitmap storyImage2;
   public static Bitmap storyImage3;
   public static Bitmap storyImage4;
   public static Bitmap storyInfo1;
   public static Bitmap storyInfo2;
   public static Bitmap storyInfo3;
   public static Bitmap storyInfo4;
   public static Bitmap passCgImage;
   /**
    * Fade state for the story in state 101. The alpha rises by 5 per frame to 255 (51 frames),
    * holds for 50 frames, then falls by 5 to 0. The hold starts counting on the frame the fade-in
    * ends and the fade-out on the frame the hold ends, so one scene takes about 150 frames,
    * roughly six seconds at the 40 ms sleep.
    */
   int fadeAlpha = 0;
   int sceneIndex = 0;
   int holdFrames = 0;
   boolean fadingIn = true;
   boolean fadingOut = false;
   boolean holding = false;
   /**
    * Per-state counter shared by all states and reset to 0 by changeState. It counts frames in the
    * loading, transition and credit states and works as a menu cursor in states 8, 20, 36 and 60.
    */
   static int stepCounter = 0;
   /**
    * Menu cursor for states 2 and 3, also reset by changeState.
    */
   static int selectedIndex = 0;
   static boolean firstFrame = true;
   public static int frameCount = 0;
   public static boolean isPaused = false;
   public static boolean hasLoaded = false;
   static int hudX = 70;
   static int hudY = 70;
   static int stageIndex = 0;
   static String[] tipTexts = new String[]{"阵法可以升级加强", "技能可在菜单中自定义快捷键", "在游戏小地图中可观看自己所在的位置", "技能和道具需装备以后才有效果", "兵种可以升级加强", "每升一级会有命运转盘，可获得额外奖励", "注意技能和兵种的搭配"};
   public static final String[] bossNames = new String[]{"菲力亚", "蒂鲁尔之爪", "菲力亚", "鬼妖蝶", "巫婆"};
   static final String[] keyHelpTexts = new String[]{"数字键2,4,6,8:移动", "数字键1,3,7,9:释放技能"};
   /**
    * Index of the button under the finger, or -1 when there is none. drawMainMenu and run() states
    * 3, 5 and 6 draw the matching button highlighted.
    */
   static int touchedIndex = -1;
   /**
    * loadTable(n) reads rawResourceIds[n], so entries are addressed by position, not by file name.
    * For example, index 8 is R.raw.e10 and index 14 is R.raw.e2. Index 27 feeds loadGoodsInfo and
    * index 30 feeds loadItemInfo.
    */
   public static final int[] rawResourceIds = {R.raw.b0, R.raw.b1, R.raw.b2, R.raw.b3, R.raw.b4, R.raw.b5, R.raw.e0, R.raw.e1, R.raw.e10, R.raw.e11, R.raw.e12, R.raw.e13, R.raw.e14, R.raw.e15, R.raw.e2, R.raw.e3, R.raw.e4, R.raw.e5, R.raw.e6, R.raw.e7, R.raw.e8, R.raw.e9, R.raw.eff4, R.raw.eff7, R.raw.fire2, R.raw.fire3, R.raw.fire4, R.raw.goods, R.raw.help, R.raw.laojia, R.raw.prop, R.raw.r0, R.raw.r1, R.raw.r2, R.raw.r3, R.raw.r4, R.raw.r5, R.raw.r6, R.raw.r7, R.raw.r8, R.raw.r9, R.raw.skill1, R.raw.skill2, R.raw.skill3, R.raw.skill4, R.raw.skill5, R.raw.skill6, R.raw.up, R.raw.zhenfa, R.raw.eff, R.raw.prompt};
   private int optionCount;
   /**
    * Created and configured in the constructor. Its callbacks below report every gesture as
    * unhandled, and onTouchEvent does the real touch work.
    */
   private GestureDetector gestureDetector;
   /**
    * Loop flag for run(), set by surfaceCreated and cleared by surfaceDestroyed.
    */
   boolean running;
   private SurfaceHolder surfaceHolder;
   /**
    * States 5 and 6 slide a panel. panelOpen becomes true once the panel reaches its full offset.
    * closing, set by a touch release, makes run() slide the panel back and then send key -7.
    */
   boolean closing;
   boolean panelOpen;
   /**
    * State 50 returns to nextState on any key, assigning screenState directly so the counters are
    * kept.
    */
   byte nextState;
   boolean pendingTransition;
   boolean dirty;
   /**
    * Its length (4) sets how state 3 wraps the cursor and how many rows run() draws for that
    * state.
    */
   String[] menuItems = new String[]{"返回游戏", "游戏帮助", "关于", "返回菜单"};
   int maxItems = 10;
   byte prevState = 0;
   /**
    * The start values are overwritten at the top of every frame with Sprites.offsetX and
    * Sprites.offsetY.
    */
   int canvasOffsetX = Sprites.offsetX + 312;
   int canvasOffsetY = Sprites.offsetY + 50;
   String[] overlayText = null;
   int selectedMenu = 0;
   /**
    * Inputs to the grid sizes derived in the constructor and to the cascade in updateTick.
    */
   byte gridCell = 8;
   byte gridStep = 1;
   byte gridMargin = 3;
   int cellSize;
   int cellCount;
   int[] cellHeights;
   int cellLimit;
   int scrollOffset;
   int trailCount = 0;
   int lastKey = 0;
   byte noneState = -1;
   /**
    * When true, handleKey swaps direction and digit codes before dispatching, as its own comment
    * describes.
    */
   boolean useKeyMap = false;
   boolean needsRedraw = true;
   String[] helpLines = new String[]{"按4,6键左右移动", "按2键跳跃", "跳起后按5键攻击", "按7键释放冰箭技能", "按9键释放火箭技能", "按*键释放冰块技能", "按#键释放炸弹技能"};

   public GameView2(Context ctx) {
      super(ctx);
      // With gridCell 8, cellSize is 800 / 8 = 100 and cellCount is 480 / 100 + 1 = 5. cellLimit
      // is then 5 * 1 + 100 / 2 + 2 = 57.
      this.cellSize = 800 / this.gridCell;
      this.cellCount = 480 / this.cellSize + 1;
      this.cellHeights = new int[this.cellCount];
      this.cellLimit = this.cellCount * this.gridStep + this.cellSize / 2 + 2;
      this.scrollOffset = 0;
      // Both statics point at the hosting activity, which showToast, GameInterface calls and the
      // SoundPlayer constructors use.
      context = ctx;
      midlet = (GameMidlet)ctx;
      this.setKeepScreenOn(true);
      // This thread is never started. surfaceCreated makes and starts the one that actually runs
      // the loop.
      gameThread = new Thread(this);
      this.surfaceHolder = this.getHolder();
      // Registering this class as the holder callback is what lets the surface lifecycle start and
      // stop the render thread.
      this.surfaceHolder.addCallback(this);
      paint = new Paint();
      fadePaint = new Paint();
      this.setFocusable(true);
      // A rebuilt view replaces the music players, so the old ones let go of theirs first.
      if (bgMusic != null) {
         bgMusic.release();
         menuMusic.release();
         battleMusic.release();
      }
      bgMusic = new SoundPlayer(midlet, R.raw.music1);
      menuMusic = new SoundPlayer(midlet, R.raw.menubg);
      battleMusic = new SoundPlayer(midlet, R.raw.battle);
      // insertRecord is called three times, matching the three slots "1" to "3" that drawMainMenu
      // reads stats for.
      saveStore = new SaveStore(ctx);
      saveStore.insertRecord();
      saveStore.insertRecord();
      saveStore.insertRecord();
      this.gestureDetector = new GestureDetector(this);
      this.gestureDetector.setIsLongpressEnabled(true);
      this.setLongClickable(true);
      paint.setAntiAlias(true);
      fadePaint.setAntiAlias(true);
      this.setKeepScreenOn(true);
      // currentView, battleScene and screens are replaced on every construction, so static code
      // reaches the newest view and scene.
      currentView = this;
      battleScene = new BattleScene();
      screens = new GameView(battleScene);
      // Only tables 31 and 50 are loaded here. The remaining table indices load later through
      // loadAllTables, and 27 and 30 are read by loadGoodsInfo and loadItemInfo instead.
      tableData31 = this.loadTable(31);
      tableData50 = this.loadTable(50);
      // The null checks keep each effect player from an earlier view instead of building a second
      // one.
      if (weaponBeatSound == null) {
         weaponBeatSound = new SoundPlayer(midlet, R.raw.weapon_beat, (byte)0);
      }

      if (vipShopSound == null) {
         vipShopSound = new SoundPlayer(midlet, R.raw.vipshop);
      }
      
      if (buttonShenjiSound == null) {
         buttonShenjiSound = new SoundPlayer(midlet, R.raw.button_shenji, (byte)0);
      }

      if (buttonChooseSound == null) {
         buttonChooseSound = new SoundPlayer(midlet, R.raw.button_choose, (byte)0);
      }
      
      if (buttonClickSound == null) {
         buttonClickSound = new SoundPlayer(midlet, R.raw.button_click, (byte)0);
      }
      
      if (houseRunningSound == null) {
         houseRunningSound = new SoundPlayer(midlet, R.raw.house_running);
      }

      if (chubingSound == null) {
         chubingSound = new SoundPlayer(midlet, R.raw.button_chubing, (byte)0);
      }
      
      if (fireSkillSound == null) {
         fireSkillSound = new SoundPlayer(midlet, R.raw.fire_skill, (byte)0);
      }

      if (iceSkillSound == null) {
         iceSkillSound = new SoundPlayer(midlet, R.raw.ice_skill, (byte)0);
      }
      
      if (electricitySkillSound == null) {
         electricitySkillSound = new SoundPlayer(midlet, R.raw.electricity_skill, (byte)0);
      }

      if (powerSkillSound == null) {
         powerSkillSound = new SoundPlayer(midlet, R.raw.power_skill, (byte)0);
      }

      if (angelSkillSound == null) {
         angelSkillSound = new SoundPlayer(midlet, R.raw.angel_skill, (byte)0);
      }

      if (recoverySound == null) {
         recoverySound = new SoundPlayer(midlet, R.raw.recovery, (byte)0);
      }

      // Read before bgMusic starts at the end of the constructor, so the story music plays only
      // when music is enabled.
      soundOn = GameInterface.isMusicEnabled();
      Sprites.initialize(Sprites.imageNames, this);
      Sprites.colors = new int[]{16777215, 16711680, 16285053, 255};
      // Computed once here from GameMidlet's screen size. Touch regions and the story images in
      // state 101 are scaled by these ratios.
      scaleX = GameMidlet.screenWidth / 800.0F;
      scaleY = GameMidlet.screenHeight / 480.0F;
      // The story bitmaps are decoded once and drawn scaled in state 101, which fades them in
      // sequence.
      storyImage1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story1);
      storyImage2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story2);
      storyImage3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story3);
      storyImage4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story4);
      storyInfo1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story1_info);
      storyInfo2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story2_info);
      storyInfo3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story3_info);
      storyInfo4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.story4_info);
      passCgImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.pass_cg);
      // bgMusic plays under the story. State 101 releases it and starts menuMusic when the story
      // ends or is skipped.
      if (soundOn) {
         bgMusic.play();
      }

   }

   /**
    * Reads count bytes one at a time into buf starting at offset. It returns count on success, or
    * -1 at the first failure, and the bytes already stored stay in place. The callers here ignore
    * the return value.
    */
   private static int readBytes(DataInputStream in, byte[] buf, int offset, int count) {
      int i;
      for(i = 0; i < count; ++i) {
         try {
            buf[offset + i] = in.readByte();
         } catch (Exception e) {
            return -1;
         }
      }

      return i;
   }

   /**
    * Same pattern as readBytes, but it fills buf from index 0 with big-endian shorts from
    * DataInputStream.readShort.
    */
   private static int readShorts(DataInputStream in, short[] buf, int count) {
      int i;
      for(i = 0; i < count; ++i) {
         try {
            buf[i] = in.readShort();
         } catch (Exception e) {
            return -1;
         }
      }

      return i;
   }

   /**
    * Builds each short from two raw reads, high byte first, so the bytes 0x01 0x2C give 300.
    * InputStream.read returns -1 at end of stream instead of throwing, and the mask turns that
    * into 0xFF. A stream that runs short therefore fills the rest with -1 values and still returns
    * count.
    */
   private static int readShortsBigEndian(InputStream in, short[] buf, int count) {
      int i;
      for(i = 0; i < count; ++i) {
         try {
            buf[i] = (short)((in.read() & 255) << 8 | in.read() & 255);
         } catch (Exception e) {
            return -1;
         }
      }

      return i;
   }

   /**
    * Regions are {x, y, width, height} in the 800x480 layout and are scaled to real pixels before
    * the test. Each test is half-open, and the first matching index wins where regions overlap; -1
    * means no match. For example, on a 1600x960 screen {630, 240, 140, 35} covers x from 1260 to
    * below 1540 and y from 480 to below 550.
    */
   static final int findRegion(int[][] regions, int tx, int ty) {
      int sw = GameMidlet.screenWidth;
      int sh = GameMidlet.screenHeight;
      float sx = sw / 800.0F;
      float sy = sh / 480.0F;

      for(int i = 0; i < regions.length; ++i) {
         if (tx >= regions[i][0] * sx && tx < regions[i][0] * sx + regions[i][2] * sx && ty >= regions[i][1] * sy && ty < regions[i][1] * sy + regions[i][3] * sy) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Cuts text into chunks of maxLen characters, with the last chunk taking the remainder:
    * "abcdefg" with 3 gives "abc", "def", "g". An empty string gives an empty Vector. maxLen must
    * be at least 1, because with 0 no characters are consumed and the loop does not end.
    */
   public static Vector splitText(String text, int maxLen) {
      Vector parts = new Vector();
      while (!text.equals("")) {
         if (text.length() > maxLen) {
            parts.addElement(text.substring(0, maxLen));
            text = text.substring(maxLen);
         } else {
            parts.addElement(text);
            text = "";
         }
      }

      return parts;
   }

   /**
    * Runs every frame in state 2, and also under the sliding panels of states 5 and 6. The four
    * menu buttons are queued only while screenState is 2, so those panels show just the background
    * and the bottom-left button beneath them.
    */
   public static void drawMainMenu() {
      retryAllowed = false;
      clearScreen();
      // Source clips inside images 43 (normal) and 46 (highlighted), indexed by button. The
      // highlighted clips are larger, so a pressed button looks enlarged.
      int[][] normalRegions = new int[][]{{0, 2, 139, 31}, {0, 112, 139, 34}, {33, 167, 64, 33}, {0, 219, 139, 33}};
      int[][] highlightRegions = new int[][]{{0, 0, 163, 39}, {0, 109, 163, 41}, {0, 164, 163, 39}, {0, 218, 163, 40}};
      byte[] menuOrder = new byte[]{0, 1, 2, 3};
      ImageDraw.queueImage(101, Sprites.offsetX, Sprites.offsetY, 0, 1);

      for(int i = 0; i < menuOrder.length; ++i) {
         // Buttons sit at x 700 and y 240, 300, 360 and 420, the same rows as the first four touch
         // regions in onTouchEvent state 2.
         int mx = Sprites.offsetX + 800 - 100;
         int my = Sprites.offsetY + 240 + 60 * i;
         byte idx = menuOrder[i];
         if (screenState == 2) {
            if (touchedIndex == idx) {
               ImageDraw.queueImageRegion(46, mx, 2 + my, highlightRegions[idx], 4, 10);
            } else {
               ImageDraw.queueImageRegion(43, mx, 2 + my, normalRegions[idx], 4, 10);
            }
         }
      }

      // Index 4 is the fifth touch region of state 2, the bottom-left button drawn at (150, 422)
      // from the sprite offset.
      if (touchedIndex == 4) {
         ImageDraw.queueImageClip(46, Sprites.offsetX + 400 - 250, Sprites.offsetY + 480 - 60 + 2, 0, 55, 163, 39, 4, (byte)0, 10);
      } else {
         ImageDraw.queueImageClip(43, Sprites.offsetX + 400 - 250, Sprites.offsetY + 480 - 60 + 2, 0, 56, 139, 34, 4, (byte)0, 10);
      }

      // The menu action runs here, one frame after key 53 or a touch release sets actionPending.
      if (actionPending) {
         switch(selectedIndex) {
         case 0:
            // Loads stats for all three slots first, because the branch below tests
            // GameView.slotSummaries for slot 1. Both branches reset the same scroll fields before
            // GameView.setScreen(6).
            saveStore.loadRecordStats("1", 0);
            saveStore.loadRecordStats("2", 1);
            saveStore.loadRecordStats("3", 2);
            if (GameView.slotSummaries[0][0] != 0) {
               saveStore.loadRecord("1");
               screens.scrollDone = false;
               screens.scrollingBack = false;
               screens.scrollOffset = 0;
               GameView.setScreen(6);
            } else {
               screens.resetGame();
               screens.scrollDone = false;
               screens.scrollingBack = false;
               screens.scrollOffset = 0;
               GameView.setScreen(6);
            }
            break;
         case 1:
            changeState((byte)5);
            break;
         case 2:
            changeState((byte)6);
            break;
         case 3:
            GameInterface.exit(context, new SystemExitCallback());
         }

         // Cleared after any choice, so one press acts only once.
         selectedIndex = 0;
         actionPending = false;
      }

   }

   /**
    * Every state entered through here starts with stepCounter and selectedIndex at 0. Code that
    * assigns screenState directly, such as the end of state 40 and state 50's key handler, skips
    * these resets.
    */
   public static void changeState(byte gameState) {
      stepCounter = 0;
      selectedIndex = 0;
      if (gameState == 1) {
         stageIndex = 0;
      }

      if (gameState == 7) {
         // Entering state 7 applies the player's level from its scale value on every entry,
         // including returns from the pause menu and from panels.
         BattleScene.player.applyLevel(BattleScene.player.scale);
      }

      screenState = gameState;
   }

   /**
    * Bar height is (10 - fill) * 36 over steps 0 to 10, so it spans 0 to 360. With step 3,
    * updateTick (inverse false) draws 108 tall, and state 14 (inverse true) draws 252. The bar
    * sits 200 right of and 40 below the sprite offset, and is 90 wide.
    */
   private static void drawProgressBar(int step, boolean inverse) {
      int fill = inverse ? step : 10 - step;
      int barX = Sprites.offsetX - 200 + 400;
      int barY = Sprites.offsetY - 200 + 240;
      int barW = 90;
      int barH = (10 - fill) * 36;
      ImageDraw.queueFillRect(barX, barY, barW, barH, Color.BLUE);
   }

   /**
    * The "" + prefix turns null into the text "null".
    */
   public static void showToast(String msg) {
      Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
   }

   /**
    * Skips a side when the argument is the same object as the literal "". Every caller passes
    * string literals, which Java interns, so drawSoftKeys("", "返回") draws only the right label.
    * The labels sit 5 units in from each bottom corner.
    */
   private static void drawSoftKeys(String left, String right) {
      if (left != "") {
         ImageDraw.queueTextAt(left, Sprites.offsetX + 5, Sprites.offsetY + 480 - 1, 1, -192, 50, 30);
      }

      if (right != "") {
         ImageDraw.queueTextAt(right, Sprites.offsetX + 800 - 5, Sprites.offsetY + 480 - 1, 6, -192, 50, 30);
      }

   }

   /**
    * Has no effect while state 40 is already showing. Because returnState is set to 23 just before
    * the check, returnScreen is always stored, and the message ends by switching GameView.screenId
    * to it and resuming state 23.
    */
   public static void showMessage(String[] lines, int returnScreen) {
      if (screenState != 40) {
         returnState = 23;
         messageLines = lines;
         if (returnState == 23) {
            returnIndex = returnScreen;
         }

         changeState((byte)40);
      }
   }

   public static boolean isKeyHeld(int keyCode) {
      return (heldKeys & keyBit(keyCode)) != 0;
   }

   /**
    * Covers the 800x480 layout at the current sprite offset in black. States call it first so that
    * their later drawing shows on a blank frame.
    */
   public static void clearScreen() {
      ImageDraw.queueRect(Sprites.offsetX, Sprites.offsetY, 800, 480, 0, Color.BLACK, 1);
   }

   public static void holdKey(int keyCode) {
      heldKeys |= keyBit(keyCode);
   }

   /**
    * y starts at 480 and rises 5 per frame until it stops at -20, which happens at step 100. For
    * example, step 50 gives y = 230. Lines are 20 apart, and after step 100 it calls
    * GameView.setScreen(9) instead of drawing.
    */
   private static void drawCredits() {
      ++stepCounter;
      int y = 480 - stepCounter * 5;
      if (y < -20) {
         y = -20;
      }

      if (stepCounter > 100) {
         GameView.setScreen(9);
      } else {
         String[] lines = new String[]{"恭喜通关", "", "", "", "", "程序：XXX", "策划：XXX", "美术：XXX"};

         for(int i = 0; i < lines.length; ++i) {
            ImageDraw.queueTextAt(lines[i], 400, y + 20 * i, 3, Color.WHITE, 1, 20);
         }
      }

   }

   public static void releaseKey(int keyCode) {
      heldKeys &= ~keyBit(keyCode);
   }

   // Sorts the queued sprites by depth, draws them and empties the queue
   private static void flushSprites() {
      int i;
      int j;
      for(i = 1; i < Sprites.orderCount; ++i) {
         // Insertion sort by depth, entered only when a pair is out of order. The strict
         // comparison keeps equal keys in queue order. Lower depth draws first, so it ends up
         // underneath.
         if (Sprites.depth[Sprites.drawOrder[i]] < Sprites.depth[Sprites.drawOrder[i - 1]]) {
            j = Sprites.drawOrder[i];

            int k;
            for(k = i - 1; k >= 0 && Sprites.depth[j] < Sprites.depth[Sprites.drawOrder[k]]; --k) {
               Sprites.drawOrder[k + 1] = Sprites.drawOrder[k];
            }

            Sprites.drawOrder[k + 1] = j;
         }
      }

      // Paints in the sorted order, so later entries cover earlier ones.
      for(i = 0; i < Sprites.orderCount; ++i) {
         Sprites.drawSprite(frameCanvas, paint, Sprites.drawOrder[i]);
      }

      // Empties the queue, so the next frame starts from nothing and any sprite must be queued
      // again on every frame it should appear.
      Sprites.orderCount = 0;
      Sprites.count = 0;
   }

   /**
    * battleScene always sees the raw key. The remapped code below is used only when useKeyMap is
    * true, and it rotates -1 to -4 and 50, 52, 54, 56 among themselves.
    */
   private void handleKey(int keyCode) {
      battleScene.onKey(keyCode);
      int mappedKey;
      switch(keyCode) {
      case -4:
         mappedKey = -1;
         break;
      case -3:
         mappedKey = -2;
         break;
      case -2:
         mappedKey = -4;
         break;
      case -1:
         mappedKey = -3;
         break;
      case 50:
         mappedKey = 52;
         break;
      case 52:
         mappedKey = 56;
         break;
      case 54:
         mappedKey = 50;
         break;
      case 56:
         mappedKey = 54;
         break;
      default:
         mappedKey = keyCode;
      }

      if (this.useKeyMap) {
         keyCode = mappedKey;
      }

      // Key 55 also prints the current screenState and GameView.screenId to standard output before
      // normal handling.
      if (keyCode == 55) {
         System.out.println("gameStatus:" + screenState + "    " + GameView.screenId);
      }

      // Stores the code after any remapping, not the raw key.
      this.lastKey = keyCode;
      switch(screenState) {
      // States -2, -1 and 0 advance on any key: -2 goes to -1, -1 goes to 34 (loading) and 0 goes
      // to 2.
      case -2:
         changeState((byte)-1);
         break;
      case -1:
         changeState((byte)34);
         break;
      case 0:
         changeState((byte)2);
         break;
      case 2:
         // Only key 53 counts here. The actual menu work happens on the next frame in
         // drawMainMenu.
         switch(keyCode) {
         case 53:
            if (!actionPending) {
               actionPending = true;
            }
         default:
            break;
         }
         break;
      case 3:
         switch(keyCode) {
         case -7:
            changeState((byte)7);
            break;
         case -6:
         case -5:
         case 53:
            // selectedIndex picks the pause item: 0 resumes state 7, 1 opens panel 6 and 2 opens
            // panel 5. Item 3 clears the sprite cache, swaps battle music for menu music and goes
            // to the main menu.
            switch(selectedIndex) {
            case 0:
               changeState((byte)7);
               break;
            case 1:
               changeState((byte)6);
               break;
            case 2:
               changeState((byte)5);
               break;
            case 3:
               Sprites.clearCache();
               if (soundOn) {
                  battleMusic.release();
                  menuMusic.play();
               }

               changeState((byte)2);
            }

            selectedIndex = 0;
            break;
         case -2:
         // The cursor wraps over the four menuItems, so down from 3 goes to 0 and up from 0 goes
         // to 3.
         case 56:
            if (selectedIndex < this.menuItems.length - 1) {
               ++selectedIndex;
            } else {
               selectedIndex = 0;
            }
            break;
         case -1:
         case 50:
            if (selectedIndex > 0) {
               --selectedIndex;
            } else {
               selectedIndex = this.menuItems.length - 1;
            }
         default:
            break;
         }
         break;
      case 4:
         switch(keyCode) {
         case -7:
            changeState(backKey);
            break;
         case -6:
         case -5:
         case 53:
            // Only the flag flips here; no player is started or stopped in this branch.
            soundOn = !soundOn;
         default:
            break;
         }
         break;
      case 5:
         switch(keyCode) {
         case -7:
            stepCounter = 0;
            changeState(backKey);
            break;
         case -6:
         case -5:
         case 53:
            // Cycles stepCounter from 0 up to optionCount - 1 and back to 0.
            if (stepCounter < this.optionCount - 1) {
               ++stepCounter;
            } else {
               stepCounter = 0;
            }
         }
         break;
      case 6:
         switch(keyCode) {
         case -7:
         case -6:
            changeState(backKey);
         default:
            break;
         }
         break;
      case 7:
      case 43:
         // States 7 and 43 pass every key, as possibly remapped, to the player.
         BattleScene.player.onCommand(keyCode);
         break;
      case 8:
         switch(keyCode) {
         case -6:
         case -5:
            // Three-item cursor on stepCounter that wraps both ways. Confirming item 0, 1 or 2
            // goes to state 1, 2 or 21.
            switch(stepCounter) {
            case 0:
               changeState((byte)1);
               break;
            case 1:
               changeState((byte)2);
               break;
            case 2:
               changeState((byte)21);
            }
            break;
         case -1:
            --stepCounter;
            if (stepCounter < 0) {
               stepCounter = 2;
            }
            break;
         case -2:
            ++stepCounter;
            if (stepCounter >= 3) {
               stepCounter = 0;
            }
            break;
         default:
            break;
         }
         break;
      case 9:
         switch(keyCode) {
         case -6:
            changeState((byte)7);
         default:
            break;
         }
         break;
      case 17:
         // Ignores which key was pressed and acts only when selectedIndex exceeds 10. stepCounter
         // steps forward once from 0, 4, 8, 12 or 16, resetting selectedIndex each time, and at 17
         // the menu returns to state 2.
         if (selectedIndex > 10) {
            if (stepCounter == 0 || stepCounter == 4 || stepCounter == 8 || stepCounter == 12) {
               ++stepCounter;
               selectedIndex = 0;
            } else if (stepCounter == 16) {
               ++stepCounter;
               selectedIndex = 0;
            } else if (stepCounter == 17) {
               changeState((byte)2);
            }
         }
         break;
      case 20:
         switch(keyCode) {
         case -7:
            changeState((byte)2);
            break;
         case -6:
         case -5:
         case 53:
            Sprites.clearCache();
            // Both choices clear the sprite cache first. Item 0 calls GameView.setScreen(9) and
            // item 1 returns to state 2.
            switch(stepCounter) {
            case 0:
               GameView.setScreen(9);
               break;
            case 1:
               changeState((byte)2);
            }

            stepCounter = 0;
            break;
         case -4:
         case -2:
         case 54:
         case 56:
            // With only two items, both direction groups just flip stepCounter between 0 and 1.
            if (stepCounter <= 0) {
               ++stepCounter;
            } else {
               stepCounter = 0;
            }
            break;
         case -3:
         case -1:
         case 50:
         case 52:
            if (stepCounter > 0) {
               --stepCounter;
            } else {
               stepCounter = 1;
            }
         default:
            break;
         }
         break;
      case 22:
         switch(keyCode) {
         case -6:
         case -5:
         case 53:
            // Confirmation is refused for the first 31 frames of the state.
            if (stepCounter > 30) {
               if (retryAllowed) {
                  changeState((byte)18);
                  this.overlayText = null;
               } else {
                  this.overlayText = null;
                  changeState((byte)17);
               }
            }
         default:
            break;
         }
         break;
      case 23:
         screens.onKeyPressed(keyCode);
         break;
      case 33:
         switch(keyCode) {
         case 53:
         case -6:
         case -5:
            // Both answers lead to loading state 34; they differ only in the soundOn value carried
            // into it.
            soundOn = true;
            changeState((byte)34);
            break;
         case -7:
            soundOn = false;
            changeState((byte)34);
         }
         break;
      case 35:
         switch(keyCode) {
         case -7:
            changeState((byte)23);
            break;
         case -6:
         case -5:
         case 53:
            changeState((byte)36);
         default:
            break;
         }
         break;
      case 36:
         switch(keyCode) {
         case -7:
            changeState(backKey);
         default:
            break;
         case -4:
         case -3:
         case 52:
         case 54:
            // XOR flips stepCounter between 0 and 1 on each left or right key.
            stepCounter ^= 1;
            break;
         }
         break;
      case 50:
         // Any key resumes the saved state without going through changeState, so stepCounter and
         // selectedIndex are kept.
         screenState = nextState;
         this.pendingTransition = false;
         break;
      case 60:
         switch(keyCode) {
         case -7:
            changeState((byte)3);
            break;
         case -6:
         case -5:
         case 53:
            // Same two-item cursor as state 20. Item 0 goes to the main menu and clears the cache;
            // item 1 returns to pause state 3.
            switch(stepCounter) {
            case 0:
               changeState((byte)2);
               Sprites.clearCache();
               break;
            case 1:
               changeState((byte)3);
            }

            stepCounter = 0;
            break;
         case -4:
         case -2:
         case 54:
         case 56:
            if (stepCounter <= 0) {
               ++stepCounter;
            } else {
               stepCounter = 0;
            }
            break;
         case -3:
         case -1:
         case 50:
         case 52:
            if (stepCounter > 0) {
               --stepCounter;
            } else {
               stepCounter = 1;
            }
         default:
            break;
         }
         break;
      case 70:
         switch(keyCode) {
         case -7:
            changeState((byte)71);
            break;
         case -6:
         case -5:
         case 53:
            changeState(backKey);
         }
         break;
      case 71:
         break;
      case 73:
         switch(keyCode) {
         case -7:
            changeState((byte)2);
            break;
         default:
            break;
         }
      }

   }

   /**
    * One bit per key code. -1 to -4 take bits 0 to 3, while -6, -7 and -5 take bits 4, 5 and 6.
    * The character codes of '0' to '9' (48 to 57) take bits 7 to 16, so 53 gives 4096. Any other
    * code yields 0, which makes isKeyHeld false and holdKey and releaseKey no-ops.
    */
   private static int keyBit(int keyCode) {
      int mask = 0;
      switch(keyCode) {
      case -7:
         mask = 32;
         break;
      case -6:
         mask = 16;
         break;
      case -5:
         mask = 64;
         break;
      case -4:
         mask = 8;
         break;
      case -3:
         mask = 4;
         break;
      case -2:
         mask = 2;
         break;
      case -1:
         mask = 1;
         break;
      case 48:
         mask = 128;
         break;
      case 49:
         mask = 256;
         break;
      case 50:
         mask = 512;
         break;
      case 51:
         mask = 1024;
         break;
      case 52:
         mask = 2048;
         break;
      case 53:
         mask = 4096;
         break;
      case 54:
         mask = 8192;
         break;
      case 55:
         mask = 16384;
         break;
      case 56:
         mask = 32768;
         break;
      case 57:
         mask = 65536;
      }

      return mask;
   }

   private void updateTick() {
      // Runs once per frame in state 15. For stepCounter 0 to 10 (11 frames) it grows the progress
      // bar and pushes the cellHeights cascade, and after that it decides where play goes next.
      if (stepCounter <= 10) {
         drawProgressBar(stepCounter, false);
         ++stepCounter;
         // Cell 0 rises every frame, and each next cell rises once the cell before it exceeds
         // gridStep (1). Starting from all zeros, this gives [1,0,0,0,0], then [2,1,0,0,0], then
         // [3,2,1,0,0].
         ++this.cellHeights[0];

         for(int i = 0; i < this.cellHeights.length - 1; ++i) {
            if (this.cellHeights[i] > this.gridStep) {
               ++this.cellHeights[i + 1];
            }
         }
      } else {
         Sprites.resetOffset();
         BattleScene.player.facingLeft = false;
         // Death is checked first. Level 119 and timer 99 both lead to state 18; otherwise the
         // level advances and GameView.setScreen(9) is called.
         if (BattleScene.player.hp <= 0) {
            Sprites.clearCache();
            changeState((byte)20);
         } else {
            if (BattleScene.level == 119) {
               Sprites.clearCache();
               changeState((byte)18);
            } else if (battleScene.timer == 99) {
               changeState((byte)18);
            } else {
               Sprites.resetOffset();
               ++BattleScene.level;
               // stageProgress is indexed by row level / 24 + 1 and column level % 24, and only a
               // 0 entry is raised to 1. For example, going from level 23 to 24 sets row 2, column
               // 0, and because 24 % 24 is 0 it also sets stageProgress[0][1].
               if (GameView.stageProgress[(BattleScene.level / 24) + 1][BattleScene.level % 24] == 0) {
                  GameView.stageProgress[(BattleScene.level / 24) + 1][BattleScene.level % 24] = 1;
               }

               if (BattleScene.level % 24 == 0) {
                  GameView.stageProgress[0][BattleScene.level / 24] = 1;
               }

               GameView.setScreen(9);
            }

            // Saves GameView.chapter after every branch except death.
            saveStore.updateRecord(GameView.chapter);
         }
      }

   }

   /**
    * Loads 47 tables, indices 0 to 50 apart from 27, 30, 31 and 50. Called from both loading
    * states, it reads every table again each time one of them runs.
    */
   private void loadAllTables() {
      tableData28 = this.loadTable(28);
      tableData32 = this.loadTable(32);
      tableData33 = this.loadTable(33);
      tableData34 = this.loadTable(34);
      tableData35 = this.loadTable(35);
      tableData36 = this.loadTable(36);
      tableData37 = this.loadTable(37);
      tableData38 = this.loadTable(38);
      tableData39 = this.loadTable(39);
      tableData40 = this.loadTable(40);
      tableData48 = this.loadTable(48);
      tableData22 = this.loadTable(22);
      tableData23 = this.loadTable(23);
      tableData24 = this.loadTable(24);
      tableData25 = this.loadTable(25);
      tableData26 = this.loadTable(26);
      tableData47 = this.loadTable(47);
      tableData49 = this.loadTable(49);
      tableData29 = this.loadTable(29);
      tableData41 = this.loadTable(41);
      tableData42 = this.loadTable(42);
      tableData43 = this.loadTable(43);
      tableData44 = this.loadTable(44);
      tableData45 = this.loadTable(45);
      tableData46 = this.loadTable(46);
      tableData6 = this.loadTable(6);
      tableData7 = this.loadTable(7);
      tableData14 = this.loadTable(14);
      tableData15 = this.loadTable(15);
      tableData16 = this.loadTable(16);
      tableData17 = this.loadTable(17);
      tableData18 = this.loadTable(18);
      tableData19 = this.loadTable(19);
      tableData20 = this.loadTable(20);
      tableData21 = this.loadTable(21);
      tableData8 = this.loadTable(8);
      tableData9 = this.loadTable(9);
      tableData10 = this.loadTable(10);
      tableData11 = this.loadTable(11);
      tableData12 = this.loadTable(12);
      tableData13 = this.loadTable(13);
      tableData0 = this.loadTable(0);
      tableData1 = this.loadTable(1);
      tableData2 = this.loadTable(2);
      tableData3 = this.loadTable(3);
      tableData4 = this.loadTable(4);
      tableData5 = this.loadTable(5);
   }

   // Row 0 holds the header shorts, row 1 the per-frame bytes, the rest one row per frame
   private short[][] loadTable(int tableIndex) {
      short[][] result = null;

      // try-with-resources closes the raw resource stream on every path, including failures.
      try (DataInputStream in = new DataInputStream(this.getResources().openRawResource(GameView2.rawResourceIds[tableIndex]))) {
         // The header holds recordCount * 4 shorts, so a count of 3 reads 12 shorts into row 0.
         int recordCount = in.readShort();
         short[] tmp1 = new short[recordCount << 2];
         readShortsBigEndian(in, tmp1, tmp1.length);
         // The frame count is stored as an unsigned byte. readByte is signed, so adding 256 maps
         // -3 to 253, allowing up to 255 frames.
         int bitmapCnt = in.readByte();
         if (bitmapCnt < 0) {
            bitmapCnt += 256;
         }

         byte[] frameBytes = new byte[bitmapCnt << 3];
         short[][] frames = new short[bitmapCnt][];

         for(int i = 0; i < frames.length; ++i) {
            try {
               // Each frame holds its signed byte count times 4 shorts, followed by 8 bytes stored
               // at i * 8 in frameBytes. The inner catch drops a failure for one frame and goes on
               // reading the next from wherever the stream stopped.
               int count = in.readByte() << 2;
               frames[i] = new short[count];
               readShorts(in, frames[i], count);
               readBytes(in, frameBytes, i << 3, 8);
            } catch (Exception e) {
            }
         }

         byte clutCount1 = in.readByte();
         byte[][] cluts = new byte[clutCount1][];
         short[] clutLens = new short[clutCount1];

         int clen;
         for(int i = 0; i < clutCount1; ++i) {
            clen = in.readByte();
            int len = clen * 2;
            clutLens[i] = (short)clen;
            cluts[i] = new byte[len];
            readBytes(in, cluts[i], 0, len);
         }

         // Row 0 is filled by copying the header, row 1 the per-frame bytes and rows 2 onward the
         // frames, in that order.
         result = new short[frames.length + 2][];
         result[0] = new short[tmp1.length];

         for(clen = 0; clen < tmp1.length; ++clen) {
            result[0][clen] = tmp1[clen];
         }

         result[1] = new short[frameBytes.length];

         for(clen = 0; clen < frameBytes.length; ++clen) {
            // Bytes widen to short with sign extension, so a stored 0xFF becomes -1, not 255.
            result[1][clen] = frameBytes[clen];
         }

         for(clen = 0; clen < frames.length; ++clen) {
            result[2 + clen] = new short[frames[clen].length];

            for(int i = 0; i < frames[clen].length; ++i) {
               result[2 + clen][i] = frames[clen][i];
            }
         }

         return result;
      } catch (Exception e) {
         System.out.println("file22222:" + tableIndex);
         e.printStackTrace();
      }

      return result;
   }

   private void loadItemInfo() {
      // Reads resource index 30: a row count, then 10 shorts per row into columns 0 to 9. Columns
      // 10 to 14 stay 0. If reading fails partway, GameView.unitStats keeps the rows read so far.
      try (DataInputStream in = new DataInputStream(this.getResources().openRawResource(GameView2.rawResourceIds[30]))) {
         short row = in.readShort();
         GameView.unitStats = new int[row][15];

         for(int i = 0; i < row; ++i) {
            GameView.unitStats[i][0] = in.readShort();
            GameView.unitStats[i][1] = in.readShort();
            GameView.unitStats[i][2] = in.readShort();
            GameView.unitStats[i][3] = in.readShort();
            GameView.unitStats[i][4] = in.readShort();
            GameView.unitStats[i][5] = in.readShort();
            GameView.unitStats[i][6] = in.readShort();
            GameView.unitStats[i][7] = in.readShort();
            GameView.unitStats[i][8] = in.readShort();
            GameView.unitStats[i][9] = in.readShort();
         }
      } catch (Exception e) {
         System.out.println("initItem error:");
         e.printStackTrace();
      }

   }

   private void loadGoodsInfo() {
      // Reads resource index 27: a row count, then 26 shorts per row, stored into columns in the
      // fixed order of the lines below rather than in file order. Columns 11, 12 and 27 to 29 are
      // never written and stay 0.
      try (DataInputStream in = new DataInputStream(this.getResources().openRawResource(GameView2.rawResourceIds[27]))) {
         short row = in.readShort();
         GameView.levelStats = new int[row][30];

         for(int i = 0; i < row; ++i) {
            GameView.levelStats[i][0] = in.readShort();
            GameView.levelStats[i][1] = in.readShort();
            GameView.levelStats[i][26] = in.readShort();
            GameView.levelStats[i][3] = in.readShort();
            GameView.levelStats[i][4] = in.readShort();
            GameView.levelStats[i][5] = in.readShort();
            GameView.levelStats[i][7] = in.readShort();
            GameView.levelStats[i][25] = in.readShort();
            GameView.levelStats[i][26] = in.readShort();
            GameView.levelStats[i][8] = in.readShort();
            GameView.levelStats[i][6] = in.readShort();
            GameView.levelStats[i][13] = in.readShort();
            GameView.levelStats[i][14] = in.readShort();
            GameView.levelStats[i][15] = in.readShort();
            GameView.levelStats[i][16] = in.readShort();
            GameView.levelStats[i][17] = in.readShort();
            GameView.levelStats[i][18] = in.readShort();
            GameView.levelStats[i][19] = in.readShort();
            GameView.levelStats[i][20] = in.readShort();
            GameView.levelStats[i][9] = in.readShort();
            GameView.levelStats[i][10] = in.readShort();
            GameView.levelStats[i][21] = in.readShort();
            GameView.levelStats[i][23] = in.readShort();
            GameView.levelStats[i][2] = in.readShort();
            GameView.levelStats[i][22] = in.readShort();
            GameView.levelStats[i][24] = in.readShort();
         }
      } catch (Exception e) {
         System.out.println("initGoodsData error:");
         e.printStackTrace();
      }

   }

   /**
    * The GestureDetector callbacks below each do nothing or return false, so they handle no
    * gesture.
    */
   public final boolean onDown(MotionEvent event) {
      return false;
   }

   public final boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
      return false;
   }

   public final void onLongPress(MotionEvent event) {
   }

   public final boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
      return false;
   }

   public final void onShowPress(MotionEvent event) {
   }

   public final boolean onSingleTapUp(MotionEvent event) {
      return false;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      return this.gestureDetector.onTouchEvent(event);
   }

   /**
    * Coordinates are raw pixels, and findRegion scales the 800x480 regions to match. Down
    * highlights a button and up activates it.
    */
   public final boolean onTouchEvent(MotionEvent event) {
      int px = (int)event.getX();
      int py = (int)event.getY();
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         // In state 6 both down and up are ignored until the panel has fully slid in and set
         // panelOpen.
         if (screenState != 6 || panelOpen) {
            int keyHeight;
            int keyWidth;
            int[][] regions;
            switch(screenState) {
            case 2:
               keyHeight = 35;
               keyWidth = 140;
               // The first four regions match the buttons drawMainMenu places. Pressing one only
               // highlights it and clicks; the action waits for the release.
               regions = new int[][]{{630, 240, keyWidth, keyHeight}, {630, 300, keyWidth, keyHeight}, {630, 360, keyWidth, keyHeight}, {630, 420, keyWidth, keyHeight}, {67, 418, keyWidth, keyHeight}};
               touchedIndex = findRegion(regions, px, py);
               switch(touchedIndex) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
                  break;
               default:
                  return super.onTouchEvent(event);
               }

               if (soundOn) {
                  buttonClickSound.playEffect();
               }
               break;
            case 3:
               keyHeight = 50;
               keyWidth = 240;
               // Region order follows the item meaning in handleKey state 3 (0 resume, 1 panel 6,
               // 2 panel 5, 3 main menu). On screen, rows from the top are items 0, 2, 1 and 3,
               // matching the order array in run() state 3.
               regions = new int[][]{{283, 115, keyWidth, keyHeight}, {278, 255, keyWidth, keyHeight}, {278, 185, keyWidth, keyHeight}, {275, 325, keyWidth, keyHeight}};
               touchedIndex = findRegion(regions, px, py);
               switch(findRegion(regions, px, py)) {
               case 0:
               case 1:
               case 2:
               case 3:
                  break;
               default:
                  return super.onTouchEvent(event);
               }
               if (soundOn) {
                  buttonClickSound.playEffect();
               }
               break;
            case 4:
            case 20:
            case 33:
               // The bottom-left 100x100 corner acts as key -6 and the bottom-right as key -7.
               // handleKey runs before the soundOn check, so in state 33 a left tap turns music on
               // and the menu music then starts.
               regions = new int[][]{{0, 400, 100, 100}, {700, 400, 100, 100}};
               switch(findRegion(regions, px, py)) {
               case 0:
                  this.handleKey(-6);
                  if (soundOn) {
                     battleMusic.stop();
                     menuMusic.play();
                  }
                  break;
               case 1:
                  this.handleKey(-7);
                  if (soundOn) {
                     battleMusic.stop();
                     menuMusic.play();
                  }
                  break;
               default:
                  return super.onTouchEvent(event);
               }
               break;
            case 5:
               // States 5 and 6 treat the whole layout as one region, so any press highlights the
               // close button (index 0).
               regions = new int[][]{{0, 0, 800, 480}};
               touchedIndex = findRegion(regions, px, py);
               if (soundOn) {
                  buttonClickSound.playEffect();
               }
               break;
            case 6:
               regions = new int[][]{{0, 0, 800, 480}};
               touchedIndex = findRegion(regions, px, py);
               if (soundOn) {
                  buttonClickSound.playEffect();
               }
               break;
            case 7:
               // Battle touches go to the player in raw pixels, without scaling to the 800x480
               // layout.
               BattleScene.player.handleTap(px, py);
               break;
            case 23:
               screens.onPointerPressed(px, py);
               break;
            case 101:
               // The region begins at x 700 and runs past the right edge, so a press anywhere in
               // the top 60 layout rows right of 700 skips the story.
               regions = new int[][]{{700, 0, 800, 60}};
               switch(findRegion(regions, px, py)) {
               case 0:
                  if (soundOn) {
                     bgMusic.release();
                     menuMusic.play();
                  }
                  changeState((byte)2);
                  break;
               default:
                  return super.onTouchEvent(event);
               }
               break;
            default:
               return super.onTouchEvent(event);
            }
         }
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
         if (screenState != 6 || panelOpen) {
            int regionIdx;
            int[][] regions2;
            switch(screenState) {
            case 2:
               // The fifth region on release ({50, 405, 200, 75}) is larger than the one on press.
               // Releasing over buttons 0 to 3 selects that item and simulates key 53, so
               // drawMainMenu acts on the next frame.
               regions2 = new int[][]{{630, 240, 140, 35}, {630, 300, 140, 35}, {630, 360, 140, 35}, {630, 420, 140, 35}, {50, 405, 200, 75}};
               regionIdx = findRegion(regions2, px, py);
               switch(regionIdx) {
               case 0:
               case 1:
               case 2:
               case 3:
                  touchedIndex = -1;
                  selectedIndex = regionIdx;
                  this.handleKey(53);
                  break;
               case 4:
                  GameInterface.viewMoreGames(context);
                  break;
               default:
                  break;
               }
               break;
            case 3:
               regions2 = new int[][]{{283, 115, 240, 50}, {278, 255, 240, 50}, {278, 185, 240, 50}, {275, 325, 240, 50}};
               regionIdx = findRegion(regions2, px, py);
               switch(regionIdx) {
               case 0:
               case 1:
               case 2:
               case 3:
                  touchedIndex = -1;
                  selectedIndex = regionIdx;
                  this.handleKey(53);
                  break;
               default:
                  break;
               }
               break;
            case 5:
               regions2 = new int[][]{{0, 0, 800, 480}};
               regionIdx = findRegion(regions2, px, py);
               touchedIndex = -1;
               // A release only starts the close. run() then slides the panel out and sends key
               // -7, which returns to backKey.
               if (regionIdx == 0) {
                  this.closing = true;
                  this.panelOpen = false;
               }
               break;
            case 6:
               regions2 = new int[][]{{0, 0, 800, 480}};
               regionIdx = findRegion(regions2, px, py);
               touchedIndex = -1;
               if (regionIdx == 0) {
                  this.closing = true;
                  this.panelOpen = false;
               }
               break;
            case 23:
               screens.onPointerReleased(px, py);
               break;
            default:
               break;
            }
         }

         // Runs on every release in every state, after any state-specific handling above.
         BattleScene.player.showMenuAt(px, py);
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
         switch(screenState) {
         case 2:
            int keyHeight = 35;
            int keyWidth = 140;
            int cols2 = 75;
            int keyWidth2 = 200;
            int[][] regions2 = new int[][]{{630, 240, keyWidth, keyHeight}, {630, 300, keyWidth, keyHeight}, {630, 360, keyWidth, keyHeight}, {630, 420, keyWidth, keyHeight}, {50, 405, keyWidth2, cols2}};
            if (touchedIndex >= 0 && (px < regions2[touchedIndex][0] || px > regions2[touchedIndex][0] + regions2[touchedIndex][2] || py < regions2[touchedIndex][1] || py > regions2[touchedIndex][1] + regions2[touchedIndex][3])) {
               touchedIndex = -1;
            }

            // touchedIndex is finally recomputed from the current point, so during a drag the
            // highlight follows the finger and drops to -1 off all buttons.
            touchedIndex = findRegion(regions2, px, py);
         }
      }

      return super.onTouchEvent(event);
   }

   public final void run() {
      while(this.running) {
         frameCanvas = null;

         try {
            // The finally block posts only a canvas that was actually locked. Any exception in a
            // frame is swallowed, and the loop carries on with the next frame.
            frameCanvas = this.surfaceHolder.lockCanvas();
            synchronized(this.surfaceHolder) {
               ++frameCount;
               // Copied once per frame, so states that read canvasOffsetX and canvasOffsetY see
               // this frame's sprite offset.
               this.canvasOffsetX = Sprites.offsetX;
               this.canvasOffsetY = Sprites.offsetY;
               switch(screenState) {
               case 1:
                  clearScreen();
                  battleScene.onCommand(stepCounter);
                  ImageDraw.queueImageClip(61, Sprites.offsetX + 225, Sprites.offsetY + 360, 2, 101, 360, 89, 0, (byte)0, 1);
                  // The bar clip is stepCounter * 360 / 20 wide, for example 180 at step 10. The
                  // counter is checked before it is incremented, so the loaders run on the frames
                  // that begin at 5, 6 and 10.
                  ImageDraw.queueImageClip(61, Sprites.offsetX + 225, Sprites.offsetY + 360, 2, 2, stepCounter * 360 / 20, 89, 0, (byte)0, 1);
                  if (stepCounter == 5) {
                     this.loadGoodsInfo();
                  } else if (stepCounter == 6) {
                     this.loadAllTables();
                  } else if (stepCounter == 10) {
                     this.loadItemInfo();
                  }

                  ++stepCounter;
                  // After 21 frames the player and scene are activated and play moves to the intro
                  // bar of state 14, with battle music if sound is on.
                  if (stepCounter >= 21) {
                     BattleScene.player.active = true;
                     battleScene.ready = true;
                     changeState((byte)14);
                     if (soundOn) {
                        battleMusic.play();
                     }
                  }
                  break;
               case 2: {
                  Camera.resetCamera();
                  backKey = 2;
                  drawMainMenu();
                  firstFrame = false;
                  selectedMenu = 0;
                  break;
               }
               case 3: {
                  backKey = 3;
                  battleScene.update();
                  int cmx = Sprites.offsetX + 400;
                  int cmy = Sprites.offsetY + 100;
                  // Row i shows item order[i] at y 120 + 68 * i from the sprite offset, so items
                  // 0, 2, 1 and 3 appear from the top down. These match the touch regions at 115,
                  // 185, 255 and 325.
                  byte[] order = new byte[]{0, 2, 1, 3};
                  int[][] pressedRegions = new int[][]{{0, 54, 208, 50}, {0, 105, 208, 51}, {0, 157, 208, 52}, {0, 210, 208, 50}};
                  int[][] normalRegions = new int[][]{{210, 50, 197, 43}, {210, 97, 197, 43}, {210, 144, 197, 45}, {210, 192, 197, 45}};
                  ImageDraw.queueImage(76, cmx, cmy, 4, 500);

                  for(int i = 0; i < this.menuItems.length; ++i) {
                     int itemy = cmy + 20 + 68 * i;
                     byte idx = order[i];
                     if (touchedIndex == order[i]) {
                        ImageDraw.queueImageRegion(53, cmx, itemy - 5, pressedRegions[idx], 4, 501);
                     } else {
                        ImageDraw.queueImageRegion(53, cmx, itemy, normalRegions[idx], 4, 501);
                     }
                  }
                  break;
               }
               case 4: {
                  clearScreen();
                  int cmx2 = this.canvasOffsetX;
                  int cmy2 = this.canvasOffsetY;
                  clearScreen();
                  ImageDraw.queueText("游戏设置", cmx2 + 401, cmy2 + 30, 4, -4180281, 1);
                  ImageDraw.queueText("声音  " + (soundOn ? "开" : "关"), cmx2 + 400, cmy2 + 90, 4, -4180281, 1);
                  drawSoftKeys("设置", "返回");
                  break;
               }
               case 5: {
                  clearScreen();
                  int cmx = Sprites.offsetX + 400;
                  int cmy = Sprites.offsetY - 200;
                  clearScreen();
                  drawMainMenu();
                  // The panel slides down 40 per frame from 0 to 440 (11 frames), and on the next
                  // frame panelOpen is set. When closing, it slides back 40 per frame, and at 0
                  // sends key -7, which in this state calls changeState(backKey) to return to the
                  // screen that opened it.
                  ImageDraw.queueImage(85, cmx, cmy + this.scrollOffset, 2, 30);
                  ImageDraw.queueImageClip(49, cmx, cmy - 215 + this.scrollOffset, 0, 51, 192, 51, 2, (byte)0, 30);
                  if (touchedIndex == 0) {
                     ImageDraw.queueImageClip(48, cmx + 360, cmy + 200 + this.scrollOffset, 0, 88, 73, 39, 4, (byte)0, 31);
                  } else {
                     ImageDraw.queueImageClip(47, cmx + 360, cmy + 200 + this.scrollOffset, 0, 88, 73, 39, 4, (byte)0, 31);
                  }

                  if (this.closing) {
                     if (this.scrollOffset > 0) {
                        this.scrollOffset -= 40;
                     } else {
                        handleKey(-7);
                        this.scrollOffset = 0;
                        this.closing = false;
                     }
                  } else if (this.scrollOffset < 440) {
                     this.scrollOffset += 40;
                  } else {
                     this.panelOpen = true;
                     this.scrollOffset = 440;
                  }
                  break;
               }
               case 6: {
                  clearScreen();
                  int cmx = Sprites.offsetX + 400;
                  int cmy = Sprites.offsetY - 200;
                  clearScreen();
                  drawMainMenu();
                  ImageDraw.queueImage(147, cmx, cmy + this.scrollOffset, 2, 30);
                  if (touchedIndex == 0) {
                     ImageDraw.queueImageClip(48, cmx + 200, cmy + 160 + this.scrollOffset, 0, 88, 73, 39, 4, (byte)0, 31);
                  } else {
                     ImageDraw.queueImageClip(47, cmx + 200, cmy + 160 + this.scrollOffset, 0, 88, 73, 39, 4, (byte)0, 31);
                  }

                  if (this.closing) {
                     if (this.scrollOffset > 0) {
                        this.scrollOffset -= 40;
                     } else {
                        handleKey(-7);
                        this.scrollOffset = 0;
                        this.closing = false;
                     }
                  } else if (this.scrollOffset < 440) {
                     this.scrollOffset += 40;
                  } else {
                     this.panelOpen = true;
                     this.scrollOffset = 440;
                  }
                  break;
               }
               case 7:
                  backKey = 7;
                  // backKey is set to 7 here, so screens opened from battle return to it.
                  battleScene.step();
                  battleScene.update();
                  break;
               case 10:
                  if (BattleScene.level != 80) {
                     BattleScene.player.update();
                  }

                  battleScene.update();
                  break;
               case 12:
                  battleScene.step();
                  battleScene.update();
                  break;
               case 14:
                  clearScreen();
                  battleScene.step();
                  battleScene.update();
                  // The bar shrinks from 360 at step 0 to 0 at step 10, then the state switches to
                  // battle.
                  if (stepCounter <= 10) {
                     drawProgressBar(stepCounter, true);
                  } else {
                     changeState((byte)7);
                     firstFrame = false;
                  }

                  ++stepCounter;
                  break;
               case 15:
                  this.updateTick();
                  break;
               case 16:
                  changeState((byte)7);
                  break;
               case 17:
                  clearScreen();
                  break;
               case 18:
                  clearScreen();
                  drawCredits();
                  break;
               case 19:
                  battleScene.step();
                  battleScene.update();
                  // For 20 frames (about 0.8 s) the battle keeps running. A player in action 21 or
                  // 9 is turned to face right and set to action 21, and then state 15 takes over.
                  if (BattleScene.player.action == 21 || BattleScene.player.action == 9) {
                     BattleScene.player.facingLeft = false;
                     BattleScene.player.setNextAction((byte)21);
                  }

                  ++stepCounter;
                  if (stepCounter == 20) {
                     System.out.println("pass");
                     changeState((byte)15);
                  }
                  break;
               case 20:
                  clearScreen();
                  ImageDraw.queueImage(146, 0, 0, 0, 500);
                  ImageDraw.queueImage(145, 400, 240, 2, 500);
                  drawSoftKeys("继续游戏", "返回菜单");
                  break;
               case 21: {
                  clearScreen();
                  String[] textLines = new String[]{"感谢使用"};

                  for(int i = 0; i < textLines.length; ++i) {
                     ImageDraw.queueText(textLines[i], 400, i * 20 + 40, 4, 16777215, 1);
                  }

                  ++stepCounter;
                  break;
               }
               case 23:
                  screens.paint();
                  break;
               case 33:
                  clearScreen();
                  ImageDraw.queueImage(91, 400, 250, 4, 20);
                  ImageDraw.queueText("是否开启音乐", 400, 240, 3, -5537, 30);
                  drawSoftKeys("是", "否");
                  break;
               case 34:
                  clearScreen();
                  ImageDraw.queueImageClip(61, Sprites.offsetX + 324, Sprites.offsetY + 390, 0, 0, 151, 44, 0, (byte)0, 1);
                  // Unlike state 1, the counter is incremented before the checks, so the loaders
                  // run on the frames where it reaches 5, 6 and 10, and the state ends at 21. The
                  // clip is stepCounter * 151 / 20 wide, for example 75 at step 10.
                  ImageDraw.queueImageClip(61, Sprites.offsetX + 324, Sprites.offsetY + 390, 0, 44, stepCounter * 151 / 20, 44, 0, (byte)0, 1);
                  ++stepCounter;
                  if (stepCounter == 5) {
                     this.loadGoodsInfo();
                  } else if (stepCounter == 6) {
                     this.loadAllTables();
                  } else if (stepCounter == 10) {
                     this.loadItemInfo();
                  } else if (stepCounter == 21) {
                     changeState((byte)17);
                  }
                  break;
               case 35:
                  clearScreen();
                  drawSoftKeys("", "返回");
                  break;
               case 42:
                  if (stepCounter < 11) {
                     for(int i = 0; i < 4; ++i) {
                        // Each pass queues a rectangle i * 90 wide and 9 * stepCounter tall, so
                        // the widest is 270. After 11 frames the battle starts with its scene
                        // fields reset.
                        ImageDraw.queueFillRect(Sprites.offsetX - 200 + 400, Sprites.offsetY - 200 + 240, i * 90, 9 * stepCounter, Color.BLACK);
                     }
                  } else {
                     changeState((byte)7);
                     battleScene.started = true;
                     battleScene.lastState = 2;
                     battleScene.frameCount = 0;
                  }

                  ++stepCounter;
                  break;
               case 40: {
                  // The message overlays the running battle and screens, except while
                  // GameView.screenId is 6 or 9.
                  if (GameView.screenId != 6 && GameView.screenId != 9) {
                     battleScene.update();
                     screens.paint();
                  }

                  int msgX = Sprites.offsetX;
                  int msgY = Sprites.offsetY + 50;
                  String[] lines = messageLines;
                  int lineCount = messageLines.length;
                  if (battleScene.delay <= 0) {
                     // The box height is 35 * lines - 3, so two lines give a 67-tall box, with
                     // text rows 25 apart. While battleScene.delay is above 0 nothing is drawn,
                     // but the counter still advances.
                     ImageDraw.queueRect(msgX, msgY + 2, 800, 35 * lineCount + 1 - 4, 0, -11033897, 3005);

                     for(int i = 0; i < lines.length; ++i) {
                        ImageDraw.queueTextAt(lines[i], msgX + 400, msgY + 8 + i * 25, 4, Color.WHITE, 3005, 25);
                     }
                  }

                  ++stepCounter;
                  // The overlay lasts 11 frames, and the state then returns without changeState,
                  // as described for returnState.
                  if (stepCounter > 10) {
                     if (returnState == 23) {
                        GameView.screenId = returnIndex;
                        screenState = 23;
                     } else {
                        stepCounter = 0;
                        screenState = returnState;
                     }
                  }
                  break;
               }
               case 50:
                  clearScreen();
                  ImageDraw.queueTextAt("暂   停", Sprites.offsetX + 400, Sprites.offsetY + 480 / 2 - 10, 4, Color.WHITE, 1, 20);
                  ImageDraw.queueTextAt("按任意键继续", Sprites.offsetX + 400, Sprites.offsetY + 480 / 2 + 20, 4, Color.WHITE, 1, 20);
                  break;
               case 62:
                  battleScene.update();
                  break;
               case 101: {
                  // This state paints straight onto the locked canvas instead of queueing sprites.
                  // The local paint shadows the static field.
                  Canvas canvas = frameCanvas;
                  Paint paint = fadePaint;
                  canvas.drawColor(Color.BLACK);
                  if (this.fadingIn) {
                     this.fadeAlpha += 5;
                     if (this.fadeAlpha >= 255) {
                        this.fadingIn = false;
                        this.holding = true;
                        this.fadeAlpha = 255;
                     }
                  }

                  if (this.holding) {
                     ++this.holdFrames;
                     if (this.holdFrames >= 50) {
                        this.holding = false;
                        this.holdFrames = 0;
                        this.fadingOut = true;
                     }
                  }

                  if (this.fadingOut) {
                     this.fadeAlpha -= 5;
                     if (this.fadeAlpha <= 0) {
                        // The fourth scene (index 3) ends the story the same way as the skip tap
                        // in onTouchEvent.
                        if (this.sceneIndex == 3) {
                           if (soundOn) {
                              bgMusic.release();
                              menuMusic.play();
                           }

                           changeState((byte)2);
                        } else {
                           this.fadingOut = false;
                           ++this.sceneIndex;
                           this.fadeAlpha = 0;
                           this.fadingIn = true;
                        }
                     }
                  }

                  paint.setAlpha(this.fadeAlpha);
                  Bitmap bgBitmap, infoBitmap;

                  switch(this.sceneIndex) {
                  case 0:
                     bgBitmap = storyImage1;
                     infoBitmap = storyInfo1;
                     Sprites.drawBitmapRect(canvas, bgBitmap, paint, (int)(this.scene1Left * scaleX), (int)(this.scene1Top * scaleY), (int)(this.scene1Width * scaleX), (int)(this.scene1Height * scaleY));
                     Sprites.drawBitmapRect(canvas, infoBitmap, paint, 0, (int)(370.0F * scaleY), (int)(800.0F * scaleX), (int)(110.0F * scaleY));
                     break;
                  case 1:
                     bgBitmap = storyImage2;
                     infoBitmap = storyInfo2;
                     Sprites.drawBitmapRect(canvas, bgBitmap, paint, (int)(this.scene2Left * scaleX), (int)(this.scene2Top * scaleY), (int)(this.scene2Width * scaleX), (int)(this.scene2Height * scaleY));
                     Sprites.drawBitmapRect(canvas, infoBitmap, paint, 0, (int)(370.0F * scaleY), (int)(800.0F * scaleX), (int)(110.0F * scaleY));
                     break;
                  case 2:
                     bgBitmap = storyImage3;
                     infoBitmap = storyInfo3;
                     Sprites.drawBitmapRect(canvas, bgBitmap, paint, (int)(this.scene3Left * scaleX), (int)(this.scene3Top * scaleY), (int)(this.scene3Width * scaleX), (int)(this.scene3Height * scaleY));
                     Sprites.drawBitmapRect(canvas, infoBitmap, paint, 0, (int)(370.0F * scaleY), (int)(800.0F * scaleX), (int)(110.0F * scaleY));
                     break;
                  case 3:
                     bgBitmap = storyImage4;
                     infoBitmap = storyInfo4;
                     Sprites.drawBitmapRect(canvas, bgBitmap, paint, (int)(this.scene4Left * scaleX), (int)(this.scene4Top * scaleY), (int)(this.scene4Width * scaleX), (int)(this.scene4Height * scaleY));
                     Sprites.drawBitmapRect(canvas, infoBitmap, paint, 0, (int)(370.0F * scaleY), (int)(800.0F * scaleX), (int)(110.0F * scaleY));
                  }

                  // Drawn with a null paint, so this image is not faded with the story. Its x is
                  // (800 - bitmap width) * scaleX, which right-aligns it in layout units.
                  Sprites.drawBitmapRect(canvas, passCgImage, null, (int)((800 - passCgImage.getWidth()) * scaleX), 0, (int)(passCgImage.getWidth() * scaleX), (int)(passCgImage.getHeight() * scaleY));
                  break;
               }
               default:
                  break;
               }

               // Runs for every state, so whatever a state queued this frame is painted before the
               // canvas is posted.
               flushSprites();
            }
         } catch (Exception e) {
         } finally {
            if (frameCanvas != null) {
               this.surfaceHolder.unlockCanvasAndPost(frameCanvas);
            }

         }

         try {
            // A fixed 40 ms sleep follows each frame's work, so the loop runs at no more than 25
            // frames per second.
            Thread.sleep(40L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Size changes do nothing here; scaleX and scaleY keep the values set in the constructor.
    */
   public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   public final void surfaceCreated(SurfaceHolder holder) {
      // Every time the surface is created, a new thread is started. It pairs with
      // surfaceDestroyed, which stops and joins the previous one.
      this.running = true;
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Clears the flag and waits for the render thread to finish its current pass and exit, so a
    * new surface never gets a second loop beside it.
    */
   public final void surfaceDestroyed(SurfaceHolder holder) {
      this.running = false;
      try {
         gameThread.join();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }
}
