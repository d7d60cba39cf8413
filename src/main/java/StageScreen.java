/*
 * Runs the pre-battle deployment sequence for one stage map: it walks the map cursor over each
 * enemy in turn with a short arrival effect, moves it to the stage's first deployment cell, and
 * then lets the player pick units from a popup strip and place them on fixed cells. Two tables
 * drive it: stageTable gives each stage's unit types (forced ones in row 0, a quota and optional
 * ones in row 1), and layout gives the deployment cells, which the constructor turns into Point
 * arrays. The phase field moves from 0 (enemy reveal, moveCursor and drawCursor) to 1 (popup
 * choice, drawPopup), and onKey switches between 1 and 2 (placing a unit on the map). loadStage
 * and countUnits fill slots, requiredCount and unitCount for the current stage, so drawPopup,
 * placeUnits and onKey depend on them having run. Taken cells carry a stageMap tile class of 50
 * plus the unit type, and once the deployed count equals requiredCount the game is switched to
 * state 10.
 */
import javax.microedition.lcdui.Image;

public class StageScreen
{

    /**
     * Every map, unit list, controller and drawing helper this screen reads or changes is reached
     * through this canvas.
     */
    GameCanvas game;
    /**
     * Popup parts loaded by loadPopupImages: frame top, middle and bottom, title, slot box,
     * highlight and side arrow, in that order.
     */
    Image popupImages[];
    /**
     * Indexed by stage id minus one, 53 entries. Row 0 lists forced unit types, each counted once
     * in requiredCount. Row 1 starts with a quota of optional picks, followed by the optional
     * types. Both rows end with -1. For entry 7, {3} and {2, 4, 9, 0}: slots become 3, 4, 9, 0 and
     * requiredCount is 1 + 2 = 3. loadStage reads it by stage id, getStageRow by
     * mechMapScreen.currentNode.
     */
    int stageTable[][][] = {
        {
            {
                3, 4, 9, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, 0, -1
            }, {
                0, -1
            }
        }, {
            {
                3, 4, 9, 0, -1
            }, {
                0, -1
            }
        }, {
            {
                3, -1
            }, {
                2, 4, 9, 0, -1
            }
        }, {
            {
                3, -1
            }, {
                4, 4, 9, 0, 1, 2, -1
            }
        }, {
            {
                3, -1
            }, {
                5, 4, 9, 0, 1, 2, -1
            }
        }, {
            {
                3, -1
            }, {
                4, 4, 9, 0, 11, 1, 2, 
                -1
            }
        }, {
            {
                3, -1
            }, {
                4, 9, 4, 0, 11, 1, 2, 
                -1
            }
        }, {
            {
                9, -1
            }, {
                4, 3, 4, 0, 11, 1, 2, 
                -1
            }
        }, {
            {
                9, -1
            }, {
                5, 3, 4, 0, 11, 1, 2, 
                6, -1
            }
        }, {
            {
                3, -1
            }, {
                5, 4, 9, 0, 11, 1, 2, 
                6, -1
            }
        }, {
            {
                9, -1
            }, {
                3, 3, 4, 0, 11, 1, 2, 
                6, -1
            }
        }, {
            {
                3, 4, 9, -1
            }, {
                3, 0, 11, 1, 2, 6, -1
            }
        }, {
            {
                3, -1
            }, {
                6, 4, 9, 0, 11, 1, 2, 
                6, 5, 8, -1
            }
        }, {
            {
                0, 1, 2, -1
            }, {
                4, 3, 9, 4, 11, 6, 5, 
                8, -1
            }
        }, {
            {
                -1
            }, {
                8, 3, 9, 4, 0, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                7, -1
            }, {
                7, 3, 9, 4, 0, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                7, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                3, 9, -1
            }, {
                6, 4, 0, 7, 1, 2, 11, 
                6, 5, 8, -1
            }
        }, {
            {
                9, -1
            }, {
                7, 3, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                0, 1, 2, -1
            }, {
                5, 3, 9, 4, 7, 11, 6, 
                5, 8, -1
            }
        }, {
            {
                7, -1
            }, {
                7, 0, 1, 2, 3, 9, 4, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }, {
            {
                3, -1
            }, {
                7, 9, 4, 0, 7, 1, 2, 
                11, 6, 5, 8, -1
            }
        }
    };
    /**
     * 0 while enemies are revealed, 1 while a unit is chosen in the popup, 2 while the chosen unit
     * is moved on the map.
     */
    int phase;
    /**
     * Only indices 0, 1, 3 and 5 are loaded, and drawEffect uses only those.
     */
    Image effectImages[];
    /**
     * Index of the enemy unit moveCursor is heading for; once it equals the enemy count the cursor
     * heads for the first deployment cell instead.
     */
    int stage;
    /**
     * Counts moveCursor calls made while the cursor rests on the current enemy, 0 to 7; drawCursor
     * turns it into an effect frame.
     */
    int frame;
    /**
     * Unit types offered in the popup, forced types first; entries from slotCount onward hold -1
     * after reset().
     */
    int slots[];
    int slotCount;
    /**
     * Forced count plus the row-1 quota; deployment ends when battleController holds this many
     * units.
     */
    int requiredCount;
    /**
     * Slot position under the popup highlight; drawPopup shows it in the middle box.
     */
    int selection;
    /**
     * Cycles 0 to 3 on each drawPopup call and picks the highlight's value from drawPopup's local
     * table.
     */
    int arrowIndex;
    /**
     * Per slot, whether that unit is already deployed or blocked because the optional quota is
     * used up.
     */
    boolean filled[];
    /**
     * Deployment cells per stage, as flat x, y cell pairs ending in -1; entry 0 gives 13 cells
     * starting at (8, 27).
     */
    int layout[][] = {
        {
            8, 27, 9, 27, 10, 27, 8, 28, 9, 28, 
            10, 28, 11, 28, 12, 28, 8, 29, 9, 29, 
            10, 29, 11, 29, 12, 29, -1
        }, {
            15, 4, 16, 4, 17, 4, 18, 4, 15, 5, 
            16, 5, 17, 5, 18, 5, 16, 6, 17, 6, 
            -1
        }, {
            12, 30, 13, 30, 14, 30, 15, 30, 16, 30, 
            17, 30, 18, 30, 12, 31, 13, 31, 14, 31, 
            15, 31, 16, 31, 17, 31, 18, 31, -1
        }, {
            12, 30, 13, 30, 14, 30, 15, 30, 16, 30, 
            17, 30, 18, 30, 19, 30, 12, 31, 13, 31, 
            14, 31, 15, 31, 16, 31, 17, 31, 18, 31, 
            19, 31, -1
        }, {
            17, 29, 18, 29, 19, 29, 20, 29, 21, 29, 
            17, 30, 18, 30, 19, 30, 20, 30, 21, 30, 
            -1
        }, {
            2, 23, 3, 23, 4, 23, 2, 24, 3, 24, 
            4, 24, 2, 25, 3, 25, 4, 25, 2, 26, 
            3, 26, 4, 26, 2, 27, 3, 27, 4, 27, 
            2, 28, 3, 28, 4, 28, -1
        }, {
            19, 16, 20, 16, 21, 16, 22, 16, 23, 16, 
            19, 17, 20, 17, 21, 17, 22, 17, 23, 17, 
            -1
        }, {
            4, 27, 5, 27, 4, 28, 5, 28, 4, 29, 
            5, 29, 4, 30, 5, 30, 6, 30, 7, 30, 
            8, 30, 4, 31, 5, 31, 6, 31, 7, 31, 
            8, 31, -1
        }, {
            13, 18, 14, 18, 15, 18, 16, 18, 17, 18, 
            13, 19, 14, 19, 15, 19, 16, 19, 17, 19, 
            13, 20, 14, 20, 15, 20, 16, 20, 17, 20, 
            -1
        }, {
            7, 15, 8, 15, 7, 16, 8, 16, 7, 17, 
            8, 17, 7, 18, 8, 18, 7, 19, 8, 19, 
            7, 20, 8, 20, 7, 21, 8, 21, -1
        }, {
            11, 30, 12, 30, 13, 30, 14, 30, 15, 30, 
            16, 30, 17, 30, 11, 31, 12, 31, 13, 31, 
            14, 31, 15, 31, 16, 31, 17, 31, -1
        }, {
            12, 2, 13, 2, 14, 2, 15, 2, 16, 2, 
            17, 2, 18, 2, 19, 2, 12, 3, 13, 3, 
            14, 3, 15, 3, 16, 3, 17, 3, 18, 3, 
            19, 3, -1
        }, {
            2, 25, 2, 26, 2, 27, 2, 28, 3, 25, 
            3, 26, 3, 27, 3, 28, 4, 25, 4, 26, 
            4, 27, 4, 28, -1
        }, {
            14, 30, 15, 30, 16, 30, 17, 30, 18, 30, 
            19, 30, 20, 30, 14, 31, 15, 31, 16, 31, 
            17, 31, 18, 31, 19, 31, 20, 31, -1
        }, {
            9, 21, 10, 21, 9, 22, 10, 22, 9, 23, 
            10, 23, 11, 23, 12, 23, 9, 24, 10, 24, 
            11, 24, 12, 24, -1
        }, {
            17, 28, 18, 28, 19, 28, 17, 29, 18, 29, 
            19, 29, 17, 30, 18, 30, 19, 30, 17, 31, 
            18, 31, 19, 31, -1
        }, {
            5, 25, 6, 25, 5, 26, 6, 26, 5, 27, 
            6, 27, 5, 28, 6, 28, 7, 28, 8, 28, 
            9, 28, 5, 29, 6, 29, 7, 29, 8, 29, 
            9, 29, -1
        }, {
            4, 27, 5, 27, 4, 28, 5, 28, 4, 29, 
            5, 29, 6, 29, 7, 29, 8, 29, 4, 30, 
            5, 30, 6, 30, 7, 30, 8, 30, -1
        }, {
            14, 30, 15, 30, 16, 30, 17, 30, 18, 30, 
            19, 30, 14, 31, 15, 31, 16, 31, 17, 31, 
            18, 31, 19, 31, -1
        }, {
            16, 11, 17, 11, 15, 12, 16, 12, 17, 12, 
            18, 12, 16, 21, 17, 21, 15, 22, 16, 22, 
            17, 22, 18, 22, -1
        }, {
            15, 2, 16, 2, 17, 2, 18, 2, 15, 3, 
            16, 3, 17, 3, 18, 3, 16, 4, 17, 4, 
            -1
        }, {
            17, 28, 18, 28, 19, 28, 17, 29, 18, 29, 
            19, 29, 17, 30, 18, 30, 19, 30, 17, 31, 
            18, 31, 19, 31, -1
        }, {
            9, 16, 10, 16, 11, 16, 12, 16, 13, 16, 
            9, 17, 10, 17, 11, 17, 12, 17, 13, 17, 
            9, 18, 10, 18, 11, 18, 12, 18, 13, 18, 
            -1
        }, {
            17, 13, 17, 14, 17, 15, 14, 16, 15, 16, 
            16, 16, 17, 16, 18, 16, 19, 16, 20, 16, 
            17, 17, 17, 18, 17, 19, -1
        }, {
            15, 15, 16, 15, 17, 15, 18, 15, 15, 16, 
            16, 16, 17, 16, 18, 16, 15, 17, 16, 17, 
            17, 17, 18, 17, 15, 18, 16, 18, 17, 18, 
            18, 18, -1
        }, {
            10, 29, 11, 29, 12, 29, 13, 29, 14, 29, 
            10, 30, 11, 30, 12, 30, 13, 30, 14, 30, 
            10, 31, 11, 31, 12, 31, 13, 31, 14, 31, 
            -1
        }, {
            15, 25, 16, 25, 17, 25, 18, 25, 15, 26, 
            16, 26, 17, 26, 18, 26, 15, 27, 16, 27, 
            17, 27, 18, 27, -1
        }, {
            20, 17, 21, 17, 22, 17, 23, 17, 24, 17, 
            20, 18, 21, 18, 22, 18, 23, 18, 24, 18, 
            20, 19, 21, 19, 22, 19, 23, 19, 24, 19, 
            -1
        }, {
            17, 28, 18, 28, 19, 28, 17, 29, 18, 29, 
            19, 29, 17, 30, 18, 30, 19, 30, 17, 31, 
            18, 31, 19, 31, -1
        }, {
            16, 25, 17, 25, 16, 26, 17, 26, 16, 27, 
            17, 27, 16, 28, 17, 28, 16, 29, 17, 29, 
            16, 30, 17, 30, -1
        }, {
            2, 2, 3, 2, 4, 2, 2, 3, 3, 3, 
            4, 3, 2, 4, 3, 4, 4, 4, 2, 5, 
            3, 5, 4, 5, -1
        }, {
            15, 15, 16, 15, 17, 15, 18, 15, 19, 15, 
            15, 16, 16, 16, 17, 16, 18, 16, 19, 16, 
            15, 17, 16, 17, 17, 17, 18, 17, 19, 17, 
            -1
        }, {
            15, 28, 16, 28, 17, 28, 18, 28, 15, 29, 
            16, 29, 17, 29, 18, 29, 15, 30, 16, 30, 
            17, 30, 18, 30, -1
        }, {
            14, 22, 15, 22, 16, 22, 17, 22, 18, 22, 
            19, 22, 14, 23, 15, 23, 16, 23, 17, 23, 
            18, 23, 19, 23, -1
        }, {
            2, 3, 3, 3, 4, 3, 5, 3, 2, 4, 
            3, 4, 4, 4, 5, 4, 2, 5, 3, 5, 
            4, 5, 5, 5, -1
        }, {
            4, 14, 5, 14, 4, 15, 5, 15, 4, 16, 
            5, 16, 4, 17, 5, 17, 4, 18, 5, 18, 
            4, 19, 5, 19, 4, 20, 5, 20, -1
        }, {
            15, 30, 16, 30, 17, 30, 18, 30, 19, 30, 
            20, 30, 21, 30, 22, 30, 15, 31, 16, 31, 
            17, 31, 18, 31, 19, 31, 20, 31, 21, 31, 
            22, 31, -1
        }, {
            15, 14, 16, 14, 17, 14, 18, 14, 19, 14, 
            15, 15, 16, 15, 17, 15, 18, 15, 19, 15, 
            15, 16, 16, 16, 17, 16, 18, 16, 19, 16, 
            -1
        }, {
            15, 3, 16, 3, 17, 3, 18, 3, 19, 3, 
            15, 4, 16, 4, 17, 4, 18, 4, 19, 4, 
            15, 5, 16, 5, 17, 5, 18, 5, 19, 5, 
            -1
        }, {
            14, 29, 15, 29, 16, 29, 17, 29, 18, 29, 
            19, 29, 14, 30, 15, 30, 16, 30, 17, 30, 
            18, 30, 19, 30, -1
        }, {
            15, 25, 16, 25, 17, 25, 18, 25, 15, 26, 
            16, 26, 17, 26, 18, 26, 15, 27, 16, 27, 
            17, 27, 18, 27, -1
        }, {
            10, 28, 11, 28, 12, 28, 13, 28, 14, 28, 
            15, 28, 10, 29, 11, 29, 12, 29, 13, 29, 
            14, 29, 15, 29, -1
        }, {
            15, 29, 16, 29, 17, 29, 18, 29, 19, 29, 
            20, 29, 15, 30, 16, 30, 17, 30, 18, 30, 
            19, 30, 20, 30, -1
        }, {
            15, 25, 16, 25, 17, 25, 18, 25, 15, 26, 
            16, 26, 17, 26, 18, 26, 15, 27, 16, 27, 
            17, 27, 18, 27, -1
        }, {
            14, 15, 15, 15, 16, 15, 17, 15, 18, 15, 
            14, 16, 15, 16, 16, 16, 17, 16, 18, 16, 
            14, 17, 15, 17, 16, 17, 17, 17, 18, 17, 
            -1
        }, {
            14, 15, 15, 15, 16, 15, 17, 15, 18, 15, 
            14, 16, 15, 16, 16, 16, 17, 16, 18, 16, 
            14, 17, 15, 17, 16, 17, 17, 17, 18, 17, 
            -1
        }, {
            13, 30, 14, 30, 15, 30, 16, 30, 17, 30, 
            18, 30, 19, 30, 20, 30, 13, 31, 14, 31, 
            15, 31, 16, 31, 17, 31, 18, 31, 19, 31, 
            20, 31, -1
        }, {
            4, 28, 5, 28, 6, 28, 4, 29, 5, 29, 
            6, 29, 4, 30, 5, 30, 6, 30, 4, 31, 
            5, 31, 6, 31, -1
        }, {
            4, 26, 5, 26, 6, 26, 3, 27, 4, 27, 
            5, 27, 6, 27, 7, 27, 3, 28, 4, 28, 
            5, 28, 6, 28, 7, 28, 4, 29, 5, 29, 
            6, 29, -1
        }, {
            16, 26, 17, 26, 16, 27, 17, 27, 16, 28, 
            17, 28, 16, 29, 17, 29, 16, 30, 17, 30, 
            -1
        }, {
            15, 4, 16, 4, 17, 4, 18, 4, 14, 5, 
            15, 5, 16, 5, 17, 5, 18, 5, 19, 5, 
            15, 6, 16, 6, 17, 6, 18, 6, -1
        }, {
            15, 15, 16, 15, 17, 15, 18, 15, 15, 16, 
            16, 16, 17, 16, 18, 16, 15, 17, 16, 17, 
            17, 17, 18, 17, 15, 18, 16, 18, 17, 18, 
            18, 18, -1
        }, {
            14, 29, 15, 29, 16, 29, 17, 29, 18, 29, 
            19, 29, 20, 29, 14, 30, 15, 30, 16, 30, 
            17, 30, 18, 30, 19, 30, 20, 30, -1
        }
    };
    /**
     * Number of deployment cells for the current stage, set by countUnits; placeUnits and onKey
     * loop over this many.
     */
    int unitCount;
    /**
     * Point form of layout; units[s][0] is where moveCursor finally parks the cursor for stage id
     * s + 1.
     */
    Point units[][];

    public StageScreen(GameCanvas gamecanvas)
    {
        popupImages = new Image[7];
        effectImages = new Image[7];
        slots = new int[12];
        filled = new boolean[12];
        // Each inner array of length 100 is replaced in the loop below by one sized to that
        // stage's cell count.
        units = new Point[53][100];
        game = gamecanvas;
        for(int i = 0; i < 53; i++)
        {
            // Layout rows have odd length, the pairs plus the -1, so the shift drops the
            // terminator: 27 entries give 13 points.
            units[i] = new Point[layout[i].length >> 1];
            for(int j = 0; j < layout[i].length >> 1; j++)
                units[i][j] = new Point(layout[i][2 * j], layout[i][2 * j + 1]);

        }

    }

    /**
     * Starts a new deployment: enemy reveal from the first enemy, every slot emptied to -1 and
     * unfilled, phase 0.
     */
    void reset()
    {
        stage = 0;
        frame = 0;
        for(int i = 0; i < 12; i++)
        {
            slots[i] = -1;
            filled[i] = false;
        }

        phase = 0;
    }

    void setPhase(int newPhase)
    {
        phase = newPhase;
    }

    int getPhase()
    {
        return phase;
    }

    int getFrame()
    {
        return frame;
    }

    /**
     * Forced slots plus the row-1 quota, as set by loadStage.
     */
    int getRequiredCount()
    {
        return requiredCount;
    }

    /**
     * Called repeatedly while enemies are revealed; each call moves the cursor at most one cell
     * along each axis, so travel is animated and diagonal moves take one call per step.
     */
    void moveCursor()
    {
        // The cursor point is changed in place and handed back through setCursor after each step.
        Point point = game.stageMap.getCursor();
        // First pass: visit each enemy entry in turn. stage is the index of the entry being
        // visited.
        if(stage < game.enemySide.getUnitCount())
        {
            // Steps one cell toward the enemy's column, then scrolls if the cursor's left edge
            // passed half the view width. With offset 0 and a 240-pixel view, reaching x = 7 gives
            // 140 > 120, so the offset becomes -20.
            if(game.enemySide.getUnit(stage).cell.posX > game.stageMap.getCursor().posX)
            {
                point.posX++;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX > game.getViewSize().posX >> 1)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
            } else
            if(game.enemySide.getUnit(stage).cell.posX < game.stageMap.getCursor().posX)
            {
                point.posX--;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX < game.getViewSize().posX >> 1)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
            }
            // The row is stepped independently of the column, so both can change in the same call.
            if(game.enemySide.getUnit(stage).cell.posY > game.stageMap.getCursor().posY)
            {
                point.posY++;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY > game.getViewSize().posY >> 1)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
            } else
            if(game.enemySide.getUnit(stage).cell.posY < game.stageMap.getCursor().posY)
            {
                point.posY--;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY < game.getViewSize().posY >> 1)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
            }
            // frame only counts while the cursor already sits on the enemy, so the effect starts
            // after travel ends.
            if(game.enemySide.getUnit(stage).cell.posX == game.stageMap.getCursor().posX && game.enemySide.getUnit(stage).cell.posY == game.stageMap.getCursor().posY)
                frame++;
            // After the eighth resting call frame returns to 0 and the next enemy becomes the
            // target.
            if(frame > 7)
            {
                frame = 0;
                stage++;
                // setActiveCount receives the number of enemies visited so far.
                game.enemySide.setActiveCount(stage);
                game.boardView.setDirty(0);
            }
        } else
        if(stage == game.enemySide.getUnitCount())
        {
// The labelled block lets the arrival work below be skipped while the cursor is still travelling.
reachStart:
            {
                // Same stepping and half-view scrolling as above, but toward the stage's first
                // deployment cell.
                if(units[game.stageMap.getStage() - 1][0].posX > game.stageMap.getCursor().posX)
                {
                    point.posX++;
                    game.stageMap.setCursor(point);
                    if(game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX > game.getViewSize().posX >> 1)
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
                } else
                if(units[game.stageMap.getStage() - 1][0].posX < game.stageMap.getCursor().posX)
                {
                    point.posX--;
                    game.stageMap.setCursor(point);
                    if(game.stageMap.getCursor().posX * 20 + game.stageMap.getMapOffset().posX < game.getViewSize().posX >> 1)
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
                }
                if(units[game.stageMap.getStage() - 1][0].posY > game.stageMap.getCursor().posY)
                {
                    point.posY++;
                    game.stageMap.setCursor(point);
                    if(game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY > game.getViewSize().posY >> 1)
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
                } else
                if(units[game.stageMap.getStage() - 1][0].posY < game.stageMap.getCursor().posY)
                {
                    point.posY--;
                    game.stageMap.setCursor(point);
                    if(game.stageMap.getCursor().posY * 20 + game.stageMap.getMapOffset().posY < game.getViewSize().posY >> 1)
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
                }
                if(units[game.stageMap.getStage() - 1][0].posX != game.stageMap.getCursor().posX || units[game.stageMap.getStage() - 1][0].posY != game.stageMap.getCursor().posY)
                    break reachStart;
                // Each enemy cell gets tile class 50 plus its type, the marking placed units
                // receive, so placement treats those cells as taken.
                for(int i = 0; i < stage; i++)
                    game.stageMap.setTileClass(game.enemySide.getUnit(i).cell, game.enemySide.getUnit(i).type + 50);

                game.boardView.setDirty(1);
                // The delay depends on the speed option. Speed 0 gives 90, speed 1 gives 60, and
                // speed 2 gives 30.
                game.setDelay((2 - game.progress.speed) * 30 + 30);
                // Moving to phase 1 hands control to drawPopup and the popup keys in onKey.
                phase = 1;
                // Stage id 1 additionally switches the game to state 16 and sets stepController to
                // step 0.
                if(game.stageMap.getStage() == 1)
                {
                    game.changeState(16);
                    game.stepController.setStep(0);
                }
            }
        }
    }

    /**
     * Draws for the enemy at index stage, the one moveCursor is approaching, at its cell centre
     * (cell times 20 plus 10 plus map offset).
     */
    void drawCursor()
    {
        // frame 0 passes kind -1, which drawEffect ignores; frames 1 to 6 give kinds 0 to 5.
        if(frame < 7)
            drawEffect(game.enemySide.getUnit(stage).cell.posX * 20 + 10 + game.stageMap.getMapOffset().posX, game.enemySide.getUnit(stage).cell.posY * 20 + 10 + game.stageMap.getMapOffset().posY, frame - 1);
        else
        {
            // At frame 7 the unit's own sprite is drawn in place of an effect.
            Point point = new Point();
            point.posX = game.enemySide.getUnit(stage).cell.posX * 20 + 10 + game.stageMap.getMapOffset().posX;
            point.posY = game.enemySide.getUnit(stage).cell.posY * 20 + 10 + game.stageMap.getMapOffset().posY;
            game.boardView.drawUnit(game.enemySide.getUnit(stage).type, point, 1, true, 0, 255, 255, 255);
        }
        // The OK image is drawn below the view centre only while the effect is still running.
        if(frame < 7)
            game.battlePopup.drawOkImage(game.getViewCenter().posX, game.getViewCenter().posY + 20);
    }

    /**
     * Only the four frames drawEffect uses are loaded.
     */
    void loadEffects()
    {
        effectImages[0] = GraphicsUtil.loadImage("effect/coming/00");
        effectImages[1] = GraphicsUtil.loadImage("effect/coming/01");
        effectImages[3] = GraphicsUtil.loadImage("effect/coming/03");
        effectImages[5] = GraphicsUtil.loadImage("effect/coming/05");
    }

    void releaseEffects()
    {
        for(int i = 0; i < 7; i++)
            effectImages[i] = null;

    }

    /**
     * x, y is a cell's screen centre. Kinds 0 to 6 draw, each using one of images 0, 1, 3 and 5;
     * any other kind draws nothing.
     */
    void drawEffect(int x, int y, int kind)
    {
        switch(kind)
        {
        // Image 0 hangs above the cell, its bottom 50 pixels above the centre.
        case 0:
            GraphicsUtil.drawImage(x, y - 50, effectImages[0], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
            break;

        case 1:
        case 2:
            // Bottom edge at y + 10, the lower edge of the 20-pixel cell.
            GraphicsUtil.drawImage(x, y + 10, effectImages[1], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
            break;

        case 3:
        case 4:
            GraphicsUtil.drawImage(x, y + 10, effectImages[3], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
            break;

        case 5:
        case 6:
            // The last frame is centred on the cell.
            GraphicsUtil.drawImage(x, y, effectImages[5], 100, 1, Constants.ANCHOR_CENTER);
            break;
        }
    }

    int getSlotCount()
    {
        return slotCount;
    }

    int getSelection()
    {
        return selection;
    }

    int getSlot(int index)
    {
        // Returns -1 for positions past slotCount after reset().
        return slots[index];
    }

    /**
     * The row comes from the world map's current node, not from the stage map's stage id that
     * loadStage uses.
     */
    int[] getStageRow(int index)
    {
        return stageTable[game.mechMapScreen.currentNode][index];
    }

    /**
     * Fills slots from both stageTable rows and derives requiredCount. For entry 19 row 0 is only
     * -1, so the loop switches rows at once and all ten slots (3, 9, 4, 0, 1, 2, 11, 6, 5, 8) come
     * from row 1; requiredCount is 0 + 8 = 8.
     */
    void loadStage()
    {
        // i is the stageTable row being read and j accumulates requiredCount.
        int i = 0;
        slotCount = 0;
        int j = 0;
        for(int k = 0; k < 12; k++)
        {
            // the first entry of the second row is the required count, so it is skipped
            if(i == 0 && stageTable[game.stageMap.getStage() - 1][i][k] == -1)
            {
                // With k set to 0, the loop increment brings it to 1, which is how the quota entry
                // is passed over.
                k = 0;
                i = 1;
                continue;
            }
            // The -1 in row 1 ends the copy; the k < 12 bound also ends it for each row.
            if(i == 1 && stageTable[game.stageMap.getStage() - 1][i][k] == -1)
                break;
            slots[slotCount] = stageTable[game.stageMap.getStage() - 1][i][k];
            // From stage id 28 on, type 3 is offered as type 10 instead; entry 27's forced {3}
            // becomes slot type 10.
            if(game.stageMap.getStage() > 27 && slots[slotCount] == 3)
                slots[slotCount] = 10;
            slotCount++;
        }

        // Only the forced positions are cleared here, and j counts them; other positions keep what
        // filled held, which reset() clears.
        for(int l = 0; l < 12; l++)
        {
            if(stageTable[game.stageMap.getStage() - 1][0][l] == -1)
                break;
            filled[l] = false;
            j++;
        }

        // For entry 7: one forced type plus quota 2 gives 3.
        j += stageTable[game.stageMap.getStage() - 1][1][0];
        requiredCount = j;
        selection = 0;
        arrowIndex = 0;
    }

    void loadPopupImages()
    {
        // When GameCanvas2.verifyKey3() returns true nothing is loaded.
        if(GameCanvas2.verifyKey3())
            return;
        popupImages[0] = GraphicsUtil.loadImage("InterFace/popup_select_win_00");
        popupImages[1] = GraphicsUtil.loadImage("InterFace/popup_select_win_01");
        popupImages[2] = GraphicsUtil.loadImage("InterFace/popup_select_win_02");
        popupImages[3] = GraphicsUtil.loadImage("InterFace/select0");
        popupImages[4] = GraphicsUtil.loadImage("InterFace/box_00");
        popupImages[5] = GraphicsUtil.loadImage("InterFace/select_curser");
        popupImages[6] = GraphicsUtil.loadImage("InterFace/an-arrow");
    }

    void releasePopupImages()
    {
        for(int i = 0; i < 7; i++)
            popupImages[i] = null;

    }

    /**
     * Draws the selection strip: a framed popup, five boxes showing the slots around selection,
     * side arrows, a deployed/required counter, and a message while the highlight is on a forced
     * slot.
     */
    void drawPopup()
    {
        Point point = new Point();
        // Values cycled by arrowIndex and passed with the highlight image.
        int ai[] = {
            33, 66, 100, 66
        };
        // All popup parts are placed relative to this corner, 88 pixels left of the view centre
        // and 22 down.
        point.posX = game.getViewCenter().posX - 88;
        point.posY = 22;
        GraphicsUtil.drawImage(game.getViewCenter().posX, point.posY, popupImages[0], 50, 1, Constants.ANCHOR_TOP_HCENTER);
        // Fifty copies of the middle piece, one per pixel row from y + 17 to y + 66, stretch the
        // frame between the top and the bottom piece.
        for(int i = 0; i < 50; i++)
            GraphicsUtil.drawImage(game.getViewCenter().posX, point.posY + 17 + i, popupImages[1], 50, 1, Constants.ANCHOR_TOP_HCENTER);

        GraphicsUtil.drawImage(game.getViewCenter().posX, point.posY + 67, popupImages[2], 50, 1, Constants.ANCHOR_TOP_HCENTER);
        GraphicsUtil.drawImage(point.posX + 37, point.posY + 3, popupImages[3], 100, 1, 0);
        // Five boxes 31 pixels apart, starting 10 pixels in.
        for(int j = 0; j < 5; j++)
            GraphicsUtil.drawImage(point.posX + 10 + j * 31, point.posY + 23, popupImages[4], 100, 1, 0);

        // The highlight sits on the third box (x + 10 + 62), so the selected slot is always shown
        // in the middle and the strip scrolls around it.
        GraphicsUtil.drawImage(point.posX + 10 + 62 - 1, (point.posY + 23) - 1, popupImages[5], ai[arrowIndex], 1, 0);
        // Advancing here means the highlight cycles once every four drawPopup calls.
        arrowIndex++;
        if(arrowIndex > 3)
            arrowIndex = 0;
        for(int i = 0; i < 5; i++)
        {
            Point point1 = new Point();
            // Unit sprites are placed at a box's centre area, 16 across and 18 down from its
            // corner.
            point1.posX = point.posX + 10 + i * 31 + 16;
            point1.posY = point.posY + 23 + 18;
            // Boxes show slot positions selection - 2 to selection + 2.
            int j = (selection - 2) + i;
            // Five or fewer slots form a fixed ring of five positions, and positions at or past
            // slotCount are blank. For slotCount 3 and selection 4, j runs 2, 3, 4, 5, 6 and
            // becomes 2, -2, -1, 0, 1: slot 2, blank, blank, slot 0, slot 1.
            if(slotCount <= 5)
            {
                if(j <= slotCount - 6)
                    j += 5;
                else
                if(j >= slotCount)
                    j -= 5;
            } else
            if(j <= -1)
                j += slotCount;
            else
            if(j >= slotCount)
                j -= slotCount;
            // A negative j leaves the box empty; filled is passed so drawUnit can show taken slots
            // differently.
            if(j >= 0)
                game.boardView.drawUnit(slots[j], point1, 1, filled[j], 50, 0, 0, 0);
        }

        // The same arrow image at both ends of the strip, the right one drawn with -1 in place of
        // 1.
        GraphicsUtil.drawImage(point.posX + 4, point.posY + 38, popupImages[6], 50, 1, 0);
        GraphicsUtil.drawImage(point.posX + 167, point.posY + 38, popupImages[6], 50, -1, 0);
        // Shows battleController's unit count and requiredCount with drawFieldMark between them.
        game.panelDrawer.drawNumber(2, point.posX + 122, point.posY + 63, game.battleController.getUnitCount(), false, 2);
        game.panelDrawer.drawFieldMark(3, point.posX + 133, point.posY + 63);
        game.panelDrawer.drawNumber(2, point.posX + 138, point.posY + 63, requiredCount, false, 2);
        // requiredCount minus the row-1 quota is the number of forced slots, so the message shows
        // while the highlight is on a forced slot.
        if(selection < requiredCount - stageTable[game.stageMap.getStage() - 1][1][0])
        {
            game.drawHud(game.getViewCenter().posX - 80, point.posY + 90, 160, 16);
            game.textRenderer.drawText(game.getViewCenter().posX - 5, point.posY + 103, "\u5FC5\u987B\u6D3E\u51FA\u7684\u4EBA\u7269", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
        }
    }

    /**
     * Must run before placeUnits and onKey, which loop up to unitCount.
     */
    void countUnits()
    {
        unitCount = units[game.stageMap.getStage() - 1].length;
    }

    /**
     * Marks each deployment cell of the current stage on the map through drawBox.
     */
    void placeUnits()
    {
        for(int i = 0; i < unitCount; i++)
            game.stageMap.drawBox(units[game.stageMap.getStage() - 1][i].posX, units[game.stageMap.getStage() - 1][i].posY, 0);

    }

    /**
     * Key handling by phase: fire skips the reveal in phase 0, picks a unit in phase 1 and
     * confirms its cell in phase 2; soft right cancels a pick; arrows move the popup highlight in
     * phase 1 or the cursor and pending unit in phase 2.
     */
    void onKey(int keyCode)
    {
        // When GameCanvas2.verifyKey3() returns true every key is ignored.
        if(GameCanvas2.verifyKey3())
            return;
        Point point = game.stageMap.getCursor();
keys:
        switch(keyCode)
        {
        // Undoes an unconfirmed pick: lowering battleController's count drops the unit addUnit
        // appended, and no tile class was written for it yet, so the map needs no change.
        case Constants.KEY_SOFT_RIGHT: 
            switch(phase)
            {
            case 2:
                game.battleController.setUnitCount(game.battleController.getUnitCount() - 1);
                filled[selection] = false;
                game.stageMap.setActive(false);
                phase = 1;
                game.boardView.setDirty(1);
                break;
            }
            break;

        case Constants.KEY_FIRE: 
        case Constants.KEY_NUM5:
            switch(phase)
            {
            default:
                break;

            case 0:
                // Skips the remaining enemies: all are passed to setActiveCount and the next
                // moveCursor call goes straight to the start-cell pass.
                stage = game.enemySide.getUnitCount();
                game.enemySide.setActiveCount(stage);
                break;

            case 1:
                // Uses the same wrap as drawPopup's middle box, so the pick is the unit shown
                // under the highlight; a blank position leaves j negative and the key does
                // nothing.
                int j = selection;
                if(slotCount <= 5)
                {
                    if(j <= slotCount - 6)
                        j += 5;
                    else
                    if(j >= slotCount)
                        j -= 5;
                } else
                if(j <= -1)
                    j += slotCount;
                else
                if(j >= slotCount)
                    j -= slotCount;
                if(j >= 0 && !filled[j])
                {
                    // addUnit appends, and the new unit is addressed as getUnitCount() - 1 until
                    // it is confirmed or cancelled.
                    game.battleController.addUnit(slots[j]);
                    filled[j] = true;
                    game.stageMap.setActive(true);
                    phase = 2;
                    // The cursor jumps to the first free deployment cell (tile class below 50). If
                    // no cell is free, the cursor stays where it is, and the new unit's
                    // position is not set here.
                    for(int k = 0; k < unitCount; k++)
                        if(game.stageMap.getTileClass(units[game.stageMap.getStage() - 1][k]) < 50)
                        {
                            game.stageMap.setCursor(units[game.stageMap.getStage() - 1][k]);
                            // Centres the view on the cell: for cell (10, 5) in a 240 by 320 view
                            // the offset becomes (-80, 60), placing the cell's top-left corner at
                            // the view centre.
                            game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                            game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                            break;
                        }

                    game.boardView.setDirty(1);
                }
                break;

            case 2:
                for(int l = 0; l < unitCount; l++)
                {
                    // A placement counts only if the last unit stands on one of this stage's
                    // deployment cells and no unit holds the cell (tile class below 50). Otherwise
                    // firing does nothing.
                    if(units[game.stageMap.getStage() - 1][l].posX != game.battleController.getUnit(game.battleController.getUnitCount() - 1).cell.posX || units[game.stageMap.getStage() - 1][l].posY != game.battleController.getUnit(game.battleController.getUnitCount() - 1).cell.posY || game.stageMap.getTileClass(game.stageMap.getCursor()) >= 50)
                        continue;
                    // Marking the cell 50 plus the type makes later picks and confirms treat it as
                    // taken.
                    game.stageMap.setTileClass(game.stageMap.getCursor(), 50 + game.battleController.getUnit(game.battleController.getUnitCount() - 1).type);
                    game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                    game.boardView.setDirty(1);
                    // For an optional slot, count optional slots already taken; when that reaches
                    // the row-1 quota every optional slot is marked filled so none can be picked.
                    // For entry 7 (forced {3}, quota 2) the second optional pick fills slots 1 to
                    // 3.
                    if(selection >= requiredCount - stageTable[game.stageMap.getStage() - 1][1][0])
                    {
                        l = 0;
                        for(int i1 = requiredCount - stageTable[game.stageMap.getStage() - 1][1][0]; i1 < slotCount; i1++)
                            if(filled[i1])
                                l++;

                        if(l >= stageTable[game.stageMap.getStage() - 1][1][0])
                        {
                            for(int j1 = requiredCount - stageTable[game.stageMap.getStage() - 1][1][0]; j1 < slotCount; j1++)
                                filled[j1] = true;

                        }
                    }
                    // Deployment ends when the unit count reaches requiredCount: state 10 with
                    // battlePopup mode 1.
                    if(game.battleController.getUnitCount() == requiredCount)
                    {
                        game.changeState(10);
                        game.battlePopup.setMode(1);
                        break;
                    }
                    // Otherwise the popup returns with the highlight moved to the next free slot.
                    game.stageMap.setActive(false);
                    phase = 1;
                    // advance to the next slot that is still free
                    do
                    {
                        // break keys leaves the whole key switch once a free slot is found.
                        if(!filled[selection] && slots[selection] != -1)
                            break keys;
                        selection++;
                        // Fewer than four slots wrap after position 4, the popup's five-position
                        // ring; otherwise after slotCount. reset() sets every slot to -1 and
                        // loadStage writes only the first slotCount, so the -1 test passes over
                        // empty positions.
                        if(slotCount < 4)
                        {
                            if(selection > 4)
                                selection = 0;
                            continue;
                        }
                        if(selection > slotCount)
                            selection = 0;
                    } while(true);
                }

                break;
            }
            break;

        case Constants.KEY_RIGHT: 
        case Constants.KEY_NUM6:
            // Phase 1 moves the highlight: over the five-position ring when there are five or
            // fewer slots, matching drawPopup, else wrapping at slotCount.
            if(phase == 1)
            {
                selection++;
                if(slotCount <= 5)
                {
                    if(selection > 4)
                        selection = 0;
                } else
                if(selection >= slotCount)
                    selection = 0;
            } else
            if(phase == 2 && point.posX <= 31)
            {
                point.posX++;
                game.stageMap.setCursor(point);
                // Scrolls once the cell centre passes two thirds of the view width: with a
                // 240-pixel view and offset 0, x = 8 puts the centre at 170 > 160, so the map
                // shifts one cell.
                if(game.stageMap.getCursor().posX * 20 + 10 + game.stageMap.getMapOffset().posX > game.getViewSize().posX / 3 * 2)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20, game.stageMap.getMapOffset().posY);
                // The pending unit follows the cursor, which is what lets the phase 2 confirm
                // compare its cell with the deployment cells.
                game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                game.boardView.setDirty(1);
            }
            break;

        case Constants.KEY_LEFT: 
        case Constants.KEY_NUM4:
            if(phase == 1)
            {
                // Going left from position 0 lands on position 4 of the ring, or on the last slot
                // when there are more than five.
                selection--;
                if(slotCount <= 5)
                {
                    if(selection < 0)
                        selection = 4;
                } else
                if(selection < 0)
                    selection = slotCount - 1;
            } else
            if(phase == 2 && point.posX >= 2)
            {
                point.posX--;
                game.stageMap.setCursor(point);
                // Scrolls back once the cell centre falls below one third of the view width,
                // leaving a dead zone between the thirds.
                if(game.stageMap.getCursor().posX * 20 + 10 + game.stageMap.getMapOffset().posX < game.getViewSize().posX / 3)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20, game.stageMap.getMapOffset().posY);
                game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                game.boardView.setDirty(1);
            }
            break;

        case Constants.KEY_DOWN: 
        case Constants.KEY_NUM8:
            // Vertical moves use the same 1 to 32 bounds and the two-thirds and one-third scroll
            // lines on the view height.
            if(phase == 2 && point.posY <= 31)
            {
                point.posY++;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posY * 20 + 10 + game.stageMap.getMapOffset().posY > game.getViewSize().posY / 3 * 2)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY - 20);
                game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                game.boardView.setDirty(1);
            }
            break;

        case Constants.KEY_UP: 
        case Constants.KEY_NUM2:
            if(phase == 2 && point.posY >= 2)
            {
                point.posY--;
                game.stageMap.setCursor(point);
                if(game.stageMap.getCursor().posY * 20 + 10 + game.stageMap.getMapOffset().posY < game.getViewSize().posY / 3)
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX, game.stageMap.getMapOffset().posY + 20);
                game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.stageMap.getCursor());
                game.boardView.setDirty(1);
            }
            break;
        }
    }
}
