/*
 * Tracks a countdown on a frame that starts hidden and disabled: while running, onAction subtracts
 * each amount taken, and once the remainder reaches zero or below it stops and calls
 * refreshElements. Event 100 starts it, event 101 stops it, and other events are ignored.
 */
package unnamed;

public class Countdown extends Frame {
    private int initialCount;
    private int remaining;
    private boolean running;

    public Countdown(int iCnt, boolean iStart) {
        super(0, 0);

        enabled = false;
        visible = false;

        initialCount = iCnt;
        remaining = iCnt;
        running = iStart;
    }

    public void onAction(int taken, int total) {
        if (running) {
            remaining -= taken;

            if (remaining <= 0) {
                running = false;
                refreshElements();
            }
        }
    }

    public void handleEvent(int eventId, Object payload, int delay) {
        switch (eventId) {
            case 100:
                start();
                break;

            case 101:
                stop();
                break;

            default:
                break;
        }
    }

    public void start() {
        // Starting does not reset remaining, so a restart goes on from the value the count had
        // reached.
        running = true;
    }

    public void stop() {
        running = false;
    }
}
