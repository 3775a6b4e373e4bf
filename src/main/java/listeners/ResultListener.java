package listeners;

/**
 * Marks a listener that receives an activity's result.
 */
public interface ResultListener {
}
