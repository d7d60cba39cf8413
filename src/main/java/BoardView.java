import javax.microedition.lcdui.Image;

/**
 * Unit-type database and the map layer that draws the units of both sides. Types 0..11 are the
 * player's mechs, 12..34 the enemy classes (names in DialogView.unitNames).
 */
public class BoardView {

    GameCanvas game;
    /**
     * Base stats per type: 0 HP, 1 EN, 2 attack %, 3 defence %, 4 move, 5 regen % on a kill
     * (players) or AI mode 0..2 (enemies), 6 critical %, 7 shown only, 8 hit, 9 evade.
     */
    int[][] baseStats;
    /**
     * Weapons per type, 4 each: 0 power, 1 range, 2 EN cost, 3 hit, 4 kind (36 = repair, heals
     * power % of the target's max HP; only in slot 0), 5 and 6 unused, 7 critical. A range of 0
     * means no weapon. Enemies use slots 0 and 1; the boss types 15, 19, 24, 31 and 33 reach
     * with slot 1, the others with slot 0.
     */
    int[][][] weapons;
    String[] names;
    Image[] images;
    int phase;
    boolean dirty;
    int[] order;
    int orderCount;
    int playerCount;
    int enemyCount;
    Point pixel;

    public BoardView(GameCanvas _game) {
        game = _game;
        baseStats = new int[][]{
            {360, 120, 10, 10, 4, 10, 5, 10, 15, 10},
            {420, 100, 5, 20, 3, 10, 5, 10, 10, 5},
            {300, 150, 10, 5, 5, 10, 10, 10, 20, 15},
            {400, 140, 15, 15, 5, 10, 10, 10, 20, 10},
            {340, 130, 10, 10, 4, 10, 5, 10, 15, 10},
            {320, 160, 5, 10, 4, 10, 5, 10, 15, 10},
            {380, 110, 15, 10, 3, 10, 5, 10, 10, 5},
            {360, 120, 20, 5, 4, 10, 10, 10, 15, 10},
            {280, 140, 10, 5, 6, 10, 10, 10, 20, 20},
            {320, 160, 5, 10, 4, 10, 5, 10, 15, 10},
            {450, 160, 20, 20, 5, 10, 15, 10, 25, 15},
            {360, 130, 15, 10, 4, 10, 10, 10, 15, 10},
            {160, 100, 0, 5, 6, 0, 5, 5, 10, 15},
            {120, 100, 0, 0, 4, 1, 0, 5, 10, 5},
            {200, 100, 0, 10, 4, 1, 5, 5, 10, 5},
            {600, 200, 10, 20, 4, 2, 10, 20, 15, 10},
            {400, 150, 10, 20, 3, 0, 10, 15, 15, 5},
            {300, 120, 5, 15, 4, 0, 5, 10, 15, 10},
            {160, 100, 0, 5, 6, 1, 5, 5, 15, 20},
            {650, 200, 15, 20, 5, 2, 10, 20, 20, 15},
            {180, 100, 5, 5, 6, 0, 5, 5, 10, 15},
            {450, 150, 15, 20, 3, 0, 10, 15, 15, 5},
            {180, 120, 5, 5, 4, 0, 5, 5, 15, 10},
            {220, 100, 5, 10, 4, 1, 5, 5, 10, 5},
            {700, 220, 15, 25, 4, 2, 10, 20, 20, 10},
            {320, 120, 10, 20, 3, 1, 5, 10, 10, 5},
            {340, 130, 10, 15, 4, 0, 5, 10, 15, 10},
            {200, 110, 10, 5, 6, 0, 5, 5, 15, 15},
            {180, 110, 5, 5, 6, 1, 5, 5, 15, 20},
            {200, 130, 10, 5, 4, 0, 5, 5, 15, 10},
            {550, 200, 15, 20, 5, 2, 10, 20, 20, 15},
            {750, 240, 20, 25, 4, 2, 15, 25, 20, 10},
            {360, 130, 15, 20, 3, 1, 5, 10, 10, 5},
            {800, 250, 20, 30, 5, 2, 15, 25, 25, 15},
            {240, 100, 10, 10, 4, 1, 5, 5, 10, 5}
        };
        weapons = new int[][][]{
            {{60, 1, 0, 70, 0, 0, 0, 5}, {80, 2, 10, 65, 0, 0, 0, 5}, {100, 3, 20, 60, 0, 0, 0, 10}, {130, 1, 30, 60, 0, 0, 0, 15}},
            {{70, 1, 0, 70, 0, 0, 0, 5}, {80, 1, 10, 65, 0, 0, 0, 5}, {90, 2, 20, 60, 0, 0, 0, 5}, {120, 1, 30, 60, 0, 0, 0, 10}},
            {{50, 2, 0, 70, 0, 0, 0, 5}, {70, 3, 10, 65, 0, 0, 0, 10}, {90, 4, 20, 60, 0, 0, 0, 10}, {110, 3, 30, 60, 0, 0, 0, 15}},
            {{70, 1, 0, 75, 0, 0, 0, 10}, {90, 2, 10, 70, 0, 0, 0, 10}, {110, 3, 20, 65, 0, 0, 0, 10}, {140, 1, 30, 65, 0, 0, 0, 20}},
            {{60, 1, 0, 70, 0, 0, 0, 5}, {75, 2, 10, 65, 0, 0, 0, 5}, {95, 3, 20, 60, 0, 0, 0, 10}, {120, 2, 30, 60, 0, 0, 0, 10}},
            {{30, 2, 20, 100, 36, 0, 0, 0}, {60, 1, 0, 70, 0, 0, 0, 5}, {80, 2, 10, 65, 0, 0, 0, 5}, {100, 3, 20, 60, 0, 0, 0, 10}},
            {{60, 1, 0, 70, 0, 0, 0, 5}, {90, 3, 15, 60, 0, 0, 0, 5}, {110, 4, 25, 55, 0, 0, 0, 10}, {130, 2, 30, 60, 0, 0, 0, 10}},
            {{70, 1, 0, 70, 0, 0, 0, 10}, {90, 1, 10, 65, 0, 0, 0, 10}, {100, 2, 20, 60, 0, 0, 0, 15}, {140, 1, 30, 60, 0, 0, 0, 20}},
            {{50, 1, 0, 75, 0, 0, 0, 10}, {70, 2, 10, 70, 0, 0, 0, 10}, {90, 3, 20, 65, 0, 0, 0, 10}, {110, 2, 30, 65, 0, 0, 0, 15}},
            {{30, 2, 20, 100, 36, 0, 0, 0}, {60, 1, 0, 70, 0, 0, 0, 5}, {80, 2, 10, 65, 0, 0, 0, 5}, {100, 3, 20, 60, 0, 0, 0, 10}},
            {{80, 1, 0, 75, 0, 0, 0, 10}, {100, 2, 10, 70, 0, 0, 0, 10}, {120, 3, 20, 65, 0, 0, 0, 15}, {160, 1, 35, 65, 0, 0, 0, 20}},
            {{60, 1, 0, 70, 0, 0, 0, 5}, {90, 3, 15, 60, 0, 0, 0, 5}, {110, 4, 25, 55, 0, 0, 0, 10}, {130, 2, 30, 60, 0, 0, 0, 10}},
            {{40, 2, 0, 65, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{10, 1, 0, 90, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{45, 1, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{60, 1, 0, 75, 0, 0, 0, 10}, {80, 3, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{60, 2, 0, 70, 0, 0, 0, 5}, {80, 1, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{55, 2, 0, 70, 0, 0, 0, 5}, {70, 1, 20, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{35, 2, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{65, 1, 0, 75, 0, 0, 0, 10}, {85, 3, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{45, 2, 0, 65, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{65, 2, 0, 70, 0, 0, 0, 5}, {85, 1, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{45, 3, 0, 65, 0, 0, 0, 5}, {60, 1, 20, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{50, 1, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{70, 1, 0, 75, 0, 0, 0, 10}, {90, 3, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{60, 1, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{60, 2, 0, 70, 0, 0, 0, 5}, {75, 1, 20, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{50, 2, 0, 65, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{40, 2, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{50, 3, 0, 65, 0, 0, 0, 5}, {65, 1, 20, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{70, 3, 0, 70, 0, 0, 0, 10}, {90, 1, 20, 75, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{75, 1, 0, 75, 0, 0, 0, 10}, {95, 4, 20, 70, 0, 0, 0, 10}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{65, 1, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{80, 1, 0, 75, 0, 0, 0, 10}, {100, 4, 25, 70, 0, 0, 0, 15}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}},
            {{55, 1, 0, 70, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}}
        };
        // A type's name sits at the same index as its row in baseStats and weapons.
        names = new String[]{
            "剑式一型", "盾式一型", "弓式一型", "骑士一型", "枪式一型", "工兵一型", "炮式一型", "斧式一型", "侦察一型", "工兵二型",
            "骑士二型", "炮式二型", "飞行机甲", "自爆机甲", "步兵机甲", "指挥机一型", "重装机一型", "突击机甲", "侦察机甲", "指挥机二型",
            "飞行机甲二", "重装机二型", "工作机甲", "步兵机甲二", "指挥机三型", "重型机甲", "突击机甲二", "飞行机甲三", "侦察机甲二", "工作机甲二",
            "指挥机四型", "指挥机五型", "重型机甲二", "指挥机六型", "步兵机甲三"
        };
        images = new Image[35];
        // Room for 12 player units and 64 enemies. buildOrder writes playerCount + enemyCount
        // entries without a bound check, so larger sides overrun this array.
        order = new int[12 + 64];
        pixel = new Point();
    }

    /**
     * Loads one sprite per type, img/unit/<type>.png, drawn whole and centred on its point.
     */
    void reset() {
        // 35 sprites, one per type index 0..34, matching the rows of baseStats, weapons and names.
        for (int i = 0; i < 35; i++) {
            images[i] = GraphicsUtil.loadImage("unit/" + i);
        }
        phase = 0;
        dirty = true;
    }

    /**
     * 0 while deploying (only the enemies already revealed are drawn), 1 in battle.
     */
    void setPhase(int _phase) {
        phase = _phase;
        dirty = true;
    }

    /**
     * Unit positions or lists changed; the draw order is rebuilt on the next update.
     */
    void setDirty(int flag) {
        // The flag is ignored; any call marks the order for a rebuild.
        dirty = true;
    }

    /**
     * Returns the table row itself, so writing into the result changes the base stats of every
     * unit of that type.
     */
    int[] getStats(int type) {
        return baseStats[type];
    }

    String getIcon(int type) {
        return names[type];
    }

    void drawUnit(int type, Point px, int dir, boolean blend, int blendAlpha, int r, int g, int b) {
        GraphicsUtil.drawImageMasked(px.posX, px.posY, images[type], 100, dir, Constants.ANCHOR_CENTER, blend, blendAlpha, r, g, b);
    }

    /**
     * Draw order: players as 0..11, enemies as 100 + index, sorted by map row so lower units
     * are drawn over higher ones.
     */
    void buildOrder() {
        playerCount = game.battleController.getUnitCount();
        // While deploying, only the active enemies count, so the order holds the first
        // getActiveCount() of them.
        if (phase == 0) {
            enemyCount = game.enemySide.getActiveCount();
        } else {
            enemyCount = game.enemySide.getUnitCount();
        }
        orderCount = 0;
        for (int i = 0; i < playerCount; i++) {
            order[orderCount++] = i;
        }
        for (int i = 0; i < enemyCount; i++) {
            // Enemies are offset by 100 so getEntry can tell the sides apart. This needs fewer
            // than 100 player units, which the 12 slots keep.
            order[orderCount++] = 100 + i;
        }
        // Insertion sort by row, ascending. The strict > keeps it stable, so on a shared row
        // players stay before enemies and lower indices before higher. Later entries draw on top.
        for (int i = 1; i < orderCount; i++) {
            int entry = order[i];
            int j = i - 1;
            while (j >= 0 && getEntry(order[j]).cell.posY > getEntry(entry).cell.posY) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = entry;
        }
        // Cleared last, so update rebuilds only when something sets it again or a count changes.
        dirty = false;
    }

    LayoutState getEntry(int entry) {
        // Entries below 100 are player indices; the rest are enemy indices plus 100.
        if (entry < 100) {
            return game.battleController.getUnit(entry);
        }
        return game.enemySide.getUnit(entry - 100);
    }

    /**
     * Draws every unit where it stands: mirrored by its facing, a one or two pixel bob from the
     * idle (0..9) or walk (0..1) counter, the tinted look once it has acted, and the blinking
     * burst while it dies (action 4, counter 0..14). Counters are advanced elsewhere.
     */
    void update() {
        // Counts are checked too, so a unit added or removed without setDirty still gets drawn. In
        // phase 0 the enemy count is the active one, as in buildOrder.
        if (dirty || playerCount != game.battleController.getUnitCount() || enemyCount != (phase == 0 ? game.enemySide.getActiveCount() : game.enemySide.getUnitCount())) {
            buildOrder();
        }
        for (int i = 0; i < orderCount; i++) {
            LayoutState unit = getEntry(order[i]);
            // A type of -1 marks a removed unit. Its entry stays in the order but draws nothing.
            if (unit.type == -1) {
                continue;
            }
            // Cells are 20 pixels and +10 centres the sprite in its cell. Example: column 3 with a
            // map offset of -40 gives 3*20+10-40 = 30.
            pixel.posX = unit.cell.posX * 20 + 10 + game.stageMap.getMapOffset().posX;
            pixel.posY = unit.cell.posY * 20 + 10 + game.stageMap.getMapOffset().posY;
            if (unit.action == 4) {
                // The sprite flashes white on ticks 0, 2, 4 and 6 and is gone from tick 8 on. The
                // burst is drawn on every tick.
                if (unit.animTick < 8 && unit.animTick % 2 == 0) {
                    drawUnit(unit.type, pixel, unit.facing, true, 50, 255, 255, 255);
                }
                // Green falls 10 per tick, from 200 at tick 0 to 60 at tick 14, while the radius
                // grows from 4 to 32.
                GraphicsUtil.setColor(255, 200 - unit.animTick * 10, 0);
                GraphicsUtil.fillCircle(pixel.posX, pixel.posY, unit.animTick * 2 + 4, unit.animTick * 2 + 4, 100);
                // Dying units skip the bob and the acted tint.
                continue;
            }
            if (unit.action == 2) {
                // Walking lifts the sprite 0 or 2 pixels for counter 0 or 1.
                pixel.posY -= unit.animTick * 2;
            } else if (unit.action == 0) {
                // Idle counter 0..4 gives no lift; 5..9 gives 1 pixel.
                pixel.posY -= unit.animTick / 5;
            }
            // A unit that has acted is drawn blended 50 toward black; the others are drawn plain.
            drawUnit(unit.type, pixel, unit.facing, unit.done, 50, 0, 0, 0);
        }
    }
}
