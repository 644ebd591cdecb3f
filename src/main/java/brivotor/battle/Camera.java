/*
 * Keeps the battle view's scroll position in the shared Sprites.offsetX/offsetY and queues the
 * repeating background strip. The constructor fixes an 800x480 view and zeroes the offsets.
 * setRank stores the rank, places the view on the player and sets the world to 1600x240.
 * followTarget and drawBackgroundRow read that world size, so setRank must run before them.
 * shakeTick jitters the vertical offset while shakeFrames is positive.
 */
package brivotor.battle;

public final class Camera {
	
	static int viewWidth;
	
	static int viewHeight;
	
	static byte mapTileW;
	static byte mapTileH;

	static int worldWidth;

	static int worldHeight;
	static int[] tileCounts = new int[2];
	public static byte scrollSpeed = 20;
	static int lastPos = 0;
	byte rankLevel;
	boolean limitX;
	boolean lockedY;

	int minX;
	int maxX;

	int followOffsetX = 400;

	int followOffsetY = 160;
	boolean scrollEnabled = true;

	short[][] bgMap;
	short[][] tiles = null;
	int[] tileSizes = null;
	BattleScene game;

	public Camera(BattleScene scene) {
		Camera.viewWidth = 800;
		Camera.viewHeight = 480;

		Camera.resetCamera();
		this.game = scene;
	}

	public static void resetCamera() {
		Sprites.offsetX = 0;
		Sprites.offsetY = 0;
	}

	/**
	 * Tiles the image from x 0 with enough copies to span the world plus two; e.g. worldWidth 1600
	 * and a 500 px image give 1600/500+2 = 5 copies at x 0 to 2000, all at depth 10.
	 */
	private static void drawBackgroundRow(int image) {
		int imageWidth = Sprites.getBitmap(image).getWidth();
		int tileCount = Camera.worldWidth / imageWidth + 2;
		for (int i = 0; i < tileCount; i++)
			ImageDraw.queueImage(image, imageWidth * i, 0, 0, 10);
	}

	public static void shakeTick() {
		if (shakeFrames > 0) {
			shakeFrames--;
			if (BattleScene.elapsedTicks % 2 == 0) {
				Sprites.offsetY += 2;
			} else {
				Sprites.offsetY -= 2;
			}
			Sprites.offsetY = (short) Sprites.offsetY;
		}
	}

	static byte shakeFrames = 0;

	public final void setRank(int rank) {
		rankLevel = (byte) rank;
		System.out.println("engine.gameRank" + BattleScene.level);
		System.gc();
		this.limitX = false;
		this.lockedY = false;
		this.bgMap = null;
		// The view starts followOffsetX left of the player and is clamped to the tile map's pixel
		// width; e.g. posX 300 gives 300-400 = -100, clamped to 0. The vertical offset ends at 0
		// whatever its clamp gave.
		Sprites.offsetX = BattleScene.player.posX - this.followOffsetX;
		Sprites.offsetX = (short) Math.max(Sprites.offsetX, 0);
		Sprites.offsetX = (short) Math.min(Sprites.offsetX, tileCounts[0]
				* mapTileW - Camera.viewWidth);
		int posX = BattleScene.player.posX;
		int posY = BattleScene.player.posY;
		Sprites.offsetX = (short) (posX - this.followOffsetX);
		Sprites.offsetX = (short) Math.max(Sprites.offsetX, 0);
		Sprites.offsetX = (short) Math.min(Sprites.offsetX, tileCounts[0]
				* mapTileW - Camera.viewWidth);

		Sprites.offsetY = (short) (posY - this.followOffsetY);
		Sprites.offsetY = (short) Math.max(Sprites.offsetY, 0);
		Sprites.offsetY = (short) Math.min(Sprites.offsetY, tileCounts[1]
				* mapTileH - Camera.viewHeight);

		Sprites.offsetY = (short) (0);
		worldWidth = 1600;
		worldHeight = 240;
	}

	@SuppressWarnings("static-access")
	public final void followTarget(int posX, int posY) {
		if (!this.game.frozen) {
			// Keeps the target 266 px right of the view's left edge, moving at most 20 px per call
			// and snapping when within 20; e.g. offsetX 0 and posX 400 gives 134 > 20, so offsetX
			// becomes 20.
			if (Math.abs(posX - (Sprites.offsetX + 266)) <= 20) {
				Sprites.offsetX = posX - 266;
			} else {
				if (posX - Sprites.offsetX > 266)
					Sprites.offsetX += 20;
				if (posX - Sprites.offsetX < 266)
					Sprites.offsetX -= 20;
			}
			if (this.limitX) {
				Sprites.offsetX = (short) Math.max(Sprites.offsetX, this.minX);
				Sprites.offsetX =  (short) Math
						.min(Sprites.offsetX, this.maxX - 800);
			}else {
				Sprites.offsetX = (short) Math.max(Sprites.offsetX,0);
			}
			// With setRank's world of 1600 and the 800 view, the offset never exceeds 800; this
			// clamp runs last, so it wins over minX.
			Sprites.offsetX = (short) Math.min(Sprites.offsetX, Camera.worldWidth
					- Camera.viewWidth);
			int offsetY = posY - Sprites.offsetY - 240;
			if (Math.abs(offsetY) > 20) {
				if (offsetY >= 20)
					Sprites.offsetY += 20;
				else
					Sprites.offsetY -= 20;
			} else
				Sprites.offsetY = (short) (posY - 240);
			Sprites.offsetY = (short) Math
					.max(Sprites.offsetY = (short) Math.min(Sprites.offsetY,
							Camera.worldHeight - Camera.viewHeight), 0);
			Sprites.offsetY = 0;
		}
	}

	public final void drawBackgroundLayers() {
		// rankLevel picks one of five strip images in bands of 24: rank 30 is below 48, so image 7
		// is used; 96 and above use image 10.
		if (this.rankLevel < 24) {
			drawBackgroundRow(6);
		} else if (this.rankLevel < 48) {
			drawBackgroundRow(7);
		}else if (this.rankLevel < 72) {
			drawBackgroundRow(8);
		}else if (this.rankLevel < 96) {
			drawBackgroundRow(9);
		}else {
			drawBackgroundRow(10);
		}
	}

}
