package message;

/**
 * A message handed to the tasks and the shell's theme setter; the code uses only the type.
 */
public class Message {
}
