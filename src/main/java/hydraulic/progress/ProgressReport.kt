package hydraulic.progress

import hydraulic.types.progress.Progress

class ProgressReport(val name: String)

/** Iterates over this, telling the consumer how many items are done as it goes. */
fun <T> Iterable<T>.withProgress(consumer: Progress.Consumer, report: ProgressReport): Iterable<T> = Iterable {
    val items = toList()
    iterator {
        items.forEachIndexed { index, item ->
            consumer.report(report.name, index, items.size)
            yield(item)
        }
        consumer.report(report.name, items.size, items.size)
    }
}
