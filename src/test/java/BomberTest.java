/*
 * JUnit checks of the bomber game that boot it once in a headless emulator, then steer it with
 * simulated key presses and by writing the canvas's fields directly between frames. The shared
 * static state is the running canvas. status() reads its state value by reflection, and waitFor
 * polls until a condition holds, failing the test on timeout. Each test leaves the game in the
 * state the next one expects, so they depend on the fixed name order.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Each job once, through MIDletBomber started by MicroEmulator's large device; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BomberTest {
    /**
     * Key code sent through the emulator's display for every press and release in these tests.
     */
    static final int FIRE = -5;
    static GameCanvasBomber game;

    @BeforeClass
    public static void launch() throws Exception {
        // The in-memory record store and the system class loader let the midlet load the same
        // classes this test names, which the instanceof checks and the cast below rely on.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "MIDletBomber"});
        // Startup is asynchronous, so this waits up to ten seconds for the midlet to exist with
        // its canvas current.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MIDletBomber
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvasBomber, 10000);
        game = (GameCanvasBomber) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static int status() {
        try {
            // In these tests 1 is the title, 3 is flight, 2 follows a fire press or a landing, and
            // 0 follows a resume.
            Field f = GameCanvasBomber.class.getDeclaredField("appStatus");
            f.setAccessible(true);
            return f.getInt(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // A condition that is already true returns at once; otherwise this fails only after
            // the deadline passes with it still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    static void hold(boolean down) {
        // Press and release are separate calls, so a test can keep the key held across several
        // frames.
        if (down)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        else
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
    }

    /** Returns just after the plane has moved, while the game has the rest of a frame to go. */
    static void nextFrame() throws InterruptedException {
        // Any change marks a frame boundary, whether a step down or a wrap to a new column.
        final int x = game.plane_x, y = game.plane_y;
        waitFor(() -> game.plane_x != x || game.plane_y != y, 2000);
    }

    /** Sets every row to the given height and the plane, between two frames. */
    static void layOut(int height, int x, int y) throws InterruptedException {
        // Writing just after a move gives these edits the rest of the frame, so the game's next
        // step sees all of them together.
        nextFrame();
        for (int i = 0; i < game.building_count; i++) {
            game.buildings_height[i] = height;
            game.buildings_cornice[i] = 0;
        }
        game.plane_x = x;
        game.plane_y = y;
    }

    @Test
    public void t1_launch() throws Exception {
        assertEquals(240, game.getWidth());
        assertEquals(266, game.getHeight());
        // A fresh launch reaches the title with every counter at zero.
        waitFor(() -> status() == 1, 6000);
        assertEquals(0, game.score);
        assertEquals(0, game.landings);
        assertEquals(0, game.scoreRecord);
    }

    @Test
    public void t2_begin() throws Exception {
        waitFor(() -> status() == 1, 6000);
        // Nonzero values set before the press show that starting a game resets both counters.
        game.landings = 4;
        game.score = 7;
        hold(true);
        waitFor(() -> status() == 2, 2000);
        hold(false);
        assertEquals(0, game.score);
        assertEquals(0, game.landings);
        assertEquals(22, game.plane_x);
        assertEquals(0, game.plane_y);
        assertEquals(26, game.buildings_height.length);
        for (int i = 0; i < 26; i++) {
            int h = game.buildings_height[i], c = game.buildings_cornice[i];
            assertTrue(h >= 1 && h <= 8);
            assertTrue(h > 4 ? c == 1 || c == 2 : c == 0);
            assertTrue(game.buildings_color[i] >= 0 && game.buildings_color[i] <= 6);
        }
        // Flight has begun once the plane has stepped off row 0.
        waitFor(() -> status() == 3 && game.plane_y > 0, 6000);
    }

    @Test
    public void t3_fly() throws Exception {
        // With empty rows nothing stops the plane, and the expected path steps y by one up to 29,
        // then wraps to row 0 one column lower.
        layOut(0, 5, 20);
        StringBuffer path = new StringBuffer();
        int x = -1, y = -1;
        while (game.plane_x > 3) {
            // Only distinct positions are recorded, since the loop polls far faster than frames
            // arrive.
            if (game.plane_x != x || game.plane_y != y) {
                x = game.plane_x;
                y = game.plane_y;
                path.append(x).append(',').append(y).append(' ');
            }
            Thread.sleep(1);
        }
        assertTrue(path.toString(), path.toString().startsWith("5,20 5,21 5,22 5,23 5,24 5,25 5,26 5,27 5,28 5,29 4,0 4,1 4,2 "));
    }

    @Test
    public void t4_bomb() throws Exception {
        // Buildings that reach the column under the plane: held from row 0, the bomb falls at row 3 on row 0.
        layOut(9, 10, 0);
        game.score = 0;
        hold(true);
        waitFor(() -> game.score == 3, 2000);
        hold(false);
        assertEquals(3, game.plane_y); // hit in the frame it fell, at column 9
        assertEquals(3, game.bomb_y);
        // The hit lowers only the struck row, from 9 to 6, and sets its cornice to 3.
        assertEquals(6, game.buildings_height[0]);
        assertEquals(3, game.buildings_cornice[0]);
        for (int i = 1; i < 26; i++)
            assertEquals(9, game.buildings_height[i]);
        waitFor(() -> game.bomb_status == 0, 2000);

        // Over empty rows it ends at the ground, scores nothing, and a held key drops no second bomb meanwhile.
        layOut(0, 10, 5);
        hold(true);
        waitFor(() -> game.bomb_status == 1, 2000);
        int row = game.bomb_y;
        while (game.bomb_status == 1) {
            // The bomb's row stays fixed while it is live, so the row index used below is that row
            // minus 3, just as row 3 meant building 0 above.
            assertEquals(row, game.bomb_y);
            Thread.sleep(1);
        }
        hold(false);
        // A finished bomb's x drops below zero, and the score stays at 3.
        assertTrue(game.bomb_x < 0);
        assertEquals(3, game.score);
        assertEquals(0, game.buildings_height[row - 3]);
    }

    @Test
    public void t5_crash() throws Exception {
        layOut(0, 22, 20);
        // The last building rises high enough to meet the falling plane at column 22, so it
        // crashes at row 25 and the title returns.
        game.buildings_height[25] = 23;
        game.score = 50;
        waitFor(() -> status() == 1, 15000);
        assertEquals(22, game.plane_x);
        assertEquals(25, game.plane_y);
        // Fifty beats the zero record, so after the crash it becomes the record.
        waitFor(() -> game.scoreRecord == 50, 2000);
    }

    @Test
    public void t6_land() throws Exception {
        hold(true);
        // This starts a new game from the title that the crash left.
        waitFor(() -> status() == 2, 2000);
        hold(false);
        waitFor(() -> status() == 3, 6000);
        // With empty rows, the plane at column 0, row 25 reaches the ground and lands, and the
        // landing keeps the score while the rebuilt rows may reach height 11.
        layOut(0, 0, 25);
        game.score = 12;
        waitFor(() -> game.landings == 1, 10000);
        waitFor(() -> status() == 2, 2000);
        assertEquals(12, game.score);
        assertEquals(22, game.plane_x);
        for (int i = 0; i < 26; i++)
            assertTrue(game.buildings_height[i] >= 1 && game.buildings_height[i] <= 11);
    }

    @Test
    public void t7_stop() throws Exception {
        // Pause in flight, pause on the load screen, whose frame sets the next state itself, then destroy on the title.
        waitFor(() -> status() == 3, 6000);
        // The thread is kept before pausing, because after a restart game.thread holds a new one.
        Thread loop = game.thread;
        MIDletBridge.getMIDletAccess().pauseApp();
        loop.join(5000);
        assertFalse(loop.isAlive());

        MIDletBridge.getMIDletAccess().startApp();
        // A resume after a pause enters state 0.
        waitFor(() -> status() == 0, 2000);
        loop = game.thread;
        MIDletBridge.getMIDletAccess().pauseApp();
        loop.join(5000);
        assertFalse(loop.isAlive());

        MIDletBridge.getMIDletAccess().startApp();
        // The thread is taken right after startApp, before the state moves on to 1.
        loop = game.thread;
        waitFor(() -> status() == 1, 6000);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
