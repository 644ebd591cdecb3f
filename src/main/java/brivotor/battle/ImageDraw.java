/*
 * Fills one slot of the parallel arrays in Sprites per draw request, writing the entry's kind into
 * Sprites.type (1 and 2 for rectangles, 4 for text, 5 for image clips). It then calls advanceQueue
 * to record the slot and move Sprites.count on. Rectangle and clip methods first ask
 * Sprites.isOnScreen and queue nothing when it refuses; queueText, queueTextAt and queueImage skip
 * that test. renderAnimFrame turns an animation frame's part list into rotated or mirrored clips.
 */
package brivotor.battle;

public final class ImageDraw {
 /**
  * Queues value left to right from x, one clip per digit. Each digit is digitWidth wide with a gap
  * and is cut at digit*digitWidth from a strip. Returns the digit count. Example: 305 with
  * digitWidth 14 and gap 1 draws digits at x, x+15 and x+30. A negative value gives a single
  * negative remainder, because the loop stops once value is not positive. Ten slots cover every
  * int.
  */
 public static int drawNumber(int index, int value, int x, int y, int digitWidth, int gap, int align, int depth, int digitHeight) {
   int digits = 0;
     int[] digit = new int[10];
     do
     {
       digit[digits] = (value % 10);
       value /= 10;
       digits = digits + 1;
     }
     while (value > 0);
     int i = 0;
     while (i < digits)
     {
       // digit holds the units first, so index digits-1-i starts at the highest digit: for 305 the
       // array is {5,0,3} and i=0 draws 3.
       ImageDraw.queueImageClip(index, x + (digitWidth + gap) * i, y, digit[(digits - 1 - i)] * digitWidth, 0, digitWidth, digitHeight, align,  (byte) 0, depth);
       i = i + 1;
     }
   return digits;
 }
 /**
  * Splits digits the same way, but right-aligned: the units digit ends at x and higher digits step
  * left by digitWidth+gap. With draw false nothing is queued and only the digit count is returned.
  */
 private static int drawNumberRight(int index, int value, int x, int y, int digitWidth, int gap, int align, int depth, int digitHeight, boolean draw) {
   int digits = 0;
     int[] digit = new int[10];
     do
     {
       digit[digits] = (value % 10);
       value /= 10;
       digits = digits + 1;
     }
     while (value > 0);
     int i = digits - 1;
     while (i >= 0)
     {
       // digits-1-i runs from 0 upward here, so the units digit comes first; for 305 with
       // digitWidth 14 and gap 1, 5 lands at x-14, 0 at x-29 and 3 at x-44.
       if (draw)
    	   ImageDraw.queueImageClip(index, x - (digits - 1 - i) * (digitWidth + gap) - digitWidth, y, digit[(digits - 1 - i)] * digitWidth, 0, digitWidth, digitHeight, align,  (byte) 0, depth);
       i--;
     }
   return digits;
 }
 // Records the current slot and moves on to the next one, wrapping near capacity.
 static void advanceQueue()
 {
	 try {
		// drawOrder records the slot just filled, and orderCount is its own cursor. Both reset with
		// count at capacity-1, so the last slot stays unused. An index error also resets both
		// instead of propagating.
		Sprites.drawOrder[(Sprites.orderCount++)] = Sprites.count;
		Sprites.count = Sprites.count + 1;
		if (Sprites.count >= Sprites.capacity - 1)
		{
		  Sprites.count = 0;
		  Sprites.orderCount = 0;
		}
	} catch (Exception e) {
		System.out.println(Sprites.count + "    setIndex:" + Sprites.orderCount);
		Sprites.count = 0;
		Sprites.orderCount = 0;
	}
 }
 public static void drawCenteredNumber(int index, int value, int x, int y)
 {
	 // This is a measuring pass only, with draw false. Example: 305 has 3 digits, so drawing
	 // starts 14*3/2 = 21 px left of x.
	 int digits = drawNumberRight(index, value, x, y, 14, 1, 0, 501, 18, false);
	 drawNumber(index, value, x - 14 * digits / 2, y, 14, 1, 0, 501, 18);
 }


