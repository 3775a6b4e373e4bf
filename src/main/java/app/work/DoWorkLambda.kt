/*
 * Runs the worker's doWork and settles its future with the result, or with the exception if doWork
 * throws.
 */
package app.work

import androidx.work.CoroutineWorker

internal suspend fun CoroutineWorker.doWorkLambda() {
    try {
        val result = doWork()
        future.set(result)
    } catch (throwable: Throwable) {
        future.setException(throwable)
    }
}
