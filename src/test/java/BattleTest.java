import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The player's turn on stage 2's battle map (state 6) and its battles (state 15). */
class BattleTest {
    /**
     * These are compared with errorMessage by equals, so they must match the game's text exactly.
     */
    static final String OUT_OF_MOVE = "超出移动范围!", OUT_OF_REACH = "超出攻击范围!", NO_TARGET = "攻击范围内无目标!";
    GameDriver d;
    GameCanvas g;

    /** From the story's end through deployment (units 3, 4, 9 at 15..17,4), sortie, talk and briefing to turn 1. */
    void battle() {
        d = GameDriver.start(false);
        g = d.game;
        // the calls the world map's "start stage" and the story's last page make, for stage 2 (no tutorial)
        d.run(() -> { g.stageMap.setStage(2); g.changeState(3); g.waitTime = 0; g.waitForLoad(0); });
        d.framesUntil(4, 10);
        d.press(-5); // skips the enemy tour; then fire picks and fire places each of the three units
        // Picks start in deployment phase 1; waiting for it makes the presses below land there.
        d.tryFrames(() -> g.stageScreen.getPhase() == 1, 300);
        // Three units, each needing one fire to pick and one to place.
        d.press(-5, -5, -5, -5, -5, -5);
        d.frames(10);
        d.press(-5); // sortie: yes
        d.framesUntil(5, 30);
        d.press(35, -5); // skips the talk; fire closes the mission briefing, the phase banner follows
        d.framesUntil(6, 40);
    }

    LayoutState unit(int i) { return g.battleController.getUnit(i); }
    Point cursor() { return g.stageMap.getCursor(); }
    int cls(int x, int y) { return g.stageMap.getTileClass(new Point(x, y)); }

    /** Unit i stands at x,y with the calls a finished move makes (walking there takes turns). */
    void place(int i, int x, int y) {
        d.run(() -> {
            // The old cell gets its terrain kind back first; otherwise it would still read as
            // occupied (class 50 or more) after the move.
            g.stageMap.setTileClass(unit(i).cell, g.stageMap.getTileKind(unit(i).cell));
            g.battleController.setPosition(i, new Point(x, y));
            // Occupied cells hold unit type + 50, e.g. 53 for type 3.
            g.stageMap.setTileClass(unit(i).cell, unit(i).type + 50);
            g.stageMap.setCursor(unit(i).cell);
        });
    }

    /** Damage as the rules give it: power raised by attack %, cut by defence %, +30% on a critical, 0 on a miss. */
    static int damage(boolean miss, boolean crit, int power, int atk, int def) {
        // Integer division truncates at each step. Example with type 3's second weapon on defence
        // 20: 90 + 90*15/100 = 103, minus 103*20/100 = 20 gives 83. A critical adds 83*30/100 =
        // 24, for 107.
        int v = power + power * atk / 100;
        v -= v * def / 100;
        return miss ? 0 : crit ? v + v * 30 / 100 : v;
    }

    @Test
    void cursorViewAndCycling() {
        battle();
        assertEquals(15, cursor().posX);
        d.press(-1, -1, -1);
        assertEquals(2, cursor().posY);
        d.run(() -> g.keyPressed(-2));
        // Fourteen frames of a held key move the cursor ten rows (2 to 12) and scroll the map two
        // 20-pixel cells.
        d.frames(14);
        d.run(() -> g.keyReleased(-2));
        assertEquals(12, cursor().posY);
        assertEquals(-40, g.stageMap.getMapOffset().posY);
        boolean mini = g.stageMap.isActive();
        d.press(35);
        assertEquals(!mini, g.stageMap.isActive());
        d.press(51);
        assertEquals(2, g.battleController.getSelectedIndex());
        assertEquals(17, cursor().posX);
        d.press(49);
        assertEquals(0, g.battleController.getSelectedIndex());
        d.press(-2, -5);
        assertEquals(4, g.battlePopup.getMode());
        d.press(-7, -6);
        assertEquals(4, g.battlePopup.getMode());
        d.press(-7);
        assertEquals(6, d.state());
    }

    @Test
    void moveInsideRangeRefusedOutsideUndone() {
        battle();
        d.press(-5, -5);
        assertEquals(6, d.state());
        assertEquals(1, g.battleController.getMode());
        d.press(-2, -2, -2, -2, -2, -2, -5);
        assertTrue(g.battleController.hasError);
        assertEquals(OUT_OF_MOVE, g.battleController.errorMessage);
        assertEquals(4, unit(0).cell.posY);
        d.press(-5, -1, -5);
        d.framesUntil(10, 40);
        assertEquals(3, g.battlePopup.getMode());
        d.press(-1, -5); // the unit menu's help row opens help; fire closes it
        assertEquals(7, g.battlePopup.getMode());
        d.press(-5);
        assertEquals(3, g.battlePopup.getMode());
        assertEquals(3, g.battlePopup.getState()); // back on the help row, not on "end action"
        assertEquals(9, unit(0).cell.posY);
        assertEquals(53, cls(15, 9));
        assertTrue(cls(15, 4) < 50);
        d.press(-7);
        assertEquals(6, d.state());
        assertEquals(4, unit(0).cell.posY);
        assertEquals(53, cls(15, 4));
        assertEquals(3, g.battleController.getUnitCount());
        assertEquals(9, unit(2).type);
    }

