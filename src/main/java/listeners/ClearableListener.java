package listeners;

/**
 * Marks a listener that clears what it answered, so it is not answered twice.
 */
public interface ClearableListener {
}
