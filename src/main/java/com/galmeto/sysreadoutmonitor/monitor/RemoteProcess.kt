/*
 * Adapts a Shizuku remote process to java.lang.Process so callers can use ordinary stream reads
 * and waits; every lifecycle query is a binder call to the remote side.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.os.ParcelFileDescriptor
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import moe.shizuku.server.IRemoteProcess

/**
 * java.lang.Process over a Shizuku IRemoteProcess binder: stdin/stdout are parcel fd
 * streams, stderr is always empty, and exit/lifecycle calls are binder transactions.
 */
internal class RemoteProcess(
    private val remote: IRemoteProcess,
    private val stdin: ParcelFileDescriptor.AutoCloseOutputStream,
    private val stdout: ParcelFileDescriptor.AutoCloseInputStream,
) : Process() {
    override fun getOutputStream(): OutputStream = stdin
    override fun getInputStream(): InputStream = stdout
    /**
     * A fresh empty stream per call, so reading stderr ends at once.
     */
    override fun getErrorStream(): InputStream = ByteArrayInputStream(ByteArray(0)) // no separate stderr

    // destroy also closes both streams; each step's failure is ignored.
    override fun waitFor(): Int = remote.waitFor()
    /**
     * Separate runCatching blocks mean a failed remote destroy still closes both local streams.
     */
    override fun destroy() { runCatching { remote.destroy() }; runCatching { stdin.close() }; runCatching { stdout.close() } }
    override fun exitValue(): Int = remote.exitValue()
    override fun isAlive(): Boolean = remote.alive()
    /**
     * The unit goes across by name, for example MILLISECONDS.
     */
    override fun waitFor(timeout: Long, unit: TimeUnit): Boolean = remote.waitForTimeout(timeout, unit.name)
}
