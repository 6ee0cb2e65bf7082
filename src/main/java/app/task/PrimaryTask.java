/*
 * Passes its message, target id and view id to BaseTask; its execute override has an empty body.
 */
package app.task;

import base.BaseTask;
import message.Message;

public class PrimaryTask extends BaseTask {
    public PrimaryTask(Message message, 
                       int targetId,
                       int viewId) {
        super(message, targetId, viewId);
    }

    @Override
    public void execute() {
    }
}
