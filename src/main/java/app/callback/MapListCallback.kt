/*
 * Receives a loaded list of string-to-string maps in a single call.
 */
package app.callback

interface MapListCallback {
    fun onMapListLoaded(list: ArrayList<Map<String, String>>)
}
