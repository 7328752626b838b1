/*
 * Identifies what kind of native binary a file is and works out details about it, alongside small
 * string-escaping helpers. ELF files are parsed with jelf for CPU type and operating-system
 * flavour, Mach-O headers are read by hand from the first 1024 bytes, and PE files go through
 * jsign. Every reader opens and closes the file within a single call, so no state is shared
 * between calls. A separate pair of functions locates a token in a launcher byte buffer and
 * returns a bounded slice that starts at it.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfStringTable
import net.jsign.pe.MachineType
import net.jsign.pe.PEFile
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Find a slice of the given byte buffer that starts with the given token, and has the given
 * maximum size.
 */
fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
    // The token is matched as UTF-8 bytes, so only a UTF-8 copy in the buffer can be found.
    val utf8 = token.toByteArray(Charsets.UTF_8)
    val slice = binary.findBytesInBuffer(utf8)
            ?: throw IllegalArgumentException("Could not locate $token in launcher byte buffer.")
    // The slice is widened to cover the token plus the bytes after it, up to bufferSpace bytes in
    // total. For example, a token at offset 100 with bufferSpace 64 gives a slice over 100 until
    // 164.
    return slice.limit(slice.position() + bufferSpace)
}

@VisibleForTesting
fun ByteBuffer.findBytesInBuffer(bytesToSearchFor: ByteArray): ByteBuffer? {
    // Absolute gets are used, so the search always starts at index 0 whatever the current position
    // is.
    val n = bytesToSearchFor.size
    // For limit 10 and a 3-byte token, i runs from 0 to 7. If the token is longer than the limit,
    // the range is empty and the result is null.
    for (i in 0..limit() - n) {
        if ((0 until n).all { j -> this[i + j] == bytesToSearchFor[j] })
            // The duplicate shares its content with this buffer but has its own position and
            // limit, so the caller's buffer is left unchanged.
            return duplicate().position(i).limit(i + n)
    }
    return null
}

/**
 * The ampersand is replaced first so that the entities added by later replacements are not escaped
 * a second time.
 */
fun String.xmlEscape(): String = replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("'", "&apos;")

/**
 * Backticks are doubled first so that the backticks added by the later replacements are not
 * doubled again.
 */
fun String.powerShellQuoteAndEscape(): String = replace("`", "``")
        .replace("\"", "\\`\"")
        .replace("$", "`\$")

@Throws(IOException::class)
fun cpuArchitectureFromELF(path: Path): CPUArchitecture =
        when (Files.newInputStream(path).use { ElfFile.from(it) }.e_machine.toInt()) {
            62 -> CPUArchitectures.AMD64        // EM_X86_64
            183 -> CPUArchitectures.AARCH64     // EM_AARCH64
            3 -> CPUArchitectures.X86           // EM_386
            else -> CPUArchitectures.UNKNOWN     // Not a built-in architecture.
        }

/**
 * The checks run in order and the first match wins, so Solaris, Android, musl, FreeBSD and OpenBSD
 * markers take precedence over the OS/ABI header byte.
 */
fun unixFlavorFromELF(path: Path): String {
    return try {
        val elfFile = Files.newInputStream(path).use { ElfFile.from(it) }
        when {
            isELFForSolaris(elfFile) -> "solaris".also {
                Logger.debug { "ELF file detected as Solaris: $path" }
            }
            elfFile.firstSectionByName(".note.android.ident") != null -> "android".also {
                Logger.debug { "ELF file detected as Android: $path" }
            }
            // A needed library named exactly libc.so, or one whose name starts with libc.musl, is
            // taken to mean musl.
            elfFile.dynamicSection.neededLibraries.any { it.startsWith("libc.musl") || it == "libc.so"} -> "linux-muslc".also {
                Logger.debug { "ELF file detected as Linux muslc: $path" }
            }
            elfFile.stringTable?.sequence?.any { it.contains("FBSD_") } == true ||
            elfFile.dynamicStringTable?.sequence
                    ?.any { it.startsWith("FBSD_1") } == true -> "freebsd".also {
                Logger.debug { "ELF file detected as FreeBSD: $path" }
            }
            elfFile.firstSectionByName(".note.openbsd.ident") != null -> "openbsd".also {
                Logger.debug { "ELF file detected as OpenBSD: $path" }
            }
            // 0 is the generic System V ABI, 3 is Linux.
            elfFile.ei_osabi.toInt() != 0 && elfFile.ei_osabi.toInt() != 3 -> {
                Logger.debug { "ELF library with non-Linux ABI marker ${elfFile.ei_osabi}: $path" }
                when (elfFile.ei_osabi.toInt()) {
                    1 -> "hpux"
                    2 -> "netbsd"
                    6 -> "solaris"
                    7 -> "aix"
                    8 -> "irix"
                    9 -> "freebsd"
                    10 -> "tru64"
                    11 -> "modesto"
                    12 -> "openbsd"
                    13 -> "openvms"
                    14 -> "nonstop"
                    else -> "unknown"
                }
            }
            else -> "linux"
        }
    } catch (e: Exception) {
        // Any parse failure is logged and turned into "unknown" instead of being thrown to the
        // caller.
        Logger.error(e, "Unable to detect operating system of ELF file ${path.fileName}")
        "unknown"
    }
}

/**
 * Either a .SUNW_version section or a SUNW_0/SUNW_1 dynamic string is enough on its own.
 */
