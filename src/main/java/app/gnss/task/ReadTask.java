/*
 * Passes its constructor arguments unchanged to BaseTask and overrides execute with no body.
 */
package app.gnss.task;

import base.BaseTask;
import message.Message;

public class ReadTask extends BaseTask {
    public ReadTask(Message message, int code, int value) {
        super(message, code, value);
    }

    @Override
    public void execute() {
    }
}
