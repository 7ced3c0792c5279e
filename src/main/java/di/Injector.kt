package di

import android.app.Application

class Injector private constructor() {
    private val component = AppComponent()

    fun getComponent(): AppComponent {
        return component
    }

    /**
     * Keeps the application for code that has no Context of its own.
     */
    class AppComponent {
        lateinit var application: Application
            private set

        fun inject(app: Application) {
            application = app
        }
    }

    companion object {
        private val instance = Injector()

        @JvmStatic
        fun getInstance(): Injector {
            return instance
        }
    }
}