    @Test
    void attackLowersHpAndTheCounterFollows() {
        battle();
        place(0, 16, 18); // unit 0 (type 3) beside enemy 2 (type 14) at 16,19
        // A fixed seed makes the rolls repeatable, but the expected numbers still come from the
        // popup's flags, not from the seed.
        GraphicsUtil.rand = new Random(13); // both sides hit; expectations come from the flags the game drew
        d.press(-5, -2, -5);
        assertEquals(6, g.battlePopup.getMode());
        d.press(-1);
        assertEquals(4, g.battlePopup.getState());
        d.press(-2, -2, -5, -2, -5);
        assertEquals(5, g.battlePopup.getMode());
        assertEquals(2, g.battlePopup.getUnit(1));
        int hp = g.enemySide.getUnitStat(2, 0), def = g.enemySide.getUnitStat(2, 3);
        int[] weapon = g.boardView.weapons[3][1];
        // isHit() goes in as damage's miss flag, so when it is set the expected damage is 0.
        int first = damage(g.battlePopup.isHit(), g.battlePopup.isCritical(), weapon[0], unit(0).stats[2], def);
        d.press(-5);
        assertEquals(15, d.state());
        while (g.damageDisplay.getStep() < 10) d.frames(1);
        assertEquals(hp - first, g.enemySide.getUnitStat(2, 0));
        int counter = damage(g.battlePopup.isHit(), g.battlePopup.isCritical(), g.boardView.weapons[14][0][0], g.enemySide.getUnitStat(2, 2), unit(0).stats[3]);
        d.framesUntil(6, 20);
        assertEquals(unit(0).maxStats[0] - counter, unit(0).stats[0]);
        // Weapon slot 1 of type 3 costs 10 EN.
        assertEquals(unit(0).maxStats[1] - weapon[2], unit(0).stats[1]);
        assertTrue(unit(0).done);
    }

    @Test
    void repairHealsAnOwnUnit() {
        battle();
        // unit 1 (type 4) is down to 100 HP: the call a battle makes
        d.run(() -> g.battleController.setStat(1, 0, 100));
        d.press(51, -5, -2, -5, -5);
        assertEquals(2, g.battleController.getMode());
        d.press(-3, -3, -3, -5);
        assertEquals(OUT_OF_REACH, g.battleController.errorMessage);
        d.press(-5, -5, -2, -4, -4, -5);
        assertEquals(NO_TARGET, g.battleController.errorMessage);
        d.press(-5, -5, -1, -5);
        assertEquals(15, d.state());
        d.framesUntil(6, 20);
        assertEquals(100 + unit(1).maxStats[0] * 31 / 100, unit(1).stats[0]);
        // Type 9 starts with 160 EN, and its repair in slot 0 costs 20.
        assertEquals(160 - 20, unit(2).stats[1]);
        assertTrue(unit(2).done);
    }

    @Test
    void killFreesTheCellRegensAndTheLastActionLeadsToTheEnemyTurn() {
        battle();
        d.press(-5, -2, -2, -5, -5, -2, -2, -5);
        assertTrue(unit(0).done && unit(2).done);
        assertEquals(1, g.battleController.getSelectedIndex());
        place(1, 17, 18); // unit 1 (type 4, regen 10%) between enemies 2 (16,19) and 10 (17,19), worn down by earlier battles
        d.run(() -> {
            g.battleController.setStat(1, 0, 200);
            g.battleController.setStat(1, 1, 50);
            g.enemySide.setUnitStat(2, 0, 10);
        });
        d.press(-5, -2, -5, -2, -5, -3, -2, -5);
        assertTrue(g.battlePopup.isEvading());
        d.press(-7, -4, -5);
        assertEquals(5, g.battlePopup.getMode());
        assertEquals(10, g.battlePopup.getUnit(1));
        assertFalse(g.battlePopup.isDefending() || g.battlePopup.isEvading());
        d.press(-7, -3);
        // Seeded just before the last fire, so the attack on enemy 2 rolls the same way every run.
        GraphicsUtil.rand = new Random(13);
        d.press(-5);
        assertEquals(2, g.battlePopup.getUnit(1));
        assertFalse(g.battlePopup.isHit());
        d.press(-5);
        d.framesUntil(10, 60);
        assertEquals(-1, g.enemySide.getUnit(2).type);
        assertTrue(cls(16, 19) < 50);
        // A kill returns 10% of max HP and EN (type 4's regen). EN first loses the 10 the weapon
        // cost.
        assertEquals(200 + unit(1).maxStats[0] / 10, unit(1).stats[0]);
        assertEquals(50 - 10 + unit(1).maxStats[1] / 10, unit(1).stats[1]);
        assertEquals(15, g.battlePopup.getMode());
        d.press(-7);
        assertEquals(4, g.battlePopup.getMode());
        d.press(-5, -5);
        assertEquals(2, g.stageMap.getPhase());
        d.framesUntil(7, 30);
    }
}
