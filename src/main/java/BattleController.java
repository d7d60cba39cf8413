/**
 * Holds up to twelve unit slots for one side of a grid battle, with the opposing side reached
 * through game.enemySide. The code places units, restores them from save bytes, ticks their walk
 * and countdown states, builds move and attack ranges, and turns key presses into cursor moves,
 * selections and target choices. Most methods read and write the shared game object's map cursor,
 * tile classes, popup and state. The map cursor is both the input for selection and the goal of a
 * walking unit. A move runs from handleKey in mode 1 to updateUnits. A zeroed stat 0 runs from
 * setStat to updateUnits to finishTurn. Candidates must be filled by a range builder before
 * applyMoveRange or handleKey read them.
 */
public class BattleController {

    /**
     * Number of unit slots. PLAYER_COUNT - 2, that is 10, is also used as the number of stats per
     * unit.
     */
    public final int PLAYER_COUNT = 12;
    GameCanvas game;
    /**
     * Input mode read by handleKey: 0 moves the cursor freely and selects, 1 picks a destination
     * from candidates, and 2 picks a target. With any other value, confirm and the cursor keys do
     * nothing.
     */
    int mode;
    /**
     * Unit slots, allocated once. A type of -1 marks an empty or removed slot, and the loops visit
     * only the first unitCount slots.
     */
    LayoutState[] units = new LayoutState[PLAYER_COUNT];
    int unitCount;
    /**
     * Index of the unit being commanded. handleKey can leave it at -1 when confirm finds no unit
     * under the cursor.
     */
    int selectedIndex;
    /**
     * Range cells from the last buildMoveRange or buildAttackRange, one slot per cell of a 32 by
     * 32 grid. Unused slots hold (-1, -1), which both applyMoveRange and handleKey treat as empty.
     */
    Point[] candidates = new Point[32 * 32];

    /**
     * Cell the selected unit stood on before its last accepted move. handleKey writes it and
     * moveSelected reads it to put the unit back.
     */
    Point savedPosition = new Point();
    int budget;
    int resources;
    /**
     * Index of the chosen target. It indexes either this controller's units or game.enemySide's,
     * depending on which branch of mode 2 found it.
     */
    int targetIndex;

    /**
     * Order in which selectNextUnit visits unit types. Each type from 0 to 11 appears once, so a
     * type maps to one cycle position; for example, type 3 is position 0 and type 5 is position
     * 11.
     */
    int[] cycleOrder = new int[] { 3, 10, 9, 4, 0, 11, 6, 1, 2, 7, 8, 5 };
    /**
     * Per-slot counters, zeroed by reset and otherwise only read and written through getCounter
     * and setCounter.
     */
    int[] counters;

    /**
     * Slot whose action 4 countdown ended. updateUnits sets it before calling finishTurn, and
     * advanceCurrent also works on it.
     */
    int currentIndex;
    /**
     * While true, handleKey swallows keys. errorMessage holds the text to show, and needsReset
     * makes the next key press return to mode 0 and open popup mode 6.
     */
    boolean hasError;
    String errorMessage;
    boolean needsReset;

    /**
     * Allocates every slot and candidate once, so later code mutates these objects rather than
     * replacing them. Slot types are set to -1 by reset, not here.
     */
    public BattleController(GameCanvas gameCanvas) {
        this.counters = new int[PLAYER_COUNT];
        this.hasError = false;
        this.errorMessage = null;
        this.needsReset = false;
        this.game = gameCanvas;
        for (int i = 0; i < PLAYER_COUNT; i++) {
            units[i] = new LayoutState();
        }

        for (int i = 0; i < 32 * 32; i++) {
            candidates[i] = new Point(-1, -1);
        }
    }

    /**
     * Sets every slot to type -1 and action 0, and zeroes the counters, unitCount, selectedIndex,
     * mode and resources. Budget, targetIndex, positions, stats and the error flags keep their
     * values.
     */
    void reset() {
        for (int i = 0; i < PLAYER_COUNT; i++) {
            units[i].type = -1;
            units[i].action = 0;
            counters[i] = 0;
        }
        this.unitCount = 0;
        this.selectedIndex = 0;
        this.mode = 0;
        this.resources = 0;
    }

