package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell
import java.util.ResourceBundle

interface BuildTask {
    fun build(shell: Shell)

    /** The tasks held in this object's fields, which must be built first. */
    fun getTaskDependencies(): TaskDependencies {
        val tasks = generateSequence<Class<*>>(javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !it.isSynthetic && BuildTask::class.java.isAssignableFrom(it.type) }
            .mapNotNull { field -> field.isAccessible = true; field.get(this) as BuildTask? }
            .filter { it !== this }
        return TaskDependencies(tasks.distinct().toList())
    }

    /** Why this task can't run, or null when it can. */
    fun getTaskUnavailability(): Unavailable? = null

    fun description(translations: ResourceBundle?): String = javaClass.simpleName

    open class Unavailable(val message: String)

    class DisabledByConfiguration(val key: String, message: String = "Disabled by the configuration key $key.") : Unavailable(message)
}

interface BuildTaskWithResult<R> : BuildTask {
    val result: R
}
