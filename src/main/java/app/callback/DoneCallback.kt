/*
 * Single-method listener that is called once some work has finished.
 */
package app.callback

interface DoneCallback {
    fun onDone()
}
