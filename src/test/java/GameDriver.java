import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The test base: MicroEmulator without a window, with the game's classes in the caller's class loader. The game starts
 * where GameCanvas2's splash hands over (initApp, then resumeApp). Behind the protection check, on the emulator's event
 * thread only (where the game paints and takes keys), verifyKey3/10/12 answer false and openResource/currentTime answer
 * as they do once the splash is over. The game's own frame thread is stopped, so the test paints each frame itself.
 * Below start, the steps the tests share: frames, key presses, waits on a state or a condition, the way to the main
 * menu and the world map's way into a stage.
 */
public class GameDriver {
    /** The MIDlet the emulator starts: the splash's hand-over is done by the driver, behind the check. */
    public static class HandOver extends KNightServer2 {
        static volatile HandOver started;

        public void startApp() {
            started = this;
        }
    }

    static Display display;
    final GameCanvas game;
    final Graphics screen = Image.createImage(240, 320).getGraphics();

    static synchronized void boot() {
        if (display != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", HandOver.class.getName()});
        stubCheck();
    }

    /** Stubs the check on the event thread, for the life of that thread. */
    static void stubCheck() {
        while (HandOver.started == null) {
            Thread.yield();
        }
        display = Display.getDisplay(HandOver.started);
        onEvent(() -> {
            var check = mockStatic(GameCanvas2.class, CALLS_REAL_METHODS);
            check.when(GameCanvas2::verifyKey3).thenReturn(false);
            check.when(GameCanvas2::verifyKey10).thenReturn(false);
            check.when(GameCanvas2::verifyKey12).thenReturn(false);
            check.when(GameCanvas2::currentTime).thenAnswer(i -> System.currentTimeMillis());
            check.when(() -> GameCanvas2.openResource(any(), anyString())).thenAnswer(i -> {
                Class<?> type = i.getArgument(0);
                String name = i.getArgument(1);
                return type != null ? type.getResourceAsStream(name)
                        : String.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            });
        });
    }

    /** Plays in MicroEmulator's window from the hand-over, behind the check, with the game's own frame thread. */
    public static void main(String[] args) {
        org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                HandOver.class.getName()});
        stubCheck();
        onEvent(() -> {
            HandOver.started.initApp();
            HandOver.started.resumeApp();
        });
    }

    /** Runs the step on the emulator's event thread and waits for it. */
    static void onEvent(Runnable step) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    private GameDriver(GameCanvas game) {
        this.game = game;
    }

    /** A fresh game from the hand-over; keepSaves false starts with no config.ns and no game.ns. */
    static GameDriver start(boolean keepSaves) {
        boot();
        GameCanvas[] made = new GameCanvas[1];
        onEvent(() -> {
            if (!keepSaves) {
                for (String name : new String[] {"config.ns", "game.ns"}) {
                    try {
                        RecordStore.deleteRecordStore(name);
                    } catch (Exception none) {
                    }
                }
            }
            HandOver.started.initApp();
            made[0] = HandOver.started.canvas;
            made[0].gameThread.interrupt();
            try {
                made[0].gameThread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            HandOver.started.resumeApp();
        });
        return new GameDriver(made[0]);
    }

    void frames(int count) {
        onEvent(() -> {
            for (int i = 0; i < count; i++) {
                game.paint(screen);
            }
        });
    }

    /** One key press and release, as a player gives it, then one frame; for each key in turn. */
    void press(int... keys) {
        for (int key : keys) {
            onEvent(() -> {
                game.keyPressed(key);
                game.keyReleased(key);
                game.paint(screen);
            });
        }
    }

    void run(Runnable step) {
        onEvent(step);
    }

    int state() {
        return game.gameState;
    }

    /** Paints frames until the state is reached; fails after the limit (0: the state must hold already). */
    void framesUntil(int state, int limit) {
        if (!tryFrames(() -> game.gameState == state, limit)) {
            throw new AssertionError("state " + game.gameState + ", wanted " + state);
        }
    }

    /** Paints frames, one at a time, until the condition holds or the limit is spent; answers the condition. */
    boolean tryFrames(BooleanSupplier done, int limit) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            frames(1);
        }
        return done.getAsBoolean();
    }

    /** Presses the key until the condition holds; fails after the limit. */
    void pressUntil(int key, BooleanSupplier done, int limit) {
        if (!tryPress(done, limit, 0, key)) {
            throw new AssertionError("state " + game.gameState);
        }
    }

    /**
     * Presses the keys in turn, each followed by `after` more frames, until the condition holds or `limit` presses are
     * made; answers the condition.
     */
    boolean tryPress(BooleanSupplier done, int limit, int after, int... keys) {
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            press(keys[i % keys.length]);
            if (after > 0) {
                frames(after);
            }
        }
        return done.getAsBoolean();
    }

    /** A start (see start) through the logo (state 0) and the title (1) to the main menu (2), as a player presses. */
    static GameDriver toMenu(boolean keepSaves) {
        GameDriver d = start(keepSaves);
        d.framesUntil(0, 0); // the logo first
        d.framesUntil(1, 40);
        d.frames(3);
        d.press(-5);
        d.framesUntil(2, 0); // fire on the title opens the menu at once
        return d;
    }

    /** Starts the stage's story with the world map's calls for "start stage" (MechMapScreen.tryAdvance). */
    void enterStage(int stage) {
        run(() -> {
            game.stageMap.setStage(stage);
            game.storyScene.setPhase(1);
            game.changeState(3);
        });
    }
}
