/*
 * Single-method listener that is called when an action should run.
 */
package app.callback

interface ActionCallback {
    fun onAction()
}
