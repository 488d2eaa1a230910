/*
 * Reports a login outcome: onSuccess, or onFailure with a message text.
 */
package app.callback

interface LoginResultCallback {
    fun onSuccess()
    fun onFailure(message: String)
}
