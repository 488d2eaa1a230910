package app.callback

interface ValueCallback {
    fun <T> onValue(value: T)
}
