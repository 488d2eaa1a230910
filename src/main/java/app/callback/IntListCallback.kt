/*
 * Single-method listener that receives a loaded list of Int values.
 */
package app.callback

interface IntListCallback {
    fun onIntsLoaded(ints: List<Int>)
}
