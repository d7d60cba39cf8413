import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StageEndTest {
    static String firstLine(String name) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                StageEndTest.class.getResourceAsStream("/txt/" + name + ".txt"), StandardCharsets.UTF_8))) {
            return r.readLine().replaceFirst("^.*\\(\\d\\):\u3000", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Fire (then 2 frames) while the state stays, at most 40 times. */
    static void fireWhile(GameDriver d, int state) {
        d.tryPress(() -> d.state() != state, 40, 2, -5);
    }

    /** New game to stage 1's deployment, which detours into tutorial step 0. */
    static GameDriver toDeployment() {
        GameDriver d = GameDriver.toMenu(false);
        d.frames(3);
        d.press(-5, 35);
        fireWhile(d, 3);
        d.framesUntil(16, 300);
        return d;
    }

    /** Fire through deployment, sortie, the talk, the briefing and the tutorial, to the first turn. */
    static GameDriver toBattle() {
        GameDriver d = toDeployment();
        fireWhile(d, 16);
        fireWhile(d, 4);
        d.frames(8);
        d.press(-5);
        d.framesUntil(5, 20);
        fireWhile(d, 5);
        d.press(-5);
        fireWhile(d, 16);
        d.framesUntil(6, 60);
        return d;
    }

    /** The cursor on the speaker's cell, and the view (centred there, inside the map's bounds) shows it. */
    static void assertCentredOn(GameDriver d, Point cell) {
        assertEquals(cell.posX, d.game.stageMap.getCursor().posX);
        assertEquals(cell.posY, d.game.stageMap.getCursor().posY);
        int x = cell.posX * 20 + d.game.stageMap.getMapOffset().posX;
        int y = cell.posY * 20 + d.game.stageMap.getMapOffset().posY;
        assertTrue(x >= 0 && x < 240 && y >= 0 && y < 320, x + "," + y);
    }

    @Test
    void fireWalksTheTutorialThroughItsStepsToTheBattle() {
        GameDriver d = toDeployment();
        assertEquals(0, d.game.midiPlayer.channelMask); // the loading stopped the music and asked it back
        assertEquals(0, d.game.stepController.getStep());
        assertEquals(firstLine("tuto1"), d.game.dialogView.lineText);
        fireWhile(d, 16);
        assertEquals(4, d.state());
        assertEquals(1, d.game.stageScreen.getPhase());
        fireWhile(d, 4);
        d.frames(8);
        d.press(-5);
        d.framesUntil(5, 20);
        // the pre-battle talk: each speaker's name in the box, the map centred on that speaker
        assertEquals("雷切", d.game.dialogView.speakerName);
        assertCentredOn(d, d.game.battleController.getUnit(0).cell);
        d.press(-5);
        assertEquals("克里斯", d.game.dialogView.speakerName);
        assertCentredOn(d, d.game.battleController.getUnit(2).cell);
        d.press(-5);
        assertEquals("帕尔卡斯", d.game.dialogView.speakerName);
        assertCentredOn(d, d.game.enemySide.getUnit(0).cell);
        fireWhile(d, 5);
        assertEquals(10, d.state());
        assertEquals(2, d.game.battlePopup.getMode());
        d.press(-5);
        int[] modes = {0, 2, 3, 6, 5, 4};
        for (int step = 1; step <= 5; step++) {
            assertEquals(16, d.state());
            assertEquals(step, d.game.stepController.getStep());
            assertEquals(modes[step], d.game.battlePopup.getMode());
            assertEquals(firstLine("tuto" + (step + 1)), d.game.dialogView.lineText);
            int s = step;
            d.tryPress(() -> d.state() != 16 || d.game.stepController.getStep() != s, 10, 0, -5);
        }
        assertEquals(8, d.game.battlePopup.getMode());
        d.framesUntil(6, 60);
    }

    @Test
    void destroyedEnemiesShowTheClearDialogAndReachTheResult() {
        GameDriver d = toBattle();
        int budget = d.game.battleController.budget;
        // every enemy destroyed through the game's own death call (as DamageDisplay makes it)
        d.run(() -> {
            for (int k = 0; k < d.game.enemySide.getUnitCount(); k++) {
                d.game.enemySide.setUnitStat(k, 0, 0);
            }
        });
        d.framesUntil(5, 40);
        assertEquals(0, d.game.enemySide.getActiveCount());
        assertEquals(firstLine("talk0_1"), d.game.dialogView.lineText);
        d.press(35);
        assertEquals(10, d.state());
        assertEquals(9, d.game.battlePopup.getMode());
        d.press(-5);
        assertEquals(9, d.game.battlePopup.getMode()); // refused until the clear banner is in
        d.frames(12);
        d.press(-5);
        d.frames(12);
        assertEquals(16, d.game.battlePopup.getMode());
        assertTrue(d.game.battleController.budget > budget);
        d.press(-5);
        // stage 1's first world map opens with its map talk, drawn over the world map
        assertEquals(5, d.state());
        assertEquals(12, d.game.prevState);
        assertEquals(firstLine("talk200_0"), d.game.dialogView.lineText);
        fireWhile(d, 5);
        assertEquals(12, d.state());
    }

    @Test
    void keyUnitLostReachesGameOverAndYesPlaysTheStageAgain() {
        GameDriver d = toBattle();
        assertEquals(3, d.game.battleController.getUnit(0).type);
        // stage 1's key unit (type 3) destroyed through the game's own stat call
        d.run(() -> d.game.battleController.setStat(0, 0, 0));
        d.framesUntil(13, 40);
        d.press(-5);
        d.frames(5);
        assertEquals(13, d.state()); // refused until the prompt shows
        d.frames(10);
        d.press(-5);
        d.frames(5);
        assertEquals(3, d.state());
        assertEquals(1, d.game.storyScene.getPhase());
        fireWhile(d, 3);
        d.framesUntil(16, 300);
        assertEquals(0, d.game.battleController.getUnitCount());
        assertEquals(1, d.game.stageMap.getPhase());
    }

    @Test
    void passedTurnLimitReachesGameOverAndNoReturnsToTheMenu() {
        GameDriver d = toBattle();
        // turn 29, the last before stage 1's limit, through the game's own turn counter
        d.run(() -> d.game.stageMap.setPhase(29));
        d.press(-6, -5);
        assertEquals(15, d.game.battlePopup.getMode());
        d.press(-5);
        assertEquals(13, d.state());
        d.frames(15);
        d.press(-4, -3, -4);
        assertTrue(d.game.gameStateView.noSelected);
        d.press(-5);
        d.frames(5);
        assertEquals(2, d.state());
    }
}
