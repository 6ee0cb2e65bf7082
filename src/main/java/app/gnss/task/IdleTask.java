/*
 * Forwards message, code and value to BaseTask; execute is an empty override.
 */
package app.gnss.task;

import base.BaseTask;
import message.Message;

public class IdleTask extends BaseTask {
    public IdleTask(Message message, int code, int value) {
        super(message, code, value);
    }

    @Override
    public void execute() {
    }
}
