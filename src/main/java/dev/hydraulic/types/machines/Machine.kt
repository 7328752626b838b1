/*
 * Names a target platform as an OS and CPU pair that round-trips through the "os.cpu" text:
 * toString writes it, parse reads it back, and ordering follows that text, so "linux.amd64" sorts
 * before "mac.aarch64".
 */
package dev.hydraulic.types.machines

interface CPUArchitecture {
    val identifier: String
}

enum class CPUArchitectures(override val identifier: String) : CPUArchitecture {
    AMD64("amd64"), AARCH64("aarch64"), X86("x86"), ARM7("arm7"), UNKNOWN("unknown")
}

enum class OperatingSystems(val identifier: String) {
    Linux("linux"), macOS("mac"), Windows("windows")
}

/** An operating system and CPU pair, written as "os.cpu" (e.g. "windows.amd64"). */
data class Machine(val os: OperatingSystems, val cpu: CPUArchitecture) : Comparable<Machine> {
    val isMac get() = os == OperatingSystems.macOS
    val isWindows get() = os == OperatingSystems.Windows
    val isLinux get() = os == OperatingSystems.Linux

    override fun compareTo(other: Machine) = toString().compareTo(other.toString())
    override fun toString() = "${os.identifier}.${cpu.identifier}"

    companion object {
        fun parse(text: String): Machine {
            val (os, cpu) = text.split('.', limit = 2)
            // Only CPUArchitectures entries are recognised; an unknown identifier throws
            // NoSuchElementException from first, and text without a dot such as "linux" fails the
            // destructuring with IndexOutOfBoundsException.
            return Machine(OperatingSystems.entries.first { it.identifier == os }, CPUArchitectures.entries.first { it.identifier == cpu })
        }
    }
}
