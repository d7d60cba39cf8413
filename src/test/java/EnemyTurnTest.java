import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The enemy turn (state 7): the computer's side acts after the player ends the turn. */
class EnemyTurnTest {
    @BeforeEach
    void fixedRolls() {
        // every roll is 50: no retarget to a weaker unit (30%), every blow lands, no critical
        GraphicsUtil.rand = new Random() {
            public int nextInt() {
                return 50;
            }
        };
    }

    @AfterEach
    void freeRolls() {
        // rand is static and shared, so each test hands the next one a fresh generator.
        GraphicsUtil.rand = new Random();
    }

    /** Party as (type, x, y) triples; the stage's first `enemies` enemies take part. */
    static GameDriver battle(int stage, int enemies, int... party) {
        GameDriver d = GameDriver.start(false);
        GameCanvas g = d.game;
        // set up with the game's own calls: the story's end loads the stage, the reveal tour marks the enemies' cells
        d.run(() -> {
            g.stageMap.setStage(stage);
            g.setState(3);
            g.waitTime = 0;
            g.waitForLoad(0);
        });
        d.framesUntil(4, 5);
        // then deployment places the party, the save loader's setUnitCount keeps the first enemies, the briefing opens
        d.run(() -> {
            // Both counts are cut, so only the first `enemies` enemies act and are drawn.
            g.enemySide.setUnitCount(enemies);
            g.enemySide.setActiveCount(enemies);
            for (int i = 0; i < enemies; i++) {
                g.stageMap.setTileClass(enemy(d, i).cell, enemy(d, i).type + 50);
            }
            for (int i = 0; i < party.length; i += 3) {
                // addUnit takes the cursor cell, so the cursor is moved first.
                g.stageMap.setCursor(new Point(party[i + 1], party[i + 2]));
                g.battleController.addUnit(party[i]);
                g.stageMap.setTileClass(g.stageMap.getCursor(), party[i] + 50);
            }
            g.changeState(5);
            g.changeState(10);
            g.battlePopup.setMode(2);
        });
        d.press(-5);
        d.framesUntil(6, 40);
        return d;
    }

    static LayoutState enemy(GameDriver d, int i) {
        return d.game.enemySide.getUnit(i);
    }

    /** Field menu, "end turn", yes: the phase banner hands over to the enemy turn. */
    static void endTurn(GameDriver d) {
        d.press(-6, -5, -5);
        d.framesUntil(7, 20);
    }

    static void assertAt(Point p, int x, int y) {
        assertEquals(x + "," + y, p.posX + "," + p.posY);
    }

    /** Frames until the next forecast of an enemy attack opens; false if the turn ends first. */
    static boolean nextForecast(GameDriver d) {
        // 400 frames bound a turn; states 6, 5 and 13 mean it is over.
        for (int i = 0; i < 400; i++) {
            if (d.state() == 10 && d.game.battlePopup.getMode() == 5) {
                return true;
            }
            if (d.state() == 6 || d.state() == 5 || d.state() == 13) {
                return false;
            }
            d.frames(1);
        }
        throw new AssertionError("enemy turn stuck in state " + d.state());
    }

    @Test
    void enemiesInReachWalkToItAndAttackThenThePlayerPlaysAgain() {
        // Three units: type 3 at (11,18), type 4 at (15,5) and type 9 at (16,5).
        GameDriver d = battle(2, 13, 3, 11, 18, 4, 15, 5, 9, 16, 5);
        GameCanvas g = d.game;
        d.press(-5, -2, -2, -5); // the first unit waits: unit menu, row 2
        assertEquals(2, g.battleController.countAvailable());
        endTurn(d);

        assertTrue(nextForecast(d));
        // enemy 0 walked from (9,18) around enemy 1 at (10,18) to its reach of 1
        assertEquals(0, g.battlePopup.getUnit(1));
        assertEquals(0, g.battlePopup.getUnit(0));
        assertAt(enemy(d, 0).cell, 11, 17);
        assertEquals(14 + 50, g.stageMap.getTileClass(enemy(d, 0).cell));
        assertTrue(g.stageMap.getTileClass(new Point(9, 18)) < 50);
        assertAt(g.stageMap.getCursor(), 11, 18); // the cursor on the target
        d.press(-2, -5, -2, -5); // answer: counter, with weapon 2 (EN 10)
        assertEquals(1, g.battlePopup.getWeaponIndex(0));
        d.press(-5);
        assertEquals(15, d.state());

        assertTrue(nextForecast(d));
        // enemy 1 stood at its reach already and attacks from where it stands
        assertEquals(1, g.battlePopup.getUnit(1));
        assertAt(enemy(d, 1).cell, 10, 18);
        d.press(-2, -2, -5, -5); // answer: defend, so no counter
        d.framesUntil(7, 100);
        assertEquals(210, g.enemySide.getUnitStat(1, 0));
        assertTrue(g.enemySide.getUnitStat(0, 0) < 210);
        // Type 3 has 140 EN, and the counter with weapon slot 1 cost 10.
        assertEquals(130, g.battleController.getStatValue(0, 1));

        while (nextForecast(d)) {
            d.press(-5);
        }
        assertEquals(6, d.state());
        assertEquals(2, g.stageMap.getPhase());
        assertEquals(3, g.battleController.countAvailable());
        assertTrue(g.battleController.getStatValue(0, 0) < 400);
        assertAt(enemy(d, 4).cell, 23, 18);
    }

