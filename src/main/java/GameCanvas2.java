import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The two constructors serve the two roles: the GameCanvas one builds the battle tables and unit
 * pools and leaves the splash fields unset, while the MIDlet one loads the splash resources and
 * shows the canvas without building any battle arrays.
 */
public class GameCanvas2 extends Canvas implements Runnable {

    /**
     * Owner of the shared map, board, popup and battle objects. Every battle method reaches the
     * stage map, unit stats, weapons and the opposing side's units through it, so it must be set,
     * as the GameCanvas constructor does, before any of them runs.
     */
    GameCanvas game;
    /**
     * Number of slots in play for the current rank. resetUnits counts the rank's row up to its -1
     * end, at most 50, and removeUnit lowers it; loops over units and the end-of-turn check in
     * updateUnits are bounded by it.
     */
    int unitCount;
    /**
     * Units still present. loadSavedUnits raises it once per record whose type is not -1, and
     * removeUnit and the removal step in advanceUnits lower it; in game state 4 advanceUnits
     * visits only this many slots.
     */
    int activeCount;
    /**
     * Slot that updateUnits is working on; updateUnits only moves it forward, and when it equals
     * unitCount the turn ends and every done flag is cleared.
     */
    int selectedIndex;
    /**
     * Step of updateUnits: 0 chooses a unit and a target, 1 walks the unit, 2 moves the cursor
     * onto the target. markMoves draws box style 0 in phase 1 and style 1 otherwise.
     */
    int phase;
    /**
     * Index into the battleController's units of the target chosen in phase 0, or -1 when none was
     * found within the distance limit.
     */
    int turn;
    /**
     * Weapon choice for the current attack: -1 means no attack, otherwise 1 or 2 selects weapons
     * row moveRange - 1 for the unit's type; buildAttackArea also treats 0 as a reach of 1.
     */
    int moveRange;
    int[][] moveTables;
    /**
     * Scratch list of 1024 cells for highlighting. buildMoveArea and buildAttackArea fill it and
     * markMoves draws it; unused entries hold (-1, -1).
     */
    Point[] candidates;
    /**
     * Start cell of each unit for each rank, built in the constructor from tilePairs; row r - 1
     * holds one Point per unit of rank r.
     */
    Point[][] neighbours;
    /**
     * Start cells as flat x, y pairs, one row per rank: unit j of rank r starts at row r - 1,
     * indexes 2j and 2j + 1.
     */
    int[][] tilePairs;
    /**
     * Fixed pool of 64 unit records created once and reused across ranks; a type of -1 marks a
     * slot with no unit.
     */
    LayoutState[] units;
    /**
     * Number of labels that paint has already passed through decodeString, counting up to 20.
     */
    private int pageIndex = 0;
    /**
     * Target frame length of the splash loop in ms; run sleeps off any remainder of it and adds it
     * to elapsedMs.
     */
    private int frameRate;
    private long durationMs;  // duration of splash screen, in ms
    /**
     * Splash time counted by run in whole frames rather than measured time; after a full splash it
     * equals durationMs. The verifyKey methods subtract it from their hashes, so its value when
     * they run changes their result.
     */
    private static long elapsedMs;
    /**
     * MIDlet given to the second constructor; currentDisplayable and finishGame use it, and
     * loadResources destroys it when the payload can't be read.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the payload after its first 80 bytes and drawn centred by paint.
     */
    private Image splashImage;
    /**
     * decryptPayload rejects any payload whose first byte differs from this value.
     */
    private byte xorKey = 0x02;
    // RC4 state
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 stream indexes kept between cipherBytes calls, so a long stream can be processed in
     * pieces.
     */
    private int rc4I;
    private int rc4J;
    // SHA-1 state
    private int digestH0;
    private int digestH1;
    private int digestH2;
    private int digestH3;
    private int digestH4;
    /**
     * Message length in bits counted so far in whole 64-byte blocks; finishDigest adds the bytes
     * still buffered.
     */
    private long digestLength;
    /**
     * Number of bytes waiting in digestBuffer, from 0 to 63.
     */
    private int digestOffset;
    /**
     * Partial 64-byte block. finishDigest sets it to null, so resetDigest must run before the next
     * updateDigest.
     */
    private byte[] digestBuffer;
    /**
     * The 80-word message schedule, reused by every block.
     */
    private int[] digestWords;
    /**
     * Twenty strings taken from the first 80 payload bytes as decimal numbers and then passed
     * through decodeString, one per paint call; verifyKey3, verifyKey10 and verifyKey12 hash
     * entries 3, 10 and 12.
     */
    private static String[] labels = new String[20];
    /**
     * Holds the raw resource read by the static block, then the decrypted payload while
     * loadResources splits it, and is set to null after that.
     */
    private static byte[] data = new byte[1682];
    /**
     * Zero until run finishes the splash and markStarted raises it; paint and the gated static
     * helpers test it with < 1 or >= 1.
     */
    private static int readyFlag;
    /**
     * Steps taken so far in the current walk; reset when the walk begins and compared with the
     * unit's stats[4].
     */
    int moveCounter;
    /**
     * Exact Manhattan distance the chosen weapon needs; phase 1 walks toward or away from the
     * target until the distance matches it.
     */
    int attackRange;
    /**
     * Read only in advanceUnits, where a removed type 13 unit gives its reward only while this is
     * false.
     */
    boolean wasAlive;

