/*
 * Keeps a global draw list of sprites in parallel arrays indexed by slot, plus a lazily filled
 * bitmap cache keyed by position in imageNames. initialize reallocates the arrays at 2000 slots,
 * callers fill the per-slot fields, and drawSprite renders one slot according to its type: a
 * rectangle, an aligned bitmap with a flip or rotate code, a clipped bitmap, or text. Positions
 * use an 800x480 design space scaled to the real screen and shifted by the shared offsetX/offsetY
 * camera. It also provides visibility and box-collision tests.
 */
package brivotor.battle;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

//精灵集
public final class Sprites
{
	 /**
	  * Position in this list is the image id passed to getBitmap, which reads images/<name>.png
	  * from assets; reordering entries changes which picture every id draws.
	  */
	 public static final String[] imageNames = {
	      "b0", "b1", "b2", "b3", "b4", "b5", "bg1", "bg2", "bg3", "bg4", "bg5", "box", "button1", "button2", "e0", "e1", "e10", 
	      "e11", "e12", "e13", "e14", "e15", "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "eff1", "eff2", "eff3", 
	      "eff4", "eff5", "eff6", "eff7", "eff8", "eff81", "eff9", "fire2", "fire3", "fire4", "font1", "font10", "font11", "font2", 
	      "font3", "font4", "font5", "font6", "font7", "font8", "font9", "h1", "h2", "h3", "h4", "h5", "h6", "laojia", "load1", 
	      "lose", "menu1", "menu10", "menu11", "menu12", "menu13", "menu14", "menu15", "menu16", "menu17", "menu19", "menu2", "menu20", "menu21", "menu22", 
	      "menu23", "menu24", "menu25", "menu26", "menu27", "menu28", "menu29", "menu3", "menu4", "menu5", "menu6", "menu7", "menu8", "menu9", "music", 
	      "number1", "number2", "number3", "number4", "number5", "number6", "number7", "number8", "number9", "open1", "open2", "open3", "prompt1", "prompt2", 
	      "prompt3", "prompt4", "prompt5", "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "skill1", "skill2", "skill3", "skill4", "skill5","skill6",
	      "up", "up2", "vipshop", "vipshop1","win" , "zhenfa1", "zhenfa2", "zhenfa3", "zhenfa4", "zhenfa5", "story1", "story2", "story3", "story4", "headframe", "littermapframe", "soildeframe",
	      "soildezhonglei","mapinfo","skillkuang","loseframe","losebg", "aboutbg", "tubiao", "button_buy", "vip_cover"};

  

  //显示参数
  static int screenWidth = 0;
  /**
   * Design-size bounds for isOnScreen, set to 800x480 by initialize and zero until then.
   */
  static int screenHeight = 0;
  /**
   * Camera offset subtracted from each sprite position in drawSprite and isOnScreen; resetOffset
   * zeroes it.
   */
  public static int offsetX = 0;
  public static int offsetY = 0;
  private static Bitmap[][] extraBitmaps = new Bitmap[2][];
  public static Bitmap[] bitmaps = new Bitmap[10];
  public static Bitmap[][] bitmapGroups = new Bitmap[10][5];
  static float scaleX,scaleY;
  static GameView2 engine;

  public static int[] colors = { 0xffffff,0xff0000 , 0x00ff00, 0x0000ff};
  static int[] pixelBuffer = null;
  static int[][] frameIndexes = new int[10][];
  static int[] slotIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  /**
   * initialize raises this to 2000 and reallocates the per-slot arrays, so slot indexes must stay
   * below it.
   */
  public static int capacity = 400;
  public static int count = 0;
  public static short orderCount = 0;

  public static int[] drawOrder = new int[capacity];
  static short[] srcX = new short[capacity]; //source X
  static short[] srcY = new short[capacity]; //source Y
  static short[] srcWidth = new short[capacity]; //source width
  static short[] srcHeight = new short[capacity]; //source height
  static short[] posX = new short[capacity]; //x axis position
  static short[] posY = new short[capacity]; //y axis position
  static short[] spanX = new short[capacity]; //矩形宽度 / 裁剪区x
  static short[] spanY = new short[capacity]; //矩形高度 / 裁剪区y
  static short[] spanWidth = new short[capacity]; //文字大小 / 裁剪区宽度
  static short[] spanHeight = new short[capacity]; //裁剪区高度
  static short[] depth = new short[capacity];
  static short[] imageIndex = new short[capacity]; //image index
  static int[] align = new int[capacity];
  static byte[] rotation = new byte[capacity];
  static boolean[] filled = new boolean[capacity];
  static int[] color = new int[capacity];
  static String[] text = new String[capacity];
  /**
   * Selects rendering in drawSprite: 1 rectangle, 5 bitmap, 8 clipped bitmap, 7 clipped text, 4
   * text; 0, 2 and other values draw nothing.
   */
  static short[] type = new short[capacity];

