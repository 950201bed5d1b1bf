/*
 * Runs Launcher.startLocalServer on its own thread, with no parent window.
 */
package unnamed;

public class ServerCheckThread extends Thread {
  public ServerCheckThread(Launcher manager, String text) {
    super(text);
  }

  public final void run() {
    Launcher.startLocalServer(null);
  }
}
