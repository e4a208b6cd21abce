/*
 * The app's Shizuku client. It follows the library's binder and permission events, works out how far
 * the setup has got, and runs file reads and commands through a shell service (DirectShell, whose
 * children the Shizuku server starts) once the state is READY.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku
import rikka.sui.Sui

/** One Shizuku session; [close] ends it. [shell] is where the work runs. */
class ShizukuBridge(context: Context, private val shell: IShellService = DirectShell()) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(ShizukuState.OFF)
    private var check: Job? = null
    @Volatile private var closed = false

    /** How far the setup has got; READY means [readFile] and [exec] work. */
    val state: StateFlow<ShizukuState> = _state
    val ready: Boolean get() = _state.value == ShizukuState.READY
    /** The server is Sui (a root module) rather than the Shizuku app. */
    val isSui: Boolean get() = runCatching { Sui.isSui() }.getOrDefault(false)

    private val received = Shizuku.OnBinderReceivedListener { refresh() }
    private val dead = Shizuku.OnBinderDeadListener { refresh() }
    private val answered = Shizuku.OnRequestPermissionResultListener { _, _ -> refresh() }

    init {
        // The sticky listener also fires at once when the binder is already there.
        Shizuku.addBinderReceivedListenerSticky(received)
        Shizuku.addBinderDeadListener(dead)
        Shizuku.addRequestPermissionResultListener(answered)
        refresh()
    }

    /** Works the state out again, retrying the shell check from the start. */
    fun refresh() {
        if (closed) return
        check?.cancel()
        check = scope.launch {
            val s = setupState()
            if (s != ShizukuState.CONNECTING) return@launch set(s)
            set(ShizukuState.CONNECTING)
            // The shell check: a trivial command must come back through the server.
            repeat(ATTEMPTS) { n ->
                if (runCatching { shell.exec("echo ok", TIMEOUT_MS).trim() == "ok" }.getOrDefault(false)) {
                    return@launch set(ShizukuState.READY)
                }
                if (n < ATTEMPTS - 1) delay(RETRY_MS)
            }
            set(ShizukuState.FAILING)
        }
    }

    private fun set(s: ShizukuState) { if (!closed) _state.value = s }

    /** Every state short of the shell check; CONNECTING means the server lets us in. */
    private fun setupState(): ShizukuState = runCatching {
        when {
            !Shizuku.pingBinder() -> if (isSui || installed()) ShizukuState.NOT_RUNNING else ShizukuState.NOT_INSTALLED
            Shizuku.isPreV11() || Shizuku.getVersion() < 11 -> ShizukuState.TOO_OLD
            Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED -> ShizukuState.NOT_ALLOWED
            else -> ShizukuState.CONNECTING
        }
    }.getOrDefault(ShizukuState.FAILING)

    private fun installed() = runCatching { app.packageManager.getPackageInfo(MANAGER, 0) }.isSuccess

    /** The file's text, or null unless READY or when it cannot be read. */
    suspend fun readFile(path: String): String? =
        if (!ready) null else withContext(Dispatchers.IO) { runCatching { shell.readFile(path) }.getOrNull() }

    /** The command's output; "" when it cannot start or times out, null unless READY. */
    suspend fun exec(cmd: String, timeoutMs: Long = 5_000): String? =
        if (!ready) null else withContext(Dispatchers.IO) { runCatching { shell.exec(cmd, timeoutMs) }.getOrNull() }

    /** Ends the session: listeners off, async commands ended, state OFF. */
    fun close() {
        _state.value = ShizukuState.OFF
        closed = true
        Shizuku.removeBinderReceivedListener(received)
        Shizuku.removeBinderDeadListener(dead)
        Shizuku.removeRequestPermissionResultListener(answered)
        runCatching { shell.destroy() }
        scope.cancel()
    }

    companion object {
        /** The Shizuku app's package. */
        const val MANAGER = "moe.shizuku.privileged.api"
        private const val ATTEMPTS = 3
        private const val RETRY_MS = 1_000L
        private const val TIMEOUT_MS = 5_000L
    }
}
