/*
 * Base type for battle units. Its public fields hold position, size, animation, combat stats and
 * progress, and computeFrameBox reads boxes out of packed frame data.
 */
package brivotor.battle;

public abstract class Sprite {
	public byte action;
	public int posX, posY;
	public int boundsWidth, boundsHeight;
	public int moveX, moveY;
	int facingX, facingY;
	public boolean facingLeft;
	public int animTick;
	public int animFrame;
	public int animSpeed;
	public byte[][] mapData;
	public short[][] frameData;
	public int frameCount;
	public int[] attackBox = null;
	public int[] bodyBox = null;
	public int hitWidth,hitHeight;

	public int hitOffsetX;
	public int hitOffsetY;
	public int drawOffsetX;

	public byte image = 0;
	public short attackRange;
	public short unitType;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public int attack;
	public int defense;
	public int speed;
	public int level;
	public int exp;
	public int gold;
	public int experience;
	public int nextLevelExp;
	public byte nextAction;
	public byte hitCooldown;
	public byte frameIndex;
	public int walkSpeed;
	public int skillCooldownB;
	public int stepSize = 40;
	public int scale = 1;
	public boolean invincible = false;
	public boolean visible = true;
	
	/**
	 * Each frame owns 8 shorts, two boxes of 4, and useAlternate picks the second. Width is
	 * |v0-v2|, height |v1-v3| and top v3. Left is v0 when flipped, otherwise -(v0+width). E.g.
	 * {-5,-40,15,0} gives {-5,0,20,40} flipped and {-15,0,20,40} unflipped.
	 */
	public static final int[] computeFrameBox(short[] frame, int frameIndex,
			boolean useAlternate, boolean flipped) {
		int base = useAlternate ? 4 : 0;
		int[] box = new int[4];
		int left = frame[frameIndex * 8 + base + 0];
		int width = Math.abs(frame[frameIndex * 8 + base + 0]
				- frame[frameIndex * 8 + base + 2]);
		int top = frame[frameIndex * 8 + base + 3];
		int height = Math.abs(frame[frameIndex * 8 + base + 1]
				- frame[base + frameIndex * 8 + 3]);
		left += flipped ? 0 : width;
		if (!flipped)
			left = -left;
		box[0] = left;
		box[1] = top;
		box[2] = width;
		box[3] = height;
		return box;
	}

}
