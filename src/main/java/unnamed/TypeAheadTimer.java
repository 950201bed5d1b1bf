/*
 * Thread that times a type-ahead session. percent rises by one for every 10 ms since startTime,
 * and while it is at most 100 the path area is repainted about every 100 ms. Afterwards it clears
 * the typed text and sets phase 2, so the next paint drops the timer.
 */
package unnamed;

public class TypeAheadTimer extends Thread {
    public int phase;
    public long startTime;
    public int percent;
    public String typed;
    public final TreeBrowserPanel panel;

    public TypeAheadTimer(TreeBrowserPanel panel) {
        super("");
        this.panel = panel;
        this.percent = 0;
        this.typed = "";
        this.phase = 0;
    }

    public final void run() {
        while ((this.percent = (int)((System.currentTimeMillis() - this.startTime) / 10L)) <= 100) {
            this.panel.pathArea.repaint();
            try {
                sleep(100L);
            } catch (Exception e) {
                // ignore
            }
        }
        this.phase = 2;
        this.typed = "";
        this.panel.pathArea.repaint();
    }
}
