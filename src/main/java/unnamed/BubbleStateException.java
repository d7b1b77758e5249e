/*
 * IllegalStateException subtype that can carry an optional detail message.
 */
package unnamed;

public final class BubbleStateException extends IllegalStateException {
    public BubbleStateException() {
        super();
    }

    public BubbleStateException(String detail) {
        super(detail);
    }
}
