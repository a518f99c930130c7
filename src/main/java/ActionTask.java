import java.util.TimerTask;

/**
 * A delayed action of the Browser; action 46 ends the wait for a second tap on its target.
 */
final class ActionTask extends TimerTask {
    MediaCanvas target;
    private final Browser browser;
    private final int action;

    ActionTask(Browser browser, int action, int arg) {
        this.browser = browser;
        this.action = action;
    }

    public void run() {
        if (action == 46 && target != null) {
            target.tapCount = 0;
        }
        // Clears the Browser's slot only while it still holds this task, so a newer task put there
        // stays.
        if (browser.pendingTask == this) {
            browser.pendingTask = null;
        }
    }
}
