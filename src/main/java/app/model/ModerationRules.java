/*
 * Declares the checks and queries a moderation policy answers: whether it is on or locked, who may
 * report, moderate or revoke, what is moderated or visible, and which reasons apply.
 */
package app.model;

import message.Message;

import java.util.List;

public interface ModerationRules {

    boolean isEnabled();

    boolean isLocked();

    boolean canReport(TimedModeratable timedModeratable, Message message);

    boolean canModerate(TimedModeratable timedModeratable);

    boolean canRevoke(Moderatable moderatable, Message message);

    boolean isModerated(Moderatable moderatable);

    boolean isVisible();

    List reasonsFor(int i);

}
