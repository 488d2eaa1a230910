/*
 * Single-method listener that is called when a refresh is requested.
 */
package app.callback

interface RefreshCallback {
    fun onRefresh()
}
