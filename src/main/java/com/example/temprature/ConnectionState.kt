/*
 * Three states of the adapter link, which the tests poll until CONNECTED.
 */
package com.example.temprature

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
