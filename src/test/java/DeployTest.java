import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Test;

class DeployTest {
    /** Stage 8 (two guests, one mandatory unit, two of three optional ones), entered as the world map enters a stage. */
    static GameDriver stageEight() {
        GameDriver d = GameDriver.toMenu(false);
        d.frames(3);
        d.enterStage(8);
        d.pressUntil(-5, () -> d.state() == 4, 60);
        d.frames(2);
        d.press(-5); // fire skips the enemy tour
        d.tryFrames(() -> d.game.stageScreen.getPhase() != 0, 60);
        assertEquals(1, d.game.stageScreen.getPhase());
        return d;
    }

    static int tile(GameDriver d, int x, int y) {
        // The table is indexed [y][x], row first.
        return d.game.stageMap.tileClasses[y][x];
    }

    @Test
    void newGameReachesStageOneDeploymentAndTheSortiePopup() {
        GameDriver d = GameDriver.toMenu(false);
        d.frames(3);
        d.press(-5);
        StoryScene story = d.game.storyScene;
        assertEquals(3, d.state());
        d.run(() -> d.game.keyPressed(-2));
        // While the key is held the crawl moves 12 per step; once released, 6.
        assertEquals(12, story.scrollStep); // a held key scrolls the crawl fast
        d.run(() -> d.game.keyReleased(-2));
        assertEquals(6, story.scrollStep);
        d.press(35);
        assertEquals(1, story.phase);
        d.pressUntil(-5, () -> story.phase == 2, 20);
        d.pressUntil(-5, () -> d.state() != 3, 20);
        assertEquals(5, story.lineIndex); // one page of five rows, no blank page after it
        assertEquals(4, d.state());
        d.framesUntil(16, 600); // the tour ends in the stage-1 tutorial
        GameCanvas2 enemies = d.game.enemySide;
        assertEquals(9, enemies.getUnitCount());
        for (int i = 0; i < 9; i++) {
            LayoutState e = enemies.getUnit(i);
            // Stage 1's enemies come from row 0 of moveTables (type) and tilePairs (x,y pairs), so
            // enemy i uses pair entries 2i and 2i+1.
            assertEquals(enemies.moveTables[0][i], e.type);
            assertEquals(enemies.tilePairs[0][2 * i], e.cell.posX);
            assertEquals(enemies.tilePairs[0][2 * i + 1], e.cell.posY);
            // Each enemy's cell is marked type + 50.
            assertEquals(e.type + 50, tile(d, e.cell.posX, e.cell.posY));
        }
        d.pressUntil(-5, () -> d.state() == 4, 20);
        assertEquals(1, d.game.stageScreen.getPhase());
        d.pressUntil(-5, () -> d.state() == 10, 6);
        assertEquals(1, d.game.battlePopup.getMode());
        assertEquals(3, d.game.battleController.getUnitCount());
        // 53 is type 3 + 50, the unit placed at (8,27).
        assertEquals(53, tile(d, 8, 27));
    }

    @Test
    void rosterAndPlacementFollowTheStageRules() {
        GameDriver d = stageEight();
        StageScreen deploy = d.game.stageScreen;
        BattleController party = d.game.battleController;
        assertEquals(3, deploy.getRequiredCount());
        assertEquals(3, deploy.getSlot(0)); // the mandatory unit comes first
        d.press(-3);
        d.press(-5); // an empty box picks nothing
        assertEquals(0, party.getUnitCount());
        d.press(-4, -4, -5);
        assertEquals(2, deploy.getPhase());
        d.press(-7); // cancel the pick
        assertEquals(1, deploy.getPhase());
        assertEquals(0, party.getUnitCount());
        assertTrue(!deploy.filled[1]);
        d.press(-5);
        assertEquals(4, party.getUnit(0).cell.posX); // the first free deployment cell (4,27)
        d.run(() -> d.game.keyPressed(-4));
        // Nine frames held move the cursor five columns, from 4 to 9.
        d.frames(9);
        d.run(() -> d.game.keyReleased(-4));
        assertEquals(9, d.game.stageMap.getCursor().posX); // the held arrow repeats
        d.press(-5); // (9,27) is no deployment cell
        assertEquals(2, deploy.getPhase());
        d.pressUntil(-3, () -> d.game.stageMap.getCursor().posX == 5, 5);
        d.press(-5);
        // 54 is type 4 + 50.
        assertEquals(54, tile(d, 5, 27));
        d.press(-5);
        d.press(-5); // two optional units placed: the third is closed, the mandatory one is next
        assertEquals(0, deploy.getSelection());
        d.press(-3, -3, -5);
        assertEquals(1, deploy.getPhase());
        assertEquals(2, party.getUnitCount());
        d.press(-4, -4);
        d.pressUntil(-5, () -> d.state() == 10, 2);
        assertEquals(3, party.getUnit(2).type);
    }

