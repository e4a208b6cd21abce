/*
 * Starts child processes as the Shizuku server's user: the argv goes to the server's newProcess and
 * the answer is wrapped in RemoteProcess. A single argument is a whole command line for sh -c.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.os.ParcelFileDescriptor
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

/** The process launcher DirectShell uses. */
object Spawner {
    /** Starts [argv] through Shizuku; null when no server is connected. */
    fun start(vararg argv: String): Process? {
        val binder = Shizuku.getBinder() ?: return null
        val cmd = if (argv.size == 1) arrayOf("sh", "-c", argv[0]) else arrayOf(*argv)
        val remote = IShizukuService.Stub.asInterface(binder).newProcess(cmd, null, null) ?: return null
        return RemoteProcess(
            remote,
            ParcelFileDescriptor.AutoCloseOutputStream(remote.outputStream),
            ParcelFileDescriptor.AutoCloseInputStream(remote.inputStream),
        )
    }

    /** Closes the child's stdin, so it sees end of input, and hands the process on. */
    fun withStdinClosed(p: Process): Process = p.apply { runCatching { outputStream.close() } }
}
