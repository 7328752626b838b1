/*
 * Maps CPU architectures to the names Windows packages use; any architecture outside the four
 * shown throws IllegalArgumentException.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

/** The name Windows packages give a CPU architecture. */
fun getMicrosoftName(cpu: CPUArchitecture): String = when (cpu) {
    CPUArchitectures.AMD64 -> "x64"
    CPUArchitectures.X86 -> "x86"
    CPUArchitectures.AARCH64 -> "arm64"
    CPUArchitectures.ARM7 -> "arm"
    else -> throw IllegalArgumentException("Windows has no name for $cpu")
}

/**
 * Both functions would otherwise compile to the same JVM signature.
 */
@JvmName("microsoftNameOf")
fun CPUArchitecture.getMicrosoftName(): String = getMicrosoftName(this)
