/*
 * Holds one 34-by-34 battle map of 20-px cells. loadMap parses a tab-separated text resource into
 * two layers of tile numbers, gives each cell a kind that indexes ruleTable, and marks cells that
 * hold units. loadImages fills the image arrays that update, drawCursorRing, drawCursor, render
 * and drawBox draw from; releaseImages empties them again. handleInput moves the cursor and
 * scrolls mapOffset, which the drawing methods add to every cell position. What runs or is drawn
 * depends on the owning GameCanvas state, its unit lists and stage-specific pattern rows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class StageMap
{
  public final int layerCount = 2;
  GameCanvas game;
  int stage;
  /**
   * Only slot 0 is ever loaded. It is the tile sheet drawTile cuts from, 10 tiles of 20 px per
   * row.
   */
  Image[] mapImages = new Image[2];
  /**
   * Pixel position of the map's top-left corner in the view. Each axis is kept in [view size -
   * 680, 0], since 680 is 34 cells of 20 px.
   */
  Point mapOffset = new Point();
  /**
   * First grid of the map file, drawn first. Its numbers are looked up in tileIdTable only when
   * cellTypes gives no kind.
   */
  int[][] cellCodes = new int[34][34];
  /**
   * Second grid of the map file, drawn over cellCodes. A value of -1 means nothing is drawn and no
   * kind lookup is made from this layer.
   */
  int[][] cellTypes = new int[34][34];
  /**
   * Rows are indexed by tile kind 0..16. Row 0 is for cells no table row lists, row 1 for border
   * cells and, through getRuleForTile, occupied cells, and rows 2..16 for tileIdTable rows 0..14.
   */
  int[][] ruleTable = { { 1, 1, 1, 0, 0 }, { 1, 0, 0, 0, 0 }, { 1, 0, 0, 1, 10 }, { 1, 0, 0, 1, 15 }, { 1, 0, 0, 2, -25 },
    { 1, 0, 0, 2, -20 }, { 1, 0, 0, 2, -15 }, { 1, 0, 0, 2, -10 }, { 1, 0, 0, 2, -5 }, { 1, 0, 0, 2, 10 },
    { 1, 0, 0, 2, 15 }, { 1, 0, 0, 3, -10 }, { 1, 0, 0, 3, 10 }, { 1, 0, 0, 3, 15 }, { 1, 0, 0, 4, 5 },
    { 1, 0, 0, 4, 10 }, { 1, 0, 0, 4, 15 } };
  /**
   * Row r lists the tile numbers whose kind is r + 2. Each row ends in -1, which stops loadMap's
   * scan before the cap of 80.
   */
  int[][] tileIdTable = { { 30, 40, 443, 444, 445, 520, 521, -1 },
    { 166, 167, 438, 439, 448, 449, 803, 804, 808, 809, -1 },
    { 93, 94, 96, 98, 99, 101, 103, 104, 106, 108, 109, 111, 113, 114, 118, 119, 140, 141, 353, 539, -1 },
    { 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 90, 91, 92, 95, 97, 100, 102, 105,
      107, 110, 112, 115, 116, 117, 120, 121, 122, 254, 255, 256, 264, 265, 266, 274, 275, 276, 283, 284, 285,
      286, 293, 294, 306, 318, 319, 352, 354, 360, 361, 362, 370, 372, 380, 381, 382, 390, 391, 392, 436, 437,
      442, 446, 447, 755, 756, 757, 758, 759, -1 },
    { 60, 61, 64, 65, 215, 216, 225, 226, 235, 236, 278, 279, 288, 289, 298, 299, 504, 505, 506, -1 },
    { 57, 58, 62, 63, 67, 69, 160, 196, 206, 456, 457, 458, 459, 466, 467, 468, 469, 558, 559, 568, 569, 608,
      618, 763, -1 }, { 59, 87, 88, 129, 205, 217, 258, 259, 268, 269, 273, 312, -1 },
    { 50, 199, 219, 229, 263, 305, 315, 739, 743, 744, 745, 746, 749, -1 },
    { 223, 224, 227, 228, 233, 234, 237, 238, 303, 304, 313, 416, 417, 418, 419, 426, 427, 428, 429, 577,
      586, 587, 588, 589, 597, 599, 760, 761, 762, 770, 771, 772, -1 }, { 562, 563, 580, 581, 590, -1 },
    { 633, 634, 635, 716, 721, 722, 723, 731, 732, 733, 734, 735, 736, 741, 742, 780, 781, 782, 790, 791,
      792, 805, 806, 811, 814, 815, 816, 823, 824, 825, 826, 830, 831, 833, 834, 835, 836, -1 },
    { 137, 138, 145, 146, 147, 148, 149, 155, 157, -1 },
    { 4, 20, 24, 25, 26, 51, 371, 522, 523, 532, 533, 783, -1 }, { 21, 22, 23, 66, 68, 165, 209, 773, 793, -1 },
    { 27, 28, 29, 31, 32, 33, 34, 35, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 218, 220, 221, 222,
      230, 231, 232, 239, 249, 363, 364, 373, 374, 398, 399, 401, 402, 408, 409, 411, 412, 451, 630, 631, 640,
      -1 } };
  /**
   * Kind per cell, built by loadMap, used as the ruleTable row.
   */
  int[][] tileKinds = new int[34][34];
  /**
   * Copy of tileKinds, except that a cell holding a unit stores the unit type + 50. Any value of
   * 50 or more therefore means occupied.
   */
  int[][] tileClasses = new int[34][34];
  /**
   * Slot 0 is the ring strip of 24-px frames, 1 the pointer strip of 10-px frames, 2 the back
   * image, and 3..7 the five centre frames.
   */
  Image[] cursorImages = new Image[8];
  /**
   * Column in posX and row in posY, matching the grids' [posY][posX] indexing.
   */
  Point cursor = new Point();
  /**
   * [0] is the ring frame 0..2, [1] the pointer frame 0..4 and [2] the centre frame 0..4. Each is
   * advanced by the method that draws it, so the animation speed follows the draw rate.
   */
  int[] animFrames = new int[3];
  /**
   * 0 is the top edge, 1 the body strip drawn 60 times, 2 the bottom edge and 3 the stage picture.
   */
  Image[] miniMapImages = new Image[4];
  boolean active;
  /**
   * Advanced once per update: [0] wraps through 0..9 and [1] through 0..5.
   */
  int[] tickCounters = new int[2];
  Image[] moveImages = new Image[3];
  /**
   * Cycles 0..3 and selects drawBox's per-frame value.
   */
  int frameIndex;
  Image[] lightImages = new Image[3];
  int phase;
  int tick;
  /**
   * Subtracted from tile 132 in update, so that cell is drawn as 89, 131, 132 or 135.
   */
  int[] dirDeltas = { 43, 1, 0, -3 };
  /**
   * Pixel offsets inside a cell for the three light images update draws over tile 132.
   */
  Point[] cursorOffsets = new Point[3];

  public StageMap (GameCanvas game)
  {
    this.cursorOffsets[0] = new Point();
    this.cursorOffsets[1] = new Point();
    this.cursorOffsets[2] = new Point();
    this.cursorOffsets[0].posX = -10;
    this.cursorOffsets[0].posY = 8;
    this.cursorOffsets[1].posX = -6;
    this.cursorOffsets[1].posY = 9;
    this.cursorOffsets[2].posX = -2;
    this.cursorOffsets[2].posY = 10;
    this.game = game;
  }

  /**
   * Clears all four grids, because loadMap accumulates digits into existing values. The map
   * offset, cursor, active flag and phase are reset only in game state 3. In other states
   * those values are kept.
   */
  void reset ()
  {
    // When GameCanvas2.verifyKey3() is true the method returns before touching any field, so the
    // grids keep their old contents and a following loadMap would add to them.
    if (GameCanvas2.verifyKey3())
      return;
    if (this.game.getState() == 3)
    {
      this.mapOffset.posX = 0;
      this.mapOffset.posY = 0;
    }
    for (int i = 0; i < 34; i++)
      for (int j = 0; j < 34; j++)
      {
        this.cellCodes[i][j] = 0;
        this.cellTypes[i][j] = 0;
        this.tileKinds[i][j] = 0;
        this.tileClasses[i][j] = 0;
      }
    if (this.game.getState() == 3)
    {
      this.cursor.posX = 0;
      this.cursor.posY = 0;
    }
    // Only the ring and pointer frames are cleared. animFrames[2] keeps its value.
    this.animFrames[0] = 0;
    this.animFrames[1] = 0;
    if (this.game.getState() == 3)
    {
      this.active = true;
      this.phase = 1;
    }
    this.tick = 0;
  }

  int getStage()
  {
    return this.stage;
  }

  void setStage(int stage)
  {
    this.stage = stage;
  }

  Point getCursor()
  {
    return this.cursor;
  }

  void setCursor(Point pos)
  {
    this.cursor.posX = pos.posX;
    this.cursor.posY = pos.posY;
  }

  Point getMapOffset()
  {
    return this.mapOffset;
  }

  /**
   * Example for a view 240 px wide: the allowed range is [-440, 0], so x = -500 becomes -440 and x
   * = 30 becomes 0.
   */
  void setMapOffset(int x, int y)
  {
    this.mapOffset.posX = x;
    if (this.mapOffset.posX > 0)
      this.mapOffset.posX = 0;
    if (this.mapOffset.posX < this.game.getViewSize().posX - 680)
      this.mapOffset.posX = (this.game.getViewSize().posX - 680);
    this.mapOffset.posY = y;
    if (this.mapOffset.posY > 0)
      this.mapOffset.posY = 0;
    if (this.mapOffset.posY < this.game.getViewSize().posY - 680)
      this.mapOffset.posY = (this.game.getViewSize().posY - 680);
  }

  void setEnabled(boolean enabled)
  {
    this.active = enabled;
  }

  void setTileClass(Point pos, int value)
  {
    // pos must be 0..33 on both axes, or the array access throws.
    this.tileClasses[pos.posY][pos.posX] = value;
  }

  int getTileKind(Point pos)
  {
    return this.tileKinds[pos.posY][pos.posX];
  }

  int getTileClass(Point pos)
  {
    return this.tileClasses[pos.posY][pos.posX];
  }

  int getRuleValue(Point pos, int index)
  {
    // Uses the terrain kind even when a unit stands on the cell, unlike getRuleForTile.
    return this.ruleTable[this.tileKinds[pos.posY][pos.posX]][index];
  }

  int getRuleForTile(Point pos, int index)
  {
    // When GameCanvas2.verifyKey10() is true every query answers 0.
    if (GameCanvas2.verifyKey10())
      return 0;
    // An occupied cell uses row 1 whatever its terrain. For example, a kind-4 cell holding a unit
    // returns ruleTable[1][index].
    if (this.tileClasses[pos.posY][pos.posX] >= 50)
      return this.ruleTable[1][index];
    return this.ruleTable[this.tileKinds[pos.posY][pos.posX]][index];
  }

  int getCell(int row, int col)
  {
    return this.cellCodes[row][col];
  }

  void setPhase(int phase)
  {
    this.phase = phase;
  }

  int getPhase()
  {
    return this.phase;
  }

  void setActive(boolean active)
  {
    this.active = active;
  }

  boolean isActive()
  {
    return this.active;
  }

  /**
   * The parser only adds digits to existing values, so the grids must be cleared by reset first.
   * Outside state 3 it reads unit cells from battleController and enemySide, which must already
   * hold this stage's units.
   */
  void loadMap()
  {
    int length = 0;
    byte[] data = null;
    // Stages 4 and 5 share map/4.txt. Stages 7..13 use stage - 1 (stage 12 reads map/11.txt),
    // stages above 18 use stage - 3 (stage 20 reads map/17.txt), and stages 3 and below use their
    // own number.
    if (this.stage == 4)
      this.game.resourceName = "map/4.txt";
    else if (this.stage == 5)
      this.game.resourceName = "map/4.txt";
    else if (this.stage == 6)
      this.game.resourceName = "map/5-2.txt";
    else if ((this.stage > 6) && (this.stage < 14))
      this.game.resourceName = ("map/" + (this.stage - 1) + ".txt");
    else if (this.stage == 14)
      this.game.resourceName = "map/13-1.txt";
    else if (this.stage == 15)
      this.game.resourceName = "map/13-2.txt";
    else if (this.stage == 16)
      this.game.resourceName = "map/14-1.txt";
    else if (this.stage == 17)
      this.game.resourceName = "map/14-2.txt";
    else if (this.stage == 18)
      this.game.resourceName = "map/15-1.txt";
    else if (this.stage > 18)
      this.game.resourceName = ("map/" + (this.stage - 3) + ".txt");
    else
      this.game.resourceName = ("map/" + this.stage + ".txt");
    try
    {
      String path = this.game.resourceName;
      InputStream stream = GameCanvas2.openResource(getClass(), path);
      // available() is taken as the whole file size. Only that many bytes are allocated and read.
      length = stream.available();
      data = new byte[length];
      new DataInputStream(stream).readFully(data, 0, length);
      stream.close();
    }
    catch (Exception e)
    {
      // If the resource cannot be opened, length stays 0 and no byte is parsed. Interior cells
      // then get whatever kind their previous grid values match.
      e.printStackTrace();
    }
    // i is the column, j the row and k the grid being filled: 0 for cellCodes, 1 for cellTypes.
    int i = 0;
    int j = 0;
    int k = 0;
    for (int i2 = 0; i2 < length; i2++)
    {
      // Digits give 0..9. A tab (9) gives -39, a carriage return (13) gives -35 and '-' (45) gives
      // -3.
      int m = data[i2] - 48;
      // a tab moves to the next cell; a carriage return skips the following byte
      if (m == -39)
      {
        i++;
        // Rows are counted only by tabs: 34 tabs end a row, and after 34 rows (1156 tabs) parsing
        // switches to cellTypes.
        if (i == 34)
        {
          i = 0;
          j++;
        }
        if ((j == 34) && (k == 0))
        {
          i = 0;
          j = 0;
          k = 1;
        }
      }
      else if (m == -35)
        i2++;
      else if (k == 0)
      {
        // Digits build a decimal number, so "132" gives 1, then 13, then 132. A leading 0 leaves
        // the cell at 0, and the next digit simply replaces it.
        if (this.cellCodes[j][i] == 0)
          this.cellCodes[j][i] = m;
        else
        {
          this.cellCodes[j][i] *= 10;
          this.cellCodes[j][i] += m;
        }
      }
      else if (this.cellTypes[j][i] == 0)
        this.cellTypes[j][i] = m;
      else if (this.cellTypes[j][i] == -3)
      {
        // A '-' first lands as -3 through the zero branch. The digit after it replaces that marker
        // with its negation, so "-1" yields -1, the empty-cell value.
        this.cellTypes[j][i] = m;
        this.cellTypes[j][i] *= -1;
      }
      else
      {
        this.cellTypes[j][i] *= 10;
        this.cellTypes[j][i] += m;
      }
    }
    // The kind pass runs only after both grids are complete, because it reads cellTypes before
    // cellCodes.
    for (int i2 = 0; i2 < 34; i2++)
      for (int n = 0; n < 34; n++)
      {
        this.tileKinds[i2][n] = 0;
        // Rows and columns 0, 1, 32 and 33 form the border. The cursor, drawBox and handleInput
        // all keep to 2..31.
        if ((i2 < 2) || (i2 > 31) || (n < 2) || (n > 31))
        {
          this.tileKinds[i2][n] = 1;
        }
        else
        {
          // break leaves only the inner loop, so a number listed in more than one row takes the
          // last row's kind. For example, overlay 140 sits in row 2, so the kind is 4 and the
          // rules are {1, 0, 0, 2, -25}.
          for (int i1 = 0; i1 < 15; i1++)
          {
            for (i = 0; (i < 80) && (this.tileIdTable[i1][i] != -1) && (this.cellTypes[i2][n] != -1); i++)
              if (this.cellTypes[i2][n] == this.tileIdTable[i1][i])
              {
                this.tileKinds[i2][n] = (i1 + 2);
                break;
              }
          }
          // cellCodes is searched only when the overlay gave no kind. Overlay -1 skips the first
          // search entirely.
          if (this.tileKinds[i2][n] == 0)
            for (int i1 = 0; i1 < 15; i1++)
              for (i = 0; (i < 80) && (this.tileIdTable[i1][i] != -1); i++)
                if (this.cellCodes[i2][n] == this.tileIdTable[i1][i])
                {
                  this.tileKinds[i2][n] = (i1 + 2);
                  break;
                }
        }
      }
    for (int i2 = 0; i2 < 34; i2++)
      for (int n = 0; n < 34; n++)
        this.tileClasses[i2][n] = this.tileKinds[i2][n];
    // In state 3 no units are marked, so tileClasses equals tileKinds.
    if (this.game.getState() != 3)
    {
      // cells holding a unit get the unit's kind offset by 50
      for (int i2 = 0; i2 < 34; i2++)
        for (int n = 0; n < 34; n++)
        {
          // Units of type -1 are skipped. A party unit of type 3 makes its cell class 53.
          for (i = 0; i < this.game.battleController.getUnitCount(); i++)
            if ((this.game.battleController.getUnit(i).type != -1) && (this.game.battleController.getUnit(i).cell.posX == n) && (this.game.battleController.getUnit(i).cell.posY == i2))
              this.tileClasses[i2][n] = (this.game.battleController.getUnit(i).type + 50);
          for (i = 0; i < this.game.enemySide.getUnitCount(); i++)
          {
            if ((this.game.enemySide.getUnit(i).type == -1)
             || (this.game.enemySide.getUnit(i).cell.posX != n)
             || (this.game.enemySide.getUnit(i).cell.posY != i2))
              continue;
            // Enemy units are written after party units, so an enemy unit wins when both
            // share a cell.
            this.tileClasses[i2][n] = (this.game.enemySide.getUnit(i).type + 50);
          }
        }
    }
  }

  /**
   * The tile sheet is map_01, map_02 or map_03 for stages 1 to 3, and map_03 for every other
   * stage.
   */
  void loadImages()
  {
    System.out.println("m_nStage==" + this.stage);
    if (this.stage == 1)
      this.mapImages[0] = GraphicsUtil.loadImage("map/map_01");
    else if (this.stage == 2)
      this.mapImages[0] = GraphicsUtil.loadImage("map/map_02");
    else if (this.stage == 3)
      this.mapImages[0] = GraphicsUtil.loadImage("map/map_03");
    else
      this.mapImages[0] = GraphicsUtil.loadImage("map/map_03");
    this.cursorImages[0] = GraphicsUtil.loadImage("map/cur/low");
    this.cursorImages[1] = GraphicsUtil.loadImage("map/cur/top");
    this.cursorImages[2] = GraphicsUtil.loadImage("map/cur/back");
    // Starting at 1 puts center_01..center_05 in slots 3..7, which drawCursorRing reaches as
    // animFrames[2] + 3.
    for (int i = 1; i < 6; i++)
    {
      if (i >= 10)
        this.game.resourceName = ("map/cur/center_" + i);
      else
        this.game.resourceName = ("map/cur/center_0" + i);
      this.cursorImages[(i + 2)] = GraphicsUtil.loadImage(this.game.resourceName);
    }
    for (int i = 0; i < 3; i++)
    {
      if (i >= 10)
        this.game.resourceName = ("map/mini/" + i);
      else
        this.game.resourceName = ("map/mini/0" + i);
      this.miniMapImages[i] = GraphicsUtil.loadImage(this.game.resourceName);
    }
    // Stages named here get a fixed picture. Others above 19 use stage - 3 (stage 25 gives
    // stage_22), stages 8..13 use stage - 1 (stage 9 gives stage_08), and the rest use their own
    // number padded to two digits.
    if (this.stage == 4)
      this.game.resourceName = "map/mini/stage_04";
    else if (this.stage == 5)
      this.game.resourceName = "map/mini/stage_04";
    else if ((this.stage == 6) || (this.stage == 7))
      this.game.resourceName = "map/mini/stage_05_2";
    else if ((this.stage > 7) && (this.stage < 14))
      if (this.stage - 1 >= 10)
        this.game.resourceName = ("map/mini/stage_" + (this.stage - 1));
      else
        this.game.resourceName = ("map/mini/stage_0" + (this.stage - 1));
    else if (this.stage == 14)
      this.game.resourceName = "map/mini/stage_13_1";
    else if (this.stage == 15)
      this.game.resourceName = "map/mini/stage_13_2";
    else if ((this.stage == 16) || (this.stage == 22) || (this.stage == 29))
      this.game.resourceName = "map/mini/stage_14_1";
    else if ((this.stage == 17) || (this.stage == 18))
      this.game.resourceName = "map/mini/stage_01";
    else if ((this.stage == 19) || (this.stage == 33))
      this.game.resourceName = "map/mini/stage_02";
    else if (this.stage == 34)
      this.game.resourceName = "map/mini/stage_17";
    else if ((this.stage == 41) || (this.stage == 44))
      this.game.resourceName = "map/mini/stage_24";
    else if (this.stage == 36)
      this.game.resourceName = "map/mini/stage_29";
    else if (this.stage == 53)
      this.game.resourceName = "map/mini/stage_34";
    else if (this.stage == 42)
      this.game.resourceName = "map/mini/stage_43";
    else if (this.stage == 51)
      this.game.resourceName = "map/mini/stage_45";
    else if (this.stage == 52)
      this.game.resourceName = "map/mini/stage_46";
    else if (this.stage > 19)
      if (this.stage - 3 >= 10)
        this.game.resourceName = ("map/mini/stage_" + (this.stage - 3));
      else
        this.game.resourceName = ("map/mini/stage_0" + (this.stage - 3));
    else if (this.stage >= 10)
      this.game.resourceName = ("map/mini/stage_" + this.stage);
    else
      this.game.resourceName = ("map/mini/stage_0" + this.stage);
    this.miniMapImages[3] = GraphicsUtil.loadImage(this.game.resourceName);
    this.moveImages[0] = GraphicsUtil.loadImage("map/cur/move_box");
    this.moveImages[1] = GraphicsUtil.loadImage("map/cur/atk_box");
    this.moveImages[2] = GraphicsUtil.loadImage("map/cur/esc");
    for (int i = 0; i < 3; i++)
    {
      if (i >= 10)
        this.game.resourceName = ("map/light_" + i);
      else
        this.game.resourceName = ("map/light_0" + i);
      this.lightImages[i] = GraphicsUtil.loadImage(this.game.resourceName);
    }
  }

  /**
   * Every slot of all five image arrays is cleared, so loadImages must run again before any
   * drawing.
   */
  void releaseImages()
  {
    for (int i = 0; i < 2; i++)
      this.mapImages[i] = null;
    for (int i = 0; i < 8; i++)
      this.cursorImages[i] = null;
    for (int i = 0; i < 4; i++)
      this.miniMapImages[i] = null;
    for (int i = 0; i < 3; i++)
      this.moveImages[i] = null;
    for (int i = 0; i < 3; i++)
      this.lightImages[i] = null;
  }

  /**
   * Only states 4 and 6 move the cursor, and only while a key is held. State 4 moves it only in
   * stageScreen phase 2, and state 6 not while the selected party unit's action is non-zero.
   */
  void handleInput()
  {
    switch (this.game.getState())
    {
    case 4:
    case 6:
      if (this.game.isKeyHeld())
      {
        if ((this.game.getState() == 4) && (this.game.stageScreen.getPhase() != 2))
          return;
        if ((this.game.battleController.getSelectedIndex() >= 0) && (this.game.getState() == 6) && (this.game.battleController.getUnit(this.game.battleController.getSelectedIndex()).action != 0))
          return;
        // The counter is only raised here. No move happens until it exceeds 5, then every further
        // call moves one cell until other code lowers it.
        this.game.setKeyCount(this.game.getKeyCount() + 1);
        if (this.game.getKeyCount() > 5)
        {
          switch (this.game.getLastKey())
          {
          case Constants.KEY_RIGHT:
          case Constants.KEY_NUM6:
            // The cursor stays within columns and rows 2..31, the non-border cells.
            if (this.cursor.posX < 31)
              this.cursor.posX += 1;
            // The map scrolls one cell once the cursor centre passes two thirds of the view. With
            // a 240-px view at offset 0, column 8 gives 170 > 160, so the offset becomes -20
            // (never below -440).
            if (this.cursor.posX * 20 + 10 + this.mapOffset.posX > this.game.getViewSize().posX / 3 * 2)
            {
              this.mapOffset.posX -= 20;
              if (this.mapOffset.posX < this.game.getViewSize().posX - 680)
                this.mapOffset.posX = (this.game.getViewSize().posX - 680);
            }
            // In state 4 the last party unit is moved to follow the cursor.
            if (this.game.getState() == 4)
              this.game.battleController.setPosition(this.game.battleController.getUnitCount() - 1, getCursor());
            break;
          case Constants.KEY_LEFT:
          case Constants.KEY_NUM4:
            if (this.cursor.posX > 2)
              this.cursor.posX -= 1;
            // Scrolling left mirrors this at one third of the view, and the offset never goes
            // above 0.
            if (this.cursor.posX * 20 + 10 + this.mapOffset.posX < this.game.getViewSize().posX / 3)
            {
              this.mapOffset.posX += 20;
              if (this.mapOffset.posX > 0)
                this.mapOffset.posX = 0;
            }
            if (this.game.getState() == 4)
              this.game.battleController.setPosition(this.game.battleController.getUnitCount() - 1, getCursor());
            break;
          case Constants.KEY_DOWN:
          case Constants.KEY_NUM8:
            if (this.cursor.posY < 31)
              this.cursor.posY += 1;
            if (this.cursor.posY * 20 + 10 + this.mapOffset.posY > this.game.getViewSize().posY / 3 * 2)
            {
              this.mapOffset.posY -= 20;
              if (this.mapOffset.posY < this.game.getViewSize().posY - 680)
                this.mapOffset.posY = (this.game.getViewSize().posY - 680);
            }
            if (this.game.getState() == 4)
              this.game.battleController.setPosition(this.game.battleController.getUnitCount() - 1, getCursor());
            break;
          case Constants.KEY_UP:
          case Constants.KEY_NUM2:
            if (this.cursor.posY > 2)
              this.cursor.posY -= 1;
            if (this.cursor.posY * 20 + 10 + this.mapOffset.posY < this.game.getViewSize().posY / 3)
            {
              this.mapOffset.posY += 20;
              if (this.mapOffset.posY > 0)
                this.mapOffset.posY = 0;
            }
            if (this.game.getState() == 4)
              this.game.battleController.setPosition(this.game.battleController.getUnitCount() - 1, getCursor());
            break;
          default:
            break;
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws both tile layers with their animations, the current state's range overlay and the
   * stage's boxes, then advances the counters. Animation speed is set by how often it is called.
   */
  void update()
  {
    // As tickCounters[1] runs 0..5, i runs 0, 1, 2, 3, 2, 1.
    int i = 0;
    if (this.tickCounters[1] < 4)
      i = this.tickCounters[1];
    else
      i = 6 - this.tickCounters[1];
    // While tickCounters[0] is 5..9, codes 93-94, 103-104 and 113-114 are drawn 5 higher (93 as
    // 98) and codes 110-112 and 120-122 are drawn 5 lower. Codes 100-102 switch only during 7..9.
    for (int j = 0; j < 34; j++)
      for (int k = 0; k < 34; k++)
        if ((((this.cellCodes[j][k] >= 93) && (this.cellCodes[j][k] <= 94)) || ((this.cellCodes[j][k] >= 103) && (this.cellCodes[j][k] <= 104)) || ((this.cellCodes[j][k] >= 113) && (this.cellCodes[j][k] <= 114))) && (this.tickCounters[0] >= 5))
          drawTile(j, k, this.cellCodes[j][k] + 5);
        else if ((((this.cellCodes[j][k] >= 110) && (this.cellCodes[j][k] <= 112)) || ((this.cellCodes[j][k] >= 120) && (this.cellCodes[j][k] <= 122))) && (this.tickCounters[0] >= 5))
          drawTile(j, k, this.cellCodes[j][k] - 5);
        else if ((this.cellCodes[j][k] >= 100) && (this.cellCodes[j][k] <= 102) && (this.tickCounters[0] >= 7))
          drawTile(j, k, this.cellCodes[j][k] - 5);
        else
          drawTile(j, k, this.cellCodes[j][k]);
    for (int j = 0; j < 34; j++)
      for (int k = 0; k < 34; k++)
        if (this.cellTypes[j][k] != -1)
        {
          // Tile 132 is drawn shifted by dirDeltas[i], and tile 140 alternates with 141 on
          // tickCounters[0] parity. For i > 0, three light images go over tile 132 with value (i*2
          // + m)*10, for example 80 when i = 3 and m = 2.
          if (this.cellTypes[j][k] == 132)
          {
            drawTile(j, k, this.cellTypes[j][k] - this.dirDeltas[i]);
            if (i > 0)
              for (int m = 0; m < 3; m++)
                GraphicsUtil.drawImage(k * 20 + this.cursorOffsets[m].posX + this.mapOffset.posX, j * 20 + this.cursorOffsets[m].posY + this.mapOffset.posY, this.lightImages[m], (i * 2 + m) * 10, 1, 0);
          }
          else if (this.cellTypes[j][k] == 140)
            drawTile(j, k, this.cellTypes[j][k] + this.tickCounters[0] % 2);
          else
            drawTile(j, k, this.cellTypes[j][k]);
        }
    if (this.game.getState() != 5)
    {
      if (this.mapOffset.posX >= -40)
        scrollView(this.mapOffset.posX, 0, 1);
      else if (this.mapOffset.posX <= -400)
        scrollView(this.mapOffset.posX + 440 + 200, 0, 1);
      if (this.mapOffset.posY >= -40)
        scrollView(0, this.mapOffset.posY, 0);
      else if (this.mapOffset.posY <= -320)
        scrollView(0, this.mapOffset.posY + 360 + 280, 0);
    }
    // Range markers are drawn after both tile layers, so they appear on top of the terrain.
    if ((this.game.getState() == 4) && ((this.game.stageScreen.getPhase() == 1) || (this.game.stageScreen.getPhase() == 2)))
      this.game.stageScreen.placeUnits();
    else if ((this.game.getState() == 6) && (this.game.battleController.getMode() != 0))
      this.game.battleController.applyMoveRange();
    else if ((this.game.getState() == 7) && (this.game.enemySide.getPhase() != 0))
      this.game.enemySide.markMoves();
    // Each listed stage draws its own row of patterns, which holds x,y pairs. The loop count
    // must not exceed half that row's length.
    if (getStage() == 5)
    {
      for (int j = 0; j < 3; j++)
        drawBox(this.game.gameStateView.patterns[0][(j * 2)], this.game.gameStateView.patterns[0][(j * 2 + 1)], 2);
    }
    else if (getStage() == 15)
    {
      for (int j = 0; j < 4; j++)
        drawBox(this.game.gameStateView.patterns[1][(j * 2)], this.game.gameStateView.patterns[1][(j * 2 + 1)], 2);
    }
    else if (getStage() == 26)
    {
      for (int j = 0; j < 3; j++)
        drawBox(this.game.gameStateView.patterns[2][(j * 2)], this.game.gameStateView.patterns[2][(j * 2 + 1)], 2);
    }
    else if (getStage() == 37)
    {
      for (int j = 0; j < 4; j++)
        drawBox(this.game.gameStateView.patterns[3][(j * 2)], this.game.gameStateView.patterns[3][(j * 2 + 1)], 2);
    }
    else if (getStage() == 45)
    {
      for (int j = 0; j < 8; j++)
        drawBox(this.game.gameStateView.patterns[4][(j * 2)], this.game.gameStateView.patterns[4][(j * 2 + 1)], 2);
    }
    else if ((getStage() == 46) || (getStage() == 52))
    {
      for (int j = 0; j < 16; j++)
        drawBox(this.game.gameStateView.patterns[5][(j * 2)], this.game.gameStateView.patterns[5][(j * 2 + 1)], 2);
    }
    else if ((getStage() == 27) || (getStage() == 44))
    {
      for (int j = 0; j < 4; j++)
        drawBox(this.game.gameStateView.patterns[6][(j * 2)], this.game.gameStateView.patterns[6][(j * 2 + 1)], 2);
    }
    else if (getStage() == 49)
    {
      for (int j = 0; j < 2; j++)
        drawBox(this.game.gameStateView.patterns[7][(j * 2)], this.game.gameStateView.patterns[7][(j * 2 + 1)], 2);
    }
    // Counters advance after drawing, so the first call after reset draws with 0.
    for (int j = 0; j < 2; j++)
      this.tickCounters[j] += 1;
    if (this.tickCounters[0] > 9)
      this.tickCounters[0] = 0;
    if (this.tickCounters[1] > 5)
      this.tickCounters[1] = 0;
    this.frameIndex += 1;
    if (this.frameIndex > 3)
      this.frameIndex = 0;
  }

  void scrollView(int x, int y, int axis)
  {
    switch (axis)
    {
    }
  }

  void drawTile(int row, int col, int tile)
  {
    // The sheet is 10 tiles per row, so tile 132 is cut from (40, 260). Numbers of 450 and above
    // are not drawn.
    if (tile < 450)
      GraphicsUtil.drawImageClipped(col * 20 + this.mapOffset.posX, row * 20 + this.mapOffset.posY, 20, 20, this.mapImages[0], tile % 10 * 20, tile / 10 * 20, 100, 1, 0);
  }

  void drawCursorRing()
  {
    // Drawn in state 4 phase 2, states 5 and 6, and state 7 when enemySide is in phase 2. The same
    // test guards drawCursor.
    if (((this.game.getState() == 4) && (this.game.stageScreen.getPhase() == 2)) || (this.game.getState() == 5) || (this.game.getState() == 6) || ((this.game.getState() == 7) && (this.game.enemySide.getPhase() == 2)))
    {
      GraphicsUtil.drawImageClipped(this.cursor.posX * 20 + 10 + this.mapOffset.posX, this.cursor.posY * 20 + 10 + this.mapOffset.posY, 24, 24, this.cursorImages[0], this.animFrames[0] * 24, 0, 100, 1, Constants.ANCHOR_CENTER);
      this.animFrames[0] = (this.animFrames[0] < 2 ? this.animFrames[0] + 1 : 0);
      GraphicsUtil.drawImage(this.cursor.posX * 20 + 10 + this.mapOffset.posX, this.cursor.posY * 20 + 10 + this.mapOffset.posY, this.cursorImages[2], 40, 1, Constants.ANCHOR_CENTER);
      // animFrames[2] + 3 selects slots 3..7, the centre frames loaded in loadImages.
      GraphicsUtil.drawImage(this.cursor.posX * 20 + 10 + this.mapOffset.posX, this.cursor.posY * 20 + 10 + this.mapOffset.posY, this.cursorImages[(this.animFrames[2] + 3)], 100, 1, Constants.ANCHOR_CENTER);
      this.animFrames[2] = (this.animFrames[2] < 4 ? this.animFrames[2] + 1 : 0);
    }
  }

  void drawCursor()
  {
    // Vertical bob per pointer frame: 0, -1, 0, 1, 0 px.
    int[] bobOffsets = { 0, -1, 0, 1, 0 };
    if (((this.game.getState() == 4) && (this.game.stageScreen.getPhase() == 2)) || (this.game.getState() == 5) || (this.game.getState() == 6) || ((this.game.getState() == 7) && (this.game.enemySide.getPhase() == 2)))
    {
      // On an empty cell outside state 4, the pointer's bottom sits 5 px above the cell. Otherwise
      // it is raised a further 20 px: for row 5 at offset 0 and frame 1, that gives y 94 or 74.
      if ((this.tileClasses[this.cursor.posY][this.cursor.posX] < 50) && (this.game.getState() != 4))
        GraphicsUtil.drawImageClipped(this.cursor.posX * 20 + 10 + this.mapOffset.posX, this.cursor.posY * 20 - 5 + this.mapOffset.posY + bobOffsets[this.animFrames[1]], 10, 11, this.cursorImages[1], this.animFrames[1] * 10, 0, 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
      else
        GraphicsUtil.drawImageClipped(this.cursor.posX * 20 + 10 + this.mapOffset.posX, this.cursor.posY * 20 - 5 - 20 + this.mapOffset.posY + bobOffsets[this.animFrames[1]], 10, 11, this.cursorImages[1], this.animFrames[1] * 10, 0, 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
      this.animFrames[1] = (this.animFrames[1] < 4 ? this.animFrames[1] + 1 : 0);
    }
  }

  void render()
  {
    if (GameCanvas2.verifyKey3())
      return;
    if (this.active)
    {
      int i = 0;
      // The mini map sits at the right edge (view width - 66), unless the cursor is beyond column
      // 30 in rows 0..2; then it is drawn at x 0.
      if ((this.cursor.posX > 30) && (this.cursor.posY < 3))
        i = 0;
      else
        i = this.game.getViewSize().posX - 66;
      GraphicsUtil.drawImage(i, 0, this.miniMapImages[0], 100, 1, 0);
      // Each map cell shows as 2 px: 20-px cells scaled down by 10.
      for (int j = 0; j < 60; j++)
        GraphicsUtil.drawImage(i, 6 + j, this.miniMapImages[1], 100, 1, 0);
      GraphicsUtil.drawImage(i, 66, this.miniMapImages[2], 100, 1, 0);
      GraphicsUtil.drawImage(i + 3, 6, this.miniMapImages[3], 100, 1, 0);
      // Stage markers are white and drawn only on even tickCounters[0], so they blink.
      if (getStage() == 5)
        for (int j = 0; j < 3; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[0][(j * 2)] * 2, this.game.gameStateView.patterns[0][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if (getStage() == 15)
        for (int j = 0; j < 4; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[1][(j * 2)] * 2, this.game.gameStateView.patterns[1][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if (getStage() == 26)
        for (int j = 0; j < 3; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[2][(j * 2)] * 2, this.game.gameStateView.patterns[2][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if (getStage() == 37)
        for (int j = 0; j < 4; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[3][(j * 2)] * 2, this.game.gameStateView.patterns[3][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if (getStage() == 45)
        for (int j = 0; j < 8; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[4][(j * 2)] * 2, this.game.gameStateView.patterns[4][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if ((getStage() == 46) || (getStage() == 52))
        for (int j = 0; j < 16; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[5][(j * 2)] * 2, this.game.gameStateView.patterns[5][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if ((getStage() == 27) || (getStage() == 44))
        for (int j = 0; j < 4; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[6][(j * 2)] * 2, this.game.gameStateView.patterns[6][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      else if (getStage() == 49)
        for (int j = 0; j < 2; j++)
        {
          if (this.tickCounters[0] % 2 != 0)
            continue;
          GraphicsUtil.fillRectColor(i + this.game.gameStateView.patterns[7][(j * 2)] * 2, this.game.gameStateView.patterns[7][(j * 2 + 1)] * 2, 2, 2, 100, 255, 255, 255);
        }
      // Enemies are red, except in stages 11 and 41, where enemy 0 turns white on even animTick.
      for (int j = 0; j < this.game.enemySide.getUnitCount(); j++)
        if (this.game.enemySide.getUnit(j).type != -1)
          if (((getStage() != 11) && (getStage() != 41)) || (j != 0) || (this.game.enemySide.getUnit(0).animTick % 2 != 0))
            GraphicsUtil.fillRectColor(i + this.game.enemySide.getUnit(j).cell.posX * 2, this.game.enemySide.getUnit(j).cell.posY * 2, 2, 2, 100, 255, 0, 0);
          else
            GraphicsUtil.fillRectColor(i + this.game.enemySide.getUnit(0).cell.posX * 2, this.game.enemySide.getUnit(0).cell.posY * 2, 2, 2, 100, 255, 255, 255);
      // Party units are yellow and drawn after enemies, so they cover an enemy dot in the same
      // cell.
      for (int j = 0; j < this.game.battleController.getUnitCount(); j++)
        if (this.game.battleController.getUnit(j).type != -1)
          GraphicsUtil.fillRectColor(i + this.game.battleController.getUnit(j).cell.posX * 2, this.game.battleController.getUnit(j).cell.posY * 2, 2, 2, 100, 255, 255, 0);
      // The view rectangle uses the same scale of 1/10. Offset -200 puts it at i + 20, and a
      // 240-px view is 24 px wide.
      GraphicsUtil.drawRectColor(i - this.mapOffset.posX / 10, 0 - this.mapOffset.posY / 10, this.game.getViewSize().posX / 10, this.game.getViewSize().posY / 10, 100, 255, 255, 255);
    }
  }

  void drawBox(int x, int y, int imageIndex)
  {
    // Cycled by frameIndex, which update advances through 0..3.
    int[] alphas = { 20, 30, 50, 30 };
    // Cells outside 2..31 are not drawn, matching the border rule in loadMap.
    if ((x < 2) || (x > 31) || (y < 2) || (y > 31))
      return;
    GraphicsUtil.drawImage(x * 20 + 10 + getMapOffset().posX, y * 20 + 10 + getMapOffset().posY, this.moveImages[imageIndex], alphas[this.frameIndex], 1, Constants.ANCHOR_CENTER);
  }
}
