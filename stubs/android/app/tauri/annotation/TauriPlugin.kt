// Stand-in for the Tauri runtime's plug-in annotation.
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TauriPlugin
