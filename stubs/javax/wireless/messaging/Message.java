package javax.wireless.messaging;

/** Stand-in for JSR 120's Message (no registry serves the API): a message to send. */
public interface Message {
}
