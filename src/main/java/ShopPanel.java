/*
 * Runs a per-unit upgrade screen: it lists units, shows each unit's ten stats with their levels,
 * and lets the player buy levels with the battle controller's budget. reset() builds slotIds and
 * the price tables and must run before drawing, since drawSlots and drawStats index levels through
 * slotIds[pageIndex]. Input goes through handleKey, and the level-editing keys go on to
 * handleAction when shopIndex is 0. handleAction moves phase from 0 (unit list) to 1 (stat cursor)
 * to 2 (choosing a target level) and back. Both the drawing and the buying read the levels, costs
 * and priceTable arrays held here.
 */
import javax.microedition.lcdui.Image;

public class ShopPanel {

    GameCanvas game;
    public final int phaseUnits = 0;
    public final int phaseStats = 1;
    public final int phaseLevels = 2;
    public final int modeThree = 3;
    public final int modeFour = 4;
    public final int modeNone = 0;
    int shopIndex;
    Image cardImage;
    Image iconSheet;
    int selection;
    /**
     * cursorPos[0] is the selected stat row, from 0 to 9; cursorPos[1] is the target level chosen
     * in phase 2.
     */
    int[] cursorPos = new int[2];
    int pageIndex;
    int flashIndex;
    int phase;
    
    /**
     * Per-stat step size, indexed by stat 0 to 9. For stats 0 and 1 it is a percent per level; for
     * the others it is a flat amount per level.
     */
    int[] costs = new int[] {
            25, 10, 25, 7, 1, 9, 5, 9, 5, 5
    };
    /**
     * Row 0 holds the price of each step for ordinary stats and row 1 holds it for stat 4; entry i
     * is what going from level i to i+1 costs. reset() fills 10 entries of row 0 and 5 of row 1.
     */
    int[][] priceTable = new int[2][11];
    int[] slotIds = new int[12];
    int slotCount;
    /**
     * Bought levels, indexed by unit id (from slotIds) and then by stat.
     */
    int[][] levels = new int[12][10];
    
    boolean inputLocked;
    boolean dirty;
    int timer;
    int animFrame;
    int[] counters = new int[2];
    int reserve;
    int lastSelection;
    int subIndex;

    public ShopPanel(GameCanvas parent) {
        game = parent;
    }

    void setSelection(int s) {
        selection = s;
    }

    /**
     * Returns the bonus that stored levels add to a unit's base stat, or 0 when
     * GameCanvas2.verifyKey10() is true. Stats 0 and 1 scale the base by a percentage; the others
     * add a flat amount.
     */
    int calcBonus(int unit, int stat) {
        if (GameCanvas2.verifyKey10()) {
            return 0;
        }
        if (stat == 0 || stat == 1) {
            // Example: base 200, level 3, costs[0]=25 gives 200*75/100 = 150. The multiply happens
            // before the integer divide, so only the final result is truncated.
            return game.boardView.getStats(unit)[stat] * (levels[unit][stat] * costs[stat]) / 100;
        }
        // Example: stat 2 at level 4 gives 4*25 = 100.
        return levels[unit][stat] * costs[stat];
    }

    /**
     * Returns the live row array and not a copy, so any write by a caller changes levels.
     */
    int[] getLevelRow(int row) {
        return levels[row];
    }

    /**
     * Copies unit row 3 into row 10. Row 10 is the id that reset() puts in place of 3 from stage
     * 27 on.
     */
    void copyLevelRow() {
        for (int i = 0; i < 10; i++) {
            levels[10][i] = levels[3][i];
        }
    }

