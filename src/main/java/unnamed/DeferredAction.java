package unnamed;

/** An action on a ViewHost's view that its dispatcher runs later: LAYOUT lays it out again, any other redraws it. */
public class DeferredAction implements Runnable {
    public static final int LAYOUT = 4;

    public final ViewHost host;
    public final int action;

    public DeferredAction(ViewHost host, int action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == LAYOUT) {
            host.script.updateLayout(host.view);
        } else {
            host.view.invalidate();
        }
    }
}