  /**
   * A failed load leaves the entry null, so it is retried on every later call.
   */
  public static Bitmap getBitmap(int imageId) {
    if (bitmaps[imageId] == null) {
       bitmaps[imageId] = loadBitmap(imageNames[imageId]);
    }
    
    return bitmaps[imageId];
   }

  /**
   * Returns null when the asset can't be opened; decodeStream also returns null for data it can't
   * decode.
   */
  private static Bitmap loadBitmap(String resourceName) {
    Bitmap bitmapGroup = null;
    AssetManager assetManager = GameView2.context.getResources().getAssets();

		try (InputStream in = assetManager.open("images/" + resourceName + ".png")) {
			bitmapGroup = BitmapFactory.decodeStream(in);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
    return bitmapGroup;
  }

  public static void resetOffset()
  {
    offsetX = 0;
    offsetY = 0;
  }
  
  /**
   * Stretches the whole bitmap into the rectangle; a null bitmap draws nothing.
   */
  public static void drawBitmapRect(Canvas canvas, Bitmap bitmap, Paint paint, int x, int y, int width, int height)
  {
	  if(bitmap != null)
	  {
		  try
		  {
			  canvas.drawBitmap(bitmap, null,
					  new Rect(x,y,x + width, y + height), paint);
		  }catch(Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
  }
  
  /**
   * Renders slot i; the color and style it sets on the caller's Paint stay set afterwards.
   */
  public static void drawSprite(Canvas canvas, Paint paint,int i)
  {
    int rectWidth = 0; 
    int rectHeight = 0;
    int spriteAlign = 0;
    boolean isFilled = false;
    int rectColor = 0;
    
    // The matching restore undoes the scale, clips and transforms set for this sprite before the
    // next one is drawn.
    canvas.save();
    
    //按800x480的设计尺寸缩放到实际屏幕
    scaleX = GameMidlet.screenWidth / 800.0f;
    scaleY = GameMidlet.screenHeight / 480.0f;
    // For example, a 1280x720 screen gives scaleX 1.6 and scaleY 1.5; every later coordinate is in
    // 800x480 units.
    canvas.scale(scaleX, scaleY);
    
    int posX = (Sprites.posX[i] - offsetX);
    int posY = (Sprites.posY[i] - offsetY);
    switch (Sprites.type[i])
    {
    case 1:
      // For rectangles, spanX and spanY hold width and height. Align 1 treats posY as the bottom
      // edge and 0 treats it as the top; other align values draw nothing.
      rectWidth = Sprites.spanX[i];
      rectHeight = Sprites.spanY[i];

      isFilled = Sprites.filled[i];
      rectColor = Sprites.color[i];

      spriteAlign = Sprites.align[i];

      paint.setColor(rectColor);

      if(isFilled)
      {
        paint.setStyle(Paint.Style.FILL);
      }else
      {
        paint.setStyle(Paint.Style.STROKE);
      }
      switch (spriteAlign)
      {
        case 1:
        	canvas.drawRect(posX, posY - rectHeight, rectWidth + posX, posY, paint);
        break;
        case 0:
          canvas.drawRect(posX, posY, (rectWidth + posX), (posY + rectHeight), paint);          
        break;
      }
      // Restored here because this case returns before the shared restore at the end.
      canvas.restore();
    return;
    
    
    case 5:
      //画贴图
    	drawBitmapTransformed(canvas, paint, getBitmap(Sprites.imageIndex[i]), posX, posY, Sprites.srcX[i], Sprites.srcY[i], Sprites.srcWidth[i], Sprites.srcHeight[i], Sprites.align[i], Sprites.rotation[i]); 
        break;
    case 8:
      //在裁剪区内画贴图
    	canvas.clipRect(spanX[i], spanY[i], spanX[i] + spanWidth[i], spanY[i] + spanHeight[i]);
      drawBitmapTransformed(canvas, paint, getBitmap(Sprites.imageIndex[i]), posX, posY, Sprites.srcX[i], Sprites.srcY[i], Sprites.srcWidth[i], Sprites.srcHeight[i], Sprites.align[i], Sprites.rotation[i]);
      canvas.clipRect(0, 0, 800, 480);
      break;
    case 2:
    	break;
    case 7:
      //在裁剪区内画文字，画完后清除文字
      canvas.clipRect(srcX[i], srcY[i], srcX[i] + srcWidth[i], srcY[i]+srcHeight[i]);
      // In this case srcX/srcY/srcWidth/srcHeight hold the clip rectangle and spanWidth holds the
      // text size.
      drawText(canvas, paint, text[i], posX, posY, spanWidth[i], align[i],color[i]);
      text[i]=null;
	  canvas.clipRect(0, 0, 800, 480);
      break;
    case 4:
    	// Unlike type 7, the string is kept after drawing.
    	drawText(canvas, paint, text[i], posX, posY, spanWidth[i], align[i],color[i]);
      break;
    case 0:
    break;
    }
    canvas.restore();
  }
    /**
     * Draws only the srcX/srcY/srcWidth/srcHeight region by clipping to a box of that size at the
     * aligned position and drawing the whole bitmap shifted so the region lands in the box.
     */
    private static void drawBitmapTransformed(final Canvas canvas, final Paint paint, final Bitmap bitmap,
    		int posX, int posY, int srcX, int srcY, int srcWidth,
    		int srcHeight, int align, int rotation) {
    	// These locals shadow the static camera offset; they move the box back after a turn around
    	// the anchor.
    	int offsetX, offsetY;
    	offsetX = offsetY = 0;
        // The anchor is 0 top-left, 1 bottom-left, 2 center, 3 bottom-center, 4 top-center, 5
        // top-right, 6 bottom-right, 7 left-middle, 8 right-middle; other codes act like 0.
        // Example: align 2 with a 40x20 region at (100,100) starts at (80,90).
        switch (align) {// 定位
        case 0:
            break;
        case 1:
            posY -= srcHeight;
            break;
        case 2:
            posX -= srcWidth / 2;
            posY -= srcHeight / 2;
            break;
        case 3:
            posX -= srcWidth / 2;
            posY -= srcHeight;
            break;
        case 4:
            posX -= srcWidth / 2;
            break;
        case 5:
            posX -= srcWidth;
            break;
        case 6:
            posX -= srcWidth;
            posY -= srcHeight;
            break;
        case 7:
            posY -= srcHeight / 2;
            break;
        case 8:
            posX -= srcWidth;
            posY -= srcHeight / 2;
            break;
        }

        // Code 1 mirrors horizontally: x 100 with width 40 becomes -140, which scale(-1,1) maps
        // back onto screen 100..140; code 2 does the same vertically. Codes 3 to 7 turn around the
        // anchor (5 and 6 also mirror), with offsets chosen so the turned box still has its
        // top-left at the anchor.
        switch (rotation) {// 变换
        case 1:
            canvas.scale(-1, 1);
            posX = -posX;
            posX -= srcWidth;
            break;
        case 2:
        	canvas.scale(1, -1);
            posY = -posY;
            posY -= srcHeight;
            break;
        case 3:
            canvas.rotate(180, posX, posY);
            offsetX = srcWidth;
            offsetY = srcHeight;
            break;
        case 4:
            canvas.rotate(90, posX, posY);
            offsetY = srcHeight;
            break;
        case 5:
            canvas.scale(-1, 1, posX, posY);
            canvas.rotate(90, posX, posY);
            break;
        case 6:
            canvas.scale(-1, 1, posX, posY);
            canvas.rotate(270, posX, posY);
            offsetX = srcWidth;
            offsetY = srcHeight;
            break;
        case 7:
            canvas.rotate(270, posX, posY);
            offsetX = srcWidth;
            break;
        }
    	// Shifting the full bitmap by -srcX,-srcY puts the region's corner at the box corner.
    	// Example: a region at (64,32) drawn at (100,50) places the bitmap at (36,18).
    	canvas.clipRect(posX - offsetX, posY - offsetY, posX - offsetX + srcWidth, posY - offsetY + srcHeight);
        canvas.drawBitmap(bitmap, posX - offsetX - srcX, posY - offsetY - srcY, paint);
        
      }

    /**
     * Align shifts x by all or half the measured width and y by all or half the height; other
     * codes keep x as left and y as baseline. The text is then raised 5 units. A null value throws
     * on length().
     */
    private static void drawText(Canvas canvas, Paint paint, String value, int x, int y, int textSize, int align, int color) {
      paint.setTextSize(textSize);
      paint.setColor(color);
      
      int textWidth;
      int textHeight;
      
      int cx;

      //draw the rect by align

      Rect rect1 = new Rect();
      // Bounds come from the actual glyphs, so the measured height, and with it the aligned
      // position, varies with the characters.
      paint.getTextBounds(value, 0, value.length(), rect1);
      textWidth = rect1.width();
      textHeight = rect1.height();
      int dy = 0;
      // Example: align 2 with text 60 wide and 20 tall at (200,100) draws at x 170 with the
      // baseline at 100+10-5 = 105.
      switch (align)
      {
      case 0:
        dy = textHeight;
      break;
      case 2:
        cx = textWidth >> 1;
        x -= cx;
        dy = textHeight / 2;
      break;
      case 3:
        cx = textWidth / 2;
        x -= cx;
      break;
      case 4:
        cx = textWidth / 2;
        x -= cx;
        dy = textHeight;
      break;
      case 5:
        cx = textWidth;
        x -= cx;
        dy = textHeight;
      break;
      case 6:
        cx = textWidth;
        x -= cx;
      break;
      }

      
      canvas.drawText(value, x, y + dy - 5, paint);
      return;
      }
  
  /**
   * Must run before drawing. It discards all slot data and sizes the cache to imageNameList, but
   * getBitmap still takes names from imageNames, and an id at or past the list's length is outside
   * the cache.
   */
  public static void initialize(String[] imageNameList, GameView2 gameView)
  {
    screenWidth = 800;
    screenHeight = 480;
    capacity = 2000;

    bitmaps = new Bitmap[imageNameList.length];
    bitmapGroups = new Bitmap[imageNameList.length][4];

    //all the basic properties for the sprites

    drawOrder = new int[capacity];
    //resource rect
    srcX = new short[capacity];
    srcY = new short[capacity];
    srcWidth = new short[capacity];
    srcHeight = new short[capacity];
    //position
    posX = new short[capacity];
    posY = new short[capacity];
    spanX = new short[capacity];
    spanY = new short[capacity];
    spanWidth = new short[capacity];
    spanHeight = new short[capacity];
    depth = new short[capacity];
    //image
    imageIndex = new short[capacity];
    align = new int[capacity];
    rotation = new byte[capacity];
    filled = new boolean[capacity];
    color = new int[capacity];
    text = new String[capacity];

    type = new short[capacity];
    engine = gameView;
  }
  
  /**
   * 检验精灵是否在屏幕可见范围内
   *
   * @param x1   精灵x坐标
   * @param y1   精灵y坐标
   * @param w1   精灵宽度
   * @param h1   精灵高度
   * @param mode 0：y为顶边；1：y为底边；其他值总是可见
   * @return true：可见；false：不可见
   */
  public static final boolean isOnScreen(int x1, int y1, int w1, int h1, int mode)
  {
   boolean flag = false;
    switch (mode)
    {
    case 0:
      // The box counts as visible if any part of it overlaps the screen after the camera shift.
      // For example, x1-offsetX of -30 with w1 40 still passes.
      if (((x1 - offsetX > -w1) && (x1 - offsetX < Sprites.screenWidth) && ((y1 - offsetY > -h1)) && (y1 - offsetY < Sprites.screenHeight)))
      {
        flag = true;
      }
    break;
    case 1:
      // Here y is the bottom edge, so only it is tested: it must lie above 0 and below
      // screenHeight+h1.
      if (((x1 - offsetX > -w1) && (x1 - offsetX < Sprites.screenWidth) && ((y1 - offsetY > 0)) && (y1 - offsetY < Sprites.screenHeight + h1)))
      {
        flag = true;
      }
      break;
    default:
      flag = true;
      break;
    }
    return flag;
  }
  
  /**
   * Both y values are bottom edges, turned into tops by subtracting the heights. Because the tests
   * use <=, touching edges count as overlap: (0,10,10,10) and (10,10,5,5) overlap at x 10.
   */
  public static boolean rectsOverlap(int x1, int y1, int width1,
			int height1, int x2, int y2, int width2, int height2) {
		y1 = y1 - height1;
		y2 = y2 - height2;
		return x1 <= x2 + width2 && x2 <= x1 + width1 && y1 <= y2 + height2
				&& y2 <= y1 + height1;
	}
  
	/**
	 * Only sprite1's attackBox and sprite2's bodyBox are compared. [0],[1] are offsets from
	 * posX/posY and [2],[3] are width and height. A width of 0 means no box.
	 */
	public static final boolean spritesCollide(Sprite sprite1, Sprite sprite2) {
		if (sprite1.attackBox == null) {
			return false;
		}

		if (sprite1.attackBox[2] == 0) {
			return false;
		}

		if (sprite2.bodyBox == null) {
			return false;
		}

		if (sprite2.bodyBox[2] == 0) {
			return false;
		}

		// posY plus box[1] is passed as the box's bottom edge, because rectsOverlap treats y as
		// the bottom.
		return rectsOverlap(sprite1.posX + sprite1.attackBox[0],
				sprite1.posY + sprite1.attackBox[1], sprite1.attackBox[2],
				sprite1.attackBox[3], sprite2.posX + sprite2.bodyBox[0],
				sprite2.posY + sprite2.bodyBox[1], sprite2.bodyBox[2],
				sprite2.bodyBox[3]);
	}
	
	/**
	 * Drops the cached bitmaps so getBitmap reloads them on next use; bitmapGroups and the slot
	 * data stay as they are.
	 */
	public static void clearCache() {
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = null;
		}
		
		extraBitmaps[1] = null;
	}
}