    static {
        Object obj = null;
        // Cleared here, before any instance exists, so the gated helpers stay off until a splash
        // has run.
        readyFlag = 0;
        byte[] raw = new byte[1682];
        try {
            // The resource is opened through String's class with an absolute path, so the name
            // resolves from the root of the jar. A single read call fills data; an exception is
            // swallowed and leaves data holding whatever was read before it, zeros elsewhere.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the per-rank unit tables and preallocates every record, so the battle methods never
     * create unit objects later; the splash fields stay unset on this path.
     */
    public GameCanvas2(GameCanvas _game) {
        // One row per rank, read as moveTables[rank - 1]. Each entry is the type of one unit,
        // and -1 ends the row, so rows may differ in length.
        moveTables = new int[][]{
            {15, 14, 14, 14, 14, 14, 14, 14, 14, -1},
            {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, -1},
            {15, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, -1},
            {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 0, -1},
            {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 0, -1},
            {20, 20, 20, 20, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, -1},
            {19, 21, 21, 21, 23, 23, 23, 23, 23, 23, 20, 20, 20, 18, 18, 18, 18, 18, 18, -1},
            {15, 16, 16, 16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 1, 2, -1},
            {15, 16, 16, 14, 14, 14, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, -1},
            {21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 25, 11, -1},
            {21, 23, 23, 23, 23, 23, 23, 23, 23, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, -1},
            {15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, -1},
            {21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 21, 21, 6, -1},
            {21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 22, 22, 22, 22, 20, 20, 20, 20, 20, 18, 18, 18, 18, 18, -1},
            {16, 16, 16, 16, 14, 14, 14, 14, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, -1},
            {19, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 17, 17, 17, 17, 17, 17, 22, 22, 25, 25, 25, 25, 25, 25, 25, 25, 5, 8, -1},
            {15, 16, 16, 16, 16, 16, 12, 12, 12, 12, 12, 12, 12, 12, 12, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 5, 8, -1},
            {16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, -1},
            {33, 30, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, -1},
            {30, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, -1},
            {30, 30, 30, 30, 30, 33, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, -1},
            {24, 19, 21, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 25, 25, -1},
            {21, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 25, 25, -1},
            {19, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 25, 22, 22, 22, 22, -1},
            {24, 21, 21, 21, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 25, 25, 22, 22, 22, 22, 22, -1},
            {24, 21, 21, 17, 17, 17, 17, 20, 20, 20, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 22, 22, 22, -1},
            {19, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 25, 25, 25, 25, 25, 25, 22, 22, 22, -1},
            {17, 17, 17, 17, 17, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 22, 22, 22, 22, 22, -1},
            {24, 19, 21, 21, 21, 21, 21, 21, 21, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 25, 25, 25, 25, 25, 25, 25, 25, 25, 22, 22, 22, -1},
            {24, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, -1},
            {30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, -1},
            {15, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 16, 16, 16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, -1},
            {30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, -1},
            {15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, -1},
            {15, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, -1},
            {33, 30, 30, 30, 30, 30, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {33, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, -1},
            {30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 29, 29, 29, -1},
            {26, 26, 26, 26, 26, 26, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 29, 29, 29, -1},
            {33, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 29, 29, 29, 29, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {33, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 29, 29, 29, 29, -1},
            {33, 26, 26, 26, 26, 26, 26, 26, 26, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 29, 29, 29, 29, -1},
            {33, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 29, 29, 29, 29, 29, 29, 29, 29, 27, 27, 27, 27, 27, 27, 27, 27, -1},
            {33, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 29, 29, 29, 29, 29, 27, 27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, -1},
            {31, 33, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 29, 29, 29, 29, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -1},
            {33, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 26, 26, 26, 26, 26, 26, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, -1},
            {31, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 34, 34, -1},
            {31, 30, 30, 30, 30, 30, 30, 30, 30, 30, 34, 34, 34, 34, 34, 34, 32, 32, 32, 32, 32, 32, 32, 32, 32, 29, 29, 29, 29, -1},
            {33, 30, 30, 30, 30, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 29, 29, 29, 29, 27, 27, 27, 28, 28, 28, -1},
            {31, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 29, 29, 29, 27, 27, 27, 27, 27, 27, 27, 27, 27, 28, 28, 28, 28, -1}
        };
        // Rows are read in pairs by the loop below: row 0's 18 values give 9 cells, one for each
        // of the 9 units that moveTables row 0 lists before its -1.
        tilePairs = new int[][]{
            {0x10, 0x04, 0x0f, 0x04, 0x11, 0x04, 0x0a, 0x09, 0x0b, 0x09, 0x0e, 0x14, 0x10, 0x14, 0x16, 0x19, 0x16, 0x1b},
            {0x09, 0x12, 0x0a, 0x12, 0x10, 0x13, 0x12, 0x13, 0x17, 0x12, 0x18, 0x12, 0x09, 0x1d, 0x0a, 0x1d, 0x10, 0x1e, 0x11, 0x1e, 0x11, 0x13, 0x10, 0x1d, 0x11, 0x1d},
            {0x10, 0x0b, 0x0b, 0x16, 0x0c, 0x16, 0x13, 0x16, 0x14, 0x16, 0x0f, 0x0a, 0x11, 0x0a, 0x0e, 0x11, 0x11, 0x11, 0x0f, 0x0b, 0x11, 0x0b, 0x10, 0x0a, 0x0f, 0x11, 0x10, 0x11},
            {0x11, 0x02, 0x12, 0x02, 0x0e, 0x11, 0x14, 0x11, 0x11, 0x0f, 0x0e, 0x02, 0x0f, 0x02, 0x15, 0x02, 0x16, 0x02, 0x0f, 0x15, 0x10, 0x15, 0x0e, 0x0a, 0x15, 0x0a, 0x0b, 0x11, 0x18, 0x11, 0x0f, 0x14},
            {0x0d, 0x04, 0x0e, 0x04, 0x1c, 0x05, 0x1d, 0x05, 0x04, 0x16, 0x04, 0x17, 0x1c, 0x04, 0x1d, 0x04, 0x0f, 0x0d, 0x10, 0x0d, 0x03, 0x16, 0x03, 0x17, 0x07, 0x09, 0x13, 0x08, 0x04, 0x0c, 0x0a, 0x11, 0x13, 0x11, 0x1d, 0x0e, 0x1e, 0x14, 0x07, 0x19, 0x0b, 0x1b},
            {0x0e, 0x0c, 0x16, 0x0a, 0x15, 0x10, 0x16, 0x10, 0x17, 0x19, 0x0d, 0x0b, 0x0f, 0x0d, 0x15, 0x09, 0x17, 0x0b, 0x15, 0x11, 0x16, 0x11, 0x0f, 0x14, 0x10, 0x15, 0x17, 0x18, 0x17, 0x1a},
            {0x03, 0x19, 0x02, 0x19, 0x03, 0x18, 0x03, 0x1a, 0x06, 0x0e, 0x07, 0x0e, 0x07, 0x14, 0x08, 0x14, 0x0a, 0x1c, 0x0a, 0x1d, 0x0b, 0x0e, 0x0c, 0x0e, 0x0c, 0x18, 0x0b, 0x0d, 0x0c, 0x0d, 0x0b, 0x17, 0x0d, 0x19, 0x16, 0x06, 0x17, 0x06},
            {0x10, 0x05, 0x0f, 0x05, 0x11, 0x05, 0x0a, 0x0a, 0x16, 0x0c, 0x09, 0x0a, 0x0b, 0x0a, 0x15, 0x0c, 0x17, 0x0c, 0x07, 0x10, 0x08, 0x10, 0x08, 0x14, 0x09, 0x14, 0x17, 0x16, 0x18, 0x16, 0x18, 0x11, 0x19, 0x11, 0x0f, 0x11, 0x10, 0x12},
            {0x0f, 0x0b, 0x0e, 0x0b, 0x10, 0x0b, 0x0e, 0x0c, 0x0f, 0x0c, 0x10, 0x0c, 0x06, 0x11, 0x19, 0x13, 0x09, 0x1b, 0x10, 0x1d, 0x07, 0x11, 0x07, 0x12, 0x18, 0x13, 0x18, 0x14, 0x08, 0x1a, 0x09, 0x1a, 0x10, 0x1c, 0x11, 0x1c},
            {0x10, 0x0d, 0x10, 0x0e, 0x14, 0x18, 0x14, 0x17, 0x11, 0x0d, 0x11, 0x0e, 0x0c, 0x17, 0x0c, 0x18, 0x15, 0x17, 0x15, 0x18, 0x12, 0x0b, 0x12, 0x0f, 0x18, 0x0c, 0x18, 0x0d, 0x1b, 0x18, 0x1b, 0x19, 0x0e, 0x1a, 0x0d, 0x1c, 0x11, 0x18},
            {0x10, 0x07, 0x0f, 0x06, 0x11, 0x06, 0x0c, 0x0d, 0x0d, 0x0d, 0x06, 0x14, 0x07, 0x14, 0x14, 0x15, 0x15, 0x15, 0x0f, 0x07, 0x10, 0x06, 0x11, 0x07, 0x0c, 0x0e, 0x0d, 0x0e, 0x15, 0x0d, 0x17, 0x0c, 0x19, 0x0b, 0x06, 0x15, 0x07, 0x15, 0x14, 0x16, 0x15, 0x16},
            {0x10, 0x1a, 0x09, 0x0a, 0x13, 0x08, 0x0b, 0x0f, 0x04, 0x13, 0x0a, 0x14, 0x16, 0x14, 0x11, 0x18, 0x0f, 0x1a, 0x11, 0x1a, 0x10, 0x1b, 0x08, 0x0a, 0x0a, 0x0a, 0x12, 0x08, 0x14, 0x08, 0x0a, 0x0f, 0x0c, 0x0f, 0x03, 0x13, 0x05, 0x13, 0x09, 0x14, 0x0b, 0x14, 0x15, 0x14, 0x17, 0x14, 0x10, 0x18, 0x12, 0x18},
            {0x04, 0x06, 0x04, 0x0a, 0x0c, 0x0c, 0x15, 0x0c, 0x08, 0x1a, 0x1b, 0x1d, 0x06, 0x04, 0x03, 0x0a, 0x0c, 0x0a, 0x0c, 0x0f, 0x15, 0x0a, 0x15, 0x0f, 0x1a, 0x0f, 0x1b, 0x0f, 0x10, 0x04, 0x11, 0x04, 0x06, 0x10, 0x07, 0x10, 0x0a, 0x1c, 0x0a, 0x1f, 0x10, 0x0e, 0x11, 0x0e, 0x18, 0x1f, 0x18, 0x1c, 0x1a, 0x1a, 0x1d, 0x1a, 0x10, 0x1e, 0x11, 0x1e, 0x1a, 0x11, 0x1b, 0x11, 0x1c, 0x03},
            {0x0a, 0x0e, 0x17, 0x0e, 0x0a, 0x15, 0x17, 0x15, 0x09, 0x0e, 0x0b, 0x0e, 0x16, 0x0e, 0x18, 0x0e, 0x09, 0x15, 0x0b, 0x15, 0x16, 0x15, 0x18, 0x15, 0x0a, 0x0d, 0x0c, 0x0d, 0x0a, 0x14, 0x17, 0x14, 0x03, 0x06, 0x11, 0x05, 0x1c, 0x06, 0x03, 0x15, 0x1e, 0x15, 0x04, 0x06, 0x12, 0x05, 0x1d, 0x06, 0x03, 0x14, 0x1e, 0x14},
            {0x0f, 0x05, 0x15, 0x08, 0x16, 0x0c, 0x1c, 0x0d, 0x04, 0x0f, 0x0f, 0x0f, 0x10, 0x13, 0x16, 0x1a, 0x03, 0x0a, 0x11, 0x09, 0x13, 0x0d, 0x1c, 0x15, 0x02, 0x0a, 0x04, 0x0a, 0x03, 0x09, 0x10, 0x09, 0x12, 0x09, 0x11, 0x08, 0x13, 0x0c, 0x13, 0x0e, 0x14, 0x0d, 0x1c, 0x14, 0x1c, 0x16, 0x1d, 0x15},
            {0x10, 0x03, 0x10, 0x02, 0x0f, 0x03, 0x11, 0x03, 0x06, 0x17, 0x14, 0x17, 0x1b, 0x17, 0x10, 0x08, 0x11, 0x08, 0x08, 0x0f, 0x17, 0x0f, 0x05, 0x17, 0x12, 0x10, 0x13, 0x17, 0x1a, 0x17, 0x0f, 0x04, 0x10, 0x04, 0x11, 0x04, 0x09, 0x0f, 0x18, 0x0f, 0x11, 0x10, 0x09, 0x0e, 0x12, 0x0f, 0x04, 0x0f, 0x0f, 0x0e, 0x1a, 0x0c, 0x03, 0x18, 0x09, 0x1c, 0x0e, 0x11, 0x12, 0x15, 0x1f, 0x18, 0x06, 0x1f, 0x07, 0x1f},
            {0x10, 0x04, 0x0b, 0x0a, 0x13, 0x0c, 0x0a, 0x13, 0x13, 0x13, 0x16, 0x19, 0x10, 0x03, 0x0f, 0x04, 0x11, 0x04, 0x07, 0x07, 0x06, 0x08, 0x08, 0x08, 0x17, 0x08, 0x16, 0x09, 0x18, 0x09, 0x0b, 0x09, 0x0a, 0x0a, 0x12, 0x0c, 0x14, 0x0c, 0x13, 0x0b, 0x0a, 0x12, 0x0a, 0x14, 0x09, 0x13, 0x14, 0x13, 0x13, 0x12, 0x13, 0x14, 0x16, 0x18, 0x16, 0x1a, 0x17, 0x19, 0x0e, 0x13, 0x0f, 0x13},
            {0x08, 0x0f, 0x14, 0x0e, 0x06, 0x17, 0x07, 0x17, 0x10, 0x19, 0x10, 0x1a, 0x07, 0x0f, 0x09, 0x0f, 0x13, 0x0e, 0x15, 0x0e, 0x08, 0x08, 0x12, 0x08, 0x18, 0x0b, 0x07, 0x14, 0x10, 0x14, 0x15, 0x1a, 0x07, 0x08, 0x09, 0x08, 0x11, 0x08, 0x13, 0x08, 0x17, 0x0b, 0x19, 0x0b, 0x06, 0x14, 0x08, 0x14, 0x0f, 0x14, 0x11, 0x14, 0x15, 0x19, 0x15, 0x1b},
            {0x11, 0x0c, 0x0a, 0x0d, 0x18, 0x0d, 0x10, 0x0c, 0x12, 0x0c, 0x11, 0x0b, 0x0a, 0x14, 0x11, 0x14, 0x18, 0x14, 0x0a, 0x0c, 0x09, 0x0d, 0x0b, 0x0d, 0x17, 0x0d, 0x19, 0x0d, 0x18, 0x0c, 0x09, 0x14, 0x0a, 0x13, 0x0b, 0x14, 0x10, 0x14, 0x12, 0x14, 0x11, 0x13, 0x17, 0x14, 0x19, 0x14, 0x18, 0x13},
            {0x09, 0x02, 0x18, 0x03, 0x02, 0x0d, 0x1f, 0x0e, 0x1e, 0x16, 0x04, 0x17, 0x0d, 0x1f, 0x17, 0x1f, 0x08, 0x02, 0x0a, 0x02, 0x17, 0x03, 0x19, 0x03, 0x03, 0x0d, 0x02, 0x0e, 0x03, 0x0e, 0x1e, 0x0e, 0x1e, 0x0f, 0x1f, 0x0f, 0x1e, 0x15, 0x1f, 0x15, 0x1f, 0x16, 0x03, 0x17, 0x03, 0x18, 0x04, 0x18, 0x0c, 0x1f, 0x0e, 0x1f, 0x16, 0x1f, 0x18, 0x1f},
            {0x0c, 0x17, 0x0a, 0x18, 0x16, 0x17, 0x17, 0x18, 0x10, 0x1f, 0x11, 0x1f, 0x10, 0x10, 0x11, 0x10, 0x09, 0x12, 0x0b, 0x12, 0x0a, 0x13, 0x16, 0x13, 0x18, 0x14, 0x10, 0x19, 0x11, 0x19, 0x09, 0x1e, 0x08, 0x1f, 0x09, 0x1f, 0x1a, 0x1e, 0x1b, 0x1f, 0x0a, 0x12, 0x17, 0x13, 0x0b, 0x17, 0x17, 0x17, 0x08, 0x1e, 0x11, 0x1e, 0x1b, 0x1e},
            {0x10, 0x03, 0x11, 0x09, 0x11, 0x0a, 0x11, 0x0b, 0x10, 0x0b, 0x12, 0x0b, 0x06, 0x17, 0x13, 0x13, 0x1b, 0x14, 0x0a, 0x0d, 0x0b, 0x0d, 0x18, 0x0e, 0x17, 0x0e, 0x05, 0x17, 0x07, 0x17, 0x12, 0x13, 0x14, 0x13, 0x1a, 0x14, 0x1c, 0x14, 0x10, 0x0a, 0x12, 0x0a, 0x0c, 0x0e, 0x1a, 0x0e, 0x08, 0x13, 0x04, 0x19, 0x10, 0x12, 0x1e, 0x15, 0x19, 0x16},
            {0x09, 0x09, 0x02, 0x1a, 0x02, 0x1b, 0x09, 0x19, 0x1e, 0x09, 0x1f, 0x12, 0x1a, 0x1a, 0x08, 0x08, 0x09, 0x08, 0x0a, 0x08, 0x09, 0x1a, 0x0a, 0x19, 0x1d, 0x09, 0x1e, 0x12, 0x1f, 0x13, 0x1a, 0x19, 0x1a, 0x1b, 0x05, 0x0a, 0x04, 0x11, 0x0a, 0x1c, 0x17, 0x19, 0x17, 0x1a, 0x1d, 0x14, 0x1a, 0x1f, 0x1f, 0x1b, 0x14, 0x1a},
            {0x07, 0x05, 0x08, 0x05, 0x09, 0x05, 0x1c, 0x03, 0x08, 0x1b, 0x1b, 0x1a, 0x11, 0x04, 0x12, 0x04, 0x19, 0x04, 0x1c, 0x02, 0x04, 0x11, 0x04, 0x12, 0x1e, 0x11, 0x1e, 0x12, 0x09, 0x1b, 0x08, 0x1c, 0x1c, 0x1a, 0x1b, 0x1b, 0x11, 0x1e, 0x12, 0x1e, 0x08, 0x09, 0x0b, 0x06, 0x18, 0x04, 0x1d, 0x02, 0x07, 0x18, 0x0b, 0x1c, 0x1c, 0x18, 0x18, 0x1b, 0x08, 0x06, 0x1a, 0x05, 0x09, 0x1c, 0x1c, 0x1b},
            {0x0a, 0x03, 0x09, 0x04, 0x0a, 0x04, 0x0b, 0x04, 0x1d, 0x08, 0x05, 0x0e, 0x05, 0x19, 0x12, 0x1a, 0x1a, 0x0f, 0x1d, 0x19, 0x03, 0x07, 0x04, 0x07, 0x10, 0x07, 0x11, 0x07, 0x1d, 0x07, 0x05, 0x0d, 0x04, 0x1a, 0x12, 0x1b, 0x13, 0x1b, 0x1a, 0x11, 0x1a, 0x12, 0x1e, 0x1a, 0x1a, 0x03, 0x15, 0x04, 0x04, 0x0e, 0x06, 0x1b, 0x1f, 0x0e, 0x1d, 0x14, 0x1a, 0x1d, 0x14, 0x1f, 0x0b, 0x03, 0x1c, 0x08, 0x04, 0x0d, 0x04, 0x19, 0x1e, 0x19},
            {0x0c, 0x06, 0x0b, 0x08, 0x0c, 0x08, 0x0d, 0x04, 0x0e, 0x04, 0x0c, 0x05, 0x0c, 0x07, 0x11, 0x0d, 0x0c, 0x13, 0x13, 0x14, 0x16, 0x1d, 0x11, 0x0c, 0x10, 0x0d, 0x12, 0x0d, 0x0c, 0x12, 0x0b, 0x13, 0x0d, 0x13, 0x13, 0x13, 0x13, 0x15, 0x14, 0x14, 0x16, 0x1c, 0x16, 0x1e, 0x17, 0x1d, 0x0c, 0x04, 0x0b, 0x12, 0x14, 0x13},
            {0x11, 0x04, 0x0f, 0x06, 0x10, 0x06, 0x11, 0x06, 0x12, 0x06, 0x05, 0x09, 0x1b, 0x08, 0x05, 0x08, 0x06, 0x08, 0x1a, 0x07, 0x1a, 0x08, 0x10, 0x05, 0x11, 0x05, 0x07, 0x0f, 0x08, 0x0f, 0x19, 0x0f, 0x1a, 0x0f, 0x10, 0x04, 0x06, 0x09, 0x1b, 0x07},
            {0x1c, 0x09, 0x09, 0x0e, 0x08, 0x1a, 0x1c, 0x19, 0x11, 0x1e, 0x1b, 0x09, 0x1e, 0x09, 0x09, 0x0d, 0x09, 0x0f, 0x07, 0x1a, 0x08, 0x1b, 0x1c, 0x18, 0x1c, 0x1a, 0x10, 0x1e, 0x12, 0x1e, 0x1b, 0x08, 0x1d, 0x08, 0x08, 0x0d, 0x08, 0x0f, 0x06, 0x1a, 0x06, 0x1b, 0x1d, 0x18, 0x1d, 0x1a, 0x10, 0x1f, 0x12, 0x1f, 0x1c, 0x08, 0x08, 0x0e, 0x07, 0x1b, 0x1d, 0x19, 0x11, 0x1f},
            {0x10, 0x03, 0x11, 0x12, 0x10, 0x13, 0x11, 0x13, 0x09, 0x0e, 0x18, 0x0f, 0x14, 0x18, 0x06, 0x18, 0x1c, 0x19, 0x08, 0x0e, 0x0a, 0x0e, 0x17, 0x0f, 0x19, 0x0f, 0x13, 0x17, 0x14, 0x17, 0x15, 0x17, 0x05, 0x17, 0x06, 0x17, 0x07, 0x17, 0x1b, 0x18, 0x1c, 0x18, 0x0e, 0x14, 0x13, 0x14, 0x04, 0x0f, 0x11, 0x1a, 0x0f, 0x11, 0x16, 0x11, 0x09, 0x12, 0x12, 0x15, 0x1e, 0x17, 0x10, 0x12, 0x09, 0x0d, 0x18, 0x0e},
            {0x0f, 0x06, 0x07, 0x06, 0x08, 0x06, 0x0f, 0x05, 0x0f, 0x07, 0x10, 0x06, 0x06, 0x0f, 0x10, 0x0f, 0x11, 0x0f, 0x1b, 0x10, 0x04, 0x1b, 0x04, 0x1c, 0x04, 0x1d, 0x1b, 0x1b, 0x1b, 0x1c, 0x1b, 0x1d, 0x05, 0x06, 0x09, 0x06, 0x11, 0x07, 0x12, 0x07, 0x11, 0x08, 0x12, 0x08, 0x1a, 0x07, 0x1c, 0x07, 0x05, 0x0f, 0x07, 0x0f, 0x0f, 0x0f, 0x12, 0x0f, 0x1a, 0x10, 0x1c, 0x10, 0x03, 0x1b, 0x03, 0x1c, 0x03, 0x1d, 0x1c, 0x1b, 0x1c, 0x1c, 0x1c, 0x1d},
            {0x06, 0x0f, 0x11, 0x13, 0x12, 0x13, 0x13, 0x13, 0x1e, 0x15, 0x08, 0x1b, 0x16, 0x1d, 0x0a, 0x0a, 0x0b, 0x0a, 0x12, 0x0a, 0x13, 0x0a, 0x1a, 0x0a, 0x1b, 0x0a, 0x06, 0x0e, 0x06, 0x10, 0x07, 0x0f, 0x11, 0x14, 0x12, 0x14, 0x13, 0x14, 0x1f, 0x15, 0x1e, 0x16, 0x1f, 0x16, 0x07, 0x1b, 0x07, 0x1c, 0x08, 0x1c, 0x15, 0x1d, 0x15, 0x1e, 0x16, 0x1e},
            {0x11, 0x1c, 0x0e, 0x08, 0x04, 0x11, 0x0d, 0x07, 0x0e, 0x07, 0x0f, 0x07, 0x0d, 0x08, 0x0f, 0x08, 0x03, 0x10, 0x03, 0x11, 0x03, 0x12, 0x04, 0x10, 0x04, 0x12, 0x0a, 0x0b, 0x0b, 0x0b, 0x0b, 0x0c, 0x0a, 0x18, 0x0a, 0x19, 0x09, 0x19, 0x1e, 0x0f, 0x1e, 0x10, 0x10, 0x1c, 0x12, 0x1c, 0x18, 0x0b, 0x19, 0x0b, 0x19, 0x0c, 0x1e, 0x0d, 0x1e, 0x0e, 0x1e, 0x11, 0x1e, 0x12, 0x10, 0x1d, 0x11, 0x1d, 0x12, 0x1a, 0x1b, 0x18, 0x1c, 0x18, 0x1b, 0x19},
            {0x0a, 0x0a, 0x10, 0x0b, 0x11, 0x0b, 0x17, 0x0a, 0x08, 0x1c, 0x09, 0x09, 0x0a, 0x09, 0x09, 0x0a, 0x0f, 0x0b, 0x12, 0x0b, 0x17, 0x09, 0x18, 0x09, 0x18, 0x0a, 0x09, 0x11, 0x0a, 0x11, 0x10, 0x11, 0x11, 0x11, 0x17, 0x11, 0x18, 0x11, 0x08, 0x1b, 0x07, 0x1c, 0x08, 0x1d, 0x08, 0x09, 0x0e, 0x0b, 0x08, 0x11, 0x0b, 0x11, 0x0f, 0x11, 0x12, 0x11, 0x16, 0x11, 0x19, 0x11},
            {0x02, 0x0d, 0x04, 0x17, 0x0a, 0x1f, 0x17, 0x1f, 0x1e, 0x0f, 0x03, 0x0d, 0x02, 0x0e, 0x03, 0x0e, 0x03, 0x17, 0x03, 0x18, 0x04, 0x18, 0x08, 0x1f, 0x09, 0x1f, 0x18, 0x1f, 0x19, 0x1f, 0x1e, 0x0e, 0x1f, 0x0e, 0x1f, 0x0f, 0x02, 0x0c, 0x03, 0x0c, 0x02, 0x17, 0x05, 0x17, 0x1d, 0x0e, 0x1d, 0x0f},
            {0x1e, 0x1d, 0x0c, 0x10, 0x15, 0x13, 0x0b, 0x19, 0x15, 0x1a, 0x1d, 0x12, 0x1d, 0x1c, 0x1e, 0x1c, 0x1d, 0x1d, 0x1d, 0x1e, 0x1e, 0x1e, 0x0b, 0x10, 0x0c, 0x11, 0x15, 0x12, 0x16, 0x13, 0x03, 0x10, 0x04, 0x10, 0x03, 0x1a, 0x04, 0x1a, 0x0b, 0x18, 0x0c, 0x18, 0x15, 0x19, 0x16, 0x1a, 0x1d, 0x11, 0x1e, 0x12, 0x13, 0x10, 0x11, 0x17, 0x1c, 0x0f, 0x1c, 0x18, 0x1c, 0x19, 0x13, 0x0f, 0x14, 0x10, 0x12, 0x17, 0x12, 0x18, 0x1d, 0x0f, 0x1c, 0x0e, 0x1d, 0x18, 0x1d, 0x19},
            {0x11, 0x11, 0x0e, 0x0a, 0x0e, 0x0b, 0x0e, 0x0c, 0x10, 0x11, 0x11, 0x10, 0x11, 0x12, 0x12, 0x11, 0x0d, 0x16, 0x0d, 0x17, 0x0d, 0x18, 0x0f, 0x0a, 0x0f, 0x0b, 0x0f, 0x0c, 0x10, 0x10, 0x10, 0x12, 0x12, 0x12, 0x12, 0x10, 0x0e, 0x16, 0x0e, 0x17, 0x0e, 0x18, 0x15, 0x0a, 0x15, 0x0b, 0x16, 0x11, 0x16, 0x12, 0x15, 0x09, 0x15, 0x0c, 0x16, 0x0a, 0x16, 0x0b, 0x16, 0x10, 0x16, 0x13, 0x17, 0x12, 0x17, 0x11},
            {0x12, 0x07, 0x09, 0x14, 0x0a, 0x14, 0x11, 0x07, 0x13, 0x07, 0x12, 0x08, 0x09, 0x13, 0x0a, 0x13, 0x13, 0x0f, 0x12, 0x0f, 0x0e, 0x05, 0x16, 0x05, 0x05, 0x08, 0x05, 0x09, 0x08, 0x09, 0x09, 0x09, 0x0a, 0x09, 0x03, 0x10, 0x04, 0x10, 0x0f, 0x16, 0x10, 0x16, 0x16, 0x16, 0x17, 0x16, 0x1c, 0x07, 0x1d, 0x09, 0x1d, 0x0f, 0x1d, 0x10, 0x17, 0x0f, 0x16, 0x0f, 0x10, 0x0e, 0x0f, 0x0e},
            {0x03, 0x03, 0x05, 0x08, 0x1d, 0x06, 0x04, 0x1a, 0x11, 0x19, 0x1d, 0x19, 0x04, 0x08, 0x05, 0x07, 0x1d, 0x07, 0x1c, 0x07, 0x03, 0x1a, 0x04, 0x1b, 0x10, 0x19, 0x12, 0x19, 0x1e, 0x19, 0x1d, 0x1a, 0x02, 0x04, 0x02, 0x05, 0x05, 0x02, 0x06, 0x02, 0x1e, 0x03, 0x1e, 0x04, 0x1a, 0x03, 0x1a, 0x04, 0x04, 0x1d, 0x04, 0x1e, 0x03, 0x1d, 0x03, 0x1e, 0x10, 0x1c, 0x11, 0x1c, 0x10, 0x1d, 0x11, 0x1d, 0x1f, 0x1d, 0x1e, 0x1d, 0x1e, 0x1e, 0x1f, 0x1e},
            {0x04, 0x0a, 0x05, 0x0a, 0x1c, 0x0b, 0x1d, 0x0b, 0x04, 0x18, 0x05, 0x18, 0x10, 0x19, 0x11, 0x19, 0x1c, 0x19, 0x1d, 0x19, 0x03, 0x07, 0x04, 0x07, 0x1e, 0x06, 0x1f, 0x06, 0x02, 0x1c, 0x03, 0x1c, 0x10, 0x1d, 0x11, 0x1d, 0x1d, 0x1d, 0x1e, 0x1d, 0x03, 0x08, 0x04, 0x08, 0x1e, 0x07, 0x1f, 0x07, 0x02, 0x1d, 0x03, 0x1d, 0x10, 0x1c, 0x11, 0x1c, 0x1d, 0x1c, 0x1e, 0x1c},
            {0x0f, 0x03, 0x10, 0x03, 0x11, 0x03, 0x09, 0x0d, 0x18, 0x0d, 0x0b, 0x15, 0x16, 0x15, 0x0f, 0x04, 0x10, 0x04, 0x11, 0x04, 0x09, 0x0e, 0x08, 0x0e, 0x18, 0x0e, 0x19, 0x0e, 0x05, 0x14, 0x06, 0x14, 0x1b, 0x14, 0x1c, 0x14, 0x0c, 0x15, 0x0c, 0x16, 0x15, 0x15, 0x15, 0x16, 0x0c, 0x04, 0x0d, 0x04, 0x14, 0x04, 0x15, 0x04, 0x09, 0x0c, 0x0a, 0x0d, 0x17, 0x0d, 0x18, 0x0c, 0x0a, 0x13, 0x17, 0x13},
            {0x11, 0x04, 0x10, 0x05, 0x11, 0x05, 0x06, 0x0e, 0x1a, 0x0e, 0x09, 0x09, 0x18, 0x09, 0x05, 0x0e, 0x0d, 0x0f, 0x0d, 0x10, 0x0e, 0x10, 0x14, 0x0f, 0x14, 0x10, 0x13, 0x10, 0x1c, 0x0e, 0x06, 0x17, 0x1a, 0x17, 0x0c, 0x05, 0x15, 0x05, 0x09, 0x08, 0x18, 0x08, 0x06, 0x0d, 0x0e, 0x0f, 0x13, 0x0f, 0x1a, 0x0d, 0x06, 0x16, 0x07, 0x18, 0x1b, 0x16, 0x1a, 0x18, 0x10, 0x04, 0x05, 0x0d, 0x1c, 0x0d},
            {0x04, 0x02, 0x11, 0x04, 0x1d, 0x03, 0x03, 0x10, 0x12, 0x0e, 0x1f, 0x18, 0x05, 0x02, 0x05, 0x03, 0x11, 0x05, 0x12, 0x05, 0x1c, 0x04, 0x1d, 0x04, 0x02, 0x10, 0x04, 0x10, 0x13, 0x0d, 0x13, 0x0e, 0x1e, 0x18, 0x1f, 0x19, 0x1d, 0x07, 0x1c, 0x07, 0x0a, 0x0a, 0x0b, 0x0a, 0x03, 0x15, 0x04, 0x15, 0x13, 0x11, 0x12, 0x11, 0x1b, 0x19, 0x1c, 0x19, 0x1a, 0x1c, 0x19, 0x1c, 0x03, 0x02, 0x12, 0x04, 0x1c, 0x03},
            {0x11, 0x03, 0x12, 0x03, 0x13, 0x03, 0x0b, 0x0c, 0x1f, 0x0c, 0x05, 0x12, 0x13, 0x13, 0x1c, 0x13, 0x1e, 0x18, 0x05, 0x19, 0x13, 0x04, 0x12, 0x04, 0x11, 0x04, 0x1e, 0x17, 0x1e, 0x19, 0x04, 0x18, 0x04, 0x1a, 0x13, 0x02, 0x0c, 0x0c, 0x1f, 0x0e, 0x13, 0x11, 0x0c, 0x0d, 0x0a, 0x0d, 0x1e, 0x0c, 0x1e, 0x0d, 0x04, 0x11, 0x05, 0x11, 0x14, 0x12, 0x11, 0x12, 0x1d, 0x12, 0x1d, 0x13},
            {0x10, 0x05, 0x0f, 0x06, 0x10, 0x06, 0x11, 0x06, 0x06, 0x09, 0x19, 0x09, 0x06, 0x16, 0x1b, 0x16, 0x0d, 0x10, 0x0e, 0x10, 0x13, 0x10, 0x14, 0x10, 0x0f, 0x05, 0x11, 0x05, 0x05, 0x09, 0x07, 0x09, 0x18, 0x09, 0x1a, 0x09, 0x0d, 0x0f, 0x0e, 0x0f, 0x13, 0x0f, 0x14, 0x0f, 0x06, 0x15, 0x07, 0x16, 0x1b, 0x15, 0x1c, 0x16, 0x10, 0x04, 0x11, 0x04, 0x06, 0x08, 0x19, 0x08},
            {0x04, 0x05, 0x05, 0x05, 0x05, 0x06, 0x04, 0x06, 0x1d, 0x05, 0x1c, 0x06, 0x05, 0x1b, 0x04, 0x1c, 0x1c, 0x1d, 0x1c, 0x05, 0x05, 0x1c, 0x1c, 0x1c, 0x1b, 0x1c, 0x09, 0x09, 0x08, 0x0a, 0x07, 0x0b, 0x19, 0x09, 0x18, 0x08, 0x17, 0x07, 0x07, 0x18, 0x07, 0x19, 0x08, 0x19, 0x19, 0x19, 0x18, 0x19, 0x18, 0x1a, 0x03, 0x06, 0x1d, 0x06, 0x04, 0x1b, 0x1b, 0x1d},
            {0x05, 0x05, 0x06, 0x05, 0x11, 0x05, 0x12, 0x05, 0x1d, 0x05, 0x1e, 0x05, 0x05, 0x12, 0x06, 0x12, 0x11, 0x1b, 0x12, 0x1b, 0x04, 0x1b, 0x05, 0x1c, 0x19, 0x1c, 0x1a, 0x1c, 0x1d, 0x1b, 0x1c, 0x1c, 0x04, 0x05, 0x10, 0x05, 0x1c, 0x05, 0x05, 0x11, 0x12, 0x1c, 0x04, 0x1c, 0x19, 0x1b, 0x1d, 0x1c, 0x05, 0x06, 0x11, 0x06, 0x1d, 0x06, 0x06, 0x11, 0x11, 0x1c, 0x05, 0x1b, 0x1a, 0x1b, 0x1c, 0x1b},
            {0x11, 0x05, 0x0f, 0x05, 0x12, 0x05, 0x10, 0x11, 0x11, 0x11, 0x0f, 0x06, 0x10, 0x06, 0x11, 0x06, 0x12, 0x06, 0x0f, 0x12, 0x10, 0x12, 0x11, 0x12, 0x12, 0x12, 0x08, 0x14, 0x09, 0x14, 0x18, 0x14, 0x19, 0x14, 0x10, 0x05, 0x09, 0x07, 0x18, 0x07, 0x0f, 0x11, 0x12, 0x11, 0x0a, 0x07, 0x17, 0x07, 0x06, 0x0d, 0x1b, 0x0d, 0x09, 0x08, 0x0a, 0x08, 0x17, 0x08, 0x18, 0x08, 0x05, 0x0d, 0x07, 0x0d, 0x1a, 0x0d, 0x1c, 0x0d},
            {0x10, 0x02, 0x10, 0x0a, 0x0f, 0x03, 0x10, 0x03, 0x11, 0x03, 0x1c, 0x18, 0x1d, 0x18, 0x0d, 0x17, 0x18, 0x1e, 0x0f, 0x06, 0x10, 0x06, 0x11, 0x06, 0x1d, 0x19, 0x1c, 0x19, 0x0c, 0x18, 0x0c, 0x17, 0x0c, 0x16, 0x19, 0x1d, 0x19, 0x1e, 0x19, 0x1f, 0x0f, 0x02, 0x11, 0x02, 0x1d, 0x17, 0x0b, 0x17, 0x0e, 0x03, 0x12, 0x03, 0x0f, 0x0a, 0x11, 0x0a, 0x1c, 0x11, 0x17, 0x0f, 0x09, 0x10, 0x0e, 0x11, 0x14, 0x11, 0x1e, 0x16, 0x1b, 0x16, 0x18, 0x19, 0x17, 0x19, 0x0a, 0x15},
            {0x04, 0x05, 0x1c, 0x05, 0x11, 0x0e, 0x1b, 0x11, 0x05, 0x04, 0x03, 0x06, 0x1b, 0x06, 0x08, 0x10, 0x10, 0x18, 0x13, 0x1f, 0x14, 0x1f, 0x09, 0x08, 0x0a, 0x08, 0x17, 0x08, 0x18, 0x08, 0x0d, 0x1f, 0x0e, 0x1f, 0x05, 0x05, 0x04, 0x06, 0x1b, 0x05, 0x1c, 0x06, 0x07, 0x10, 0x09, 0x10, 0x08, 0x0f, 0x10, 0x0e, 0x11, 0x0d, 0x1a, 0x10, 0x1a, 0x11, 0x1a, 0x12, 0x10, 0x17, 0x10, 0x19},
            {0x06, 0x04, 0x05, 0x04, 0x07, 0x04, 0x05, 0x05, 0x06, 0x05, 0x07, 0x05, 0x11, 0x05, 0x1c, 0x04, 0x03, 0x11, 0x1e, 0x11, 0x08, 0x1d, 0x1a, 0x1d, 0x0e, 0x05, 0x10, 0x05, 0x12, 0x05, 0x14, 0x05, 0x1b, 0x04, 0x1d, 0x04, 0x1c, 0x05, 0x10, 0x10, 0x11, 0x10, 0x10, 0x11, 0x11, 0x11, 0x03, 0x10, 0x03, 0x12, 0x1e, 0x10, 0x1e, 0x12, 0x09, 0x1d, 0x09, 0x1c, 0x09, 0x1e, 0x19, 0x1c, 0x19, 0x1d, 0x19, 0x1e, 0x07, 0x0b, 0x07, 0x0c, 0x18, 0x0b, 0x18, 0x0c, 0x07, 0x16, 0x07, 0x17, 0x19, 0x16, 0x19, 0x17},
            {0x08, 0x1e, 0x07, 0x1e, 0x08, 0x1d, 0x08, 0x1f, 0x10, 0x0e, 0x11, 0x0e, 0x10, 0x16, 0x11, 0x16, 0x1a, 0x16, 0x1a, 0x17, 0x10, 0x0d, 0x11, 0x0d, 0x10, 0x15, 0x11, 0x15, 0x1c, 0x1d, 0x1d, 0x1d, 0x0c, 0x0d, 0x0d, 0x0d, 0x14, 0x0d, 0x15, 0x0d, 0x0c, 0x16, 0x0d, 0x16, 0x16, 0x19, 0x0a, 0x1a, 0x0d, 0x1a, 0x10, 0x17, 0x11, 0x17, 0x07, 0x1d, 0x07, 0x1f},
            {0x05, 0x05, 0x11, 0x05, 0x1c, 0x05, 0x05, 0x1c, 0x1c, 0x1c, 0x06, 0x05, 0x05, 0x06, 0x10, 0x05, 0x12, 0x05, 0x11, 0x06, 0x11, 0x05, 0x1c, 0x06, 0x06, 0x11, 0x06, 0x12, 0x1b, 0x11, 0x1b, 0x12, 0x05, 0x1b, 0x06, 0x1c, 0x10, 0x19, 0x11, 0x19, 0x1c, 0x1b, 0x1b, 0x1c, 0x11, 0x04, 0x04, 0x12, 0x1d, 0x12, 0x11, 0x1b, 0x05, 0x11, 0x1c, 0x11, 0x10, 0x1a, 0x05, 0x12, 0x1c, 0x12, 0x11, 0x1a},
            {0x12, 0x06, 0x09, 0x11, 0x0a, 0x11, 0x12, 0x0e, 0x13, 0x0e, 0x10, 0x06, 0x11, 0x06, 0x13, 0x06, 0x14, 0x06, 0x09, 0x12, 0x0a, 0x12, 0x12, 0x0f, 0x13, 0x0f, 0x12, 0x16, 0x13, 0x16, 0x14, 0x16, 0x0e, 0x0e, 0x0f, 0x0e, 0x16, 0x0e, 0x17, 0x0e, 0x13, 0x08, 0x12, 0x08, 0x11, 0x08, 0x11, 0x05, 0x12, 0x05, 0x13, 0x05, 0x12, 0x15, 0x13, 0x15, 0x14, 0x15, 0x1a, 0x12, 0x1b, 0x12, 0x09, 0x08, 0x0a, 0x08, 0x10, 0x05, 0x14, 0x05, 0x1a, 0x13, 0x1b, 0x13, 0x09, 0x09, 0x0a, 0x09}
        };
        // The pools are filled once here; candidates and the unit records are later overwritten in
        // place, not replaced.
        units = new LayoutState[64];
        candidates = new Point[1024];
        neighbours = new Point[53][50];
        game = _game;
        for (int i = 0; i < 64; i++) {
            units[i] = new LayoutState();
        }
        for (int i = 0; i < 1024; i++) {
            candidates[i] = new Point();
        }
        for (int i = 0; i < 53; i++) {
            // The 50-wide rows allocated above are replaced by rows sized to the pair count, so
            // neighbours[r].length equals the number of start cells for rank r + 1.
            neighbours[i] = new Point[tilePairs[i].length >> 1];
            for (int j = 0; j < tilePairs[i].length >> 1; j++) {
                neighbours[i][j] = new Point(tilePairs[i][2 * j], tilePairs[i][2 * j + 1]);
            }
        }
    }

    /**
     * Starts a rank by counting its units and clearing their records, which leaves every slot
     * empty (type -1) and activeCount at 0. initUnits or loadSavedUnits is expected next, since
     * both read unitCount and loadSavedUnits only counts activeCount upward.
     */
    void resetUnits() {
        unitCount = 0;
        // The row is read until its -1 end or 50 entries, whichever comes first; for rank 1 this
        // gives 9.
        for (int i = 0; i < 50 && moveTables[game.stageMap.getStage() - 1][i] != -1; i++) {
            unitCount++;
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].type = -1;
            units[i].animTick = 0;
            units[i].done = false;
            units[i].action = 0;
        }
        activeCount = 0;
    }

    /**
     * Builds each unit from the rank's tables. maxStats holds the scaled base stats and stats
     * starts as a working copy of them.
     */
    void initUnits() {
        // Worked stage 3 example with base stats 100 for stat 0 and 40 for stat 2: stat 0 becomes
        // 100 + 100 * 10 / 100 = 110, stat 2 becomes 60 unless the type is 13, and stats 3, 8 and
        // 9 each gain 2. On stage 1 nothing is added and stat 0 is halved, so a base of 100 starts
        // at 50.
        for (int i = 0; i < unitCount; i++) {
            units[i].type = moveTables[game.stageMap.getStage() - 1][i];
            units[i].cell.posX = neighbours[game.stageMap.getStage() - 1][i].posX;
            units[i].cell.posY = neighbours[game.stageMap.getStage() - 1][i].posY;
            units[i].animTick = 0;
            // Every unit starts facing 1, the same value a leftward step sets in updateUnits.
            units[i].facing = 1;
            for (int j = 0; j < 10; j++) {
                units[i].maxStats[j] = game.boardView.getStats(units[i].type)[j];
                if (game.stageMap.getStage() > 1) {
                    switch (j) {
                        case 0:
                            // The product is formed before the division, so small bases still
                            // gain: a base of 30 on stage 2 gains 30 * 5 / 100 = 1.
                            units[i].maxStats[j] += game.boardView.getStats(units[i].type)[j] * ((game.stageMap.getStage() - 1) * 5) / 100;
                            break;
                        case 2:
                            // Type 13 keeps its base value for stat 2 on every stage.
                            if (units[i].type != 13) {
                                units[i].maxStats[j] += (game.stageMap.getStage() - 1) * 10;
                            }
                            break;
                        case 3:
                            units[i].maxStats[j] += game.stageMap.getStage() - 1;
                            break;
                        case 8:
                            units[i].maxStats[j] += game.stageMap.getStage() - 1;
                            break;
                        case 9:
                            units[i].maxStats[j] += game.stageMap.getStage() - 1;
                            break;
                    }
                }
                // Integer halving, so an odd base such as 25 becomes 12.
                if (game.stageMap.getStage() == 1 && j == 0) {
                    units[i].maxStats[j] = units[i].maxStats[j] / 2;
                }
                // The current value starts equal to the base, and later damage changes only
                // stats.
                units[i].stats[j] = units[i].maxStats[j];
            }
            // activeCount is left at the value resetUnits set.
            units[i].done = false;
        }
    }

    /**
     * Each unit has a 100-byte save record starting at offset 4300. Byte 0 is the case, then posX
     * at +1, posY at +5 (4 bytes each), animTick at +9, facing at +10, action at +11,
     * maxStats at +15..+54, stats at +55..+94, and the flags at +95 and +96. unitCount must
     * already be set, because it decides how many records are read.
     */
    void loadSavedUnits(byte[] _buffer) {
        // Each record starts at 4300 + i * 100, so slot 2's posX is read from byte 4501.
        for (int i = 0; i < unitCount; i++) {
            // The byte is signed, so a stored 0xFF reads back as -1 and keeps the slot empty.
            units[i].type = _buffer[4300 + i * 100];
            // Only counts upward, so activeCount must already be 0, as resetUnits leaves it.
            if (units[i].type != -1) activeCount++;
            units[i].cell.posX = game.gameSaver.readInt(0, _buffer, 4301 + i * 100);
            units[i].cell.posY = game.gameSaver.readInt(0, _buffer, 4305 + i * 100);
            units[i].animTick = _buffer[4309 + i * 100];
            units[i].facing = _buffer[4310 + i * 100];
            units[i].action = game.gameSaver.readInt(0, _buffer, 4311 + i * 100);
            for (int j = 0; j < 10; j++) {
                units[i].maxStats[j] = game.gameSaver.readInt(0, _buffer, 4315 + j * 4 + i * 100);
            }
            for (int j = 0; j < 10; j++) {
                units[i].stats[j] = game.gameSaver.readInt(0, _buffer, 4355 + j * 4 + i * 100);
            }
            // Any non-zero flag byte means true.
            if (_buffer[4395 + i * 100] == 0) {
                units[i].moved = false;
            } else {
                units[i].moved = true;
            }
            if (_buffer[4396 + i * 100] == 0) {
                units[i].done = false;
            } else {
                units[i].done = true;
            }
        }
    }

    void setPhase(int _phase) {
        phase = _phase;
    }

    int getPhase() {
        return phase;
    }

    /**
     * Returns the live record, not a copy, so callers change unit state directly.
     */
    LayoutState getUnit(int i) {
        return units[i];
    }

    /**
     * Empties the slot and lowers both counts, so every loop bounded by unitCount covers one fewer
     * slot afterwards; unlike the removal step in advanceUnits, the map tile is not restored here.
     */
    void removeUnit(int i) {
        units[i].type = -1;
        unitCount--;
        activeCount--;
    }

    /**
     * stats holds the current values that combat changes and maxStats the scaled bases from
     * initUnits; both are indexed 0 to 9.
     */
    int getUnitStat(int i, int j) {
        return units[i].stats[j];
    }

    /**
     * Stat 0 is the one that ends a unit. When it reaches 0 or less it is clamped to 0, the frame
     * counter is reset, and action 4 starts the removal sequence that advanceUnits finishes.
     */
    void setUnitStat(int i, int j, int value) {
        units[i].stats[j] = value;
        // Only stat 0 is checked, so other stats take any value, negatives included. The branch
        // runs on every call that leaves stat 0 at or below 0, even when it was already 0, which
        // restarts the removal frame counter and calls onTick again.
        if (j == 0 && units[i].stats[0] <= 0) {
            units[i].stats[0] = 0;
            units[i].animTick = 0;
            units[i].action = 4;
            game.onTick(1, 1000);
        }
    }

    int getUnitBase(int i, int j) {
        return units[i].maxStats[j];
    }

    int getUnitCount() {
        return unitCount;
    }

    void setUnitCount(int _count) {
        unitCount = _count;
    }

    int getActiveCount() {
        return activeCount;
    }

    void setActiveCount(int _count) {
        activeCount = _count;
    }

    int getSelected() {
        return selectedIndex;
    }

    void setSelected(int _selected) {
        selectedIndex = _selected;
    }

    int getTurn() {
        return turn;
    }

    /**
     * Sets the done flag that updateUnits sets after a unit acts and that its end-of-turn check
     * clears for all slots.
     */
    void setUnitFlag(int i, boolean flag) {
        units[i].done = flag;
    }

    /**
     * Fills candidates with every cell within Manhattan distance stats[4] of the selected unit,
     * one quadrant at a time. Unused slots stay at (-1, -1), which markMoves skips.
     */
    void buildMoveArea() {
        // Worked count for stats[4] = 3: the four loops add 10, 6, 6 and 3 cells, 25 in all, which
        // is 2r^2 + 2r + 1. Each cell is written once because the i = 0 and j = 0 lines belong
        // only to the loops that start at 0. The 1024 slots hold the area only while the range is
        // 22 or less.
        int count = 0;
        // Only a scratch holder; the candidate entries receive its values, not the object.
        Point cell = new Point();
        // Every slot is cleared first, so cells left from an earlier, wider area are not drawn.
        for (int i = 0; i < 1024; i++) {
            candidates[i].posX = -1;
            candidates[i].posY = -1;
        }
        int range = units[selectedIndex].stats[4];
        // Quadrant x >= 0, y >= 0, origin included. The inner loop stops at the first j outside
        // the diamond, which for a fixed i comes right after the last cell inside.
        for (int i = 0; i <= range; i++) {
            for (int j = 0; j <= range && Math.abs(i) + Math.abs(j) <= range; j++) {
                // No map bounds are applied, so cells may lie off the map.
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        int bound1 = units[selectedIndex].stats[4];
        // Quadrant x < 0, y >= 0.
        for (int i = -1; i >= -bound1; i--) {
            for (int j = 0; j <= bound1 && Math.abs(i) + Math.abs(j) <= bound1; j++) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        int bound2 = units[selectedIndex].stats[4];
        // Quadrant x >= 0, y < 0; for i equal to the range the inner loop adds nothing.
        for (int i = 0; i <= bound2; i++) {
            for (int j = -1; j >= -bound2 && Math.abs(i) + Math.abs(j) <= bound2; j--) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        int bound3 = units[selectedIndex].stats[4];
        // Quadrant x < 0, y < 0.
        for (int i = -1; i >= -bound3; i--) {
            for (int j = -1; j >= -bound3 && Math.abs(i) + Math.abs(j) <= bound3; j--) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
    }

    /**
     * Same diamond fill as buildMoveArea, centred on the selected unit and including its own cell,
     * but the radius is the reach of the chosen weapon. updateUnits calls it on entering phase 2,
     * and markMoves then draws these cells with style 1.
     */
    void buildAttackArea() {
        int count = 0;
        Point cell = new Point();
        for (int i = 0; i < 1024; i++) {
            candidates[i].posX = -1;
            candidates[i].posY = -1;
        }
        int range;
        // moveRange 0 gives a reach of 1; 1 or 2 reads column 1 of weapons row moveRange - 1 for
        // the unit's type, and a reach of 3 fills 25 cells.
        if (moveRange == 0) {
            range = 1;
        } else {
            range = game.boardView.weapons[getUnit(selectedIndex).type][moveRange - 1][1];
        }
        for (int i = 0; i <= range; i++) {
            for (int j = 0; j <= range && Math.abs(i) + Math.abs(j) <= range; j++) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        for (int i = -1; i >= -range; i--) {
            for (int j = 0; j <= range && Math.abs(i) + Math.abs(j) <= range; j++) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        for (int i = 0; i <= range; i++) {
            for (int j = -1; j >= -range && Math.abs(i) + Math.abs(j) <= range; j--) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
        for (int i = -1; i >= -range; i--) {
            for (int j = -1; j >= -range && Math.abs(i) + Math.abs(j) <= range; j--) {
                cell.posX = units[selectedIndex].cell.posX + i;
                cell.posY = units[selectedIndex].cell.posY + j;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
    }

    /**
     * Runs one step of the computer-controlled side each call, driven by phase. Phase 0 picks the
     * next unit and target, phase 1 walks it, and phase 2 moves the cursor onto the target to
     * start combat. Nothing happens while either unit on the current cards is in its removal
     * sequence (action 4).
     */
    void updateUnits() {
        new Point();
        // Scratch values: [0] and [1] are the x and y distances to a unit, and [2] is their sum or
        // the best sum found so far, with -1 meaning none yet.
        int[] distances = new int[3];
        // Popup slot 1 indexes this class's units and slot 0 indexes the battleController's units;
        // both must be empty or not in action 4 for a step to run.
        if (getUnit(game.battlePopup.getUnit(1)).type == -1 || getUnit(game.battlePopup.getUnit(1)).action != 4) {
            if (game.battleController.getUnit(game.battlePopup.getUnit(0)).type == -1 || game.battleController.getUnit(game.battlePopup.getUnit(0)).action != 4) {
                // This Point is moved and passed back to setCursor; phase 1 also uses it as the
                // probe cell for the tile test.
                Point cursor = game.stageMap.getCursor();
                // The type is read once, before the skip tests, so the -1 check applies to the
                // unit selected on entry.
                int unitCase = units[selectedIndex].type;
                phaseSwitch:
                switch (phase) {
                    case 0:
                        // scroll the cursor to the selected unit first
                        do {
                            // Each skip advances at most one slot per call; when selectedIndex
                            // already equals unitCount the switch is left and only the end-of-turn
                            // check runs.
                            if (selectedIndex >= unitCount) {
                                break phaseSwitch;
                            }
                            if (unitCase == -1) {
                                selectedIndex++;
                                break phaseSwitch;
                            }
                            // A unit with stat 1 under 20 passes its turn and gains 50 of it, so
                            // 15 becomes 65 and it can act on a later turn.
                            if (units[selectedIndex].stats[1] < 20) {
                                units[selectedIndex].stats[1] += 50;
                                selectedIndex++;
                                break phaseSwitch;
                            }
                            // The loop moves the cursor one cell per axis per pass and repeats
                            // within this single call until it sits on the unit. When the cursor's
                            // pixel position, cell * 20 plus map offset, crosses the middle of the
                            // view, the map shifts 20 pixels the other way: cursor x 10, offset
                            // -60 and a 240-wide view give 140 > 120, so the offset becomes -80.
                            if (getUnit(selectedIndex).cell.posX > game.stageMap.getCursor().posX) {
                                cursor.posX++;
                                game.stageMap.setCursor(cursor);
                                if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX > game.getViewSize().posX >> 1) {
                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
                                }
                            } else if (getUnit(selectedIndex).cell.posX < game.stageMap.getCursor().posX) {
                                cursor.posX--;
                                game.stageMap.setCursor(cursor);
                                if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX < game.getViewSize().posX >> 1) {
                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
                                }
                            }
                            if (getUnit(selectedIndex).cell.posY > game.stageMap.getCursor().posY) {
                                cursor.posY++;
                                game.stageMap.setCursor(cursor);
                                if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY > game.getViewSize().posY >> 1) {
                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
                                }
                            } else if (getUnit(selectedIndex).cell.posY < game.stageMap.getCursor().posY) {
                                cursor.posY--;
                                game.stageMap.setCursor(cursor);
                                if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY < game.getViewSize().posY >> 1) {
                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
                                }
                            }
                        } while (getUnit(selectedIndex).cell.posX != game.stageMap.getCursor().posX || getUnit(selectedIndex).cell.posY != game.stageMap.getCursor().posY);

                        // The move area is filled before the target choice, so markMoves can show
                        // it during the walk in phase 1.
                        buildMoveArea();
                        turn = -1;
                        distances[0] = -1;
                        distances[1] = -1;
                        distances[2] = -1;
                        // pick the nearest opposing unit as target
                        for (int other = 0; other < game.battleController.getUnitCount(); other++) {
                            if (game.battleController.getUnit(other).type != -1) {
                                distances[0] = Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(other).cell.posX);
                                distances[1] = Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(other).cell.posY);
                                // Strict less-than, so on equal distances the lower index is kept.
                                if (distances[2] == -1 || distances[0] + distances[1] < distances[2]) {
                                    distances[2] = distances[0] + distances[1];
                                    turn = other;
                                }
                            }
                        }
                        // A target is taken only within 10 cells, plus one per map phase above 9:
                        // with getPhase() at 12 the limit is 13. Otherwise the unit is marked done
                        // and the next slot is handled on the next call.
                        if (turn != -1 && distances[2] <= 10 + (game.stageMap.getPhase() < 10 ? 0 : game.stageMap.getPhase() - 9)) {
                            attackRange = -1;
                            // The default reach comes from weapon row 0; types 15, 19, 24, 31 and
                            // 33 use row 1 instead.
                            attackRange = game.boardView.weapons[unitCase][0][1];
                            if (unitCase == 15 || unitCase == 19 || unitCase == 24 || unitCase == 31 || unitCase == 33) {
                                attackRange = game.boardView.weapons[unitCase][1][1];
                            }
                            // sometimes prefer a weaker target within reach
                            if (GraphicsUtil.nextRandom(100) < 30) {
                                // Each qualifying unit replaces the current choice, and later
                                // units are compared with the updated choice, so the result need
                                // not be the weakest overall. Reach here is stats[4] plus
                                // attackRange. Example: a nearest target at 80 of 100 and another
                                // at 30 of 100 within reach makes the second the target, and
                                // distances[2] takes its distance.
                                for (int other = 0; other < game.battleController.getUnitCount(); other++) {
                                    if (game.battleController.getUnit(other).type != -1) {
                                        int[] health = new int[2];
                                        distances[0] = Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(other).cell.posX);
                                        distances[1] = Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(other).cell.posY);
                                        // Percentages use integer division, so 45 of 120 gives 37.
                                        health[0] = game.battleController.getStatValue(other, 0) * 100 / game.battleController.getMaxStat(other, 0);
                                        health[1] = game.battleController.getStatValue(turn, 0) * 100 / game.battleController.getMaxStat(turn, 0);
                                        if (units[selectedIndex].stats[4] + attackRange >= distances[0] + distances[1] && health[0] < health[1]) {
                                            distances[2] = distances[0] + distances[1];
                                            turn = other;
                                        }
                                    }
                                }
                            }
                            // Counts the weapons in rows 0 and 1 whose reach is non-zero and,
                            // added to stats[4], covers the target distance.
                            int hits = 0;
                            for (int k = 0; k < 2; k++) {
                                if (game.boardView.weapons[unitCase][k][1] != 0 && units[selectedIndex].stats[4] + game.boardView.weapons[unitCase][k][1] >= distances[2]) {
                                    hits++;
                                }
                            }
                            // moveRange stays -1 when no weapon can reach or the type's stat 5 is
                            // not 0, 1 or 2. With one usable weapon, categories 0 and 2 choose
                            // moveRange 1, or 2 for types 15, 19, 24, 31 and 33, and category 1
                            // chooses 1. With two, nextRandom(100) / 50 + 1 gives 1 for results
                            // under 50 and 2 for 50 to 99.
                            moveRange = -1;
                            switch (game.boardView.getStats(units[selectedIndex].type)[5]) {
                                case 0:
                                case 2:
                                    switch (hits) {
                                        case 1:
                                            GraphicsUtil.nextRandom(100);
                                            if (units[selectedIndex].type != 15 && units[selectedIndex].type != 19 && units[selectedIndex].type != 24 && units[selectedIndex].type != 31 && units[selectedIndex].type != 33) {
                                                moveRange = 1;
                                            } else {
                                                moveRange = 2;
                                            }
                                            break;
                                        case 2:
                                            moveRange = GraphicsUtil.nextRandom(100) / 50 + 1;
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (hits) {
                                        case 1:
                                            GraphicsUtil.nextRandom(100);
                                            moveRange = 1;
                                            break;
                                        case 2:
                                            moveRange = GraphicsUtil.nextRandom(100) / 50 + 1;
                                            break;
                                    }
                                    break;
                            }
                            // attackRange becomes the reach of the chosen weapon, which phase 1
                            // tries to make the exact distance.
                            if (moveRange == 0) {
                                attackRange = 1;
                            } else if (moveRange > 0) {
                                attackRange = game.boardView.weapons[unitCase][moveRange - 1][1];
                            }
                            // Attacking from the current cell needs the distance to equal the
                            // reach exactly; otherwise the unit walks. Before walking, the cell
                            // gets its own tile kind back, because the unit's marker of type + 50
                            // is written again only when it settles in phase 1.
                            if (moveRange == -1 || attackRange != distances[2]) {
                                game.stageMap.setTileClass(units[selectedIndex].cell, game.stageMap.getTileKind(units[selectedIndex].cell));
                                units[selectedIndex].animTick = 0;
                                units[selectedIndex].action = 1;
                                phase = 1;
                            } else {
                                phase = 2;
                                buildAttackArea();
                            }
                        } else {
                            // Out of range: the unit is done for this turn without moving.
                            units[selectedIndex].done = true;
                            selectedIndex++;
                        }
                        break;
                    case 1:
                        // Phase 1 sub-states live in action. 1 waits more than 2 frames, 2
                        // takes one step per call, and 3 waits more than 5 frames and then
                        // settles. animTick is the frame counter that advanceUnits increments.
                        switch (units[selectedIndex].action) {
                            case 1:
                                if (units[selectedIndex].animTick > 2) {
                                    // moveCounter starts at 0 for each walk.
                                    moveCounter = 0;
                                    units[selectedIndex].animTick = 0;
                                    units[selectedIndex].action = 2;
                                }
                                break;
                            case 2:
                                // The axis with the larger gap is tried first, x on a tie.
                                int axis;
                                if (Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(turn).cell.posX) >= Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(turn).cell.posY)) {
                                    axis = 0;
                                } else {
                                    axis = 1;
                                }
                                distances[0] = Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(turn).cell.posX);
                                distances[1] = Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(turn).cell.posY);
                                distances[2] = distances[0] + distances[1];
                                // one step along the preferred axis, falling back to the other axis if blocked
                                for (int attempt = 0; attempt < 2; attempt++) {
                                    if (axis == 0) {
                                        // Direction rule, the same on both axes: with no weapon,
                                        // or a reach not above the distance, step toward the
                                        // target; with a reach above the distance, step away so
                                        // the gap grows to the reach.
                                        if (moveRange == -1 && units[selectedIndex].cell.posX < game.battleController.getUnit(turn).cell.posX || moveRange != -1 && attackRange <= distances[2] && units[selectedIndex].cell.posX < game.battleController.getUnit(turn).cell.posX || moveRange != -1 && attackRange > distances[2] && units[selectedIndex].cell.posX >= game.battleController.getUnit(turn).cell.posX) {
                                            cursor.posX = units[selectedIndex].cell.posX + 1;
                                            cursor.posY = units[selectedIndex].cell.posY;
                                            // A step is taken only onto a tile class below 50,
                                            // since settled units mark their cells with type + 50.
                                            // A right step also needs the new x below 31 and a
                                            // left step needs it above 2; the vertical steps use
                                            // the same limits on y.
                                            if (game.stageMap.getTileClass(cursor) < 50 && cursor.posX < 31) {
                                                units[selectedIndex].cell.posX++; //move right
                                                // A right step sets -1
                                                // and a left step sets 1. Vertical steps keep the
                                                // last facing.
                                                units[selectedIndex].facing = -1;
                                                game.stageMap.setCursor(units[selectedIndex].cell);
                                                if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX > game.getViewSize().posX >> 1) {
                                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
                                                }
                                                // Setting attempt to 2 ends the loop after a step. A
                                                // blocked direction switches axis for one more try,
                                                // and if both are blocked the unit stays put for
                                                // this call.
                                                attempt = 2;
                                                game.boardView.setDirty(1);
                                            } else {
                                                axis = 1;
                                                continue;
                                            }
                                        } else if (moveRange == -1 && units[selectedIndex].cell.posX >= game.battleController.getUnit(turn).cell.posX || moveRange != -1 && attackRange <= distances[2] && units[selectedIndex].cell.posX >= game.battleController.getUnit(turn).cell.posX || moveRange != -1 && attackRange > distances[2] && units[selectedIndex].cell.posX < game.battleController.getUnit(turn).cell.posX) {
                                            cursor.posX = units[selectedIndex].cell.posX - 1;
                                            cursor.posY = units[selectedIndex].cell.posY;
                                            if (game.stageMap.getTileClass(cursor) < 50 && cursor.posX > 2) {
                                                units[selectedIndex].cell.posX--;
                                                units[selectedIndex].facing = 1;
                                                game.stageMap.setCursor(units[selectedIndex].cell);
                                                if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX < game.getViewSize().posX >> 1) {
                                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
                                                }
                                                attempt = 2;
                                                game.boardView.setDirty(1);
                                            } else {
                                                axis = 1;
                                                continue;
                                            }
                                        } else {
                                            axis = 1;
                                            continue;
                                        }
                                    } else if (axis == 1) {
                                        if (moveRange == -1 && units[selectedIndex].cell.posY < game.battleController.getUnit(turn).cell.posY || moveRange != -1 && attackRange <= distances[2] && units[selectedIndex].cell.posY < game.battleController.getUnit(turn).cell.posY || moveRange != -1 && attackRange > distances[2] && units[selectedIndex].cell.posY >= game.battleController.getUnit(turn).cell.posY) {
                                            cursor.posX = units[selectedIndex].cell.posX;
                                            cursor.posY = units[selectedIndex].cell.posY + 1;
                                            if (game.stageMap.getTileClass(cursor) < 50 && cursor.posY < 31) {
                                                units[selectedIndex].cell.posY++;
                                                game.stageMap.setCursor(units[selectedIndex].cell);
                                                if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY > game.getViewSize().posY >> 1) {
                                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
                                                }
                                                attempt = 2;
                                                game.boardView.setDirty(1);
                                            } else {
                                                axis = 0;
                                                continue;
                                            }
                                        } else if (moveRange == -1 && units[selectedIndex].cell.posY >= game.battleController.getUnit(turn).cell.posY || moveRange != -1 && attackRange <= distances[2] && units[selectedIndex].cell.posY >= game.battleController.getUnit(turn).cell.posY || moveRange != -1 && attackRange > distances[2] && units[selectedIndex].cell.posY < game.battleController.getUnit(turn).cell.posY) {
                                            cursor.posX = units[selectedIndex].cell.posX;
                                            cursor.posY = units[selectedIndex].cell.posY - 1;
                                            if (game.stageMap.getTileClass(cursor) < 50 && cursor.posY > 2) {
                                                units[selectedIndex].cell.posY--;
                                                game.stageMap.setCursor(units[selectedIndex].cell);
                                                if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY < game.getViewSize().posY >> 1) {
                                                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
                                                }
                                                attempt = 2;
                                                game.boardView.setDirty(1);
                                            } else {
                                                axis = 0;
                                                continue;
                                            }
                                        } else {
                                            axis = 0;
                                            continue;
                                        }
                                    }
                                }
                                // The counter rises even when both axes were blocked, so a stuck
                                // unit still ends its walk after stats[4] calls.
                                moveCounter++;
                                distances[0] = Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(turn).cell.posX);
                                distances[1] = Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(turn).cell.posY);
                                // Walking stops when the exact attack distance is reached or when
                                // the unit has used stats[4] steps. If it ends short of reach,
                                // the attack is cancelled.
                                if (moveRange < 0 || distances[0] + distances[1] != attackRange) {
                                    // Example: stats[4] 4, reach 2, start distance 5. The distance
                                    // goes 4, 3, 2, and on the third step it equals the reach, so
                                    // action 3 starts with the attack kept. If a block leaves the
                                    // distance at 3 after four steps, 2 < 3 clears moveRange and
                                    // no attack follows.
                                    if (moveCounter >= units[selectedIndex].stats[4]) {
                                        if (attackRange < distances[0] + distances[1]) {
                                            moveRange = -1;
                                        }
                                        units[selectedIndex].animTick = 0;
                                        units[selectedIndex].action = 3;
                                    }
                                } else {
                                    units[selectedIndex].animTick = 0;
                                    units[selectedIndex].action = 3;
                                }
                                break;
                            case 3:
                                // After the pause the unit's marker, type + 50, is written to its
                                // tile so other units treat the cell as blocked.
                                if (units[selectedIndex].animTick > 5) {
                                    units[selectedIndex].animTick = 0;
                                    units[selectedIndex].action = 0;
                                    game.stageMap.setTileClass(units[selectedIndex].cell, units[selectedIndex].type + 50);
                                    if (turn != -1) {
                                        distances[0] = Math.abs(units[selectedIndex].cell.posX - game.battleController.getUnit(turn).cell.posX);
                                        distances[1] = Math.abs(units[selectedIndex].cell.posY - game.battleController.getUnit(turn).cell.posY);
                                    }
                                    // The attack goes ahead only when a weapon is still chosen and
                                    // the reach is at least the distance; otherwise the unit is
                                    // marked moved and done and the next slot is selected.
                                    if (turn != -1 && moveRange != -1 && attackRange >= distances[0] + distances[1]) {
                                        phase = 2;
                                        buildAttackArea();
                                    } else {
                                        units[selectedIndex].moved = true;
                                        units[selectedIndex].done = true;
                                        phase = 0;
                                        selectedIndex++;
                                    }
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Unlike phase 0, the cursor moves only one cell per axis per call here,
                        // so reaching the target takes several calls; scrolling follows the same
                        // half-view rule.
                        if (game.battleController.getUnit(turn).cell.posX > game.stageMap.getCursor().posX) {
                            cursor.posX++;
                            game.stageMap.setCursor(cursor);
                            if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX > game.getViewSize().posX >> 1) {
                                game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
                            }
                        } else if (game.battleController.getUnit(turn).cell.posX < game.stageMap.getCursor().posX) {
                            cursor.posX--;
                            game.stageMap.setCursor(cursor);
                            if (game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX < game.getViewSize().posX >> 1) {
                                game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
                            }
                        }
                        if (game.battleController.getUnit(turn).cell.posY > game.stageMap.getCursor().posY) {
                            cursor.posY++;
                            game.stageMap.setCursor(cursor);
                            if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY > game.getViewSize().posY >> 1) {
                                game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
                            }
                        } else if (game.battleController.getUnit(turn).cell.posY < game.stageMap.getCursor().posY) {
                            cursor.posY--;
                            game.stageMap.setCursor(cursor);
                            if (game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY < game.getViewSize().posY >> 1) {
                                game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
                            }
                        }
                        // On reaching the target the unit is marked done and moved, and the popup
                        // gets weapon index -1 for side 0 and moveRange - 1 for side 1 before the
                        // state change.
                        if (game.battleController.getUnit(turn).cell.posX == game.stageMap.getCursor().posX && game.battleController.getUnit(turn).cell.posY == game.stageMap.getCursor().posY) {
                            units[selectedIndex].done = true;
                            units[selectedIndex].moved = true;
                            game.battlePopup.setWeaponIndex(0, -1);
                            game.battlePopup.setWeaponIndex(1, moveRange - 1);
                            game.changeState(10);
                            game.battlePopup.setMode(5);
                        }
                        break;
                }
                // Checked after every phase step: once all slots have been passed, every done flag
                // is cleared for the next turn and control goes to state 10 with popup mode 8.
                if (selectedIndex == unitCount) {
                    for (int i = 0; i < selectedIndex; i++) {
                        units[i].done = false;
                    }
                    game.changeState(10);
                    game.battlePopup.setMode(8);
                }
            }
        }
    }

    /**
     * Draws a box on the stage map at each filled candidate cell; an entry is skipped when either
     * coordinate is -1, the marker the area builders leave in unused slots.
     */
    void markMoves() {
        for (int i = 0; i < 1024; i++) {
            if (candidates[i].posX != -1 && candidates[i].posY != -1) {
                if (phase == 1) {
                    game.stageMap.drawBox(candidates[i].posX, candidates[i].posY, 0);
                } else {
                    game.stageMap.drawBox(candidates[i].posX, candidates[i].posY, 1);
                }
            }
        }
    }

    /**
     * Advances the frame counter of each live unit by one per call, and finishes the removal of
     * any unit whose action 4 sequence has passed 14 frames. In game state 4 only the first
     * activeCount slots are visited, otherwise the first unitCount.
     */
    void advanceUnits() {
        int count;
        if (game.getState() == 4) {
            count = activeCount;
        } else {
            count = unitCount;
        }
        int i = 0;
        while (i < count) {
            if (units[i].type != -1) {
                // Actions 1 and 3 are not wrapped, so the counter keeps rising and the waits in
                // phase 1 of updateUnits can test it.
                units[i].animTick++;
                // action 0 loops a 10-frame cycle (0..9), and 2 loops a 2-frame cycle.
                if (units[i].action == 0) {
                    if (units[i].animTick > 9) {
                        units[i].animTick = 0;
                    }
                } else if (units[i].action == 2) {
                    if (units[i].animTick > 1) {
                        units[i].animTick = 0;
                    }
                } else if (units[i].action == 4 && units[i].animTick > 14) {
                    // The reward goes to the unit in popup slot 0 only while its stat 0 is above
                    // 0. It raises stats 0 and 1 by stat 5 percent of their maxima: with a maximum
                    // of 200 and stat 5 of 10, stat 0 gains 20. A type 13 unit gives it only while
                    // wasAlive is false.
                    if (game.battleController.getStatValue(game.battlePopup.getUnit(0), 0) > 0 && (units[i].type != 13 || units[i].type == 13 && !wasAlive)) {
                        game.battleController.setStat(game.battlePopup.getUnit(0), 0, game.battleController.getStatValue(game.battlePopup.getUnit(0), 0) + game.battleController.getMaxStat(game.battlePopup.getUnit(0), 0) * game.battleController.getStatValue(game.battlePopup.getUnit(0), 5) / 100);
                        game.battleController.setStat(game.battlePopup.getUnit(0), 1, game.battleController.getStatValue(game.battlePopup.getUnit(0), 1) + game.battleController.getMaxStat(game.battlePopup.getUnit(0), 1) * game.battleController.getStatValue(game.battlePopup.getUnit(0), 5) / 100);
                    }
                    // The map tile gets its own kind back before the slot is emptied.
                    game.stageMap.setTileClass(units[i].cell, game.stageMap.getTileKind(units[i].cell));
                    units[i].type = -1;
                    activeCount--;
                    // Outside state 6, and outside state 10 entered from 6, selection moves on to
                    // the next unit and the view recentres on it. Otherwise the next player unit
                    // that can still act is selected.
                    if (game.getState() != 6 && (game.getPrevState() != 6 || game.getState() != 10)) {
                        selectedIndex++;
                        // The map offset is set so the new cursor cell sits at the view centre:
                        // cell x 5 in a 240-wide view gives -100 + 120 = 20.
                        game.stageMap.setCursor(units[selectedIndex].cell);
                        game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                    } else {
                        game.battleController.selectNextUnit(0);
                    }
                    game.boardView.setDirty(1);
                    // Defeat has priority over victory. A finished state 6 only returns to state
                    // 10 when no player unit is left to act.
                    if (game.gameStateView.isStageLost()) {
                        game.changeState(13);
                    } else if (game.gameStateView.isStageCleared()) {
                        game.changeState(5);
                    } else if (game.getState() == 6 && game.battleController.countAvailable() == 0) {
                        game.battlePopup.setMode(15);
                        game.changeState(10);
                    }
                }

            }
            i++;
        }
    }

    // RC4 key schedule
    private void initCipher(byte[] _buffer) {
        // The state starts as the identity permutation 0 to 255, then each position is swapped
        // with one picked by the running sum of state and key bytes; the key repeats through i %
        // length, so a 20-byte digest key is cycled about 13 times.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The mask applies to the whole sum, because & binds looser than +, so signed bytes
            // still give an index from 0 to 255.
            j = j + rc4State[i] + _buffer[i % _buffer.length] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }
        // Both stream indexes restart at 0, so cipherBytes begins a fresh keystream.
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Folds the string's bytes from last to first, starting from 147 and taking key * 147 XOR byte
     * at each step in 32-bit int arithmetic. For the one-byte string "A" (65): 147 * 147 = 21609,
     * and 21609 XOR 65 = 21544. Bytes come from the platform's default encoding and are signed, so
     * values above 127 enter as negatives.
     */
    private static final int hashString(String str) {
        int key = 147;
        byte[] buffer = str.getBytes();
        try {
            for (int i = buffer.length; i > 0;) {
                i--;
                int j = buffer[i];
                key = key * 147 ^ j;
            }
        } catch (Exception e) {
        }
        return key;
    }

    /**
     * Gives the system clock only after the splash has raised readyFlag, and 0 before.
     */
    public static long currentTime() {
        if (readyFlag >= 1) {
            return System.currentTimeMillis();
        } else {
            return 0L;
        }
    }

    /**
     * Returns null before readyFlag is raised. With no class given, a leading slash is added,
     * because String's class would otherwise resolve a relative name inside its own package;
     * "a.png" becomes "/a.png".
     */
    public static InputStream openResource(Class resType, String name) {
        if (readyFlag >= 1) {
            if (resType != null) {
                return resType.getResourceAsStream(name);
            } else {
                if (!name.startsWith("/")) {
                    name = new StringBuffer().append("/").append(name).toString();
                }
                return "".getClass().getResourceAsStream(name);

            }
        } else {
            return null;
        }
    }

    /**
     * Maps each char c at position j to (c - 1) XOR j, the subtraction first because ^ binds
     * looser than -. For example 'b' (98) at position 2 becomes 97 XOR 2 = 99, which is 'c'.
     */
    private String decodeString(String source) {
        char[] arrayOfChars = new char[source.length()];
        source.getChars(0, source.length(), arrayOfChars, 0);
        int i = 0;
        for (int j = 0; j < arrayOfChars.length; j++) {
            arrayOfChars[j] = (char) (arrayOfChars[j] - 1 ^ i++);
        }
        return new String(arrayOfChars);
    }

    /**
     * Produces RC4 keystream from the state left by initCipher or by the previous call and XORs it
     * over _size bytes from _buffer1 into _buffer2. Because the indexes and the permutation carry
     * over, two calls of 10 bytes give the same output as one call of 20. Input and output may be
     * the same array at the same offset, since each byte is read before it is written.
     */
    private void cipherBytes(byte[] _buffer1, int _offset1, byte[] _buffer2, int _offset2, int _size) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < _size; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            int n = rc4State[(rc4State[i] + rc4State[j] & 0xff)];
            _buffer2[(_offset2 + k)] = (byte) (_buffer1[(_offset1 + k)] ^ n);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the standard SHA-1 starting values and fresh buffers; it must run before each new
     * digest, because finishDigest drops the buffers.
     */
    private final void resetDigest() {
        digestH0 = 1732584193;
        digestH1 = -271733879;
        digestH2 = -1732584194;
        digestH3 = 271733878;
        digestH4 = 0;
        digestLength = 0;
        digestOffset = 0;
        digestH4 = -1009589776;
        digestBuffer = new byte[64];
        digestWords = new int[80];
    }

    /**
     * Stores value big-endian, so 0x01020304 becomes bytes 1, 2, 3, 4; readInt reverses it.
     */
    private static void writeInt(byte[] _buffer, int _offset, int value) {
        _buffer[_offset] = (byte) (value >>> 24);
        _buffer[(_offset + 1)] = (byte) (value >>> 16);
        _buffer[(_offset + 2)] = (byte) (value >>> 8);
        _buffer[(_offset + 3)] = (byte) value;
    }

    /**
     * Compresses one 64-byte block at _offset into H0 to H4 with the SHA-1 round function. The 16
     * big-endian input words are expanded to 80, each new word being words i-3, i-8, i-14 and i-16
     * XORed and rotated left by one. The 80 rounds then run in four groups of 20, each with its
     * own mixing function and constant, and the working values are added back into the chaining
     * values.
     */
    private void processDigestBlock(byte[] _buffer, int _offset) {
        int[] arrayOfInt = digestWords;
        for (int i = 0; i < 16; i++) {
            // The first byte is not masked, but << 24 shifts its sign bits out, so the word is
            // still exact.
            arrayOfInt[i] = (_buffer[_offset] << 24 | (_buffer[(_offset + 1)] & 0xFF) << 16 | (_buffer[(_offset + 2)] & 0xFF) << 8 | _buffer[(_offset + 3)] & 0xFF);

            _offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int q = arrayOfInt[(i - 3)] ^ arrayOfInt[(i - 8)] ^ arrayOfInt[(i - 14)] ^ arrayOfInt[(i - 16)];

            arrayOfInt[i] = (q << 1 | q >>> 31);
        }
        int i = digestH0;
        int j = digestH1;
        int k = digestH2;
        int m = digestH3;
        int n = digestH4;

        int i1 = 0;
        for (i1 = 0; i1 < 20; i1++) {
            int i2 = (i << 5 | i >>> 27) + (j & k | (j ^ 0xFFFFFFFF) & m) + n + arrayOfInt[i1] + 1518500249;

            n = m;
            m = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }
        for (i1 = 20; i1 < 40; i1++) {
            int i2 = (i << 5 | i >>> 27) + (j ^ k ^ m) + n + arrayOfInt[i1] + 1859775393;

            n = m;
            m = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }
        for (i1 = 40; i1 < 60; i1++) {
            int i2 = (i << 5 | i >>> 27) + (j & k | j & m | k & m) + n + arrayOfInt[i1] - 1894007588;


            n = m;
            m = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }
        for (i1 = 60; i1 < 80; i1++) {
            int i2 = (i << 5 | i >>> 27) + (j ^ k ^ m) + n + arrayOfInt[i1] - 899497514;


            n = m;
            m = k;
            k = j << 30 | j >>> 2;
            j = i;
            i = i2;
        }
        digestH0 += i;
        digestH1 += j;
        digestH2 += k;
        digestH3 += m;
        digestH4 += n;

        // Each block adds 512 bits, so the length counts bits, as the padding in finishDigest
        // needs.
        digestLength += 512L;
    }

    /**
     * Pads the buffered bytes the SHA-1 way and writes the 20-byte result big-endian at _offset.
     * The padding is a 0x80 byte, zeros up to byte 56 and the bit length in bytes 56 to 63.
     * Example: 23 buffered bytes put the marker at 23, zeros through 55 and a length of 184. The
     * buffers are then set to null, so a second call only writes the same result again.
     */
    private final void finishDigest(byte[] _buffer, int _offset) {
        byte[] arrayOfByte = digestBuffer;
        if (arrayOfByte != null) {
            int i = digestOffset;
            // Bits already counted plus 8 per buffered byte.
            long l1 = digestLength + (i << 3);
            arrayOfByte[(i++)] = Byte.MIN_VALUE;
            // With 56 bytes buffered the marker makes 57, so the rest of that block is zeroed and
            // processed, and the length goes into a further block.
            if (i > 56) {
                while (i < 64) {
                    arrayOfByte[(i++)] = 0;
                }
                processDigestBlock(arrayOfByte, 0);
                i = 0;
            }
            while (i < 56) {
                arrayOfByte[(i++)] = 0;
            }
            writeInt(arrayOfByte, 56, (int) (l1 >> 32));
            writeInt(arrayOfByte, 60, (int) l1);
            processDigestBlock(arrayOfByte, 0);

            digestBuffer = null;
            digestWords = null;
        }
        writeInt(_buffer, _offset, digestH0);
        writeInt(_buffer, _offset + 4, digestH1);
        writeInt(_buffer, _offset + 8, digestH2);
        writeInt(_buffer, _offset + 12, digestH3);
        writeInt(_buffer, _offset + 16, digestH4);
    }

    /**
     * Returns the finished digest as a new 20-byte array.
     */
    private final byte[] digest() {
        byte[] digestBuffer = new byte[20];
        finishDigest(digestBuffer, 0);
        return digestBuffer;
    }

    /**
     * Feeds _size bytes: it first tops up a partly filled block, then compresses whole 64-byte
     * blocks straight from _buffer, then keeps the rest. Example from decryptPayload: 7 bytes are
     * buffered, then 16 more do not complete the block, which needs 57, so they are appended and
     * 23 bytes wait for finishDigest.
     */
    private final void updateDigest(byte[] _buffer, int _offset, int _size) {
        if (digestOffset > 0) {
            int i = 64 - digestOffset;
            // If the new bytes don't complete the block, the copy below appends them after the
            // bytes already buffered.
            if (_size >= i) {
                System.arraycopy(_buffer, _offset, digestBuffer, digestOffset, i);
                processDigestBlock(digestBuffer, 0);
                digestOffset = 0;
                _offset += i;
                _size -= i;
            }
        }
        while (_size >= 64) {
            processDigestBlock(_buffer, _offset);
            _offset += 64;
            _size -= 64;
        }
        System.arraycopy(_buffer, _offset, digestBuffer, digestOffset, _size);
        digestOffset += _size;
    }

    /**
     * Null when the display shows nothing or the splash has not finished; otherwise the current
     * displayable.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : readyFlag < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Called once by run after the splash loop; raising readyFlag turns on the gated static
     * helpers and stops paint from drawing.
     */
    private void markStarted() {
        readyFlag++;
    }

    /**
     * Big-endian read matching writeInt; every byte is masked so a signed byte does not spread its
     * sign.
     */
    private static int readInt(byte[] _buffer, int _offset) {
        return (_buffer[_offset] & 0xFF) << 24 | (_buffer[(_offset + 1)] & 0xFF) << 16 | (_buffer[(_offset + 2)] & 0xFF) << 8 | _buffer[(_offset + 3)] & 0xFF;
    }

    /**
     * Layout of _buffer2: byte 0 must equal xorKey, bytes 1 to 7 are mixed into the key, and bytes
     * 8 onward are RC4 cipher text. The key is the SHA-1 of bytes 1 to 7 followed by the 16-byte
     * _buffer1. The plain text holds a 4-byte size, a 4-byte field that must be -1, the content,
     * and a 20-byte SHA-1 of bytes 0 to 7 plus all plain text before it; the 36-byte minimum is
     * those 8 + 8 + 20 bytes. Any failed check throws IllegalArgumentException.
     */
    private byte[] decryptPayload(byte[] _buffer1, byte[] _buffer2) {
        int i = _buffer2.length;
        if ((i < 36) || (_buffer2[0] != xorKey)) {
            throw new IllegalArgumentException();
        }
        resetDigest();
        updateDigest(_buffer2, 1, 7);
        updateDigest(_buffer1, 0, _buffer1.length);

        initCipher(digest());
        // For the 1682-byte resource this is 1674 bytes, of which 1646 after the two size fields
        // are content.
        byte[] arrayOfByte = new byte[i - 8];
        cipherBytes(_buffer2, 8, arrayOfByte, 0, i - 8);

        // trailing 20 bytes hold the digest of the header and plain text
        resetDigest();
        updateDigest(_buffer2, 0, 8);
        updateDigest(arrayOfByte, 0, i - 28);
        byte[] arrayOfByte2 = digest();
        // Compares all 20 bytes; a single mismatch rejects the whole payload.
        for (int j = 0; j < 20; j++) {
            if (arrayOfByte2[j] != arrayOfByte[(i - 28 + j)]) {
                throw new IllegalArgumentException();
            }
        }
        // Both fields are big-endian, and only a second field of -1 is accepted.
        int size = readInt(arrayOfByte, 0);
        int k = readInt(arrayOfByte, 4);
        // The returned array has the stated size: content longer than it makes arraycopy throw,
        // and a larger size leaves zeros at the end.
        byte[] arrayOfByte1 = new byte[size];
        if (k == -1) {
            System.arraycopy(arrayOfByte, 8, arrayOfByte1, 0, i - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return arrayOfByte1;
    }

    /**
     * Builds the 16-byte key from two 8-character strings run through decodeString, each taken as
     * bytes in the default encoding, and decrypts the resource read by the static block. Any
     * failure, such as a payload under 36 bytes or a digest mismatch, gives null.
     */
    private byte[] loadPayload() {
        try {
            byte[] arrayOfByte = new byte[16];

            System.arraycopy(decodeString("4:;bfdfg").getBytes(), 0, arrayOfByte, 0, 8);

            System.arraycopy(decodeString("6e627a5e").getBytes(), 0, arrayOfByte, 8, 8);

            return decryptPayload(arrayOfByte, data);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Decrypts the payload, turns its first 80 bytes into 20 decimal labels and the rest into the
     * splash image, then drops data. A null payload throws on the first read and lands in the
     * catch, which destroys the MIDlet, as does an image that fails to decode.
     */
    private void loadResources() {
        try {
            data = loadPayload();
            int i = 0;
            for (int k = 0; k < labels.length; k++) {
                // Label k is the big-endian int at byte 4k, stored as its decimal text, so bytes
                // 0, 0, 1, 0 give "256".
                int m = (data[i] & 0xFF) << 24 | (data[(i + 1)] & 0xFF) << 16 | (data[(i + 2)] & 0xFF) << 8 | data[(i + 3)] & 0xFF;

                labels[k] = (new StringBuffer().append("").append(m).toString());
                i += 4;
            }
            // Image data starts right after the 20 labels, at byte 80.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception ex2) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws outlined text: four black copies shifted one pixel up, left, right and down, then the
     * text in white (0xFFFFFF) on top. Anchor 20 is TOP | LEFT, so (x, y) is the top-left corner
     * of the text.
     */
    private static final void DrawEffect(Graphics gc, String text, int x, int y) {
        gc.setColor(0);
        gc.drawString(text, x, y - 1, 20);
        gc.drawString(text, x - 1, y, 20);
        gc.drawString(text, x + 1, y, 20);
        gc.drawString(text, x, y + 1, 20);
        gc.setColor(16777215);
        gc.drawString(text, x, y, 20);
    }

    /**
     * Hands control to the MIDlet by calling its initApp and then resumeApp; the MIDlet given to
     * the constructor must be a KNightServer2, or the cast throws.
     */
    public void finishGame() throws Exception {
        ((KNightServer2) midlet).initApp();
        ((KNightServer2) midlet).resumeApp();
    }

    /**
     * Per-frame hook run before each repaint in the splash loop.
     */
    private void tick() {
    }

    /**
     * Prepares the splash: 64 ms frames over 2048 ms give 32 counted frames. Resources are
     * decrypted before the canvas is shown, so a failed load destroys the MIDlet before anything
     * is drawn; start2 must be called to run the timer.
     */
    public GameCanvas2(MIDlet param1MIDlet, int param1Int) {
        frameRate = 64;
        durationMs = 2048L;
        elapsedMs = 0L;
        midlet = param1MIDlet;
        loadResources();

        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Counts splash time only while the canvas is shown, adding one frame length per frame however
     * long the frame took and sleeping off any time left. While the canvas is hidden the loop
     * spins without counting. Afterwards readyFlag is raised and the MIDlet is resumed, and
     * exceptions from that are ignored.
     */
    public void run() {
        while (elapsedMs < durationMs) {
            if (isShown()) {
                long l = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                // A frame that took 20 ms sleeps 44 more and one that took 70 ms sleeps none, yet
                // both add 64.
                int i = (int) (System.currentTimeMillis() - l);
                if (i < frameRate) {
                    try {
                        Thread.sleep(frameRate - i);
                    } catch (Exception localException) {
                    }
                    elapsedMs += frameRate;
                } else {
                    elapsedMs += frameRate;
                }
            }
        }
        markStarted();
        try {
            finishGame();
        } catch (Exception localException3) {
        }
    }

    /**
     * Runs the splash loop on its own thread, so run's sleeps don't block the caller.
     */
    public void start2() {
        (new Thread(this)).start();
    }

    /**
     * Draws only until readyFlag is raised. Each call decodes one more label, so the verifyKey
     * methods see decoded text only after at least 4, 11 and 13 paints; the 32 splash frames cover
     * all 20 labels when every frame paints. The splash image is centred with anchor 3, HCENTER |
     * VCENTER.
     */
    public void paint(Graphics param1Graphics) {
        if (readyFlag < 1) {
            if (pageIndex < 20) {
                labels[pageIndex] = decodeString(labels[pageIndex]);
                pageIndex++;
            }
            param1Graphics.setColor(0);
            param1Graphics.fillRect(0, 0, getWidth(), getHeight());
            param1Graphics.setColor(16777215);
            if (splashImage != null) {
                param1Graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * Returns true when checkValue3 differs from the hash of label 3 less elapsedMs. The int hash
     * is widened to long before the subtraction, so it can't wrap, and after a full splash
     * elapsedMs is 2048.
     */
    public static boolean verifyKey3() {
        return checkValue3 != hashString(labels[3]) - elapsedMs;
    }

    /**
     * Same test for label 10 against checkValue10; the int constant is widened to long for the
     * comparison.
     */
    public static boolean verifyKey10() {
        return checkValue10 != hashString(labels[10]) - elapsedMs;
    }

    /**
     * Same test for label 12 against checkValue12.
     */
    public static boolean verifyKey12() {
        return checkValue12 != hashString(labels[12]) - elapsedMs;
    }
    private static int checkValue0 = -116529636;
    private static long checkValue1 = 19526L;
    private static int checkValue2 = 1127767726;
    private static long checkValue3 = 3172254L;
    private static int checkValue4 = 19526;
    private static long checkValue5 = -89834606L;
    private static int checkValue6 = -71604671;
    private static long checkValue7 = -1893690357L;
    private static int checkValue8 = 456141970;
    private static long checkValue9 = -1316725357L;
    private static int checkValue10 = 35252570;
    private static long checkValue11 = -1431317503L;
    private static int checkValue12 = -71604671;
    private static long checkValue13 = -2028695092L;
    private static int checkValue14 = 1284855725;
    private static long checkValue15 = -70991323L;
    private static int checkValue16 = -618355317;
    private static long checkValue17 = -270746416L;
    private static int checkValue18 = 19526;
    private static long checkValue19 = 1216464907L;
}
