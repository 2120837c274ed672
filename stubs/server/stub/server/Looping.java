package stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper of a Robolectric run until a condition holds: work that the app hands to
 * other threads (network, coroutines) comes back through it.
 */
public final class Looping {
    private Looping() {
    }

    public static void until(BooleanSupplier done) {
        // Counted in real sleeps: under Robolectric the app's clock stands still while the looper idles.
        for (int round = 0; ; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (round == 500) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
