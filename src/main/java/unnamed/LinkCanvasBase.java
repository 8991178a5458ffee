/*
 * Passes a URL to the MIDlet's platformRequest and, if that returns normally, stops the thread.
 * Any exception skips the stop and is ignored.
 */
package unnamed;

public abstract class LinkCanvasBase extends KeyInput {
    public final void openLink(String url) {
        try {
            BaseMidlet.instance.platformRequest(url);
            this.stopThread(false);
        }
        catch(Exception e) {
        }
    }
}
