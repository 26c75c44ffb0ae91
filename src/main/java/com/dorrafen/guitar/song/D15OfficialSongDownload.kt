/*
 * Downloads the official song package and hands it to SongPracticeController for import. When no
 * download token is stored yet, it first activates one over the current guitar connection. The
 * token is loaded at construction and drives the eligible flow. start launches one job tagged with
 * a generation number, and cancel bumps that number so an older job's catch and finally blocks
 * leave the shared fields alone. credential activates a token on its own behind a mutex, and
 * rejectCredential forgets a token only if it still matches the stored one.
 */
package com.dorrafen.guitar.song

import android.content.Context
import com.dorrafen.guitar.R
import com.dorrafen.guitar.identity.D15IdentitySession
import com.dorrafen.guitar.song.importing.PreparedSongImport
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

/** 官方曲包的下载资格激活、下载与本机导入 */
class D15OfficialSongDownload(
    internal val context: Context,
    private val scope: CoroutineScope,
    internal val identity: D15IdentitySession,
    private val songs: SongPracticeController,
    internal val canUse: () -> Boolean
) {
    private var job: Job? = null
    private var client: D15OfficialSongService? = null
    /**
     * Incremented by every start and cancel. A job compares its captured value with this one; for
     * example, a job started at 3 sees 4 after cancel and skips resetting state.
     */
    internal var generation = 0L
    internal var connection: D15IdentitySession.SongDownloadConnection? = null
    /**
     * Handle from watchDownloadConnection, kept only while an activation download runs so cancel
     * can unregister it.
     */
    private var watcher: Long? = null
    internal val eligibilityStore = D15SongDownloadEligibility(context)
    /**
     * Null means this device has no download eligibility yet, so start must activate through a
     * connected guitar instead of downloading directly.
     */
    internal var downloadToken: String? = eligibilityStore.load()
    internal val mutableEligible = MutableStateFlow(downloadToken != null)
    val eligible: StateFlow<Boolean> = mutableEligible.asStateFlow()
    internal val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * Serializes credential, so a second concurrent caller finds the token stored by the first and
     * returns it at once.
     */
    private val credentialMutex = Mutex()

    /** 已有下载资格时直接返回，否则通过当前吉他连接激活 */
    suspend fun credential(): String = credentialMutex.withLock {
        downloadToken?.let { return it }
        // Throws IllegalStateException if the feature can't be used or a download started by start
        // is shown as busy.
        check(canUse() && !state.value.busy)
        val currentConnection = identity.songDownloadConnection()
        val offlineService = D15OfficialSongService()
        // Runs in scope rather than the caller so the watcher can cancel it; the token is stored
        // as soon as activation returns.
        val activation = scope.async {
            offlineService.activateCredential(currentConnection).also { downloadToken = it }
        }
        // On disconnect, activation is cancelled and the service is closed on IO, which makes
        // await throw.
        val watch = identity.watchDownloadConnection(currentConnection) {
            activation.cancel()
            scope.launch(Dispatchers.IO) { offlineService.closeCredentialService() }
        }
        return try {
            activation.await()
        } finally {
            identity.removeDownloadWatcher(watch)
            activation.cancel()
            scope.launch(Dispatchers.IO) { offlineService.closeCredentialService() }
        }
    }

    /**
     * A rejection of a token that has since been replaced is ignored, so it cannot wipe the newer
     * token.
     */
    fun rejectCredential(token: String) {
        if (downloadToken != token) {
            return
        }
        downloadToken = null
        mutableEligible.value = false
        eligibilityStore.clear()
    }

    fun start() {
        if (mutable.value.busy || songs.importProgress.value.isRunning || !canUse()) {
            return
        }
        val token = downloadToken
        // Without a token a guitar connection is required; if songDownloadConnection throws, the
        // user is asked to connect and retry is offered.
        val currentConnection = if (token == null) {
            runCatching { identity.songDownloadConnection() }.getOrElse {
                mutable.value = State(message = "首次下载请连接吉他并通过兼容检查，激活后本机可直接下载更新", retry = true)
                return
            }
        } else {
            null
        }
        // Clears any previous job, watcher and client before taking a new generation; the empty
        // message is replaced right after.
        cancel("")
        val requestGeneration = ++generation
        val requestClient = D15OfficialSongService()
        connection = currentConnection
        client = requestClient
        mutable.value = State(busy = true, message = if (token == null) "正在激活本机下载资格" else "正在下载官方曲包")
        // Registered only for activation; on disconnect, cancel bumps generation, so the job's
        // catch sees a mismatch and the disconnect message stays.
        val watch = currentConnection?.let { identity.watchDownloadConnection(it) {
            // 连接断开时主动打断尚未完成的激活
            cancel("激活尚未完成，吉他已断开；请重新连接后激活")
        } }
        if (currentConnection != null) {
            watcher = watch
        }
        job = scope.launch {
            // Reads on the main thread and throws IllegalStateException once a later start or
            // cancel changed generation or canUse turns false; prepareDownload receives it so it
            // can abort midway.
            suspend fun checkCurrent() {
                withContext(Dispatchers.Main.immediate) {
                    check(requestGeneration == generation && canUse())
                }
            }
            var prepared: PreparedSongImport? = null
            try {
                prepared = withContext(Dispatchers.IO) {
                    requestClient.prepareDownload(currentConnection, token, requestGeneration) { checkCurrent() }
                }
                checkCurrent()
                // 下载完成后用户可能已开始本地导入，必须重新检查而不是信任下载开始时的判断
                if (songs.importProgress.value.isRunning) {
                    throw IllegalStateException(context.getString(R.string.official_song_other_import_running))
                }
                songs.importPreparedSource(requireNotNull(prepared))
                // Cleared after hand-off so the finally block doesn't close a source already
                // passed to importPreparedSource.
                prepared = null
                // Removes the watcher, closes the client and leaves the idle state, as on failure.
                cancel("")
            } catch (_: CancellationException) {
                // Only the current request reports cancellation; when cancel caused it, generation
                // already differs and cancel's own message stands.
                if (requestGeneration == generation) {
                    cancel("已取消下载；现有歌曲保留")
                }
            } catch (exception: Exception) {
                if (requestGeneration == generation) {
                    // A rejected authorization drops the stored token and eligibility, so the next
                    // start activates again.
                    val rejected = exception is D15OfficialSongContract.AuthorizationRejected
                    if (rejected) {
                        eligibilityStore.clear()
                        downloadToken = null
                        mutableEligible.value = false
                    }
                    val message = when (exception) {
                        is IOException -> "下载中断，请检查网络后重试；已有下载资格保留"
                        is JSONException -> "歌曲服务返回的信息不正确，未导入本机曲库"
                        else -> exception.message?.takeIf { text -> text.any { it > '\u007f' } }
                            ?: "歌曲下载或校验未通过，未导入本机曲库，请重试"
                    }
                    // Resets fields and bumps generation, so the finally block skips its clearing;
                    // the retry state is set afterwards.
                    cancel("")
                    mutable.value = State(message = message, retry = true)
                }
            } finally {
                // Closes a prepared source that never reached the import, even when the job was
                // cancelled.
                prepared?.let {
                    // 未导入的内容在不可取消的上下文中清理，避免残留
                    withContext(NonCancellable + Dispatchers.IO) { it.close() }
                }
                // Skipped when cancel already cleared these fields and a newer request may be
                // using them.
                if (requestGeneration == generation) {
                    job = null
                    client = null
                }
            }
        }
    }

    fun cancel(message: String = "已取消下载；现有歌曲保留") {
        // Bumping generation first makes a running job treat itself as stale before it is
        // cancelled.
        generation++
        watcher?.let(identity::removeDownloadWatcher)
        watcher = null
        job?.cancel()
        job = null
        val activeClient = client
        activeClient?.let { client = null }
        connection = null
        // 关闭连接不随刚取消的协程一起被中断
        activeClient?.let { scope.launch(NonCancellable + Dispatchers.IO) { it.close() } }
        mutable.value = State(message = message)
    }

    /** Activation only: the token the service hands over is saved and returned. */
    private suspend fun D15OfficialSongService.activateCredential(
        snapshot: D15IdentitySession.SongDownloadConnection
    ): String {
        // Receives the token through the persist callback and is read after download returns.
        val result = Ref.ObjectRef<String>()
        // Sends the certificate's wire form when there is a certificate, and otherwise the
        // firmware in the last argument.
        download(
            snapshot.certificate?.wire,
            null,
            { checkConnection(snapshot) },
            { payload, expires -> requestSongProofOnMain(payload, expires, snapshot) },
            ::ignoreFallbackActivation,
            null,
            { persistTokenOnMain(it, result, snapshot) },
            snapshot.firmware.takeIf { snapshot.certificate == null },
        )
        return result.element
    }

    private suspend fun D15OfficialSongService.prepareDownload(
        snapshot: D15IdentitySession.SongDownloadConnection?,
        token: String?,
        expected: Long,
        checkCurrent: suspend () -> Unit,
    ): PreparedSongImport = runSongDownload(this@D15OfficialSongDownload, this, snapshot, token, expected, checkCurrent)

    /**
     * No-op passed into download's fallback activation slot.
     */
    private suspend fun ignoreFallbackActivation(input: String, epoch: Int) = Unit

    private suspend fun D15OfficialSongService.closeCredentialService() {
        close()
    }

    private suspend fun requestSongProofOnMain(
        payload: ByteArray,
        expires: Long,
        snapshot: D15IdentitySession.SongDownloadConnection
    ): ByteArray = withContext(Dispatchers.Main.immediate) {
        requestSongProof(payload, expires, snapshot)
    }

    private suspend fun persistTokenOnMain(
        token: String,
        result: Ref.ObjectRef<String>,
        snapshot: D15IdentitySession.SongDownloadConnection
    ) {
        // Saves the token on the main thread.
        withContext(Dispatchers.Main.immediate) {
            saveDownloadToken(token, result, snapshot)
        }
    }

    /**
     * busy marks a running job, and retry offers another attempt after a failure or a missing
     * connection.
     */
    data class State(val busy: Boolean = false, val message: String = "", val percent: Int = 0, val retry: Boolean = false)
}
