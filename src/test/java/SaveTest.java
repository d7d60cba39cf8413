import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SaveTest {
    /** What game.ns holds, read through the game's own getters (unit frame counters left out: they tick each frame). */
    static String saved(GameDriver d) {
        StringBuilder s = new StringBuilder();
        d.run(() -> {
            GameCanvas g = d.game;
            s.append(g.gameState == 10 ? g.prevState : g.gameState).append(" stage ").append(g.stageMap.getStage())
                    .append(" node ").append(g.mechMapScreen.currentNode).append(' ').append(g.mechMapScreen.isBridgeDone(0))
                    .append(g.mechMapScreen.isBridgeDone(1)).append(g.mechMapScreen.flags[0]).append(g.mechMapScreen.flags[1])
                    .append(g.mechMapScreen.flags[2]).append(g.mechMapScreen.confirmed).append(" money ").append(g.battleController.getBudget())
                    .append(" turn ").append(g.stageMap.getPhase()).append(" view ").append(g.stageMap.getMapOffset().posX)
                    .append(',').append(g.stageMap.getMapOffset().posY).append(" cursor ").append(g.stageMap.getCursor().posX)
                    .append(',').append(g.stageMap.getCursor().posY).append(' ').append(g.stageMap.isActive())
                    .append(' ').append(g.battleController.getResources()).append(" selected ").append(g.enemySide.getSelected());
            for (int i = 0; i < 12; i++) {
                s.append(" levels ").append(java.util.Arrays.toString(g.shopPanel.getLevelRow(i)));
            }
            for (int side = 0; side < 2; side++) {
                int n = side == 0 ? g.battleController.getUnitCount() : g.enemySide.getUnitCount();
                for (int i = 0; i < n; i++) {
                    LayoutState u = side == 0 ? g.battleController.getUnit(i) : g.enemySide.getUnit(i);
                    s.append(side == 0 ? "\nplayer " : "\nenemy ").append(u.type).append(" at ").append(u.cell.posX)
                            .append(',').append(u.cell.posY).append(" dir ").append(u.facing).append(" state ")
                            .append(u.action).append(" max ").append(java.util.Arrays.toString(u.maxStats)).append(" now ")
                            .append(java.util.Arrays.toString(u.stats)).append(' ').append(u.moved).append(u.done);
                }
            }
        });
        return s.toString();
    }

    /** A start (a restart when keepSaves) up to the main menu. */
    static GameDriver toMenu(boolean keepSaves) {
        GameDriver d = GameDriver.toMenu(keepSaves);
        d.frames(5);
        return d;
    }

    /** Restarts the game and picks Continue (the menu's cursor starts on it when a save exists). */
    static GameDriver restartAndContinue(int state) {
        GameDriver d = toMenu(true);
        d.press(-5);
        d.framesUntil(state, 10);
        d.frames(2);
        return d;
    }

    @Test
    void gamesSavedInBattleAndOnTheWorldMapComeBackAfterRestart() {
        GameDriver n = toMenu(false);
        n.press(-5); // New game: story, deployment, tutorial, skipped or confirmed, to the battle
        n.tryPress(() -> n.state() == 6, 300, 0, 35, -5, -5);
        n.press(-6, -2, -2, -5); // field menu in battle, row 2: save
        assertEquals(12, n.game.battlePopup.mode); // "保存完毕."
        String battle = saved(n);
        GameDriver d = restartAndContinue(6);
        assertEquals(battle, saved(d));
        // a unit's "wait" after Continue: the enemies still alive keep the stage going (no clear dialog)
        d.press(-5);
        assertEquals(3, d.game.battlePopup.mode); // the unit menu of the unit under the cursor
        d.press(-2, -2, -5);
        assertEquals(6, d.state());

        GameDriver m = d;
        m.run(() -> { // the result popup after a stage clear leads to the world map (set up with the game's own calls)
            m.game.changeState(10);
            m.game.battlePopup.setMode(16);
        });
        m.press(-5, 35);
        m.framesUntil(12, 5);
        m.press(35, -5, -5); // to a link button; fire twice opens the refit shop
        m.framesUntil(11, 5);
        int money = m.game.battleController.budget;
        m.press(-5, -5, -4, -5); // first stat, raise its level by one and buy
        assertNotEquals(money, m.game.battleController.budget);
        m.tryPress(() -> m.game.battlePopup.mode == 20, 3, 0, -7); // leave the shop: its exit prompt (popup 20) asks to save
        m.press(-5);
        assertEquals(12, m.state());
        String map = saved(m);
        d = restartAndContinue(12);
        assertEquals(map, saved(d));

        d.press(-6, -2, -5); // field menu on the world map, row 1: save
        assertEquals(12, d.game.battlePopup.mode);
        d = restartAndContinue(12);
        assertEquals(map, saved(d));
    }

    @Test
    void continueWithNoSaveShowsTheNoSaveDialog() {
        GameDriver d = toMenu(false);
        assertEquals(0, d.game.menuScreen.selectedIndex);
        d.press(-4, -5);
        assertEquals(2, d.state());
        assertEquals(11, d.game.menuScreen.state); // "没有保存的游戏."
        d.press(-5);
        assertEquals(0, d.game.menuScreen.state);
        d.run(() -> assertFalse(d.game.gameSaver.hasRecords("game.ns")));
    }
}
