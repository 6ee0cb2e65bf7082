/*
 * Forwards message, target id and view id to BaseTask; execute has an empty body.
 */
package app.task;

import base.BaseTask;
import message.Message;

public class SecondaryTask extends BaseTask {
    public SecondaryTask(Message message, int targetId, int viewId) {
        super(message, targetId, viewId);
    }

    @Override
    public void execute() {
    }
}