 public static void queueFillRect(int x, int y, int w, int h, int color)
 {
   // Visibility uses a fixed 400x400 box whatever w and h are, and spanX/spanY store that 400. The
   // real size goes to spanWidth/spanHeight, and depth is always 3000.
   if (Sprites.isOnScreen(x, y, 400, 400, 0))
   {
     Sprites.type[Sprites.count] = 2;
     Sprites.posX[Sprites.count] = ((short)x);
     Sprites.posY[Sprites.count] = ((short)y);
     Sprites.spanX[Sprites.count] = 400;
     Sprites.spanY[Sprites.count] = 400;
     Sprites.spanWidth[Sprites.count] = ((short)w);
     Sprites.spanHeight[Sprites.count] = ((short)h);
     Sprites.filled[Sprites.count] = true;
     Sprites.align[Sprites.count] = 0;
     Sprites.color[Sprites.count] = color;
     Sprites.depth[Sprites.count] = 3000;
     advanceQueue();
   }
 }
 public static void queueRect(int x, int y, int w, int h, int align, int color, int depth) {
   // Unlike queueFillRect, the real size is tested and stored in spanX/spanY, with the caller's
   // depth.
   if (Sprites.isOnScreen(x, y, w, h, align))
   {
     Sprites.type[Sprites.count] = 1;
     Sprites.posX[Sprites.count] = ((short)x);
     Sprites.posY[Sprites.count] = ((short)y);
     Sprites.spanX[Sprites.count] = ((short)w);
     Sprites.spanY[Sprites.count] = ((short)h);
     Sprites.align[Sprites.count] = align;
     Sprites.color[Sprites.count] = color;
     Sprites.filled[Sprites.count] = true;
     Sprites.depth[Sprites.count] = ((short)depth);
     advanceQueue();
   }
 }
 public static void queueImageClip(int index, int x, int y, int clipX, int clipY, int clipW, int clipH, int align,  byte rotation, int depth) {
   // Every coordinate and size is cast to short, so values outside that range wrap.
   if (Sprites.isOnScreen(x, y, clipW, clipH, align))
   {
     Sprites.imageIndex[Sprites.count] = ((short)index);
     Sprites.posX[Sprites.count] = ((short)x);
     Sprites.posY[Sprites.count] = ((short)y);
     Sprites.srcX[Sprites.count] = ((short)clipX);
     Sprites.srcY[Sprites.count] = ((short)clipY);
     Sprites.srcWidth[Sprites.count] = ((short)clipW);
     Sprites.srcHeight[Sprites.count] = ((short)clipH);
     Sprites.align[Sprites.count] = align;
     Sprites.rotation[Sprites.count] = rotation;
     Sprites.depth[Sprites.count] = ((short)depth);
     Sprites.type[Sprites.count] = 5;
     advanceQueue();
   }
 }
  public static void drawScore(int image, int valueImage, int scoreValue, int value, int x, int y, int w, int h, int depth, int align)
  {
    // The clip at w*10 is the cell right after the ten digit cells. scoreValue is right-aligned to
    // end at x+3 and value starts at x+w, both gapless; e.g. w 14, x 100 puts scoreValue's units
    // digit at 89 and value's first digit at 114.
    queueImageClip(image, x, y, w * 10, 0, w, h, align, (byte) 0, depth);
    drawNumberRight(image, scoreValue, x + 3, y, w, 0, align, depth, h, true);
    drawNumber(valueImage, value, x + w, y, w, 0, align, depth, h);
  }
 public static final void renderAnimFrame(int image, int animFrame, int x, int y, short[][] anim, boolean flip, int depth)
 {
   try {
     // anim[0] is a clip table of four shorts per clip (source x, y, width, height).
     // anim[animFrame+2] lists the frame's parts in fours: clip number, transform code, offset x,
     // offset y.
     short[] frame = anim[(animFrame + 2)];
     int i = 0;
     while (i < frame.length)
     {
       int fIndex = frame[i] << 2;
       int fTrans = frame[(i + 1)];
       int fX = anim[0][fIndex];
       int fY = anim[0][(fIndex + 1)];
       short fW = anim[0][(fIndex + 2)];
       short fH = anim[0][(fIndex + 3)];

       // Remaps the stored transform code into the numbering the flip and placement steps below
       // use; 0 and 3 keep their value.
       switch (fTrans)
       {
       case 1:
           fTrans = 2;
         break;
       case 2:
       fTrans = 1;
     break;
       case 3:
       fTrans = 3;
       break;
       case 4:
         fTrans = 6;
         break;
       case 5:
        fTrans = 4;
         break;
       case 6:
          fTrans = 7;
         break;
       case 7:
         fTrans = 5;
       default:
       }

       int fNewX;
       int fNewY;
       // Flipping mirrors the offset around x and toggles bit 1. An untransformed part becomes
       // code 2, which the next switch shifts left by its width, so its right edge sits at x minus
       // the offset.
       if (flip)
       {
         fNewX = x - frame[(i + 2)];
         fNewY = frame[(i + 3)] + y;
         fTrans ^= 0x2;
       }
       else
       {
         fNewX = frame[(i + 2)] + x;
         fNewY = frame[(i + 3)] + y;
       }

       // Moves the placement point back by the clip's width or height per code and maps the code
       // again to the stored rotation; codes 5 to 7 use width for y and height for x.
       switch (fTrans)
       {
       case 1:
         fNewY -= fH;
         fTrans = 2;
         break;
       case 2:
         fNewX -= fW;
         fTrans = 1;
         break;
       case 3:
         fNewX -= fW;
         fNewY -= fH;
         fTrans = 3;
         break;
       case 4:
         fTrans = 5;
         break;
       case 5:
         fNewY -= fW;
         fTrans = 7;
         break;
       case 6:
         fNewX -= fH;
         fTrans = 4;
         break;
       case 7:
         fNewX -= fH;
         fNewY -= fW;
         fTrans = 6;
       }
       queueImageClip(image, fNewX, fNewY, fX, fY, fW, fH, 0, (byte) fTrans, depth);
       i += 4;
     }
   } catch (Exception ex) {
	   System.out.println("renderAnimPic2 curIndex:" + animFrame + "   imgIndex:" + image);
	   ex.printStackTrace();
   }
  }