private fun isELFForSolaris(elfFile: ElfFile): Boolean {
    // ELF[elf]:  section[12]: '.SUNW_version', type SHT_SUNW_verdef, addr 0, offset 0x3bc, size 0x10, link 4, info 1, align 8
    val hasSUNWVersionSection = elfFile.firstSectionByName(".SUNW_version") != null
    // ELF[elf]:  entry 2: tag 6ffffffc name 1 (SUNW_1.1)
    val hasSUNWSymbols = elfFile.dynamicStringTable?.sequence?.any {
        it.startsWith("SUNW_0") || it.startsWith("SUNW_1")
    } == true
    return hasSUNWVersionSection || hasSUNWSymbols
}

/**
 * Yields numStrings strings lazily. Each string starts one past the end of the previous one,
 * skipping its terminator.
 */
val ElfStringTable.sequence: Sequence<String>
    get() = kotlin.sequences.sequence {
        var idx = 0
        for (n in 0 until numStrings) {
            val s = get(idx)
            yield(s)
            idx += s.length + 1
        }
    }

private const val MH_MAGIC        = 0xfeedface.toInt()
private const val MH_CIGAM        = 0xcefaedfe.toInt()
private const val MH_MAGIC_64     = 0xfeedfacf.toInt()
private const val MH_CIGAM_64     = 0xcffaedfe.toInt()
private const val MH_UNIVERSAL    = 0xcafebabe.toInt()

private const val MACHO_CPU_ARCH_ABI64 = 0x1000000
private const val MACHO_CPU_ARCH_ARM : Int = 12
private const val MACHO_CPU_ARCH_X86 : Int = 7

/** If it's a fat binary, then returns a set with one entry per embedded binary.  */
@Throws(IOException::class)
fun cpuArchitecturesFromMachO(path: Path): Set<CPUArchitecture> {
    // Only the first 1024 bytes are read, and every header field used must fall within them.
    val buf = ByteBuffer.allocate(1024)
    FileChannel.open(path).use { it.read(buf) }
    buf.flip()
    // ByteBuffer defaults to big-endian, so the magic is read big-endian. A value read as a CIGAM
    // constant therefore means the file is little-endian.
    val header = buf.int

    if (header == MH_UNIVERSAL) {
        buf.order(ByteOrder.BIG_ENDIAN)
        val numEmbeddedBinaries = buf.int
        // Only one or two embedded binaries are accepted. Any other count throws
        // IllegalStateException.
        check(numEmbeddedBinaries in 1..2) { "Corrupt fat binary in $path, $numEmbeddedBinaries CPU architectures?" }

        // A set is used, so two slices with the same CPU type collapse into one entry.
        val embeddedArchitectures = HashSet<CPUArchitecture>()
        for (i in 0 until numEmbeddedBinaries) {
            val arch = readArchFromMachOBuffer(buf, header, path)
            embeddedArchitectures.add(arch)
            // readArchFromMachOBuffer consumes 4 bytes, and this skip moves the buffer on a
            // further 16, so each embedded entry takes 20 bytes.
            buf.position(buf.position() + 16)  // Just jump 16 bytes: we don't need any more info from this struct.
        }
        return embeddedArchitectures
    } else {
        val order = when (header) {
            MH_MAGIC, MH_MAGIC_64 -> ByteOrder.BIG_ENDIAN
            MH_CIGAM, MH_CIGAM_64 -> ByteOrder.LITTLE_ENDIAN
            else -> error("Unknown Mach-O header in $path: ${header.toUInt().toString(16)}")
        }
        buf.order(order)
        return setOf(readArchFromMachOBuffer(buf, header, path))
    }
}

/**
 * Reads one int at the buffer's current position and advances it, which the fat-binary loop
 * depends on. The 64-bit types are the base type with the ABI64 bit set. Unrecognised types throw
 * rather than returning UNKNOWN.
 */
private fun readArchFromMachOBuffer(buf: ByteBuffer, header: Int, path: Path): CPUArchitecture {
    val type = buf.int
    return when (type) {
        MACHO_CPU_ARCH_X86 or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AMD64
        MACHO_CPU_ARCH_ARM or MACHO_CPU_ARCH_ABI64 -> CPUArchitectures.AARCH64
        MACHO_CPU_ARCH_X86 -> CPUArchitectures.X86
        MACHO_CPU_ARCH_ARM -> CPUArchitectures.ARM7
        else -> error("Unsupported Mach-O CPU type (0x${type.toUInt().toString(16)} / ${header.toUInt().toString(16)}) in ${path.fileName}, please report this.")
    }
}

/**
 * The `use` block closes the channel even though the function returns from inside it. Unrecognised
 * machine types map to UNKNOWN.
 */
fun cpuArchitectureFromPE(path: Path): CPUArchitecture {
    FileChannel.open(path, StandardOpenOption.READ).use { channel ->
        val pe = PEFile(channel)
        return when (pe.machineType) {
            MachineType.ARMV7, MachineType.ARM -> CPUArchitectures.ARM7
            MachineType.I386 -> CPUArchitectures.X86
            MachineType.AMD64 -> CPUArchitectures.AMD64
            MachineType.ARM64 -> CPUArchitectures.AARCH64
            else -> CPUArchitectures.UNKNOWN    // Not a built-in format.
        }
    }
}
