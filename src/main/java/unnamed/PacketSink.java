package unnamed;

/**
 * Where outgoing messages go: PacketSender implements it.
 */
public interface PacketSink {

    /** Queues message for sending and returns its request id. */
    int send(MessageWriter message);
}