  public static void queueImageRegion(int index, int x, int y, int[] region, int align, int depth)
  {
    // region is {source x, source y, width, height}, drawn unrotated.
    if (Sprites.isOnScreen(x, y, region[2], region[3], align))
    {
      Sprites.imageIndex[Sprites.count] = ((short)index);
      Sprites.posX[Sprites.count] = ((short)x);
      Sprites.posY[Sprites.count] = ((short)y);
      Sprites.srcX[Sprites.count] = ((short)region[0]);
      Sprites.srcY[Sprites.count] = ((short)region[1]);
      Sprites.srcWidth[Sprites.count] = ((short)region[2]);
      Sprites.srcHeight[Sprites.count] = ((short)region[3]);
      Sprites.align[Sprites.count] = align;
      Sprites.rotation[Sprites.count] = 0;
      Sprites.depth[Sprites.count] = ((short)depth);
      Sprites.type[Sprites.count] = 5;
      advanceQueue();
    }
  }
 public static void queueImageFrame(int index, int x, int y, short[] clip, byte rotation, int depth) {

   // align 2 is used both for the visibility test and for the stored entry.
   if (Sprites.isOnScreen(x, y, clip[2], clip[3], 2))
   {
     Sprites.imageIndex[Sprites.count] = ((short)index);
     Sprites.posX[Sprites.count] = ((short)x);
     Sprites.posY[Sprites.count] = ((short)y);
     Sprites.srcX[Sprites.count] = clip[0];
     Sprites.srcY[Sprites.count] = clip[1];
     Sprites.srcWidth[Sprites.count] = clip[2];
     Sprites.srcHeight[Sprites.count] = clip[3];
     Sprites.align[Sprites.count] = 2;
     Sprites.rotation[Sprites.count] = rotation;
     Sprites.depth[Sprites.count] = ((short)depth);
     Sprites.type[Sprites.count] = 5;
     advanceQueue();
   }
 }
 public static void queueText(String value, int x, int y, int align, int color, int depth) {
   // No visibility test, and the text size is fixed at 18.
   Sprites.text[Sprites.count] = value;
   Sprites.type[Sprites.count] = 4;
   Sprites.posX[Sprites.count] = ((short)x);
   Sprites.posY[Sprites.count] = ((short)y);
   Sprites.align[Sprites.count] = align;
   Sprites.color[Sprites.count] = color;
   Sprites.depth[Sprites.count] = ((short)depth);
   Sprites.spanWidth[Sprites.count] = 18;
   advanceQueue();
 }


 /**
  * The text size goes to spanWidth, where drawSprite reads it for text entries.
  */
 public static void queueTextAt(String value, int x, int y, int align, int color, int depth, int textSize) {
   Sprites.text[Sprites.count] = value;
   Sprites.type[Sprites.count] = 4;
   Sprites.posX[Sprites.count] = ((short)x);
   Sprites.posY[Sprites.count] = ((short)y);
   Sprites.align[Sprites.count] = align;
   Sprites.color[Sprites.count] = color;
   Sprites.depth[Sprites.count] = ((short)depth);
   Sprites.spanWidth[Sprites.count] = ((short)textSize);
   advanceQueue();
 }

 public static void queueImage(int index, int x, int y, int align, int depth) {
   // Queues the whole bitmap as the source region, sized from Sprites.getBitmap, with no
   // visibility test.
   Sprites.imageIndex[Sprites.count] = ((short)index);
   Sprites.posX[Sprites.count] = ((short)x);
   Sprites.posY[Sprites.count] = ((short)y);
   Sprites.srcX[Sprites.count] = 0;
   Sprites.srcY[Sprites.count] = 0;
   Sprites.srcWidth[Sprites.count] = ((short)(Sprites.getBitmap(index).getWidth()));
   Sprites.srcHeight[Sprites.count] = ((short)(Sprites.getBitmap(index).getHeight()));
   Sprites.align[Sprites.count] = align;
   Sprites.rotation[Sprites.count] = 0;
   Sprites.depth[Sprites.count] = ((short)depth);
   Sprites.type[Sprites.count] = 5;
   advanceQueue();
 }
}
