import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless host, presses keys
 * through the canvas and reads or sets the game's private members.
 */
public class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7;

    static synchronized void start() {
        if (SerenityApp.canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "SerenityApp"});
            waitFor(() -> SerenityApp.gameState == 9, 60000);
        }
    }

    // To the main menu: past the sound question, or straight there from a menu.
    static void menu() {
        start();
        if (SerenityApp.gameState == 9) {
            press(FIRE);
        } else {
            call("enterState", 0);
        }
        waitFor(() -> SerenityApp.gameState == 0, 5000);
    }

    // A story game started at level, past its cutscene and intro, into play without auto-fire.
    static int[] play(int level) {
        menu();
        SerenityApp.arcadeMode = false;
        SerenityApp.manualFire = 1;
        call("newGame", level);
        waitFor(() -> SerenityApp.gameState == 39, 5000);
        press(FIRE);
        waitFor(() -> SerenityApp.gameState == 36, 5000);
        press(FIRE);
        waitFor(() -> SerenityApp.gameState == 30, 5000);
        return SerenityApp.playerData[0];
    }

    // Stops play for the test to change the game, until resume.
    static void hold() {
        SerenityApp.gameState = 31;
        sleep(100);
    }

    static void resume() {
        SerenityApp.gameState = 30;
    }

    // Puts the player (position plus offset) at x, y.
    static void place(int x, int y) {
        int[] p = SerenityApp.playerData[0];
        p[0] = x - p[2];
        p[1] = y - p[3];
    }

    // An entity row of type and class at x, y with hitPoints (1 is destroyed).
    static int[] entity(int type, int cls, int x, int y, int hitPoints) {
        int[] e = new int[22];
        e[0] = type;
        e[8] = cls;
        e[1] = x;
        e[2] = y;
        e[10] = e[11] = hitPoints;
        return e;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + SerenityApp.gameState);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // A press held until the game has read it (or 400 ms), then released and a frame to act on it.
    static void press(int key) {
        SerenityApp.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 400;
        while (held() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        SerenityApp.canvas.keyReleased(key);
        sleep(80);
    }

    static boolean held() {
        for (boolean key : SerenityApp.canvas.keyStates) {
            if (key) {
                return true;
            }
        }
        return false;
    }

    static Object get(String name) {
        try {
            Field f = SerenityApp.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = SerenityApp.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Method m : SerenityApp.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(TileMapView.app, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
