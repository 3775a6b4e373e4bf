package callbacks;

/**
 * Holds a pending request that is answered later; isLoading tells whether it is still waiting.
 */
public interface CallbackHolder {
    boolean isLoading();
}
