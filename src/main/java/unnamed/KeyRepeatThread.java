/*
 * Dispatches key presses to the GameScreen on its own thread and, for the four directional game
 * actions, repeats the key while it is held. keyPressed records the key and wakes run through
 * lock. keyReleased clears repeating and calls notifyAll on this object, cutting short the wait
 * between repeats. The repeat interval shrinks in stages taken from repeatSchedule, and only a
 * release moves the stage back to 0.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;

public final class KeyRepeatThread extends Thread {
	private static GameScreen screen;
    private Object lock = new Object();
    private int keyCode;
    private boolean repeating;
    /** Set by keyPressed and cleared when run takes the press, so a press made while run is busy is not lost. */
    private boolean pressed;
    private long pressTime;
    // Each stage: {elapsed ms before moving to the next stage, repeat delay in ms}
    private static final int[][] repeatSchedule = new int[][] { {400, 400}, {1000, 50}, {2000, 1}};
    private int stage = 0;

    /**
     * The thread starts inside the constructor, right after the shared static screen is set, so
     * run never sees a null screen.
     */
    public KeyRepeatThread(GameScreen screen) {
        KeyRepeatThread.screen = screen;
        this.start();
    }

    public final void keyPressed(int code) {
        synchronized (this.lock) {
            this.keyCode = code;
            this.repeating = true;
            this.pressTime = System.currentTimeMillis();
            this.pressed = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Uses the object's own monitor, not lock, because that is the one run waits on between
     * repeats. The notifyAll ends that wait early, and run then sees repeating false.
     */
    public final synchronized void keyReleased(int code) {
        this.keyCode = code;
        this.stage = 0;
        this.pressTime = 0L;
        this.repeating = false;
        this.notifyAll();
    }

    @Override
	public final void run() {
        nextPress: while (true) {
            synchronized (this.lock) {
                try {
                    while (!this.pressed) {
                        this.lock.wait();
                    }
                } catch (Exception exception) {
                }
                this.pressed = false;
            }
            // The game action is taken once per press and decides whether this press repeats at
            // all.
            int action = KeyRepeatThread.screen.getGameAction(this.keyCode);
            try {
                do {
                    // A hidden screen is treated as a release, which resets the stage so a later
                    // press starts over at the slow interval.
                    if (!KeyRepeatThread.screen.isShown()) {
                        this.keyReleased(this.keyCode);
                        continue nextPress;
                    }
                    try {
                        KeyRepeatThread.screen.dispatchKey(this.keyCode);
                    } catch (Throwable exception) {
                        MORANGE.instance.log.debug("TCKT1: " + exception);
                    }
                    // Only directional game actions repeat
                    if (action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.UP && action != Canvas.DOWN) continue nextPress;
                    synchronized (this) {
                        try {
                            this.wait(KeyRepeatThread.repeatSchedule[this.stage][1]);
                        } catch (Exception exception) {
                        }
                    }
                    if (!this.repeating) {
                        continue nextPress;
                    }
                    // Stays in the current stage until more time has passed since the press than
                    // that stage allows, and never advances past the last stage. Example: a press
                    // at 0 ms waits 400 ms. The check at about 800 ms sees more than 400 ms and
                    // moves to stage 1, which repeats every 50 ms. Past 1000 ms it moves to stage
                    // 2, which repeats every 1 ms.
                    if (this.stage + 1 >= KeyRepeatThread.repeatSchedule.length || System.currentTimeMillis() - this.pressTime <= KeyRepeatThread.repeatSchedule[this.stage][0]) continue;
                    ++this.stage;
                } while (this.repeating);
            } catch (Throwable exception) {
                MORANGE.instance.log.debug("TCKT2: " + exception);
                continue;
            }
        }
    }

}
