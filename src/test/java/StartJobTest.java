import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartJobTest {
    @Test
    void handOverReachesTheMainMenu() {
        GameDriver d = GameDriver.start(false);
        assertEquals(0, d.state());
        d.framesUntil(1, 40);
        d.frames(3);
        d.press(-5);
        d.framesUntil(2, 10);
    }
}
