package base;

import message.Message;

/**
 * A unit of work built from a message and two ints (a code or target id, and a value or view
 * id); subclasses say what execute does.
 */
public abstract class BaseTask {
    public Message message;
    public int code;
    public int value;

    public BaseTask(Message message, int code, int value) {
        this.message = message;
        this.code = code;
        this.value = value;
    }

    public abstract void execute();
}
