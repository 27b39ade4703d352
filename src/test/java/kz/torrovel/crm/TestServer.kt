package kz.torrovel.crm

import standin.StandInServer

/** One stand-in server for the whole test run; the app is pointed at it before ApiFactory is first used. */
object TestServer {
    val server: StandInServer by lazy {
        StandInServer().start().also { System.setProperty("fenix.server", it.baseUrl) }
    }
}
