package jp.obnotia.sscore.housevast.engine

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Spawns load work on Dispatchers.IO and returns a Cancellable that
 * cancels the underlying Job. Failures are reported through the error
 * callback via a [CoroutineExceptionHandler].
 */
internal object IoLoadLauncher : HouseVASTLoadLauncher {

    private val scope: CoroutineScope by lazy {
        // SupervisorJob keeps one failed load from cancelling this shared scope and every other
        // load launched through it.
        CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    override fun launch(
        onError: (Throwable) -> Unit,
        block: suspend () -> Unit
    ): HouseVASTCancellable {
        // Only uncaught failures reach onError; cancelling through the returned handle throws
        // CancellationException, which the handler does not receive.
        val handler = CoroutineExceptionHandler { _, throwable -> onError(throwable) }
        val job: Job = scope.launch(handler) { block() }
        return HouseVASTCancellable { job.cancel() }
    }
}