    @Test
    void anEnemyEngagesWithinItsAggroDistanceAndEnAndPicksItsTargetAndWeapon() {
        GameDriver d = battle(2, 13, 3, 9, 8, 4, 16, 9, 9, 16, 5);
        GameCanvas g = d.game;
        d.run(() -> g.enemySide.setUnitStat(2, 1, 10));
        endTurn(d);
        assertTrue(!nextForecast(d));
        // From (9,18), its move of 4 ends at row 14.
        assertAt(enemy(d, 0).cell, 9, 14); // 10 cells away: it walks its move of 4, too far to attack
        assertAt(enemy(d, 1).cell, 10, 18); // 11 cells away: it stays
        assertAt(enemy(d, 2).cell, 16, 19); // 10 cells away but EN 10: it stays and recharges
        // EN 10 plus a recharge of 50.
        assertEquals(60, g.enemySide.getUnitStat(2, 1));
        d.run(() -> g.stageMap.setPhase(10)); // turn 10, as the save loader sets it: from turn 11 aggro grows
        endTurn(d);
        assertTrue(!nextForecast(d));
        assertAt(enemy(d, 1).cell, 10, 14);
        assertAt(enemy(d, 2).cell, 16, 15);

        // the boss (4 cells from unit 0) takes the weaker unit 1 within its move and reach, with its second weapon
        d = battle(3, 1, 4, 16, 15, 3, 16, 5);
        GameDriver boss = d;
        d.run(() -> boss.game.battleController.setStat(1, 0, 100));
        // All rolls are 0, below the 30% chance, so the boss always switches to the weaker target.
        GraphicsUtil.rand = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        endTurn(d);
        assertTrue(nextForecast(d));
        assertEquals(1, d.game.battlePopup.getUnit(0));
        // Unit 1 stands at (16,5), three rows away, which is slot 1's range.
        assertAt(enemy(d, 0).cell, 16, 8); // it stops at its second weapon's reach of 3
        assertEquals(1, d.game.battlePopup.getWeaponIndex(1));
    }

    @Test
    void theLastEnemysDeathWinsTheStageAndTheKeyUnitsDeathLosesIt() {
        GameDriver d = battle(2, 1, 3, 11, 18);
        GameCanvas g = d.game;
        d.run(() -> {
            g.enemySide.setUnitStat(0, 0, 1);
            g.battleController.setStat(0, 0, 100);
        });
        endTurn(d);
        assertTrue(nextForecast(d));
        d.press(-5);
        int hp = -1;
        for (int i = 0; i < 200 && d.state() != 5; i++) {
            if (enemy(d, 0).action == 4 && hp < 0) {
                hp = g.battleController.getStatValue(0, 0);
            }
            d.frames(1);
        }
        assertEquals(5, d.state()); // the stage-clear dialog
        assertEquals(0, g.enemySide.getActiveCount());
        assertTrue(g.stageMap.getTileClass(new Point(10, 18)) < 50);
        // Type 3's base HP of 400 gives 40.
        assertEquals(hp + 40, g.battleController.getStatValue(0, 0)); // the killer regains 10% of its max HP

        d = battle(2, 1, 9, 11, 18);
        GameDriver lost = d;
        d.run(() -> lost.game.battleController.setStat(0, 0, 1));
        endTurn(d);
        assertTrue(nextForecast(d));
        d.press(-5);
        // Unit 0 here is type 9, and its death ends the game (state 13).
        d.framesUntil(13, 200); // game over
    }
}
