/*
 * Supplies the frame scripts for every unit kind. Four private tables are shared out through many
 * static fields. Each field holds the array object itself, so all fields set to the same table
 * point at one array. Writing into a row through any one of them changes that row for all the
 * others.
 */
package brivotor.battle;

/**
 * Action rows of every unit type, read by BattleUnit.loadAnimSet. Each row is {action, next
 * action, frame, frame, ...}; a row whose next action equals its own loops, any other hands over
 * when its frames run out. Every unit table holds idle and walking frames 0 to 3, striking
 * frames 4 to 7 and falling frames 8 to 11; laojia's 12 to 23 are its hit and ruin frames.
 */
public final class UnitActions
{
  /**
   * Worked row: {10, 9, 4, 4, 5, 5, 6, 6, 7, 7} plays its eight frames, showing each striking
   * image twice, then hands over to action 9. Action 9 loops over {0, 0, 1, 1}.
   */
  private static final byte[][] PLAYER = {
      {9, 9, 0, 0, 1, 1},
      {21, 21, 0, 1, 2, 3},
      {10, 9, 4, 4, 5, 5, 6, 6, 7, 7},
      {17, 9, 8, 9, 8, 9},
      {18, 9, 0, 1, 2, 3, 0, 1, 2, 3},
      {8, 19, 8, 9, 10, 11, 11, 11}};

  /**
   * Action 19 is the target of every falling row {8, 19, ...}, but it has no row of its own in any
   * of the tables here.
   */
  private static final byte[][] UNIT = {
      {21, 21, 0, 1, 2, 3},
      {9, 9, 0, 0, 1, 1},
      {10, 21, 4, 4, 5, 5, 6, 6, 7, 7, 4, 4, 5, 5},
      {12, 21, 4, 5, 6, 7, 4, 5, 6, 7, 4, 5, 6, 7},
      {8, 19, 8, 9, 10, 11},
      {43, 21, 8, 8, 9, 9, 8, 8},
      {38, 38, 0, 1},
      {35, 35, 8, 9},
      {58, 21, 8, 9, 8, 9, 8, 9},
      {11, 21, 8, 9, 10, 11},
      {59, 59, 0, 1, 2, 3}};

  /**
   * BOSS has UNIT's actions except 59. Its two striking rows hold each frame three times over two
   * passes, 24 entries against UNIT's 12.
   */
  private static final byte[][] BOSS = {
      {21, 21, 0, 1, 2, 3},
      {9, 9, 0, 0, 1, 1},
      {10, 21, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7},
      {12, 21, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7},
      {8, 19, 8, 9, 10, 11},
      {43, 21, 8, 8, 9, 9, 8, 8},
      {38, 38, 0, 1},
      {35, 35, 8, 9},
      {58, 21, 8, 9, 8, 9, 8, 9},
      {11, 21, 8, 9, 10, 11}};

  /** The enemy base (type 36) has no walking row, so it stands where it was placed. */
  private static final byte[][] BASE = {
      {9, 9, 0, 1, 2, 3},
      {17, 9, 12, 13, 14, 15},
      {8, 19, 16, 17, 18, 19, 20, 21, 22, 23}};

  static byte[][] animSetA = PLAYER;
  /**
   * Every one of these fields refers to the same UNIT array.
   */
  static byte[][] animSetB = UNIT, animSetC = UNIT, animSetD = UNIT, animSetE = UNIT, animSetF = UNIT,
      animSetG = UNIT, animSetH = UNIT, animSetI = UNIT, animSetJ = UNIT;
  static byte[][] animSetK = UNIT, animSetL = UNIT, animSetM = UNIT, animSetN = UNIT, animSetO = UNIT,
      animSetP = UNIT, animSetQ = UNIT, animSetR = UNIT, animSetS = UNIT, animSetT = UNIT, animSetU = UNIT,
      animSetV = UNIT, animSetW = UNIT, animSetX = UNIT, animSetY = UNIT, animSetZ = UNIT;
  /**
   * Only animSetUpperA takes BASE. The other Upper fields all share BOSS.
   */
  static byte[][] animSetUpperA = BASE;
  static byte[][] animSetUpperB = BOSS, animSetUpperC = BOSS, animSetUpperD = BOSS, animSetUpperE = BOSS,
      animSetUpperF = BOSS, animSetUpperG = BOSS;
}
