// Stand-in for the device around the app: the Application Robolectric starts (robolectric.properties)
// installs the device's AndroidKeyStore provider before the app runs.
package device

import android.app.Application
import java.security.Security

class DeviceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}
