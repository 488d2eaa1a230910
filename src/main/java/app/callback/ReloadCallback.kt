/*
 * Single-method listener that is called when a reload is requested.
 */
package app.callback

interface ReloadCallback {
    fun onReload()
}
