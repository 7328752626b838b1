/*
 * Wraps a task list; plus returns a new holder instead of changing this one.
 */
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

class TaskDependencies(val tasks: List<BuildTask>) {
    fun plus(task: BuildTask) = TaskDependencies(tasks + task)
}

interface Summarizable {
    fun summarize(): String
}
