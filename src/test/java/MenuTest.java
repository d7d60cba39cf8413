import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

/** Start, logo, title, main menu, options in config.ns, pause, music, the field menu's options and help. */
class MenuTest {
    static MenuScreen menu(GameDriver d) {
        return d.game.menuScreen;
    }

    /** Two rows down, fire opens a page screen (its state, its text's line count); left turns to the last page. */
    static void pages(GameDriver d, int state, int lines, int lastPage) {
        d.press(-4, -4, -5);
        assertEquals(state, menu(d).state);
        assertEquals(lines, d.game.loadedText.trim().split("\n").length);
        d.press(-3);
        assertEquals(lastPage, menu(d).selectedIndex);
    }

    /** New game (no save), '#' ends the opening, fire through the story into deployment, then the battle map. */
    static void battle(GameDriver d) {
        d.press(-5, 35);
        d.pressUntil(-5, () -> d.state() != 3, 300);
        assertEquals(4, d.state());
        // deployment and sortie are DeployTest's: the battle map is entered by the game's own call
        d.run(() -> d.game.changeState(6));
        d.press(-6);
        assertEquals(4, d.game.battlePopup.mode);
    }

    @Test
    void startReachesTheMainMenuWithTheMusicOn() {
        GameDriver d = GameDriver.toMenu(false);
        assertEquals(0, menu(d).state);
        assertEquals(0, menu(d).selectedIndex);
        assertNotNull(menu(d).menuImages[5]);
        assertEquals(Player.STARTED, d.game.midiPlayer.player.getState());
        d.press(-4, -3, -3);
        assertEquals(5, menu(d).selectedIndex);
    }

    @Test
    void pauseStopsTheMusicAndFireResumes() {
        GameDriver d = GameDriver.toMenu(false);
        d.run(() -> GameDriver.HandOver.started.pauseApp());
        assertEquals(Player.PREFETCHED, d.game.midiPlayer.player.getState());
        d.press(-4);
        assertFalse(d.game.active);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-5);
        assertTrue(d.game.active);
        assertEquals(0, d.game.midiPlayer.channelMask); // the frame loop restarts the music
        assertEquals(0, menu(d).state);
    }

    @Test
    void optionsSurviveARestartThroughConfigNs() {
        GameDriver d = GameDriver.toMenu(false);
        assertEquals(3, d.game.progress.volume); // first start's defaults, written to config.ns
        assertEquals(2, d.game.progress.speed);
        assertEquals(1, d.game.progress.animation);
        d.press(-3, -3, -3, -5);
        assertEquals(4, menu(d).state);
        d.press(-4);
        assertEquals(80, d.game.midiPlayer.volume);
        assertEquals(Player.STARTED, d.game.midiPlayer.player.getState());
        d.press(-3, -3, -3, -3);
        assertEquals(0, d.game.midiPlayer.volume);
        assertEquals(Player.PREFETCHED, d.game.midiPlayer.player.getState());
        d.press(-2, -3);
        assertEquals(60, d.game.delay);
        d.press(-2, -5, -7);
        assertEquals(0, menu(d).state);
        assertEquals(3, menu(d).selectedIndex);

        d = GameDriver.toMenu(true);
        assertEquals(0, d.game.progress.volume);
        assertEquals(1, d.game.progress.speed);
        assertEquals(0, d.game.progress.animation);
        assertEquals(0, d.game.midiPlayer.volume);
        assertFalse(d.game.midiPlayer.player.getState() == Player.STARTED); // music off at 0
        d.press(-5, 35);
        assertEquals(60, d.game.delay); // the story's frame delay from the restored speed
    }

    @Test
    void helpAboutAndExitPagesAndReturns() {
        GameDriver d = GameDriver.toMenu(false);
        pages(d, 3, 56, 7); // help: 8 pages of 7 lines
        d.press(-5);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-7);
        assertEquals(0, menu(d).state);
        assertEquals(2, menu(d).selectedIndex);
        pages(d, 5, 18, 2); // about: 3 pages of 6 lines
        d.press(-7);
        assertEquals(4, menu(d).selectedIndex);
        d.press(-4, -5);
        assertEquals(6, menu(d).state);
        assertEquals(1, menu(d).selectedIndex); // exit defaults to no; yes would end the emulator's MIDlet
        d.press(-5);
        assertEquals(0, menu(d).state);
        assertEquals(5, menu(d).selectedIndex);
    }

    @Test
    void continueAndNewGameOverASave() {
        GameDriver d = GameDriver.toMenu(false);
        battle(d);
        d.press(-2, -2, -5);
        assertEquals(12, d.game.battlePopup.mode); // saved from the field menu

        d = GameDriver.toMenu(true);
        d.press(-3, -5);
        assertEquals(1, menu(d).state);
        assertEquals(0, menu(d).selectedIndex);
        d.press(-4, -5);
        assertEquals(0, menu(d).state); // no: the save stays
        d.press(-5, -5);
        assertEquals(3, d.state()); // yes: the opening story

        d = GameDriver.toMenu(true);
        assertEquals(0, menu(d).selectedIndex); // overwriting deleted the old save
        d.press(-4, -5);
        assertEquals(11, menu(d).state);
    }

    @Test
    void fieldMenuOpensTheOptionsAndHelp() {
        GameDriver d = GameDriver.toMenu(false);
        battle(d);
        d.press(-2, -2, -2, -2, -5);
        assertEquals(10, d.game.battlePopup.mode);
        assertNotNull(menu(d).optionImages[14]);
        d.press(-4);
        assertEquals(4, d.game.progress.volume);
        d.press(-7);
        assertEquals(4, d.game.battlePopup.mode);
        assertEquals(4, d.game.battlePopup.state);
        d.press(-2, -5);
        assertEquals(11, d.game.battlePopup.mode);
        assertEquals(56, d.game.loadedText.trim().split("\n").length);
        d.press(-4);
        assertEquals(1, menu(d).selectedIndex);
        d.press(-7);
        assertEquals(5, d.game.battlePopup.state);

        d = GameDriver.toMenu(true);
        assertEquals(4, d.game.progress.volume); // the field menu's options were saved too
    }
}
