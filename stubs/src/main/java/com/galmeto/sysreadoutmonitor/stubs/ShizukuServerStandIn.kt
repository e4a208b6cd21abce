/*
 * STAND-IN, NOT PART OF THE APP. The Shizuku server (the Shizuku app's privileged process) is a
 * host these machines lack. This is a plain Binder answering Shizuku's own server interface
 * (moe.shizuku.server.IShizukuService, aidl 13.1.5) for the calls the library and the app make, and
 * it runs each requested process LOCALLY with ProcessBuilder, as this machine's user, so every output
 * is real. It is handed to the real library (dev.rikka.shizuku 13.1.5) the way the server hands its
 * binder in: Shizuku.onBinderReceived(binder, packageName). Only tests and the Robolectric start use
 * it; it is not on the app's class path.
 *
 * Stdin and stdout reach the client as ParcelFileDescriptors over named pipes (mkfifo), because
 * Robolectric's ParcelFileDescriptor.createPipe is a plain file, not a pipe.
 */
package com.galmeto.sysreadoutmonitor.stubs

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as C

/**
 * The server side of one app. [allowed] is the app's Shizuku permission; [answer] is what the
 * permission dialog the real server would show answers.
 */
class ShizukuServerStandIn(
    private val packageName: String,
    @Volatile var allowed: Boolean = true,
    @Volatile var answer: Boolean = true,
    private val version: Int = C.SERVER_VERSION,
) : IShizukuService.Stub() {
    @Volatile private var app: IShizukuApplication? = null

    /** Hands this binder to the library, as the server does when it starts. */
    fun handIn(): ShizukuServerStandIn = apply { Shizuku.onBinderReceived(this, packageName) }

    /** The server going away: the library drops the binder and tells its dead listeners. */
    fun stop() = Shizuku.onBinderReceived(null, packageName)

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
        LocalProcess(cmd, env, dir)

    override fun requestPermission(requestCode: Int) {
        allowed = answer
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(C.REQUEST_PERMISSION_REPLY_ALLOWED, answer)
        })
    }

    override fun checkSelfPermission() = allowed

    /** The library's attach: answers with what bindApplication expects. */
    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        app = application
        application.bindApplication(Bundle().apply {
            putInt(C.BIND_APPLICATION_SERVER_UID, android.os.Process.myUid())
            putInt(C.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, C.SERVER_PATCH_VERSION)
            putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, allowed)
            putBoolean(C.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    // Neither the library (it reads the uid, version and permission from the bind bundle) nor the
    // app calls these.
    override fun getVersion(): Int = notCalled()
    override fun getUid(): Int = notCalled()
    override fun checkPermission(permission: String?): Int = notCalled()
    override fun getSELinuxContext(): String = notCalled()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = notCalled()
    override fun setSystemProperty(name: String?, value: String?) = notCalled()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = notCalled()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = notCalled()
    override fun shouldShowRequestPermissionRationale(): Boolean = notCalled()
    override fun exit() = notCalled()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = notCalled()
    override fun dispatchPackageChanged(intent: Intent?) = notCalled()
    override fun isHidden(uid: Int): Boolean = notCalled()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = notCalled()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = notCalled()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = notCalled()

    /** One child process, run here; its stdin and stdout are named pipes, stderr a file. */
    private class LocalProcess(cmd: Array<String>, env: Array<String>?, dir: String?) : IRemoteProcess.Stub() {
        private val tmp = Files.createTempDirectory("shizuku-stand-in").toFile()
        private val inPipe = File(tmp, "in")
        private val outPipe = File(tmp, "out")
        private val errFile = File(tmp, "err")
        private val process: Process
        private val stdin: ParcelFileDescriptor
        private val stdout: ParcelFileDescriptor

        init {
            ProcessBuilder("mkfifo", inPipe.path, outPipe.path).start().waitFor()
            // The child's shell opens the pipes, so no open blocks this thread for good.
            val redirect = "in=\$0 out=\$1 err=\$2; shift 2; exec \"\$@\" <\"\$in\" >\"\$out\" 2>\"\$err\""
            process = ProcessBuilder(listOf("sh", "-c", redirect, inPipe.path, outPipe.path, errFile.path) + cmd)
                .apply {
                    env?.forEach { e -> e.split('=', limit = 2).let { environment()[it[0]] = it.getOrElse(1) { "" } } }
                    if (dir != null) directory(File(dir))
                }
                .start()
            stdin = ParcelFileDescriptor.open(inPipe, ParcelFileDescriptor.MODE_WRITE_ONLY)
            // If the child dies before opening its stdout, a writer of our own ends the wait.
            val opened = java.util.concurrent.atomic.AtomicBoolean()
            Thread {
                process.waitFor()
                if (!opened.get()) runCatching { FileOutputStream(outPipe).close() }
            }.apply { isDaemon = true }.start()
            stdout = ParcelFileDescriptor.open(outPipe, ParcelFileDescriptor.MODE_READ_ONLY)
            opened.set(true)
            inPipe.delete()
            outPipe.delete()
            errFile.deleteOnExit()
            tmp.deleteOnExit()
        }

        override fun getOutputStream() = stdin
        override fun getInputStream() = stdout
        // The app reads no stderr of a remote process (RemoteProcess).
        override fun getErrorStream(): ParcelFileDescriptor = notCalled()
        override fun waitFor() = process.waitFor()
        override fun exitValue() = process.exitValue()
        override fun destroy() = process.destroy()
        override fun alive() = process.isAlive
        override fun waitForTimeout(timeout: Long, unit: String) = process.waitFor(timeout, TimeUnit.valueOf(unit))
    }
}

private fun notCalled(): Nothing = throw UnsupportedOperationException("stand-in: not called by the library or the app")
