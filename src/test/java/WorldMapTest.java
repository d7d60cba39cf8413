import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The stage result, the world map, the refit shop, the next stage's story and the ending. */
class WorldMapTest {
    /** Presses the keys in turn (3 frames after each) until the state, and the popup mode if not -1, is reached. */
    static void reach(GameDriver d, int state, int mode, int... keys) {
        d.tryPress(() -> d.state() == state && (mode < 0 || d.game.battlePopup.mode == mode), 90, 3, keys);
        assertEquals(state, d.state());
        assertEquals(mode < 0 ? d.game.battlePopup.mode : mode, d.game.battlePopup.mode);
    }

    /** Plays the stage from its story (as the world map starts it) through deployment to its battle. */
    static GameDriver battle(int stage) {
        GameDriver d = GameDriver.toMenu(false);
        d.enterStage(stage); // set up with the game's own calls: the world map's "start stage"
        reach(d, 4, -1, -5, 35);
        reach(d, 6, -1, -5, 35);
        return d;
    }

    /** Wins the battle and stops at its result (popup 16). */
    static GameDriver result(GameDriver d, int lostType) {
        // The battle is another test's: set up with the game's own damage calls (a lost unit, then every enemy at 0 HP).
        d.run(() -> {
            for (int i = 0; i < d.game.battleController.getUnitCount(); i++) {
                if (d.game.battleController.getUnit(i).type == lostType) {
                    d.game.battleController.setStat(i, 0, 0);
                }
            }
            for (int i = 0; i < d.game.enemySide.getUnitCount(); i++) {
                d.game.enemySide.setUnitStat(i, 0, 0);
            }
        });
        d.framesUntil(5, 300);
        reach(d, 10, 16, 35, -5);
        return d;
    }

    @Test
    void wonStagePaysItsResultAndTheMapStartsTheNextStage() {
        GameDriver d = result(battle(2), -1);
        // Stage 2 won on turn 1, nothing lost: rank 0, 4000 + (10 - 1) * 1000, and 5000 for the side mission.
        assertEquals(0, d.game.battlePopup.deadCount);
        assertEquals(18000, d.game.battleController.budget);
        d.press(-5);
        assertEquals(12, d.state());
        MechMapScreen map = d.game.mechMapScreen;
        assertEquals(2, map.targetNode);
        assertTrue(map.nodeVisible[2]);
        assertFalse(map.nodeVisible[3]);
        d.press(42);
        assertEquals(2, map.hoverIndex);
        d.press(-5);
        assertEquals(19, d.game.battlePopup.mode);
        d.press(-5);
        assertEquals(3, d.state());
        assertEquals(3, d.game.stageMap.getStage());
        assertEquals(1, d.game.storyScene.getPhase());
        d.tryPress(() -> d.game.storyScene.getPhase() != 1, 20, 3, -5);
        assertEquals(2, d.game.storyScene.getPhase());
        assertEquals("story2", d.game.resourceName);
    }

    @Test
    void refitShopSellsALevelOnlyForEnoughMoneyAndTheNextSortieHasIt() {
        GameDriver d = battle(2);
        ShopPanel shop = d.game.shopPanel;
        // The battle's field menu, row 1: the same panel shows the deployed units, 9 turns the page, -7 returns.
        d.press(-6, -2, -5, 57);
        assertEquals(7, d.game.battlePopup.mode);
        assertEquals(d.game.battleController.getUnitCount(), shop.slotCount);
        assertEquals(1, shop.pageIndex);
        d.press(-7, -7);
        assertEquals(6, d.state());
        result(d, -1);
        d.press(-5);
        MechMapScreen map = d.game.mechMapScreen;
        int x = map.cursor.posX - map.scroll.posX;
        d.run(() -> d.game.keyPressed(-4));
        d.frames(12);
        d.run(() -> d.game.keyReleased(-4));
        assertTrue(map.cursor.posX - map.scroll.posX > x + 10, "a held key repeats");
        d.press(35);
        assertEquals(53, map.hoverIndex);
        d.press(-5);
        assertEquals(1, d.game.menuState);
        d.press(-2, -5); // the box's second row opens the unit picker; -7 goes back to the box
        assertEquals(7, d.game.battlePopup.mode);
        d.press(-7);
        assertEquals(1, d.game.menuState);
        d.press(-1, -5);
        assertEquals(11, d.state());
        d.press(57);
        int unit = shop.slotIds[shop.pageIndex];
        d.press(-5, -4, -4, -5, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -5);
        // Attack levels 0 to 10 cost 440000, more than the 18000 held: refused.
        assertEquals(0, shop.levels[unit][2]);
        assertEquals(18000, d.game.battleController.budget);
        d.press(-3, -3, -3, -3, -3, -3, -3, -3, -5);
        assertEquals(2, shop.levels[unit][2]);
        assertEquals(18000 - 2000 - 6000, d.game.battleController.budget);
        d.press(-7, -7);
        assertEquals(20, d.game.battlePopup.mode);
        d.press(-4, -5);
        assertEquals(12, d.state());
        d.press(42, -5, -5);
        reach(d, 10, 1, -5, 35);
        int[] attack = new int[2];
        d.run(() -> {
            for (int i = 0; i < d.game.battleController.getUnitCount(); i++) {
                if (d.game.battleController.getUnit(i).type == unit) {
                    attack[0] = d.game.battleController.getMaxStat(i, 2);
                }
            }
            attack[1] = d.game.boardView.getStats(unit)[2];
        });
        assertEquals(attack[1] + 2 * 25, attack[0]);
    }

    @Test
    void resultOfStage4CountsTheLossAndEndsTheGame() {
        GameDriver d = result(battle(4), 4);
        // Turn 1, one unit lost: rank 1, 4000 - 1000 + 9000, minus 800 + 4 * 200 for the loss, plus 5000 (turn <= 10).
        assertEquals(1, d.game.battlePopup.deadCount);
        assertEquals(12000 - 1600 + 5000, d.game.battleController.budget);
        d.press(-5);
        assertEquals(14, d.state());
        d.framesUntil(2, 400);
    }
}
