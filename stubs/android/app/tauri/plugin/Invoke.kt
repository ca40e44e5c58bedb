// Stand-in for the Tauri runtime's Invoke: one command call, whose result goes back to whoever
// made it.
package app.tauri.plugin

class Invoke(
    private val onResolve: (JSObject) -> Unit,
    private val onReject: (String) -> Unit,
) {
    fun resolve(data: JSObject) = onResolve(data)

    fun reject(message: String) = onReject(message)
}