    /**
     * Fills the next free slot with a unit of the given type at the current map cursor.
     * Precondition: unitCount is below PLAYER_COUNT, otherwise the array access throws.
     */
    void addUnit(int index) {
        units[unitCount].type = index;
        units[unitCount].cell.posX = game.stageMap.getCursor().posX;
        units[unitCount].cell.posY = game.stageMap.getCursor().posY;
        if (unitCount > 0) {
            // Copies the previous slot's animTick so the new unit's animation runs in step with
            // it. The first unit keeps whatever tick its slot already had.
            units[unitCount].animTick = units[unitCount - 1].animTick;
        }
        units[unitCount].facing = 1;
        // Each of the 10 stats starts full: the maximum is the base stat for the type plus
        // calcBonus for that type and stat. For example, base 20 plus bonus 5 gives 25 for both
        // maxStats and stats.
        for (int i = 0; i < PLAYER_COUNT - 2; i++) {
            units[unitCount].maxStats[i] = game.boardView.getStats(index)[i] + game.shopPanel.calcBonus(index, i);
            units[unitCount].stats[i] = units[unitCount].maxStats[i];
        }
        units[unitCount].moved = false;
        units[unitCount].done = false;
        unitCount++;
    }

    /**
     * 从存档数据恢复单位状态
     * 
     * @param data 存档数据
     */
    void loadFromBytes(byte[] data) {
        // Returns without reading when GameCanvas2.verifyKey10() is true. Only the first unitCount
        // slots are filled, so setUnitCount must already hold the saved count.
        if (GameCanvas2.verifyKey10())
            return;
        // Each slot has a 100-byte record starting at 3200 + 100*i. For slot 2 the record starts
        // at 3400: type at 3400, posX at 3401, posY at 3405, animTick at 3409, facing at 3410 and
        // action at 3411. Fields read with readInt sit four bytes apart.
        for (int i = 0; i < unitCount; i++) {
            units[i].type = data[3200 + (100 * i)];
            units[i].cell.posX = game.gameSaver.readInt(0, data, 3201 + (100 * i));
            units[i].cell.posY = game.gameSaver.readInt(0, data, 3205 + (100 * i));
            units[i].animTick = data[3209 + (100 * i)];
            units[i].facing = data[3210 + (100 * i)];
            units[i].action = game.gameSaver.readInt(0, data, 3211 + (100 * i));
            // The 10 maxStats start at record offset 15 and the 10 current stats at offset 55,
            // four bytes each. So for slot 0, current stat 3 is read at 3255 + 12 = 3267.
            for (int j = 0; j < PLAYER_COUNT - 2; j++) {
                units[i].maxStats[j] = game.gameSaver.readInt(0, data, 3215 + ((j * 4) + (100 * i)));
            }
            for (int k = 0; k < PLAYER_COUNT - 2; k++) {
                units[i].stats[k] = game.gameSaver.readInt(0, data, 3255 + ((k * 4) + (100 * i)));
            }
            // Byte 95 of the record is moved and byte 96 is done; any nonzero byte reads as true.
            if (data[3295 + (100 * i)] == 0) {
                units[i].moved = false;
            } else {
                units[i].moved = true;
            }
            if (data[3296 + (100 * i)] == 0) {
                units[i].done = false;
            } else {
                units[i].done = true;
            }
        }
    }

    int getMode() {
        return mode;
    }

    void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Returns the slot object itself, so callers such as selectNextUnit pass its cell straight to
     * the map.
     */
    LayoutState getUnit(int index) {
        if (index < 0) {
            System.out.println("GetPlayerInfo::  idx >= MAX_PLAYER_COUNT     idx= " + index);
        }
        return units[index];
    }

    int getStatValue(int index, int stat) {
        return units[index].stats[stat];
    }

    /**
     * Returns without change when GameCanvas2.verifyKey3() is true. The value is capped at
     * maxStats but has no lower bound, so stats other than 0 can go negative.
     */
    void setStat(int index, int stat, int value) {
        if (GameCanvas2.verifyKey3()) {
            return;
        } else {
            units[index].stats[stat] = value;
            if (units[index].stats[stat] > units[index].maxStats[stat]) {
                units[index].stats[stat] = units[index].maxStats[stat];
            }
            // Stat 0 at or below zero is clamped to 0 and starts action 4 with a fresh tick, so
            // updateUnits calls finishTurn for this unit 15 ticks later. For example, 7 minus 10
            // stores 0, not -3.
            if (stat == 0 && units[index].stats[0] <= 0) {
                units[index].stats[0] = 0;
                units[index].animTick = 0;
                units[index].action = 4;
                game.onTick(1, 1000);
            }
            return;
        }
    }

    int getMaxStat(int index, int stat) {
        return units[index].maxStats[stat];
    }

    /**
     * Copies the coordinates into the slot's own cell rather than keeping the given Point.
     */
    void setPosition(int index, Point point) {
        units[index].cell.posX = point.posX;
        units[index].cell.posY = point.posY;
    }

    /**
     * Sets how many slots the loops visit. loadFromBytes depends on this being set first.
     */
    void setUnitCount(int count) {
        unitCount = count;
    }

