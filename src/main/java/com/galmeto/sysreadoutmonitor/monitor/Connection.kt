package com.galmeto.sysreadoutmonitor.monitor

/** An established TCP connection from /proc/net: the remote address as text, its port and the owner's uid. */
data class Connection(val remote: String, val port: Int, val uid: Int)
