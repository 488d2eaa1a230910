/*
 * Single-method listener that receives one Int value when it is ready.
 */
package app.callback

interface IntCallback {
    fun onIntReceived(value: Int)
}