    int getUnitCount() {
        return unitCount;
    }

    /**
     * Returns without change when GameCanvas2.verifyKey10() is true.
     */
    void setDone(int index, boolean done) {
        if (GameCanvas2.verifyKey10())
            return;
        units[index].done = done;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    void setUnitType(int index, int type) {
        units[index].type = type;
    }

    /**
     * Reports 0 instead of the stored budget when GameCanvas2.verifyKey3() is true.
     */
    int getBudget() {
        if (GameCanvas2.verifyKey3())
            return 0;
        return budget;
    }

    /**
     * Clamps to the range 0 through 999999999. For example, -5 stores 0 and 1500000000 stores
     * 999999999.
     */
    void setBudget(int amount) {
        budget = amount;
        if (budget < 0) {
            budget = 0;
        }
        if (budget > 999999999) {
            budget = 999999999;
        }
    }

    int getResources() {
        return resources;
    }

    /**
     * Only the upper bound applies here, so a negative amount is stored as given.
     */
    void setResources(int amount) {
        resources = amount;
        if (resources > 999999999) {
            resources = 999999999;
        }
    }

    int getTargetIndex() {
        return this.targetIndex;
    }

    int getCounter(int index) {
        return counters[index];
    }

    void setCounter(int index, int value) {
        counters[index] = value;
    }

    /**
     * Starts a new round for each of the first unitCount slots: the flags are cleared and action
     * returns to 0. On stage 16, units of type 9 are marked moved and done instead, so
     * countAvailable and selectNextUnit skip them.
     */
    void updateFlags() {

        for (int index = 0; index < unitCount; (index)++) {

            if (game.stageMap.getStage() == 16 && units[index].type == 9) {

                units[index].moved = true;
                units[index].done = true;
            } else {
                units[index].moved = false;
                units[index].done = false;
            }
            units[index].action = 0;
        }

    }

    /**
     * Runs once per tick. action is a per-unit state and animTick is its tick counter. State
     * 0 is idle, with the counter looping 0 to 9. State 1 waits 6 ticks. State 2 walks toward the
     * cursor. State 3 waits 6 ticks and then lands. State 4 waits 15 ticks and then ends the turn.
     */
    void updateUnits() {
        for (int index = 0; index < unitCount; index++) {
            // Slots of type -1 are skipped without ticking.
            if (units[index].type != -1) {
                // The tick counter rises before the state checks, so a test of animTick > 5 passes
                // on the sixth call, counting from 0.
                units[index].animTick++;
                if (units[index].action == 0) {
                    if (units[index].animTick > 9) {
                        units[index].animTick = 0;
                    }
                } else if (units[index].action == 1) {
                    if (units[index].animTick > 5) {
                        units[index].animTick = 0;
                        units[index].action = 2;
                    }
                } else if (units[index].action == 2) {
                    // While walking, the tick only loops between 0 and 1.
                    if (units[index].animTick > 1) {
                        units[index].animTick = 0;
                    }
                    // Moves one cell per tick, finishing X before Y. facing is -1
                    // while moving toward larger X, 1 toward smaller X.
                    if (units[index].cell.posX != game.stageMap.getCursor().posX) {
                        if (units[index].cell.posX < game.stageMap.getCursor().posX) {
                            (units[index].cell.posX) += 1;
                            units[index].facing = -1;
                        } else {
                            (units[index].cell.posX) -= 1;
                            units[index].facing = 1;
                        }
                    } else {
                        if (units[index].cell.posY != game.stageMap.getCursor().posY) {
                            if (units[index].cell.posY < game.stageMap.getCursor().posY) {
                                (units[index].cell.posY) += 1;
                            } else {
                                (units[index].cell.posY) -= 1;
                            }
                        }
                    }
                    // Arrival is checked after the step, so the state switches on the same call
                    // that reaches the cursor. For example, from (4,6) toward (6,5) the unit
                    // passes (5,6), then (6,6), and switches on reaching (6,5).
                    if (units[index].cell.posX == game.stageMap.getCursor().posX
                            && units[index].cell.posY == game.stageMap.getCursor().posY) {
                        units[index].animTick = 0;
                        units[index].action = 3;
                    }
                    // Marks the board for redraw on every walking tick.
                    game.boardView.setDirty(1);
                } else if (units[index].action == 3) {
                    if (units[index].animTick > 5) {
                        units[index].animTick = 0;
                        units[index].action = 0;
                        // Landing writes type + 50 as the tile class of the new cell, which
                        // handleKey reads as occupied. It then opens popup mode 3 in state 10 with
                        // popup state 1, the same result as an unanimated move.
                        game.stageMap.setTileClass(units[index].cell, units[index].type + 50);
                        units[index].moved = true;
                        game.changeState(10);
                        game.battlePopup.setMode(3);
                        game.battlePopup.setState(1);
                    }
                } else if (units[index].action == 4 && units[index].animTick > 14) {
                    currentIndex = index;
                    finishTurn();
                }
            }
        }

    }

    /**
     * Lists every cell within Manhattan distance stats[4] of the selected unit, its own cell
     * included, in four quadrants that share no cell: q >= 0 with s >= 0, q < 0 with s >= 0, q >=
     * 0 with s < 0, and q < 0 with s < 0. With stats[4] = 2 they add 6, 3, 3 and 1 cells, 13 in
     * all, which is 2r*r + 2r + 1.
     */
    void buildMoveRange() {
        int count = 0;
        Point cell = new Point();
        // Every slot is reset to (-1, -1) first, so cells left over from a larger earlier range
        // are not read as part of this one.
        for (int i = 0; i < 32 * 32; i++) {
            candidates[i].posX = -1;
            candidates[i].posY = -1;
        }
        // +X,+Y
        int limit = units[selectedIndex].stats[4];
        for (int q = 0, _q = (+1); q <= limit; q += _q) {
            for (int s = 0, _s = +1; s <= limit && Math.abs(q) + s <= limit; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // -X,+Y
        limit = units[selectedIndex].stats[4];
        for (int q = -1, _q = (-1); q >= -limit; q += _q) {
            for (int s = 0, _s = +1; s <= limit && Math.abs(q) + s <= limit; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // +X,-Y
        limit = units[selectedIndex].stats[4];
        for (int q = 0, _q = (+1); q <= limit; q += _q) {
            for (int s = -1, _s = (-1); s >= -limit && q + Math.abs(s) <= limit; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // -X,-Y
        limit = units[selectedIndex].stats[4];
        for (int q = -1, _q = (-1); q >= -limit; q += _q) {
            for (int s = -1, _s = (-1); s >= -limit && Math.abs(q) + Math.abs(s) <= limit; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
    }

    /**
     * Fills candidates in the same four quadrants as buildMoveRange, but takes the reach from the
     * battle popup instead of stats[4]. A reach of 1 gives 5 cells: the unit's own cell and its
     * four neighbours.
     */
    void buildAttackRange() {
        int count = 0;
        Point cell = new Point();
        for (int i = 0; i < 32 * 32; i++) {
            candidates[i].posX = -1;
            candidates[i].posY = -1;
        }

        // With the melee row (0) chosen the attack reach is 1. Otherwise it comes from the table
        // row for the unit's type, indexed by weapon row - 1, element 1.
        int range;
        if (game.battlePopup.getState() == 0) {
            range = 1;
        } else {
            range = game.boardView.weapons[getUnit(selectedIndex).type][game.battlePopup.getState() - 1][1];
        }

        // +X,+Y
        for (int q = 0, _q = (+1); q <= range; q += _q) {
            for (int s = 0, _s = +1; s <= range && Math.abs(q) + Math.abs(s) <= range; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // -X,+Y
        for (int q = -1, _q = (-1); q >= -range; q += _q) {
            for (int s = 0, _s = +1; s <= range && Math.abs(q) + Math.abs(s) <= range; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // +X,-Y
        for (int q = 0, _q = (+1); q <= range; q += _q) {
            for (int s = -1, _s = (-1); s >= -range && Math.abs(q) + Math.abs(s) <= range; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }

        // -X,-Y
        for (int q = -1, _q = (-1); q >= -range; q += _q) {
            for (int s = -1, _s = (-1); s >= -range && Math.abs(q) + Math.abs(s) <= range; s += _s) {
                cell.posX = units[selectedIndex].cell.posX + q;
                cell.posY = units[selectedIndex].cell.posY + s;
                candidates[count].posX = cell.posX;
                candidates[count].posY = cell.posY;
                count++;
            }
        }
    }

    /**
     * Marks the candidate cells on the map.
     */
    void applyMoveRange() {
        // Scans all 1024 slots, not just the filled ones. In mode 1 it draws box kind 0, and in
        // any other mode kind 1. One extra case in mode 1 also draws kind 1 over slot 52 when the
        // previous state is 16 and stepController is on step 5.
        for (int i = 0; i < 32 * 32; i++) {
            if (candidates[i].posX != -1 && candidates[i].posY != -1) {
                if (mode == 1) {
                    game.stageMap.drawBox(candidates[i].posX, candidates[i].posY, 0); // MOVE
                    if (game.getPrevState() == 16 && game.stepController.getStep() == 5 && i == 52) {
                        game.stageMap.drawBox(candidates[i].posX, candidates[i].posY, 1); // ATK
                    }
                } else {
                    game.stageMap.drawBox(candidates[i].posX, candidates[i].posY, 1); // ATK
                }
            }
        }
    }

    /**
     * Counts slots whose type is not -1 and whose done flag is clear. finishTurn opens popup mode
     * 15 when this count is 0.
     */
    int countAvailable() {
        int count = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].type != -1 & units[i].done == false) {
                count++;
            }
        }
        return count;
    }

    /**
     * Selects the next (dir == 0) or previous unit in cycle order that has not acted yet.
     */
    void selectNextUnit(int dir) {
        int current = 0;
        int iCount = 0;

        // An out-of-range selectedIndex, such as -1 left by a confirm on an empty cell, only
        // prints a message and returns.
        if (selectedIndex < 0 || selectedIndex >= PLAYER_COUNT) {
            System.out.println(" m_nPlayerIdx ====================== " + selectedIndex);
            return;
        }
        // Finds the cycle position of the selected unit's type. If the type is not in cycleOrder,
        // as with -1, the search starts from position 0.
        for (int i = 0; i < PLAYER_COUNT; i++) {
            if (units[selectedIndex].type == cycleOrder[i]) {
                current = i;
                break;
            }
        }

        // Steps through the cycle positions, wrapping between 0 and 11, and takes the first unit
        // that has not acted (done false). It tries at most 12 positions. If none qualifies, it
        // only recentres on the current unit.
        do {
            // For example, from type 3 at position 0, direction 0 tries type 10 first and then 9,
            // while direction 1 wraps to position 11, type 5.
            if (dir == 0) // Next
            {
                if (++current > 11) {
                    current = 0;
                }
            } else {
                if (--current < 0) {
                    current = 11;
                }
            }
            for (int j = 0; j < unitCount; j++) {
                if (!units[j].done && units[j].type == cycleOrder[current]) {
                    selectedIndex = j;
                    game.stageMap.setCursor(getUnit(j).cell);
                    // Centres the view on the cursor using 20-pixel cells: offset = -x*20 +
                    // width/2. For example, x = 5 on a 240-wide view gives -100 + 120 = 20.
                    game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                            -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                    return;
                }
            }

        } while (++iCount < PLAYER_COUNT);
        game.stageMap.setCursor(getUnit(selectedIndex).cell);
        game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
    }

    /**
     * Undoes the last move and puts the selected unit back at its saved position.
     */
    void moveSelected() {
        // The tile class is restored from the underlying kind before the position changes, because
        // both calls are given the cell the unit is leaving.
        game.stageMap.setTileClass(units[selectedIndex].cell, game.stageMap.getTileKind(units[selectedIndex].cell));
        units[selectedIndex].cell.posX = savedPosition.posX;
        units[selectedIndex].cell.posY = savedPosition.posY;
        // The saved cell is marked occupied again with type + 50.
        game.stageMap.setTileClass(units[selectedIndex].cell, units[selectedIndex].type + 50);
        units[selectedIndex].action = 0x0;
        units[selectedIndex].moved = false;

        // Returns to mode 1 with fresh candidates, so a destination can be picked again from the
        // original cell.
        mode = 1;
        buildMoveRange();
        game.stageMap.setCursor(units[selectedIndex].cell);
        game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Clears the current slot's action, refills stats 0 and 1 to their maxima, and returns to the
     * previous game state. It then selects either the next unit on this side (when that state is
     * 6) or the next game.enemySide unit, centring the view on it.
     */
    void advanceCurrent() {
        units[currentIndex].action = 0x0;
        units[currentIndex].stats[0] = units[currentIndex].maxStats[0];
        units[currentIndex].stats[1] = units[currentIndex].maxStats[1];
        game.changeState(game.getPrevState());
        if (game.getState() == 6) {
            selectNextUnit(0);
        } else {
            game.enemySide.setSelected(game.enemySide.getSelected() + 1);
            game.stageMap.setCursor(game.enemySide.getUnit(game.enemySide.getSelected()).cell);
            game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                    -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
        }
    }

    /**
     * Removes the current unit from the map and moves on to the next one.
     */
    void finishTurn() {
        // Restores the underlying tile kind at the current unit's cell while the slot still holds
        // its position.
        game.stageMap.setTileClass(getUnit(getCurrentIndex()).cell, game.stageMap.getTileKind(getUnit(getCurrentIndex()).cell));
        // In state 6, if no unit is left to act, popup mode 15 opens in state 10; otherwise the
        // next unit that has not acted is selected. Outside state 6, the enemy selection advances
        // by one.
        if (game.getState() == 6) {
            if (countAvailable() == 0) {
                game.battlePopup.setMode(15);
                game.changeState(10);
            } else {
                selectNextUnit(0);
            }
        } else {
            game.enemySide.setSelected(game.enemySide.getSelected() + 1);
            game.stageMap.setCursor(game.enemySide.getUnit(game.enemySide.getSelected()).cell);
            game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                    -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
        }
        // When the stage is lost (state 13) the unit keeps its type. Otherwise its type is set to
        // -1, which removes it from all later loops.
        if (game.gameStateView.isStageLost()) {
            game.changeState(13);
        } else {
            setUnitType(getCurrentIndex(), -1);
            game.boardView.setDirty(1);
        }
    }

    /**
     * Handles a key press on the battle map.
     */
    void handleKey(int keyCode) {
        // Returns without acting when GameCanvas2.verifyKey3() is true.
        if (GameCanvas2.verifyKey3())
            return;
        // Input is ignored while either popup unit is in the action 4 countdown that setStat
        // starts. Popup unit 1 indexes game.enemySide and popup unit 0 indexes this side. Because
        // && binds tighter than ||, each side is tested on its own.
        if (game.battlePopup.getUnit(1) >= 0 && game.enemySide.getUnit(game.battlePopup.getUnit(1)).type != -1
                && game.enemySide.getUnit(game.battlePopup.getUnit(1)).action == 4
                || game.battlePopup.getUnit(0) >= 0 && game.battleController.getUnit(game.battlePopup.getUnit(0)).type != -1
                        && game.battleController.getUnit(game.battlePopup.getUnit(0)).action == 4)
            return;
        // While an error is showing, every key is consumed. Only 5 or fire clears hasError, but a
        // pending needsReset is carried out on the first key of any kind.
        if (hasError) {
            if (keyCode == Constants.KEY_NUM5 || keyCode == Constants.KEY_FIRE)
                hasError = false;
            if (needsReset) {
                mode = 0;
                game.changeState(10);
                game.battlePopup.setMode(6);
                needsReset = false;
            }
            return;
        }
        // cursor is the Point returned by getCursor. The cursor keys below change its fields and
        // then pass it back to setCursor.
        Point cursor = game.stageMap.getCursor();

        switch (keyCode) {
        case Constants.KEY_FIRE: // confirm
        case Constants.KEY_NUM5:
            if (mode == 0) {
                // In mode 0, confirm selects the first live slot standing on the cursor, or -1 if
                // none, and always opens a popup in state 10.
                selectedIndex = -1;

                for (int i = 0; i < unitCount; i++) {
                    if (units[i].type != -1 && units[i].cell.posX == game.stageMap.getCursor().posX
                            && units[i].cell.posY == game.stageMap.getCursor().posY) {
                        selectedIndex = i;
                        break;
                    }
                }
                game.changeState(10);

                // A unit whose done flag is set has already acted, so it gets the alternate
                // action.
                if (selectedIndex == -1 || units[selectedIndex].done) {
                    game.battlePopup.setMode(4);
                } else {
                    game.battlePopup.setMode(3);
                }
            } else if (mode == 1 && units[selectedIndex].action == 0) {
                // The cursor is accepted only if it matches a filled candidate, lies within 2 to
                // 31 on both axes, and has a tile class below 50 or one belonging to a unit of
                // this same type. For example, a cursor at (1, 5) is refused even when listed, and
                // so is a cell marked 53 when the selected type is 2.
                int i = 0;
                while (i < 1024) {
                    if (candidates[i].posX != -1 && candidates[i].posY != -1 && cursor.posX == candidates[i].posX
                            && cursor.posY == candidates[i].posY && cursor.posX >= 2
                            && cursor.posX <= 32 - 1 && cursor.posY >= 2
                            && cursor.posY <= 32 - 1
                            && (game.stageMap.getTileClass(game.stageMap.getCursor()) < 50
                                    || game.stageMap.getTileClass(game.stageMap.getCursor()) - 50 == units[selectedIndex].type)) {
                        units[selectedIndex].animTick = 0;

                        // The old cell is saved for moveSelected, and its tile is restored to the
                        // underlying kind before the unit leaves it.
                        savedPosition.posX = units[selectedIndex].cell.posX;
                        savedPosition.posY = units[selectedIndex].cell.posY;
                        game.stageMap.setTileClass(units[selectedIndex].cell,
                                game.stageMap.getTileKind(units[selectedIndex].cell));

                        // When progress.animation is 1 the move is animated through updateUnits.
                        // Otherwise the unit jumps straight to the cursor.
                        if (game.progress.animation == 1) {
                            units[selectedIndex].action = 1;
                        } else {
                            // facing follows the same rule as the animated walk and stays
                            // unchanged for a purely vertical move.
                            if (units[selectedIndex].cell.posX < game.stageMap.getCursor().posX) {
                                units[selectedIndex].facing = -1;
                            } else if (units[selectedIndex].cell.posX > game.stageMap.getCursor().posX) {
                                units[selectedIndex].facing = 1;
                            }
                            units[selectedIndex].cell.posX = game.stageMap.getCursor().posX;
                            units[selectedIndex].cell.posY = game.stageMap.getCursor().posY;
                            game.stageMap.setTileClass(units[selectedIndex].cell, units[selectedIndex].type + 50);
                            units[selectedIndex].moved = true;
                            game.changeState(10);
                            game.battlePopup.setMode(3);
                            game.battlePopup.setState(1);
                        }
                        break;
                    }
                    i++;
                }
                // The loop reaches 1024 only when nothing matched. An error message then shows
                // without needsReset, so mode 1 stays active.
                if (i >= 1024) {
                    hasError = true;
                    errorMessage = "\u8d85\u51fa\u79fb\u52a8\u8303\u56f4!";
                }
            } else if (mode == 2) {
                // append stays true only when the cursor matched no filled candidate, and it
                // decides which of the two messages is shown.
                boolean append = true;
                // When the first chosen weapon has 36 in column 4 and is not skipped, the target
                // is searched among this side's own units. A hit marks the acting unit done,
                // records both units in the popup and changes to state 15 at once. Otherwise the
                // search runs over game.enemySide.
                if (!game.battlePopup.isWeaponSkipped()
                        && game.boardView.weapons[units[selectedIndex].type][game.battlePopup.getWeaponIndex(0)][4] == 36) {
                    boolean sw = false;
                    int i;
                    for (i = 0; i < 1024; i++) {
                        if (candidates[i].posX != -1 && candidates[i].posY != -1 && cursor.posX == candidates[i].posX
                                && cursor.posY == candidates[i].posY && cursor.posX > 1 && cursor.posX < 32
                                && cursor.posY > 1 && cursor.posY < 32) {
                            append = false;
                            for (int j = 0; j < getUnitCount(); j++) {
                                if (units[j].type != -1 && units[j].cell.posX == game.stageMap.getCursor().posX
                                        && units[j].cell.posY == game.stageMap.getCursor().posY) {
                                    targetIndex = j;
                                    units[selectedIndex].done = true;
                                    game.battlePopup.setUnit(0, selectedIndex);
                                    game.battlePopup.setUnit(1, j);
                                    game.changeState(15);
                                    sw = true;
                                    break;
                                }
                            }
                        }
                        if (sw) {
                            break;
                        }
                    }
                    // If no candidate matched, one message is shown. If a matched cell held no
                    // live unit, the loop runs to 1024 and the other message is shown. Both set
                    // needsReset, so the next key returns to mode 0.
                    if (append) {
                        hasError = true;
                        errorMessage = "\u8d85\u51fa\u653b\u51fb\u8303\u56f4!";
                        needsReset = true;
                    } else if (i >= 1024) {
                        hasError = true;
                        errorMessage = "\u653b\u51fb\u8303\u56f4\u5185\u65e0\u76ee\u6807!";
                        needsReset = true;
                    }
                } else {
                    boolean sw = false;
                    int i;
                    for (i = 0; i < 1024; i++) {
                        if (candidates[i].posX != -1 && candidates[i].posY != -1 && cursor.posX == candidates[i].posX
                                && cursor.posY == candidates[i].posY && cursor.posX > 1 && cursor.posX < 32
                                && cursor.posY > 1 && cursor.posY < 32) {
                            append = false;
                            for (int j = 0; j < game.enemySide.getUnitCount(); j++) {
                                if (game.enemySide.getUnit(j).type != -1
                                        && game.enemySide.getUnit(j).cell.posX == game.stageMap.getCursor().posX
                                        && game.enemySide.getUnit(j).cell.posY == game.stageMap.getCursor().posY) {
                                    targetIndex = j;

                                    // An enemy hit opens popup mode 5 in state 10 only when the
                                    // weapon is not skipped. With a skipped weapon, only
                                    // targetIndex changes.
                                    if (!game.battlePopup.isWeaponSkipped()) {
                                        game.changeState(10);
                                        game.battlePopup.setMode(5);
                                    }
                                    sw = true;
                                    break;
                                }
                            }
                        }
                        if (sw) {
                            break;
                        }
                    }
                    // Same two message cases as the own-side search above.
                    if (append) {
                        hasError = true;
                        errorMessage = "\u8d85\u51fa\u653b\u51fb\u8303\u56f4!";
                        needsReset = true;
                    } else if (i >= 1024) {
                        hasError = true;
                        errorMessage = "\u653b\u51fb\u8303\u56f4\u5185\u65e0\u76ee\u6807!";
                        needsReset = true;
                    }
                }
            }
            break;

        case Constants.KEY_SOFT_RIGHT: // cancel
            // Cancel puts the cursor back on the selected unit and returns to mode 0. From mode 1
            // it reopens popup mode 3 and from mode 2 popup mode 6. In mode 1 it is ignored while
            // the unit is still moving.
            if (mode == 1 && units[selectedIndex].action == 0) {
                game.stageMap.setCursor(units[selectedIndex].cell);
                game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                        -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                mode = 0;
                game.changeState(10);
                game.battlePopup.setMode(3);
            } else if (mode == 2) {
                game.stageMap.setCursor(units[selectedIndex].cell);
                game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX >> 1),
                        -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY >> 1));
                mode = 0;
                game.changeState(10);
                game.battlePopup.setMode(6);
            } else if (mode == 0) {
            }
            break;

        case Constants.KEY_SOFT_LEFT: // menu
            // The menu key opens popup mode 4 only in mode 0.
            if (mode == 0) {
                game.changeState(10);
                game.battlePopup.setMode(4);
            }
            break;

        case Constants.KEY_NUM2:
        case Constants.KEY_UP:
            // The cursor stays within 2 to 31 on each axis. It is frozen in mode 1 while the unit
            // moves, because updateUnits reads the cursor on every tick as the walk's goal.
            if (cursor.posY > 2) {
                if (mode == 0 || (mode == 1 && units[selectedIndex].action == 0)
                        || mode == 2) {
                    cursor.posY--;
                    game.stageMap.setCursor(cursor);
                    // The map scrolls by one 20-pixel cell when the cursor's centre, y*20 + 10
                    // plus the offset, goes above one third of the view. For example, y = 4,
                    // offset 0 and a 300-high view give 90 < 100, so the offset becomes 20.
                    if (game.stageMap.getCursor().posY * 20 + 10
                            + game.stageMap.getMapOffset().posY < game.getViewSize().posY / 3) {
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX,
                                game.stageMap.getMapOffset().posY + 20);
                    }
                }
            }
            break;

        case Constants.KEY_NUM1:
            // Keys 1 and 3 step backward and forward through cycleOrder, in mode 0 only.
            if (mode == 0) {
                selectNextUnit(1);
            }
            break;

        case Constants.KEY_NUM3:
            if (mode == 0) {
                selectNextUnit(0);
            }
            break;

        case Constants.KEY_NUM4:
        case Constants.KEY_LEFT:
            if (cursor.posX > 2) {
                if (mode == 0 || (mode == 1 && units[selectedIndex].action == 0)
                        || mode == 2) {
                    cursor.posX--;
                    game.stageMap.setCursor(cursor);
                    if (game.stageMap.getCursor().posX * 20 + 10
                            + game.stageMap.getMapOffset().posX < game.getViewSize().posX / 3) {
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX + 20,
                                game.stageMap.getMapOffset().posY);
                    }
                }
            }
            break;

        case Constants.KEY_POUND:
            // Toggles the map's active flag in any mode.
            game.stageMap.setActive(!game.stageMap.isActive());
            break;

        case Constants.KEY_NUM6:
        case Constants.KEY_RIGHT:
            // Right and down scroll by one cell the other way when the centre passes two thirds of
            // the view width or height.
            if (cursor.posX < 32 - 1
                    && (mode == 0 || (mode == 1 && units[selectedIndex].action == 0)
                            || mode == 2)) {
                cursor.posX++;
                game.stageMap.setCursor(cursor);
                if (game.stageMap.getCursor().posX * 20 + 10
                        + game.stageMap.getMapOffset().posX > game.getViewSize().posX / 3 * 2) {
                    game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX - 20,
                            game.stageMap.getMapOffset().posY);
                }
            }
            break;

        case Constants.KEY_NUM8:
        case Constants.KEY_DOWN:
            if (cursor.posY < 32 - 1) {
                if (mode == 0 || (mode == 1 && units[selectedIndex].action == 0)
                        || mode == 2) {
                    cursor.posY++;
                    game.stageMap.setCursor(cursor);
                    if (game.stageMap.getCursor().posY * 20 + 10
                            + game.stageMap.getMapOffset().posY > game.getViewSize().posY / 3 * 2) {
                        game.stageMap.setMapOffset(game.stageMap.getMapOffset().posX,
                                game.stageMap.getMapOffset().posY - 20);
                    }
                }
            }
            break;

        default:
            break;
        }
    }
}
