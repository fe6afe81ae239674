package dev.talratia.adb

import org.koin.dsl.module

/**
 * Koin builds one Facade on first request; its init starts ADB.
 */
val adbModule = module {
    // Регистрация Facade как синглтона
    single { Facade() }
}
