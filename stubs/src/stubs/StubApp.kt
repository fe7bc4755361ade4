// Stand-in application for Robolectric tests and runs: starts the backend stand-in (replaces the
// real server) and routes object-store traffic to it before the app initialises.
package stubs

import com.garvonex.android.GarvoNexApp
import com.garvonex.android.di.ServiceLocator

class StubApp : GarvoNexApp() {
    override fun onCreate() {
        Stubs.start()
        Stubs.backend.reset()
        ServiceLocator.routing = Stubs.routing
        super.onCreate()
    }
}
