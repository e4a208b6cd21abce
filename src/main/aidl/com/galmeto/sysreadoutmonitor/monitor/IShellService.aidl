/*
 * The shell service DirectShell implements: one-shot reads and commands, reverse lookups, and
 * async commands polled by id. destroy has the transaction code Shizuku uses to tear a user
 * service down.
 */
package com.galmeto.sysreadoutmonitor.monitor;

interface IShellService {
    /** Ends every async command. */
    void destroy() = 16777114;
    /** The file's text, or null when it cannot be read in time. */
    String readFile(String path) = 1;
    /** The command's output; empty on failure or timeout. */
    String exec(String command, long timeoutMs) = 2;
    /** ips: one per line; answers "ip\tname" lines for those that have a name. */
    String resolve(String ips) = 3;
    /** Version of this interface. */
    int protocol() = 4;
    /** Starts an async command and returns its id (1, 2, ...). */
    int start(String script) = 5;
    /** Output since the last read, or a NUL followed by "EXIT <code>" once the command ended. */
    String read(int id) = 6;
    /** Sends signal to the command's process group. */
    void interrupt(int id, int signal) = 7;
}