    /**
     * Rebuilds the slot list and price tables on every open. pageIndex comes from the battleController
     * selection only when the previous state was 6; otherwise it starts at 0.
     */
    void reset() {
        shopIndex = 0;
        phase = 0;
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        flashIndex = 0;
        
        // When the previous state is 6, the page starts at the battle controller's selected unit.
        // A selection of -1 falls back to 0.
        if (game.getPrevState() == 6) {
            if (game.battleController.getSelectedIndex() == -1) {
                pageIndex = 0;
            } else {
                pageIndex = game.battleController.getSelectedIndex();
            }
        } else {
            pageIndex = 0;
        }

        // -1 marks an empty slot. Only the first slotCount entries are filled below.
        for (int i = 0; i < 12; i++) {
            slotIds[i] = -1;
        }
        
        slotCount = 0;
        if (game.getPrevState() == 6) {
            for (int i = 0; i < game.battleController.getUnitCount(); i++) {
                if (game.battleController.getUnit(i).type != -1) {
                    // The selected unit's raw index becomes its position in the compacted list,
                    // because units whose type is -1 are skipped. If the selected unit's own type
                    // is -1, pageIndex keeps the raw index set above.
                    if (i == game.battleController.getSelectedIndex()) {
                        pageIndex = slotCount;
                    }
                    slotIds[slotCount] = game.battleController.getUnit(i).type;
                    slotCount++;
                }
            }
        } else {
            // load from menu
            for (int i = 0; i < 12 && game.stageScreen.getStageRow(0)[i] != -1; i++) {
                slotIds[slotCount] = game.stageScreen.getStageRow(0)[i];
                // From stage 27 on, unit id 3 is listed as id 10.
                if (game.stageMap.getStage() >= 27 && slotIds[slotCount] == 3) {
                    slotIds[slotCount] = 10;
                }
                slotCount++;
            }
            // Row 1 is read from index 1, not 0, and reading stops at the first -1.
            for (int i = 1; i < 13 && game.stageScreen.getStageRow(1)[i] != -1; i++) {
                slotIds[slotCount] = game.stageScreen.getStageRow(1)[i];
                if (game.stageMap.getStage() >= 27 && slotIds[slotCount] == 3) {
                    slotIds[slotCount] = 10;
                }
                slotCount++;
            }

            // Some stages append fixed extra unit ids after the stage rows: stages 4 and 5 add 0,
            // stage 8 adds 1 and 2, stage 10 adds 11, stage 13 adds 6, and stages 16 and 17 add 5
            // and 8.
            if (game.stageMap.getStage() == 4 || game.stageMap.getStage() == 5) {
                slotIds[slotCount] = 0;
                slotCount++;
            } else if (game.stageMap.getStage() == 8) {
                slotIds[slotCount] = 1;
                slotCount++;
                slotIds[slotCount] = 2;
                slotCount++;
            } else if (game.stageMap.getStage() == 10) {
                slotIds[slotCount] = 11;
                slotCount++;
            } else if (game.stageMap.getStage() == 13) {
                slotIds[slotCount] = 6;
                slotCount++;
            } else if (game.stageMap.getStage() == 16 || game.stageMap.getStage() == 17) {
                slotIds[slotCount] = 5;
                slotCount++;
                slotIds[slotCount] = 8;
                slotCount++;
            }
        }
        
        selection = 0;
        timer = 0;
        
        // Each step adds (i+1)*2000, so priceTable[0][i] = 1000*(i+1)*(i+2): 2000, 6000, 12000,
        // 20000 and so on. Buying from level 2 to level 4 costs 12000+20000 = 32000.
        priceTable[0][0] = 2000;
        for (int i = 1; i < 10; i++) {
            priceTable[0][i] = priceTable[0][i - 1] + (i + 1) * 2000;
        }
        // Row 1 follows the same pattern at four times the price: 8000, 24000, 48000, 80000,
        // 120000.
        priceTable[1][0] = 8000;
        for (int i = 1; i < 5; i++) {
            priceTable[1][i] = priceTable[1][i - 1] + (i + 1) * 8000;
        }
        
        lastSelection = 0;
        subIndex = 0;
    }

