/*
 * Maps a failure to a short kind label by scanning its whole cause chain, so wrapped exceptions
 * still classify.
 */
@file:JvmName("NetworkMetricsKt")

package kz.torrovel.crm.data

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Classifies a failure by the exception types found anywhere in its cause chain. */
fun networkFailureKind(error: Throwable): String {
    val chain = generateSequence(error) { it.cause }.toList()
    // Order sets precedence: SocketTimeoutException extends InterruptedIOException, so it is
    // tested first, and a chain holding both SSLException and ConnectException yields tls.
    return when {
        chain.any { it is SocketTimeoutException } -> "timeout"
        chain.any { it is UnknownHostException } -> "dns"
        chain.any { it is SSLException } -> "tls"
        chain.any { it is ConnectException } -> "connect"
        chain.any { it is NoRouteToHostException } -> "route"
        chain.any { it is InterruptedIOException } -> "interrupted"
        else -> "io"
    }
}
