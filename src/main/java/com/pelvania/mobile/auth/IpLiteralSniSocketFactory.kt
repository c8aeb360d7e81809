/*
 * A delegating SSLSocketFactory. Cipher suite queries pass straight to the wrapped factory. Each
 * of the five createSocket overloads builds the socket with the delegate and hands it, with the
 * fixed sniHost, to configureIpLiteralSni before returning it. The host or address argument is
 * passed only to the delegate.
 */
package com.pelvania.mobile.auth

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

// Wraps a factory so every created socket gets the configured SNI host.
class IpLiteralSniSocketFactory(
  private val delegate: SSLSocketFactory,
  private val sniHost: String,
) : SSLSocketFactory() {
  /**
   * Both cipher suite lists are the delegate's; this wrapper adds or removes none.
   */
  override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

  override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

  /**
   * The layered form wraps an already connected socket. autoClose is passed through, so closing
   * the returned socket may also close the underlying one.
   */
  override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
    return configureIpLiteralSni(delegate.createSocket(socket, host, port, autoClose), sniHost)
  }

  override fun createSocket(host: String, port: Int): Socket {
    return configureIpLiteralSni(delegate.createSocket(host, port), sniHost)
  }

  override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
    return configureIpLiteralSni(delegate.createSocket(host, port, localHost, localPort), sniHost)
  }

  override fun createSocket(host: InetAddress, port: Int): Socket {
    return configureIpLiteralSni(delegate.createSocket(host, port), sniHost)
  }

  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
    return configureIpLiteralSni(delegate.createSocket(address, port, localAddress, localPort), sniHost)
  }
}
