// Stand-in for the Tauri runtime's command annotation.
package app.tauri.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Command
