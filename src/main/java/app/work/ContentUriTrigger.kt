package app.work

import android.net.Uri

/**
 * A content URI trigger.
 *
 * @property triggerUri The [Uri] to trigger on.
 * @property forDescendants `true` if any changes to descendants of the [Uri] should
 *                          trigger.
 */
public class ContentUriTrigger(
    val triggerUri: Uri,
    val forDescendants: Boolean
) {
    /**
     * Two triggers are equal only when both the URI and the descendants flag match, and subclasses
     * never equal this class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ContentUriTrigger
        if (triggerUri != other.triggerUri) return false
        return forDescendants == other.forDescendants
    }

    override fun hashCode(): Int {
        var result = triggerUri.hashCode()
        // Multiplying by 31 keeps the same URI with different flags from hashing to the same
        // value.
        result = 31 * result + forDescendants.hashCode()
        return result
    }
}
