/*
 * Builds tiny binaries in temporary files and checks how they are read: the CPU architecture from
 * ELF, thin and fat Mach-O, and PE headers, the ELF Unix flavor, and token slicing in a buffer. It
 * also checks XML and PowerShell escaping. Each binary comes from the file helper, whose fill
 * lambda writes only the header fields the reader needs and leaves the rest zero.
 */
package hydraulic

import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.cpuArchitectureFromELF
import hydraulic.conveyor.app.cpuArchitectureFromPE
import hydraulic.conveyor.app.cpuArchitecturesFromMachO
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.app.powerShellQuoteAndEscape
import hydraulic.conveyor.app.unixFlavorFromELF
import hydraulic.conveyor.app.xmlEscape
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeBytes
import kotlin.test.assertEquals

class ConveyorMiscTest {
    /**
     * Allocates a zeroed buffer of size bytes in the given order and runs fill on it. It then
     * writes the whole backing array, so every byte that fill skips stays zero. Each call makes a
     * new temp file.
     */
    private fun file(size: Int, order: ByteOrder = ByteOrder.LITTLE_ENDIAN, fill: ByteBuffer.() -> Unit): Path =
        Files.createTempFile("bin", "").also { it.writeBytes(ByteBuffer.allocate(size).order(order).apply(fill).array()) }

    /** A 64-bit little-endian ELF file holding only its section name table. */
    private fun elf(machine: Int) = file(256) {
        // ELF ident: the magic, class 2 (64-bit), data 1 (little-endian) and version 1.
        put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1, 0))
        // e_type 2 (executable) at offset 16, then e_machine and e_version.
        position(16); putShort(2); putShort(machine.toShort()); putInt(1)
        // e_shoff: the section header table starts at byte 64.
        position(40); putLong(64)
        // 64-byte header, 56-byte program header entries and no program headers. Then 64-byte
        // section headers, two of them, with index 1 as the name table; section 0 at 64 stays all
        // zero.
        position(52); putShort(64); putShort(56); putShort(0); putShort(64); putShort(2); putShort(1)
        // Section 1's header is at 64 + 64 = 128. It sets sh_type 3 (string table), sh_offset 192
        // and sh_size 11.
        position(128 + 4); putInt(3); position(128 + 24); putLong(192); putLong(11)
        // Exactly 11 bytes: a NUL, the 9 characters of ".shstrtab", then a NUL.
        position(192); put("\u0000.shstrtab\u0000".toByteArray())
    }

    @Test
    fun `ELF machine types`() {
        assertEquals(CPUArchitectures.AMD64, cpuArchitectureFromELF(elf(62)))
        // A machine value with no mapping gives UNKNOWN rather than an exception.
        assertEquals(CPUArchitectures.UNKNOWN, cpuArchitectureFromELF(elf(40)))
        // Sixteen zero bytes carry no ELF magic, so the flavor falls back to "unknown".
        assertEquals("unknown", unixFlavorFromELF(file(16) {}))
    }

    @Test
    fun `Mach-O thin in either byte order, and fat`() {
        // Written little-endian, the magic lands as cf fa ed fe. It must be read in that order to
        // yield cputype 0x100000c, which maps to AARCH64.
        assertEquals(setOf(CPUArchitectures.AARCH64), cpuArchitecturesFromMachO(file(32) { putInt(0xfeedfacf.toInt()); putInt(0x100000c) }))
        assertEquals(setOf(CPUArchitectures.AMD64), cpuArchitecturesFromMachO(file(32, ByteOrder.BIG_ENDIAN) { putInt(0xfeedfacf.toInt()); putInt(0x1000007) }))
        val fat = file(64, ByteOrder.BIG_ENDIAN) {
            // Fat header: magic 0xcafebabe, then nfat_arch 2. The 20-byte fat_arch entries start
            // at offset 8, so the second cputype sits at 28.
            putInt(0xcafebabe.toInt()); putInt(2)
            putInt(0x1000007); position(28); putInt(0x100000c)
        }
        assertEquals(setOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64), cpuArchitecturesFromMachO(fat))
        // An unrecognised magic fails with IllegalStateException.
        assertThrows<IllegalStateException> { cpuArchitecturesFromMachO(file(32) { putInt(0x12345678) }) }
    }

    @Test
    fun `PE machine types`() {
        fun pe(machine: Int) = file(512) {
            put('M'.code.toByte()); put('Z'.code.toByte())
            // e_lfanew at 0x3c points to the PE header at 0x80. There the "PE\0\0" signature is
            // followed directly by the Machine field.
            position(0x3c); putInt(0x80)
            position(0x80); put("PE".toByteArray()); put(0); put(0); putShort(machine.toShort())
        }
        assertEquals(CPUArchitectures.AMD64, cpuArchitectureFromPE(pe(0x8664)))
        assertEquals(CPUArchitectures.AARCH64, cpuArchitectureFromPE(pe(0xaa64)))
    }

    @Test
    fun `token slices`() {
        val buffer = ByteBuffer.wrap("xxTOKEN_____".toByteArray())
        val slice = findTokenSliceInBuffer(buffer, "TOKEN", 8)
        // The slice begins where the token starts, index 2, and spans the requested 8 bytes,
        // ending at 10. That is longer than the token itself.
        assertEquals(2 to 10, slice.position() to slice.limit())
        assertThrows<IllegalArgumentException> { findTokenSliceInBuffer(buffer, "MISSING", 8) }
    }

    @Test
    fun `escaping`() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;", "<a href=\"x\">&'".xmlEscape())
        // "$" gets a backtick prefix and a double quote becomes backslash, backtick, quote. A
        // backtick is doubled.
        assertEquals("`\$a \\`\" ``", "\$a \" `".powerShellQuoteAndEscape())
    }
}
