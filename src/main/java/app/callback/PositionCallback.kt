/*
 * Single-method listener that receives the index of the selected position.
 */
package app.callback

interface PositionCallback {
    fun onPositionSelected(position: Int)
}
