import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Issue 7: start, logo, title, main menu, options in config.ns, pause, music, the field menu's options and help. */
class MenuJobTest {
    /** From the hand-over through the logo and the title to the main menu, as a player presses. */
    static GameDriver menu(boolean keepSaves) {
        GameDriver d = GameDriver.start(keepSaves);
        assertEquals(0, d.state());
        d.framesUntil(1, 40);
        d.frames(3);
        d.press(-5);
        assertEquals(2, d.state());
        return d;
    }

    static MenuScreen menu(GameDriver d) {
        return d.game.battleScene;
    }

    /** New game (no save), '#' ends the opening, fire through the story into deployment, then the battle map. */
    static void battle(GameDriver d) {
        d.press(-5);
        d.press(35);
        for (int i = 0; i < 300 && d.state() == 3; i++) {
            d.press(-5);
        }
        assertEquals(4, d.state());
        // deployment and sortie belong to issue 8: the battle map is entered by the game's own call
        d.run(() -> d.game.changeState(6));
        d.press(-6);
        assertEquals(4, d.game.cardView.mode);
    }

    @Test
    void startReachesTheMainMenuWithTheMusicOn() {
        GameDriver d = menu(false);
        assertEquals(0, menu(d).state);
        assertEquals(0, menu(d).selectedIndex);
        assertNotNull(menu(d).menuImages[5]);
        assertEquals(Player.STARTED, d.game.mapData.player.getState());
        d.press(-4);
        d.press(-3);
        d.press(-3);
        assertEquals(5, menu(d).selectedIndex);
    }

    @Test
    void pauseStopsTheMusicAndFireResumes() {
        GameDriver d = menu(false);
        d.run(() -> GameDriver.HandOver.started.pauseApp());
        assertEquals(Player.PREFETCHED, d.game.mapData.player.getState());
        d.press(-4);
        assertFalse(d.game.active);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-5);
        assertTrue(d.game.active);
        assertEquals(0, d.game.mapData.channelMask); // the frame loop restarts the music
        assertEquals(0, menu(d).state);
    }

    @Test
    void optionsSurviveARestartThroughConfigNs() {
        GameDriver d = menu(false);
        assertEquals(3, d.game.progress.minValue); // first start's defaults, written to config.ns
        assertEquals(2, d.game.progress.count);
        assertEquals(1, d.game.progress.level);
        d.press(-3);
        d.press(-3);
        d.press(-3);
        d.press(-5);
        assertEquals(4, menu(d).state);
        d.press(-4);
        assertEquals(80, d.game.mapData.volume);
        assertEquals(Player.STARTED, d.game.mapData.player.getState());
        for (int i = 0; i < 4; i++) {
            d.press(-3);
        }
        assertEquals(0, d.game.mapData.volume);
        assertEquals(Player.PREFETCHED, d.game.mapData.player.getState());
        d.press(-2);
        d.press(-3);
        assertEquals(60, d.game.delay);
        d.press(-2);
        d.press(-5);
        d.press(-7);
        assertEquals(0, menu(d).state);
        assertEquals(3, menu(d).selectedIndex);

        d = menu(true);
        assertEquals(0, d.game.progress.minValue);
        assertEquals(1, d.game.progress.count);
        assertEquals(0, d.game.progress.level);
        assertEquals(0, d.game.mapData.volume);
        assertFalse(d.game.mapData.player.getState() == Player.STARTED); // music off at 0
        d.press(-5);
        d.press(35);
        assertEquals(60, d.game.delay); // the story's frame delay from the restored speed
    }

    @Test
    void helpAboutAndExitPagesAndReturns() {
        GameDriver d = menu(false);
        d.press(-4);
        d.press(-4);
        d.press(-5);
        assertEquals(3, menu(d).state);
        assertEquals(56, d.game.zoneName.trim().split("\n").length); // 8 pages of 7 lines
        d.press(-3);
        assertEquals(7, menu(d).selectedIndex);
        d.press(-5);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-7);
        assertEquals(0, menu(d).state);
        assertEquals(2, menu(d).selectedIndex);
        d.press(-4);
        d.press(-4);
        d.press(-5);
        assertEquals(5, menu(d).state);
        assertEquals(18, d.game.zoneName.trim().split("\n").length); // 3 pages of 6 lines
        d.press(-3);
        assertEquals(2, menu(d).selectedIndex);
        d.press(-7);
        assertEquals(4, menu(d).selectedIndex);
        d.press(-4);
        d.press(-5);
        assertEquals(6, menu(d).state);
        assertEquals(1, menu(d).selectedIndex); // exit defaults to no; yes would end the emulator's MIDlet
        d.press(-5);
        assertEquals(0, menu(d).state);
        assertEquals(5, menu(d).selectedIndex);
    }

    @Test
    void continueAndNewGameOverASave() {
        GameDriver d = menu(false);
        d.press(-4);
        d.press(-5);
        assertEquals(11, menu(d).state); // "no saved game"
        d.press(-5);
        assertEquals(0, menu(d).state);
        d.press(-3);
        battle(d);
        d.press(-2);
        d.press(-2);
        d.press(-5);
        assertEquals(12, d.game.cardView.mode); // saved from the field menu

        d = menu(true);
        assertEquals(1, menu(d).selectedIndex);
        d.press(-5);
        d.framesUntil(6, 10); // Continue loads the battle
        assertEquals(1, d.game.heroView.getStage());

        d = menu(true);
        d.press(-3);
        d.press(-5);
        assertEquals(1, menu(d).state);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-4);
        d.press(-5);
        assertEquals(0, menu(d).state); // no: the save stays
        d.press(-5);
        d.press(-5);
        assertEquals(3, d.state()); // yes: the opening story

        d = menu(true);
        assertEquals(0, menu(d).selectedIndex); // overwriting deleted the old save
        d.press(-4);
        d.press(-5);
        assertEquals(11, menu(d).state);
    }

    @Test
    void fieldMenuOpensTheOptionsAndHelp() {
        GameDriver d = menu(false);
        battle(d);
        for (int i = 0; i < 4; i++) {
            d.press(-2);
        }
        d.press(-5);
        assertEquals(10, d.game.cardView.mode);
        assertNotNull(menu(d).optionImages[14]);
        d.press(-4);
        assertEquals(4, d.game.progress.minValue);
        d.press(-7);
        assertEquals(4, d.game.cardView.mode);
        assertEquals(4, d.game.cardView.state);
        d.press(-2);
        d.press(-5);
        assertEquals(11, d.game.cardView.mode);
        assertEquals(56, d.game.zoneName.trim().split("\n").length);
        d.press(-4);
        assertEquals(1, menu(d).selectedIndex);
        d.press(-7);
        assertEquals(5, d.game.cardView.state);

        d = menu(true);
        assertEquals(4, d.game.progress.minValue); // the field menu's options were saved too
    }
}
