/*
 * Single-method listener that receives one message string to show or handle.
 */
package app.callback

interface MessageCallback {
    fun onMessage(message: String)
}
