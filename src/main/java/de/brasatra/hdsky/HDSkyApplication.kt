package de.brasatra.hdsky

import android.app.Application

import de.brasatra.hdsky.diagnostics.ClientDiagnostics

/** Starts the error reporting before any screen, so crashes of the first activity are recorded too. */
class HDSkyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ClientDiagnostics.install(this)
    }
}
