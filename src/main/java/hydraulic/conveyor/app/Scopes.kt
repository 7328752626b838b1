package hydraulic.conveyor.app

/** One instance per build. */
@Target(AnnotationTarget.CLASS) annotation class BaseScope

/** One instance per build, for the download site. */
@Target(AnnotationTarget.CLASS) annotation class SiteScope

/** One instance per build, shared by the Windows machines. */
@Target(AnnotationTarget.CLASS) annotation class WindowsOsScope

/** Runs for every machine of app.machines. */
@Target(AnnotationTarget.CLASS) annotation class MachineScope

/** Runs for every Windows machine of app.machines. */
@Target(AnnotationTarget.CLASS) annotation class WindowsMachineScope

/** Runs for every Linux machine of app.machines. */
@Target(AnnotationTarget.CLASS) annotation class LinuxMachineScope

/** Runs for every Mac machine of app.machines. */
@Target(AnnotationTarget.CLASS) annotation class MacMachineScope
