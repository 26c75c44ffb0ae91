/*
 * Drives a firmware update for the connected device through three kinds of work: online version
 * checks, package downloads and loading a local file, each ending with a verified package handed
 * to the session. Every operation goes through runTask. runTask bumps a generation counter,
 * cancels the previous job, clears the session's package, publishes a busy Download state and runs
 * the work on the io dispatcher. Results are applied only while the generation and connection are
 * unchanged. connectionChanged must set the connection first, and a successful check must record
 * checkedConnection before downloadAndInstall will proceed.
 */
package com.dorrafen.guitar.ota

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class D15OTAUpdater(
    private val scope: CoroutineScope,
    val session: D15OTASession,
    private val install: () -> Boolean,
    private val canInstall: () -> Boolean,
    val allowsRoundTripTesting: Boolean = false,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val checkOnline: suspend (D15OTASession.Connection, Boolean) -> D15OTADownload.Manifest = { connection, baseline ->
        val manifestURL = requireNotNull(
            if (baseline) {
                // Baseline checks resolve the test baseline manifest instead of the release one; a
                // null URL fails requireNotNull, and runTask turns that into the failure status.
                D15OTARelease.testBaselineURL(connection.firmware)
            } else {
                D15OTARelease.manifestURL(connection.firmware)
            }
        )
        D15OTADownload.check(manifestURL, connection.firmware, D15OTARelease.channel)
    },
    private val fetchPackage: suspend (
        D15OTADownload.Manifest,
        D15OTASession.Connection,
        Boolean,
        suspend (Int, Int) -> Unit,
    ) -> D15OTAProtocol.Package = { manifest, connection, baseline, progress ->
        val manifestURL = requireNotNull(
            if (baseline) {
                // The URL is resolved again from the connection because the download call takes
                // the manifest URL alongside the manifest itself.
                D15OTARelease.testBaselineURL(connection.firmware)
            } else {
                D15OTARelease.manifestURL(connection.firmware)
            }
        )
        D15OTADownload.download(
            manifest,
            manifestURL,
            connection.firmware,
            D15OTARelease.channel,
            D15OTARelease.key,
            progress = progress,
        )
    },
) {
    // IDLE means no task; CHECK, DOWNLOAD and FILE are set by checkVersion, downloadAndInstall and
    // load respectively.
    enum class Phase { IDLE, CHECK, DOWNLOAD, FILE }
    // Chosen by the when in checkVersion's completion from the baseline flag, whether an update
    // exists and version equality.
    enum class CheckResult { CURRENT, AVAILABLE, NO_NEWER, BASELINE_CURRENT, BASELINE_AVAILABLE }

    // Usually replaced as a whole rather than copied, so any field not passed falls back to its
    // default on each transition.
    data class Download(
        val phase: Phase = Phase.IDLE,
        val progress: Float = 0f,
        val status: String = "",
        val available: D15OTADownload.Manifest? = null,
        val checkResult: CheckResult? = null,
        val testingBaseline: Boolean = false,
    ) {
        val busy: Boolean
            get() = phase != Phase.IDLE
    }

    private val mutable = MutableStateFlow(Download())
    val download: StateFlow<Download> = mutable.asStateFlow()
    // Changed only through setRoundTripTesting, which refuses while anything is busy.
    private val testingEnabled = MutableStateFlow(false)
    val roundTripTesting: StateFlow<Boolean> = testingEnabled.asStateFlow()
    // At most one task runs at a time; invalidate cancels it before a new one starts.
    private var job: Job? = null
    private var connection: D15OTASession.Connection? = null
    // Connection for which the latest check succeeded; cleared by new checks, file loads and
    // connection changes, so an old manifest can't be installed on a different device.
    private var checkedConnection: D15OTASession.Connection? = null
    // Each task captures this value, and invalidate increments it. Example: a task captures 3,
    // cancelDownload makes it 4, and that task's result, cancellation status and job reset are all
    // ignored.
    private var generation = 0L
    // Has the scope's dispatcher but no Job, so withContext(ownerContext) in the progress callback
    // stays a child of the download coroutine and is cancelled with it.
    private val ownerContext = scope.coroutineContext.minusKey(Job)
    val supportsTestBaseline: Boolean
        get() = allowsRoundTripTesting && connection?.firmware?.let(D15OTARelease::supports) == true

    // Returns false when the change is refused. Turning testing off while a baseline result is
    // shown drops the check and the session package, so a baseline manifest cannot then be
    // downloaded.
    fun setRoundTripTesting(enabled: Boolean): Boolean {
        if (enabled && !allowsRoundTripTesting) return false
        if (session.state.value.busy || download.value.busy) return false
        testingEnabled.value = enabled
        if (!enabled && download.value.testingBaseline) {
            checkedConnection = null
            session.load(null)
            mutable.value = Download()
        }
        return true
    }

    // waitingForInstall is read before the session sees the new connection. If the session was
    // busy and stops being busy after its own connectionChanged, its package is discarded. While
    // the session is busy, its package is left loaded here. The "recheck" status is shown only
    // when a previous connection existed.
    fun connectionChanged(value: D15OTASession.Connection?) {
        val changed = connection != value
        val waitingForInstall = session.state.value.busy
        if (changed) {
            invalidate()
            checkedConnection = null
            mutable.value = Download(
                status = if (connection != null) "\u5409\u4ed6\u8fde\u63a5\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5\u66f4\u65b0" else ""
            )
            if (!session.state.value.busy) {
                session.load(null)
            }
        }
        connection = value
        session.connectionChanged(value)
        if (changed && waitingForInstall && !session.state.value.busy) {
            session.discardPackage()
        }
    }

    // Also requires a release manifest URL for the current firmware; a null URL means online
    // updates are unavailable.
    val canCheckOnline: Boolean
        get() = !session.state.value.busy &&
            !download.value.busy &&
            connection?.let { D15OTARelease.manifestURL(it.firmware) } != null

    // Requires a completed check for this exact connection and a token starting with "ble:". A
    // baseline manifest must be version "5.0.0" and differ from the device version. Example:
    // device 4.2.0 passes and device 5.0.0 does not. Otherwise the version must be newer per
    // isNewer.
    val canDownloadAndInstall: Boolean
        get() {
            val active = connection
            val manifest = download.value.available
            return canCheckOnline &&
                canInstall() &&
                active != null &&
                active == checkedConnection &&
                active.token.startsWith("ble:") &&
                manifest?.version?.let { version ->
                    if (download.value.testingBaseline) {
                        testingEnabled.value &&
                            supportsTestBaseline &&
                            version == "5.0.0" &&
                            active.firmware.version != version
                    } else {
                        D15OTADownload.isNewer(version, active.firmware.version)
                    }
                } == true
        }

    // True when the session already holds a package for this device whose version and sha256 equal
    // the checked manifest's, letting downloadAndInstall skip the download.
    val hasDownloadedUpdate: Boolean
        get() {
            val active = connection ?: return false
            val manifest = download.value.available ?: return false
            val pending = session.firmwarePackage ?: return false
            return active == checkedConnection &&
                pending.matches(active.firmware) &&
                pending.version == manifest.version &&
                pending.sha256 == manifest.sha256
        }

    // Skips the network when the current connection was already checked successfully.
    fun checkLatestIfNeeded() {
        if (connection != checkedConnection) {
            checkLatest()
        }
    }

    fun checkLatest() {
        checkVersion(baseline = false)
    }

    fun checkTestBaseline() {
        checkVersion(baseline = true)
    }

    private fun checkVersion(baseline: Boolean) {
        // A baseline check additionally needs testing enabled and a supported firmware;
        // checkedConnection is cleared up front so downloads stay blocked until this check
        // completes.
        if (!canCheckOnline || baseline && (!testingEnabled.value || !supportsTestBaseline)) return
        val active = connection ?: return
        checkedConnection = null
        runTask(
            phase = Phase.CHECK,
            status = "\u6b63\u5728\u68c0\u67e5\u56fa\u4ef6\u7248\u672c\u2026",
            original = active,
            testingBaseline = baseline,
            operation = { checkOnline(active, baseline) },
            complete = { manifest ->
                manifest.validate(active.firmware, D15OTARelease.channel)
                require(!baseline || manifest.version == "5.0.0") {
                    "\u670d\u52a1\u5668\u7684\u56fa\u4ef6\u7248\u672c\u4fe1\u606f\u4e0d\u6b63\u786e"
                }
                checkedConnection = active
                val hasUpdate = if (baseline) {
                    // For a baseline any differing version counts as available, including a lower
                    // one.
                    manifest.version != active.firmware.version
                } else {
                    D15OTADownload.isNewer(manifest.version, active.firmware.version)
                }
                val available = manifest.takeIf { hasUpdate }
                val result = when {
                    baseline && hasUpdate -> CheckResult.BASELINE_AVAILABLE
                    baseline -> CheckResult.BASELINE_CURRENT
                    hasUpdate -> CheckResult.AVAILABLE
                    manifest.version == active.firmware.version -> CheckResult.CURRENT
                    else -> CheckResult.NO_NEWER
                }
                mutable.value = Download(
                    available = available,
                    checkResult = result,
                    testingBaseline = baseline,
                )
            },
        )
    }

    // With a matching package already loaded, it only calls install when the session can start,
    // without downloading again.
    fun downloadAndInstall() {
        if (!canDownloadAndInstall) return
        val active = connection ?: return
        val manifest = download.value.available ?: return
        val baseline = download.value.testingBaseline
        if (hasDownloadedUpdate) {
            if (session.canStart) install()
            return
        }
        runTask(
            phase = Phase.DOWNLOAD,
            status = "\u6b63\u5728\u4e0b\u8f7d\u5230\u624b\u673a\u2026",
            original = active,
            testingBaseline = baseline,
            operation = { expectedGeneration ->
                fetchPackage(manifest, active, baseline) { downloaded, total ->
                    withContext(ownerContext) {
                        // Throws if the download coroutine was cancelled, aborting fetchPackage.
                        // Otherwise progress is published only for the current task and
                        // connection. Example: 512 of 2048 bytes gives 0.25.
                        currentCoroutineContext().ensureActive()
                        if (generation == expectedGeneration && connection == active) {
                            mutable.value = mutable.value.copy(
                                progress = downloaded.toFloat() / total,
                                status = "\u6b63\u5728\u4e0b\u8f7d\u5230\u624b\u673a\u2026",
                            )
                        }
                    }
                }
            },
            complete = { firmwarePackage ->
                if (!canInstall()) {
                    mutable.value = Download(
                        status = "\u4e0b\u8f7d\u5df2\u7ed3\u675f\uff0c\u5f53\u524d\u65e0\u6cd5\u5f00\u59cb\u5b89\u88c5\uff1b\u8bf7\u91cd\u65b0\u64cd\u4f5c",
                        available = manifest,
                        testingBaseline = baseline,
                    )
                } else {
                    // Loaded before install is invoked. If the session cannot start or install
                    // returns false, the package is unloaded and the manifest kept, so a retry
                    // downloads again.
                    session.load(firmwarePackage)
                    mutable.value = Download(
                        progress = 1f,
                        status = "\u56fa\u4ef6\u5df2\u9a8c\u7b7e\uff0c\u6b63\u5728\u5b89\u88c5\u5230\u5409\u4ed6\u2026",
                        available = manifest,
                        testingBaseline = baseline,
                    )
                    if (!session.canStart || !install()) {
                        session.load(null)
                        mutable.value = Download(
                            status = "\u672a\u5f00\u59cb\u5b89\u88c5\uff0c\u8bf7\u68c0\u67e5\u5409\u4ed6\u8fde\u63a5\u540e\u91cd\u8bd5",
                            available = manifest,
                            testingBaseline = baseline,
                        )
                    }
                }
            },
        )
    }

    // readFile runs on the io dispatcher inside the operation. The result is not tied to a check,
    // so checkedConnection is cleared and testingBaseline stays false.
    fun load(readFile: suspend () -> ByteArray) {
        if (session.state.value.busy || download.value.busy) return
        val active = connection ?: return
        checkedConnection = null
        runTask(
            phase = Phase.FILE,
            status = "\u6b63\u5728\u6821\u9a8c\u5347\u7ea7\u6587\u4ef6\u2026",
            original = active,
            operation = { D15OTARelease.parsePackage(readFile()) },
            complete = { firmwarePackage ->
                session.load(firmwarePackage)
                mutable.value = Download(
                    progress = 1f,
                    status = "\u5347\u7ea7\u6587\u4ef6\u5df2\u9a8c\u8bc1 \u00b7 " + firmwarePackage.version,
                )
            },
        )
    }

    private fun <T> runTask(
        phase: Phase,
        status: String,
        original: D15OTASession.Connection,
        testingBaseline: Boolean = false,
        operation: suspend (Long) -> T,
        complete: (T) -> Unit,
    ) {
        // Only a download keeps the checked manifest visible while busy; checks and file loads
        // start with none.
        val available = if (phase == Phase.DOWNLOAD) download.value.available else null
        // Invalidating first means the captured generation belongs to this task alone.
        invalidate()
        val taskGeneration = generation
        session.load(null)
        mutable.value = Download(
            phase = phase,
            status = status,
            available = available,
            testingBaseline = testingBaseline,
        )
        // Started lazily so job is assigned before the body runs; otherwise an immediate
        // dispatcher could run the finally block before the assignment, leaving a finished job
        // stored.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val result = withContext(io) { operation(taskGeneration) }
                currentCoroutineContext().ensureActive()
                // Results of a superseded task or for another connection are dropped.
                if (generation == taskGeneration && connection == original) {
                    complete(result)
                }
            } catch (exception: CancellationException) {
                // cancelDownload and connectionChanged invalidate before cancelling, so their own
                // status is not overwritten here.
                if (generation == taskGeneration) {
                    mutable.value = Download(status = "\u64cd\u4f5c\u5df2\u53d6\u6d88\uff0c\u5409\u4ed6\u672a\u6539\u52a8")
                }
            } catch (exception: Exception) {
                // Shows the exception message, or the fallback text when it has none.
                if (generation == taskGeneration) {
                    session.load(null)
                    mutable.value = Download(
                        status = "\u66f4\u65b0\u672a\u5b8c\u6210\uff1a" +
                            (exception.message ?: "\u8bf7\u7a0d\u540e\u91cd\u8bd5"),
                    )
                }
            } finally {
                // A newer task's job is not cleared by an older task finishing late.
                if (generation == taskGeneration) job = null
            }
        }
        job?.start()
    }

    private fun invalidate() {
        generation += 1
        job?.cancel()
        job = null
    }

    // No-op in DOWNLOAD or FILE phases.
    fun cancelCheck() {
        if (download.value.phase == Phase.CHECK) cancelDownload()
    }

    fun cancelDownload() {
        if (!download.value.busy) return
        val current = download.value
        invalidate()
        session.load(null)
        // Keeps the manifest, check result and baseline flag via copy. After a cancelled check,
        // checkedConnection is already null, so a download stays blocked.
        mutable.value = current.copy(
            phase = Phase.IDLE,
            progress = 0f,
            status = if (current.phase == Phase.CHECK) {
                "\u5df2\u53d6\u6d88\u68c0\u67e5"
            } else {
                "\u5df2\u53d6\u6d88\u4e0b\u8f7d\uff0c\u5409\u4ed6\u672a\u6539\u52a8"
            },
        )
    }
}