    @Test
    void sortieNoRestartsTheDeploymentAndYesTakesTheGuests() {
        GameDriver d = stageEight();
        BattleController party = d.game.battleController;
        d.pressUntil(-5, () -> d.state() == 10, 6);
        d.frames(6);
        d.press(-4, -5);
        d.framesUntil(4, 20);
        assertEquals(1, d.game.stageScreen.getPhase());
        assertEquals(0, party.getUnitCount());
        // Answering no clears the party and frees its cells.
        assertTrue(tile(d, 4, 27) < 50);
        d.pressUntil(-5, () -> d.state() == 10, 6);
        d.frames(6);
        d.press(-5);
        d.framesUntil(5, 20);
        GameCanvas2 enemies = d.game.enemySide;
        assertEquals(17, enemies.getUnitCount());
        assertEquals(5, party.getUnitCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(1 + i, party.getUnit(3 + i).type);
            // Stage 8 reads row 7. Its 17 enemies use entries 0..33, so the guests' cells start at
            // index 34.
            assertEquals(enemies.tilePairs[7][34 + 2 * i], party.getUnit(3 + i).cell.posX);
        }
    }

    @Test
    void everyStageLoadsItsMapAndCanBeDeployed() {
        GameDriver d = GameDriver.toMenu(false);
        d.frames(3);
        // every stage's tables, as changeState(4) loads them, without walking to each stage
        d.run(() -> {
            StageMap map = d.game.stageMap;
            StageScreen deploy = d.game.stageScreen;
            // Stages 1..53, each on a 34 by 34 grid.
            for (int s = 1; s <= 53; s++) {
                map.setStage(s);
                map.reset();
                map.loadMap();
                map.releaseImages();
                map.loadImages();
                assertNotNull(map.mapImages[0], "stage " + s); // the tile sheet
                for (int y = 0; y < 34; y++) {
                    for (int x = 0; x < 34; x++) {
                        assertEquals(-1, map.cellTypes[y][x], "stage " + s); // the overlay layer of the file
                        assertEquals(0, map.cellCodes[y][x], "stage " + s);
                    }
                }
                d.game.enemySide.resetUnits();
                d.game.enemySide.initUnits();
                deploy.reset();
                deploy.loadStage();
                deploy.countUnits();
                // A stage must not demand more units than it has slots for or than are available.
                assertTrue(deploy.getRequiredCount() <= deploy.getSlotCount(), "stage " + s);
                assertTrue(deploy.getRequiredCount() <= deploy.unitCount, "stage " + s);
            }
        });
    }

    @Test
    void storyTextGoesOnPastABlankLine() {
        GameDriver d = GameDriver.toMenu(false);
        TextLayout text = d.game.textRenderer;
        String story = "一\n\n二";
        Graphics screen = mock(Graphics.class);
        d.run(() -> {
            // The empty line counts as a line, giving 3, not 2.
            assertEquals(3, text.countLines(story, 200));
            text.loadText("opening");
            text.setGraphics(screen);
            text.drawWrappedText(0, 0, story, 10, 200, 0, 9, 0, 0, 0, 0, false, 0, 0, 0, 0);
            text.drawLoadedText(0, 0, story, 10, 200, 0, 9, 0, 0, 0, 0, false, 0, 0, 0, 0);
            text.drawWrappedTextChecked(0, 0, story, 10, 200, 0, 9, 0, 0, 0, 0, false, 0, 0, 0, 0);
        });
        // Each of the three draw calls must reach the text after the blank line, so "二" is drawn
        // exactly three times.
        verify(screen, times(3)).drawString(eq("二"), anyInt(), anyInt(), anyInt());
    }
}
