// Stand-in for the Tauri runtime's JSObject: a JSON object handed back to the front-end.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject()
