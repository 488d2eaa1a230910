/*
 * Generic single-method listener that receives one value of type T.
 */
package app.callback

interface ValueCallback<T> {
    fun onValue(value: T)
}
