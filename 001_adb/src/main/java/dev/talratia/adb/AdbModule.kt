/*
 * Registers single AdbSettingsRepository and Facade instances in Koin, resolving Facade's argument
 * from the container.
 */
package dev.talratia.adb

import org.koin.dsl.module

val adbModule = module {
    single { AdbSettingsRepository() }
    single { Facade(get()) }
}
