package app.work

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.JobListenableFuture

/**
 * Completes the future with whatever getForegroundInfo returns, or with its failure if it throws.
 */
internal suspend fun CoroutineWorker.workerCompleterLambda(completer: JobListenableFuture<ForegroundInfo>) {
    // The worker provides no foreground info, so this fails with "Not implemented"
    completer.complete(getForegroundInfo())
}
