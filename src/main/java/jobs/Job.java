package jobs;

/**
 * A job that can be cancelled, with the key and element types of its context.
 */
public interface Job {
    interface Key {
    }

    interface Element {
    }

    void cancel(Element element);
}
