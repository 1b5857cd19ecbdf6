package unnamed;

/**
 * Carries upload progress as a whole-number percent; ImageMessageSender posts it on the EventBus,
 * taking messageId from the packet's status.
 */
public class ProgressEvent
{
    public int messageId;
    public int progress;
}
