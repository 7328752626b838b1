package hydraulic.types.progress

import org.tinylog.kotlin.Logger

object Progress {
    /** Receives how far a named piece of work has got. */
    fun interface Consumer {
        fun report(name: String, done: Int, total: Int)
    }

    val log = Consumer { name, done, total -> Logger.debug { "$name: $done/$total" } }
}