    /**
     * Sets every stored level of all 12 units back to 0.
     */
    void clearLevels() {
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 10; j++) {
                levels[i][j] = 0;
            }
        }
    }

    /**
     * Reads the level table from a saved byte block: 120 bytes starting at offset 100, ten per
     * unit. Example: unit 2, stat 3 comes from arr[123].
     */
    void loadLevels(byte[] arr) {
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 10; j++) {
                levels[i][j] = 0;
            }
        }
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 10; j++) {
                // Values are copied as signed Java bytes.
                levels[i][j] = arr[100 + i * 10 + j];
            }
        }
    }

    /**
     * Nothing is reset or loaded when GameCanvas2.verifyKey3() is true.
     */
    void openShop() {
        if (GameCanvas2.verifyKey3()) {
            return;
        }
        reset();
        // reset() has just set shopIndex to 0, so this loads the text resource "shop_0". drawSlots
        // later draws this text for the selected stat.
        game.resourceName = "shop_" + shopIndex;
        game.loadedText = game.textRenderer.loadText(game.resourceName);
    }

    void onEnter() {
    }

    /**
     * Returns without drawing when GameCanvas2.verifyKey10() is true.
     */
    void drawScreen() {
        if (GameCanvas2.verifyKey10()) {
            return;
        }
        // Covers the whole view with black at the value 80 before drawing the panel.
        GraphicsUtil.fillRectColor(0, 0, game.getViewSize().posX, game.getViewSize().posY, 80, 0, 0, 0);
        
        switch (shopIndex) {
            case 0:
                drawSlots();
                break;
            default:
                break;
        }
        
        // The OK and back images are drawn last, so they sit above the panel content.
        GraphicsUtil.drawImage(game.getViewCenter().posX, game.viewSize.posY, game.okImage, 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
        GraphicsUtil.drawImage(game.viewSize.posX, game.viewSize.posY - 20, game.backImage, 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
    }

    /**
     * Draws four 5x6 clips at the corners of an 18-pixel square. The right-hand clips pass -1
     * where the left ones pass 1, and the lower pair uses source x 48 instead of 43.
     */
    void drawCorners(int x, int y) {
        GraphicsUtil.drawImageClipped(x, y, 5, 6, game.shopImage, 43, 105, 100, 1, 0);
        GraphicsUtil.drawImageClipped(x + 13, y, 5, 6, game.shopImage, 43, 105, 100, -1, 0);
        GraphicsUtil.drawImageClipped(x, y + 13, 5, 6, game.shopImage, 48, 105, 100, 1, 0);
        GraphicsUtil.drawImageClipped(x + 13, y + 13, 5, 6, game.shopImage, 48, 105, 100, -1, 0);
    }

    /**
     * Draws the unit portrait and stats, the purchase cost, a two-column grid of ten level bars,
     * the phase 2 preview of the target levels, and the text panel.
     */
    void drawSlots() {
        int[] iconIds = new int[] {
                5, 8, 3, 7, 0, 10, 2, 4, 6, 11, 1, 5, 1, 10, 9, 12, 0, 8, 0, 1
        };
        int[] barWidths = new int[] {
                100, 50, 20, 50
        };
        int[] sizeDelta = new int[2];
        int totalCost = 0;
        int yOffset = 7;

        game.drawBar(0, game.getViewCenter().posX - 88, game.getViewCenter().posY - 85 - 17, 71, 0);
        drawStats();
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX + 9, game.getViewCenter().posY - 17 - yOffset, 79, 11, game.shopImage, 77, 105, 100, 1, 0);
        
        if (game.getPrevState() != 6) {
            GraphicsUtil.drawImageClipped(game.getViewCenter().posX + 48, game.getViewCenter().posY - 16 - yOffset, 8, 7, game.shopImage, 69, 105, 100, 1, 0);
        }
        
        // sizeDelta[0] selects the priceTable row: row 1 for stat 4 and row 0 for the others,
        // matching handleAction's pricing.
        sizeDelta[0] = cursorPos[0] == 4 ? 1 : 0;
        if (game.getPrevState() != 6) {
            // The cost shown is the sum of the steps from the current level up to the target.
            // Example: stat 0 going from level 1 to 3 shows 6000+12000 = 18000.
            if (phase == 2 && cursorPos[1] > levels[slotIds[pageIndex]][cursorPos[0]]) {
                for (int i = levels[slotIds[pageIndex]][cursorPos[0]]; i < cursorPos[1]; i++) {
                    totalCost += priceTable[sizeDelta[0]][i];
                }
                // Number style 0 is used when the budget covers the cost, and style 5 when it does
                // not.
                if (totalCost <= game.battleController.getBudget()) {
                    game.panelDrawer.drawNumber(0, game.getViewCenter().posX + 57, game.getViewCenter().posY - 16 - yOffset, totalCost, false, 6);
                } else {
                    game.panelDrawer.drawNumber(5, game.getViewCenter().posX + 57, game.getViewCenter().posY - 16 - yOffset, totalCost, false, 6);
                }
            } else {
                game.panelDrawer.drawNumber(0, game.getViewCenter().posX + 57, game.getViewCenter().posY - 16 - yOffset, 0, false, 6);
            }
        }
        
        game.drawBar(1, game.getViewCenter().posX - 88, game.getViewCenter().posY - 9 - yOffset, 50, 0);
        
        // The ten stats form a 2x5 grid. Stat i sits at column i%2 (84 pixels apart) and row i/2
        // (10 pixels apart), so stat 5 is in column 1, row 2.
        for (int i = 0; i < 10; i++) {
            // sizeDelta[0] here picks the alternate source row for the label and the highlighted
            // icon frames of the selected row.
            sizeDelta[0] = phase >= 1 && cursorPos[0] == i && game.getPrevState() != 6 ? 1 : 0;
            GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 81 + i % 2 * 84, game.getViewCenter().posY - 5 + i / 2 * 10 - yOffset, 25, 9, game.shopImage, 158, 86 + sizeDelta[0] * 9, 100, 1, 0);
            GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 74 + i % 2 * 84, game.getViewCenter().posY - 3 + i / 2 * 10 - yOffset, 5, 5, game.shopImage, (iconIds[i * 2] * 2 + sizeDelta[0]) * 5, 100, 100, 1, 0);
            GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 68 + i % 2 * 84, game.getViewCenter().posY - 3 + i / 2 * 10 - yOffset, 5, 5, game.shopImage, (iconIds[i * 2 + 1] * 2 + sizeDelta[0]) * 5, 100, 100, 1, 0);
            
            if (phase >= 1 && cursorPos[0] == i && game.getPrevState() != 6) {
                GraphicsUtil.fillRectColor(game.getViewCenter().posX - 56 + i % 2 * 84, game.getViewCenter().posY - 5 + i / 2 * 10 - yOffset, 5, 9, 100, 0, 0, 0);
                GraphicsUtil.fillRectColor(game.getViewCenter().posX - 51 + i % 2 * 84, game.getViewCenter().posY - 2 + i / 2 * 10 - yOffset, 46, 6, 100, 0, 0, 0);
            } else {
                GraphicsUtil.fillRectColor(game.getViewCenter().posX - 56 + i % 2 * 84, game.getViewCenter().posY - 5 + i / 2 * 10 - yOffset, 51, 9, 100, 0, 0, 0);
            }
            
            int level;
            // Filled segments, one per bought level. Stat 4 segments are 9 wide on a 10-pixel
            // step; the others are 4 wide on a 5-pixel step.
            for (level = 0; level < levels[slotIds[pageIndex]][i]; level++) {
                sizeDelta[0] = i == 4 ? 5 : 0;
                // On the highlighted row every segment after the first is shortened by 3 pixels
                // and moved down by 3.
                sizeDelta[1] = phase >= 1 && cursorPos[0] == i && level != 0 && game.getPrevState() != 6 ? 3 : 0;
                GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + i % 2 * 84 + level * (5 + sizeDelta[0]), game.getViewCenter().posY - (4 - sizeDelta[1]) + i / 2 * 10 - yOffset, 4 + sizeDelta[0], 7 - sizeDelta[1], 100, 189, 242, 36);
            }
            
            // remaining (unbought) segments continue from the last filled one
            int segmentCount = i == 4 ? 0 : 5;
            // For stat 4 this loop runs up to 5 with wide segments; for the others it runs up to
            // 10 with narrow segments, so each bar always shows its full capacity.
            for (; level < 5 + segmentCount; level++) {
                sizeDelta[1] = phase >= 1 && cursorPos[0] == i && level != 0 && game.getPrevState() != 6 ? 3 : 0;
                GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + i % 2 * 84 + level * (10 - segmentCount), game.getViewCenter().posY - (4 - sizeDelta[1]) + i / 2 * 10 - yOffset, 9 - segmentCount, 7 - sizeDelta[1], 100, 36, 73, 0);
            }
        }
        
        // In phase 2 the steps between the current level and the target are painted white on top
        // of the bar.
        if (phase == 2) {
            int selectedLevel = levels[slotIds[pageIndex]][cursorPos[0]];
            for (int level = selectedLevel; level < cursorPos[1]; level++) {
                if (cursorPos[0] == 4) {
                    if (level == 0) {
                        GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + cursorPos[0] % 2 * 84, game.getViewCenter().posY - 4 + cursorPos[0] / 2 * 10 - yOffset, 4, 7, 100, 255, 255, 255);
                        GraphicsUtil.fillRectColor(game.getViewCenter().posX - 51 + cursorPos[0] % 2 * 84, game.getViewCenter().posY - 1 + cursorPos[0] / 2 * 10 - yOffset, 5, 4, 100, 255, 255, 255);
                    } else {
                        // The first segment of stat 4 is drawn as two rectangles that follow the
                        // full-height first segment; later segments use the shortened height.
                        GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + cursorPos[0] % 2 * 84 + level * 10, game.getViewCenter().posY - 1 + cursorPos[0] / 2 * 10 - yOffset, 9, 4, 100, 255, 255, 255);
                    }
                } else if (level == 0) {
                    GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + cursorPos[0] % 2 * 84 + level * 5, game.getViewCenter().posY - 4 + cursorPos[0] / 2 * 10 - yOffset, 4, 7, 100, 255, 255, 255);
                } else {
                    GraphicsUtil.fillRectColor(game.getViewCenter().posX - 55 + cursorPos[0] % 2 * 84 + level * 5, game.getViewCenter().posY - 1 + cursorPos[0] / 2 * 10 - yOffset, 4, 4, 100, 255, 255, 255);
                }
            }
        }
        
        int panelOffset = 2;
        drawPanel(game.getViewCenter().posX - 88, game.getViewCenter().posY + 48 - yOffset, 176, 54 + panelOffset * 2);
        
        if (game.getPrevState() != 6 && phase >= 1) {
            // flashIndex cycles the value passed in place of the usual 100 through 100, 50, 20, 50
            // to make the highlight on the selected row pulse.
            GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 85 + cursorPos[0] % 2 * 84, game.getViewCenter().posY - 8 + cursorPos[0] / 2 * 10 - yOffset, 83, 14, iconSheet, 98, 28, barWidths[flashIndex], 1, 0);
            game.textRenderer.drawLoadedText(game.getViewCenter().posX - 88 + 15, game.getViewCenter().posY + 72 - yOffset + panelOffset, game.loadedText, 20, 160, cursorPos[0], 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
            
            // The pulse advances only in phase 1 and stops during phase 2.
            if (phase == 1) {
                flashIndex++;
                if (flashIndex > 3) {
                    flashIndex = 0;
                }
            }
            
        } else if (game.menuState == 1) {
            // Shown when no row is highlighted and game.menuState is 1.
            game.textRenderer.drawWrappedText(game.getViewCenter().posX - 88 + 15, game.getViewCenter().posY + 72 - yOffset, "请选择要派出的人物.", 12, 160, cursorPos[0], 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
        }
        game.drawStatusBar();
    }

    /**
     * Draws the text panel from shopImage: a 26-pixel top piece, a 20-pixel bottom piece and an
     * 8-pixel middle band. The band is filled and edged with grey and light vertical lines, and
     * the clips go on top.
     */
    void drawPanel(int x, int y, int width, int height) {
        if (GameCanvas2.verifyKey10()) {
            return;
        }
        int h = 8;
        
        GraphicsUtil.fillRectColor(x + 10, y + 7, 161, 32 + h, 100, 33, 25, 49);
        
        GraphicsUtil.setColor(107, 107, 107);
        GraphicsUtil.drawLine(x + 6, y + 26, x + 6, y + 26 + h, 100);
        GraphicsUtil.drawLine(x + 6 + 168, y + 26, x + 6 + 168, y + 26 + h, 100);
        GraphicsUtil.drawLine(x + 6 + 169, y + 26, x + 6 + 169, y + 26 + h, 100);
        
        GraphicsUtil.setColor(117, 117, 117);
        GraphicsUtil.drawLine(x + 6 + 1, y + 26, x + 6 + 1, y + 26 + h, 100);
        
        GraphicsUtil.setColor(222, 222, 222);
        GraphicsUtil.drawLine(x + 6 + 167, y + 26, x + 6 + 167, y + 26 + h, 100);
        
        GraphicsUtil.setColor(222, 223, 222);
        GraphicsUtil.drawLine(x + 6 + 2, y + 26, x + 6 + 2, y + 26 + h, 100);
        GraphicsUtil.drawLine(x + 6 + 166, y + 26, x + 6 + 166, y + 26 + h, 100);
        
        GraphicsUtil.drawImageClipped(x, y, 176, 26, game.shopImage, 0, 26, 100, 1, 0);
        GraphicsUtil.drawImageClipped(x, y + 26 + h, 176, 20, game.shopImage, 0, 52, 100, 1, 0);
    }

    /**
     * The icon sheet is a grid of 14-pixel cells, 12 per row. Example: id 15 reads from x 42, y
     * 14.
     */
    void drawIcon(int x, int y, int id) {
        GraphicsUtil.drawImageClipped(x, y, 14, 14, iconSheet, id % 12 * 14, id / 12 * 14, 100, 1, Constants.ANCHOR_CENTER);
    }

    /**
     * Values 14 and above come from shopImage at x 156+(star-14)*14. Values 12 and 13 come from
     * iconSheet shifted 2 pixels left. Lower values come from iconSheet at star*14, all on row y
     * 42.
     */
    void drawStars(int x, int y, int star) {
        if (star >= 14) {
            GraphicsUtil.drawImageClipped(x, y, 14, 14, game.shopImage, 156 + (star - 14) * 14, 109, 100, 1, Constants.ANCHOR_CENTER);
        } else if (12 <= star && star < 14) {
            GraphicsUtil.drawImageClipped(x, y, 14, 14, iconSheet, star * 14 - 2, 42, 100, 1, Constants.ANCHOR_CENTER);
        } else {
            GraphicsUtil.drawImageClipped(x, y, 14, 14, iconSheet, star * 14, 42, 100, 1, Constants.ANCHOR_CENTER);
        }
    }

    int getSpacing(int type, int col) {
        return 2;
    }

    /**
     * Returns without drawing when GameCanvas2.verifyKey10() is true. Otherwise it draws the
     * framed portrait of the current unit, its label (alternating by animFrame), a bordered table,
     * and the value of each stat with its bought bonus.
     */
    void drawStats() {
        if (GameCanvas2.verifyKey10()) {
            return;
        }
        Point pt = new Point();
        int yOffset = 15;
        GraphicsUtil.drawRectColor(game.getViewCenter().posX - 67, game.getViewCenter().posY - 78 - yOffset, 31, 38, 100, 104, 104, 112);
        GraphicsUtil.drawRectColor(game.getViewCenter().posX - 66, game.getViewCenter().posY - 77 - yOffset, 29, 36, 100, 216, 216, 208);
        
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 68, game.getViewCenter().posY - 78 - yOffset, 10, 10, game.shopImage, 23, 105, 100, 1, 0);
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 44, game.getViewCenter().posY - 78 - yOffset, 10, 10, game.shopImage, 23, 105, 100, -1, 0);
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 68, game.getViewCenter().posY - 49 - yOffset, 10, 10, game.shopImage, 33, 105, 100, 1, 0);
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 44, game.getViewCenter().posY - 49 - yOffset, 10, 10, game.shopImage, 33, 105, 100, -1, 0);
        
        pt.posX = game.getViewCenter().posX - 66 + 15;
        pt.posY = game.getViewCenter().posY - 77 + 18 - yOffset;
        // The portrait is the unit id in the current slot, drawn through boardView.
        game.boardView.drawUnit(slotIds[pageIndex], pt, 1, false, 0, 0, 0, 0);
        
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 88 + 5, game.getViewCenter().posY - 65 - yOffset, 7, 11, game.shopImage, 0, 105, 100, 1, 0);
        game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 13, game.getViewCenter().posY - 109 + 45 - yOffset, 7, false, 1);
        
        GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 88 + 62, game.getViewCenter().posY - 65 - yOffset, 7, 11, game.shopImage, 0, 105, 100, -1, 0);
        game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 54, game.getViewCenter().posY - 109 + 45 - yOffset, 9, false, 1);
        
        // animFrame runs from 0 to 20. The first 10 frames show the unitData icon and the rest
        // show the dialogView icon.
        if (animFrame < 10) {
            game.textRenderer.drawText(game.getViewCenter().posX - 48, game.getViewCenter().posY - 34 + 15 - yOffset, game.boardView.getIcon(slotIds[pageIndex]), Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, true, 0, 0, 0);
        } else {
            game.textRenderer.drawText(game.getViewCenter().posX - 48, game.getViewCenter().posY - 34 + 15 - yOffset, game.dialogView.getUnitName(slotIds[pageIndex]), Constants.ANCHOR_TOP_HCENTER, 255, 255, 0, true, 0, 0, 0);
        }
        
        int vOffset = 17;
        int hOffset = 18;
        GraphicsUtil.setColor(0, 0, 0);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 13, game.getViewCenter().posY - 80 - vOffset, game.getViewCenter().posX + 80, game.getViewCenter().posY - 80 - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 13, game.getViewCenter().posY - 32 + hOffset - vOffset, game.getViewCenter().posX + 80, game.getViewCenter().posY - 32 + hOffset - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 14, game.getViewCenter().posY - 79 - vOffset, game.getViewCenter().posX - 14, game.getViewCenter().posY - 33 + hOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX + 81, game.getViewCenter().posY - 79 - vOffset, game.getViewCenter().posX + 81, game.getViewCenter().posY - 33 + hOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 13, game.getViewCenter().posY - 79 - vOffset, game.getViewCenter().posX - 13, game.getViewCenter().posY - 33 + hOffset - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX + 80, game.getViewCenter().posY - 79 - vOffset, game.getViewCenter().posX + 80, game.getViewCenter().posY - 33 + hOffset - vOffset, 100);
        
        GraphicsUtil.setColor(255, 255, 85);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 12, game.getViewCenter().posY - 79 - vOffset, game.getViewCenter().posX + 79, game.getViewCenter().posY - 79 - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 12, game.getViewCenter().posY - 33 + hOffset - vOffset, game.getViewCenter().posX + 79, game.getViewCenter().posY - 33 + hOffset - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX - 13, game.getViewCenter().posY - 78 - vOffset, game.getViewCenter().posX - 13, game.getViewCenter().posY - 34 + hOffset - vOffset, 100);
        GraphicsUtil.drawLine(game.getViewCenter().posX + 80, game.getViewCenter().posY - 78 - vOffset, game.getViewCenter().posX + 80, game.getViewCenter().posY - 34 + hOffset - vOffset, 100);
        
        // Draws the ten stat labels in the same two-column layout as the values below, 47 pixels
        // apart and 12 rows apart.
        for (int i = 0; i < 10; i++) {
            game.panelDrawer.drawMasterySegment(game.getViewCenter().posX - 11 + i % 2 * 47, game.getViewCenter().posY - 77 + i / 2 * 12 - vOffset, i);
        }
        
        for (int i = 0; i < 10; i++) {
            // Only the stat under the cursor in phase 2 shows a preview of its value at the target
            // level. Every other stat shows its current value.
            if (shopIndex == 0 && phase == 2 && cursorPos[0] == i) {
                if (i == 0 || i == 1) {
                    // Stats 0 and 1 are previewed as base + base*(target*cost)/100. Example: base
                    // 200, target 4, cost 25 gives 200+200 = 400.
                    game.panelDrawer.drawNumber(2, game.getViewCenter().posX + 5 + i % 2 * 47, game.getViewCenter().posY - 74 + i / 2 * 12 - vOffset, game.boardView.getStats(slotIds[pageIndex])[i] + game.boardView.getStats(slotIds[pageIndex])[i] * (cursorPos[1] * costs[i]) / 100, false, 5);
                } else if (i == 2 || i == 6 || i == 8) {
                    // Stats 2, 6 and 8 are shown as a figure combined from boardView.weapons,
                    // using field 0, 7 or 3 respectively.
                    int sum = 0;
                    int avg;
                    int growthIndex;
                    if (i == 2) {
                        growthIndex = 0;
                    } else if (i == 6) {
                        growthIndex = 7;
                    } else {
                        growthIndex = 3;
                    }
                    // Entries whose field 4 equals 36 are left out. For stat 2 each weapon value
                    // is scaled by the percentage (stat + bonus + extra levels*cost); for 6 and 8
                    // that total is added flat.
                    for (int x = 0; x < 4; x++) {
                        if (game.boardView.weapons[slotIds[pageIndex]][x][4] != 36) {
                            if (i == 2) {
                                sum += game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] + game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] * (game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i) + (cursorPos[1] - levels[slotIds[pageIndex]][i]) * costs[i]) / 100;
                            } else {
                                sum += game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] + (game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i) + (cursorPos[1] - levels[slotIds[pageIndex]][i]) * costs[i]);
                            }
                        }
                    }
                    // The sum is divided by 3 when entry 0's field 4 is 36 and by 4 otherwise.
                    if (game.boardView.weapons[slotIds[pageIndex]][0][4] == 36) {
                        avg = sum / 3;
                    } else {
                        avg = sum / 4;
                    }
                    game.panelDrawer.drawNumber(2, game.getViewCenter().posX + 5 + i % 2 * 47, game.getViewCenter().posY - 74 + i / 2 * 12 - vOffset, avg, false, 5);
                } else {
                    // Flat stats preview as base + current bonus + (target - current)*cost.
                    // Example: stat 3 from level 2 to 5 adds 3*7 = 21.
                    game.panelDrawer.drawNumber(2, game.getViewCenter().posX + 5 + i % 2 * 47, game.getViewCenter().posY - 74 + i / 2 * 12 - vOffset, game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i) + (cursorPos[1] - levels[slotIds[pageIndex]][i]) * costs[i], false, 5);
                }
            } else if (i != 2 && i != 6 && i != 8) {
                game.panelDrawer.drawNumber(2, game.getViewCenter().posX + 5 + i % 2 * 47, game.getViewCenter().posY - 74 + i / 2 * 12 - vOffset, game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i), false, 5);
            } else {
                // Same weapon-based figure as in the preview branch, without the extra target
                // levels.
                int sum = 0;
                int avg;
                int growthIndex;
                if (i == 2) {
                    growthIndex = 0;
                } else if (i == 6) {
                    growthIndex = 7;
                } else {
                    growthIndex = 3;
                }
                for (int x = 0; x < 4; x++) {
                    if (game.boardView.weapons[slotIds[pageIndex]][x][4] != 36) {
                        if (i == 2) {
                            sum += game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] + game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] * (game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i)) / 100;
                        } else {
                            sum += game.boardView.weapons[slotIds[pageIndex]][x][growthIndex] + (game.boardView.getStats(slotIds[pageIndex])[i] + calcBonus(slotIds[pageIndex], i));
                        }
                    }
                }
                if (game.boardView.weapons[slotIds[pageIndex]][0][4] == 36) {
                    avg = sum / 3;
                } else {
                    avg = sum / 4;
                }
                game.panelDrawer.drawNumber(2, game.getViewCenter().posX + 5 + i % 2 * 47, game.getViewCenter().posY - 74 + i / 2 * 12 - vOffset, avg, false, 5);
            }
        }
        
        // animFrame steps through 0 to 20 and wraps: 21 frames, 10 showing the first label and 11
        // showing the second.
        animFrame = animFrame < 20 ? animFrame + 1 : 0;
    }

    /**
     * Handles keys on the screen. The movement and confirm keys pass on to handleAction only when
     * shopIndex is 0, and reset() sets shopIndex to 0.
     */
    void handleKey(int key) {
        switch (key) {
            // The right soft key clears inputLocked first. In phase 0 it leaves the screen; in
            // phase 1 it returns to the list; in phase 2 handleAction drops back to phase 1.
            case Constants.KEY_SOFT_RIGHT:
                if (inputLocked) {
                    inputLocked = false;
                } else if (phase == 0) {
                    onEnter();
                    // Two state changes are requested in a row, first 12 and then 10, before the
                    // popup mode is set to 20.
                    game.changeState(12);
                    game.changeState(10);
                    game.battlePopup.setMode(20);
                } else if (phase == 1) {
                    phase = 0;
                    cursorPos[0] = 0;
                    cursorPos[1] = 0;
                    timer = 0;
                } else {
                    switch (shopIndex) {
                        case 0:
                            handleAction(key);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case Constants.KEY_DOWN:
            case Constants.KEY_NUM8:
                switch (shopIndex) {
                    case 0:
                        handleAction(key);
                        break;
                    default:
                        break;
                }
                break;
            case Constants.KEY_FIRE:
            case Constants.KEY_NUM5:
                switch (shopIndex) {
                    case 0:
                        handleAction(key);
                        break;
                    default:
                        break;
                }
                break;
            case Constants.KEY_UP:
            case Constants.KEY_NUM2:
                switch (shopIndex) {
                    case 0:
                        handleAction(key);
                        break;
                    default:
                        break;
                }
                break;
            case Constants.KEY_LEFT:
            case Constants.KEY_NUM4:
                // In phase 0 the left and right keys clear the counters and the cursor; phase
                // becomes phaseStats only when shopIndex is 4.
                if (phase == 0) {
                    resetCounters();
                    if (shopIndex == 4) {
                        phase = phaseStats;
                    } else {
                        phase = 0;
                    }
                    cursorPos[0] = 0;
                    cursorPos[1] = 0;
                    timer = 0;
                } else {
                    switch (shopIndex) {
                        case 0:
                            handleAction(key);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case Constants.KEY_RIGHT:
            case Constants.KEY_NUM6:
                if (phase == 0) {
                    resetCounters();
                    if (shopIndex == 4) {
                        phase = phaseStats;
                    } else {
                        phase = 0;
                    }
                    cursorPos[0] = 0;
                    cursorPos[1] = 0;
                    timer = 0;
                } else {
                    switch (shopIndex) {
                        case 0:
                            handleAction(key);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case Constants.KEY_NUM1:
                if (inputLocked) {
                    return;
                }
                resetCounters();
                if (shopIndex == 4) {
                    phase = phaseStats;
                } else {
                    phase = 0;
                }
                cursorPos[0] = 0;
                cursorPos[1] = 0;
                timer = 0;
                break;
            case Constants.KEY_NUM3:
                if (inputLocked) {
                    return;
                }
                resetCounters();
                if (shopIndex == 4) {
                    phase = phaseStats;
                } else {
                    phase = 0;
                }
                cursorPos[0] = 0;
                cursorPos[1] = 0;
                timer = 0;
                break;
            case Constants.KEY_NUM7:
                if (inputLocked) {
                    return;
                }
                // Steps to the previous unit and wraps around. Example: with slotCount 3, page 0
                // goes to 2.
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = slotCount - 1;
                }
                break;
            case Constants.KEY_NUM9:
                if (inputLocked) {
                    return;
                }
                // Steps to the next unit and wraps from slotCount-1 back to 0.
                pageIndex++;
                if (pageIndex >= slotCount) {
                    pageIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the cursor and buys levels, depending on the phase.
     */
    void handleAction(int key) {
        int cost = 0;
        switch (key) {
            case Constants.KEY_SOFT_RIGHT:
                if (phase == 2) {
                    phase = 1;
                    flashIndex = 0;
                    cursorPos[1] = 0;
                    timer = 0;
                }
                break;
            case Constants.KEY_DOWN:
            case Constants.KEY_NUM8:
                if (phase == 0) {
                    phase = 1;
                    cursorPos[0] = 0;
                } else if (phase == 1 && cursorPos[0] <= 7) {
                    cursorPos[0] += 2;
                }
                break;
            case Constants.KEY_FIRE:
            case Constants.KEY_NUM5:
                if (phase == 0) {
                    phase = 1;
                    cursorPos[0] = 0;
                    flashIndex = 0;
                    break;
                } else if (phase == 1) {
                    phase = 2;
                    // The target starts at the current level, so a confirm without raising it buys
                    // nothing.
                    cursorPos[1] = levels[slotIds[pageIndex]][cursorPos[0]];
                    flashIndex = 0;
                    break;
                } else if (phase == 2) {
                    // A purchase needs the summed step cost within the budget, a target above the
                    // current level, and a target no higher than 10 (5 for stat 4). On success the
                    // level is stored, the budget reduced and the phase returned to 1.
                    if (cursorPos[0] != 4) {
                        for (int i = levels[slotIds[pageIndex]][cursorPos[0]]; i < cursorPos[1]; i++) {
                            cost += priceTable[0][i];
                        }
                        if (cost <= game.battleController.getBudget() && levels[slotIds[pageIndex]][cursorPos[0]] < cursorPos[1] && cursorPos[1] <= 10) {
                            levels[slotIds[pageIndex]][cursorPos[0]] = cursorPos[1];
                            game.battleController.setBudget(game.battleController.getBudget() - cost);
                        } else {
                            // If a check fails the phase stays at 2 with the same target, so the
                            // player can lower it and retry.
                            break;
                        }
                    } else {
                        // Stat 4 uses priceTable row 1. Example: going from level 1 to 3 costs
                        // 24000+48000 = 72000, and since costs[4] is 1 the controller stat rises
                        // by 2.
                        for (int i = levels[slotIds[pageIndex]][cursorPos[0]]; i < cursorPos[1]; i++) {
                            cost += priceTable[1][i];
                        }
                        if (cost <= game.battleController.getBudget() && levels[slotIds[pageIndex]][cursorPos[0]] < cursorPos[1] && cursorPos[1] <= 5) {
                            // For stat 4, the battleController stat also grows by costs[4] times the
                            // levels bought, and this happens before the level is stored.
                            game.battleController.setStat(pageIndex, cursorPos[0], game.battleController.getStatValue(pageIndex, cursorPos[0]) + costs[cursorPos[0]] * (cursorPos[1] - levels[slotIds[pageIndex]][cursorPos[0]]));
                            levels[slotIds[pageIndex]][cursorPos[0]] = cursorPos[1];
                            game.battleController.setBudget(game.battleController.getBudget() - cost);
                        } else {
                            break;
                        }
                    }
                    // Clearing the target here means drawSlots shows no cost until a new target is
                    // chosen.
                    phase = 1;
                    cursorPos[1] = 0;
                    break;
                }
                break;
            case Constants.KEY_RIGHT:
            case Constants.KEY_NUM6:
                if (phase == 1) {
                    cursorPos[0]++;
                    if (cursorPos[0] > 9) {
                        cursorPos[0] = 9;
                    }
                } else if (phase == 2) {
                    // The target is capped at 10 for ordinary stats and at 5 for stat 4, the
                    // number of entries filled in each priceTable row.
                    cursorPos[1]++;
                    if (cursorPos[0] != 4) {
                        if (cursorPos[1] > 10) {
                            cursorPos[1] = 10;
                        }
                    } else if (cursorPos[1] > 5) {
                        cursorPos[1] = 5;
                    }
                }
                break;
            case Constants.KEY_LEFT:
            case Constants.KEY_NUM4:
                if (phase == 1) {
                    cursorPos[0]--;
                    if (cursorPos[0] < 0) {
                        cursorPos[0] = 0;
                    }
                } else if (phase == 2 && cursorPos[1] > levels[slotIds[pageIndex]][cursorPos[0]]) {
                    // The target can never drop below the level already bought, so the cost loops
                    // never run backwards.
                    cursorPos[1]--;
                }
                break;
            case Constants.KEY_UP:
            case Constants.KEY_NUM2:
                if (phase == 1) {
                    // Moving up from the top row (stats 0 and 1) leaves the stat grid and returns
                    // to phase 0.
                    if (cursorPos[0] >= 2) {
                        cursorPos[0] -= 2;
                    } else {
                        phase = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears subIndex and both counters; the left, right, 1 and 3 keys call this before resetting
     * the cursor.
     */
    void resetCounters() {
        subIndex = 0;
        counters[0] = 0;
        counters[1] = 0;
    }

    int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns the unit id at a list position, or -1 for an unfilled slot.
     */
    int getSlotId(int slot) {
        return slotIds[slot];
    }

    /**
     * Returns base plus bought bonus for one stat of the current unit, the same value drawStats
     * shows for stats other than 2, 6 and 8.
     */
    int getSlotValue(int slot) {
        return game.boardView.getStats(slotIds[pageIndex])[slot] + calcBonus(slotIds[pageIndex], slot);
    }
}
