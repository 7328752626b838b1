/*
 * Parses a PE image's resource tree into a flat list, lets callers replace icons or data in that
 * list, and writes the image back with a rebuilt resource section. setIcons and replaceResource
 * change only the list; saveTo builds the section, then patches headers inside the image array
 * before writing.
 */
package hydraulic.conveyor.win

import hydraulic.kotlin.utils.readToByteBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Reads and rewrites the resources (.rsrc section) of a PE file. The section may grow only when it is the file's last
 * section.
 */
class PEResourceEditor private constructor(private val image: ByteArray) {
    /** One resource: its type and name (an Int id or a String), language and data. */
    class Resource(val type: Any, val name: Any, val language: Int, var data: ByteArray)

    /**
     * Writes through this view change image itself, which saveTo relies on.
     */
    private val le = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Offset 0x3c holds the PE signature's offset; its 4 bytes plus the 20-byte COFF header lead
     * to the optional header.
     */
    private val optionalHeader = le.getInt(0x3c) + 24
    private val sectionTable = optionalHeader + (le.getShort(optionalHeader - 4).toInt() and 0xffff)
    /**
     * Data directories start at 112 in PE32+ (magic 0x20b), else at 96; entry 2, at 8 bytes each,
     * is the resource table.
     */
    private val resourceDirectory = optionalHeader + (if (le.getShort(optionalHeader).toInt() == 0x20b) 112 else 96) + 2 * 8
    private val sections = (0 until (le.getShort(optionalHeader - 18).toInt() and 0xffff)).map { sectionTable + 40 * it }
    /**
     * Found by a VirtualAddress equal to the resource directory's RVA; single throws when no
     * section or several match.
     */
    private val rsrc = sections.single { le.getInt(it + 12) == le.getInt(resourceDirectory) }
    private val rsrcRVA = le.getInt(rsrc + 12)
    private val rsrcFileOffset = le.getInt(rsrc + 20)

    val resources = mutableListOf<Resource>()

    init {
        // A negative value has the high bit set, so the low 31 bits lead to a 16-bit character
        // count followed by UTF-16LE text; otherwise the value is the numeric id.
        fun key(entry: Int): Any = le.getInt(entry).let { id ->
            if (id < 0) String(image, rsrcFileOffset + (id and 0x7fffffff) + 2, 2 * le.getShort(rsrcFileOffset + (id and 0x7fffffff)), Charsets.UTF_16LE)
            else id
        }
        fun entries(dir: Int) = (0 until (le.getShort(dir + 12) + le.getShort(dir + 14))).map { dir + 16 + 8 * it }
        fun sub(entry: Int) = rsrcFileOffset + (le.getInt(entry + 4) and 0x7fffffff)
        for (type in entries(rsrcFileOffset)) {
            for (name in entries(sub(type))) {
                for (language in entries(sub(name))) {
                    val dataEntry = sub(language)
                    // Converts the RVA to a file offset: RVA 0x5010 in a section at RVA 0x5000 and
                    // file offset 0x400 gives 0x410.
                    val start = le.getInt(dataEntry) - rsrcRVA + rsrcFileOffset
                    resources += Resource(key(type), key(name), le.getInt(language), image.copyOfRange(start, start + le.getInt(dataEntry + 4)))
                }
            }
        }
    }

    /** Replaces the icons with those of the given .ico files: RT_ICON entries and one RT_GROUP_ICON each. */
    fun setIcons(icoFiles: List<ByteBuffer>) {
        val groups = resources.filter { it.type == RT_GROUP_ICON }
        val language = groups.firstOrNull()?.language ?: 1033
        // Every old icon goes, which lets icon ids be renumbered from 1 across all files.
        resources.removeAll { it.type == RT_ICON || it.type == RT_GROUP_ICON }
        var nextId = 1
        icoFiles.forEachIndexed { index, file ->
            val ico = file.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val count = ico.getShort(4).toInt()
            val group = ByteBuffer.allocate(6 + 14 * count).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(count.toShort())
            for (i in 0 until count) {
                val entry = 6 + 16 * i
                val data = ByteArray(ico.getInt(entry + 8)).also { ico.get(ico.getInt(entry + 12), it) }
                // The first 12 entry bytes carry over; the 4-byte file offset becomes the 2-byte
                // resource id, so group entries take 14 bytes.
                for (b in 0 until 12) group.put(ico.get(entry + b))
                group.putShort(nextId.toShort())
                resources += Resource(RT_ICON, nextId++, language, data)
            }
            resources += Resource(RT_GROUP_ICON, groups.getOrNull(index)?.name ?: (index + 1), language, group.array())
        }
    }

    /** Replaces the data of the [index]-th resource of the named [type]. */
    fun replaceResource(type: String, index: Int, data: ByteBuffer) {
        // Only resources with a String type match, and an index past the matches throws; data's
        // position is left unchanged.
        resources.filter { it.type == type }[index].data = ByteArray(data.remaining()).also { data.duplicate().get(it) }
    }

    /** Writes the file with the rebuilt resource section at offset 0 of [channel]. */
    fun saveTo(channel: FileChannel) {
        val section = buildSection()
        val fileAlignment = le.getInt(optionalHeader + 36)
        // Rounded up to FileAlignment: 0x1234 bytes with an alignment of 0x200 take 0x1400.
        val rawSize = align(section.size, fileAlignment)
        val oldRawEnd = rsrcFileOffset + le.getInt(rsrc + 16)
        // True when no section's raw data starts after this one's, so the section may grow.
        val isLast = sections.all { le.getInt(it + 20) <= rsrcFileOffset }
        check(isLast || rawSize <= le.getInt(rsrc + 16)) { "The resource section can't grow: it is not the last section." }
        le.putInt(rsrc + 8, section.size).putInt(rsrc + 16, if (isLast) rawSize else le.getInt(rsrc + 16))
        le.putInt(resourceDirectory + 4, section.size)
        if (isLast) le.putInt(optionalHeader + 56, align(rsrcRVA + section.size, le.getInt(optionalHeader + 32)))
        // copyOf zero-pads the section to its raw size; a section that isn't last keeps its old
        // raw size, so the bytes after it still line up.
        val out = image.copyOf(rsrcFileOffset) + section.copyOf(le.getInt(rsrc + 16)) + (if (isLast) ByteArray(0) else image.copyOfRange(oldRawEnd, image.size))
        channel.truncate(out.size.toLong())
        channel.write(ByteBuffer.wrap(out), 0)
    }

    /** Directories (type, name, language), then data entries, name strings and the data, as the PE format lays them out. */
    private fun buildSection(): ByteArray {
        // Names sort before ids, names by their upper-case form and ids numerically, matching
        // directory()'s named-then-id counts.
        val order = compareBy<Any>({ it !is String }, { (it as? String)?.uppercase() ?: "" }, { it as? Int ?: 0 })
        val tree = resources.groupBy { it.type }.toSortedMap(order).mapValues { (_, list) -> list.groupBy { it.name }.toSortedMap(order) }
        // A running offset: the root takes 16 bytes plus 8 per type, and each later block starts
        // wherever size stands, then moves it on.
        var size = 16 + 8 * tree.size
        val nameDirs = tree.keys.associateWith { type -> size.also { size += 16 + 8 * tree.getValue(type).size } }
        val languageDirs = tree.flatMap { (type, names) -> names.map { (name, list) -> (type to name) to size.also { size += 16 + 8 * list.size } } }.toMap()
        val sorted = tree.values.flatMap { names -> names.values.flatMap { list -> list.sortedBy { it.language } } }
        val dataEntries = sorted.associateWith { size.also { size += 16 } }
        val strings = LinkedHashMap<String, Int>()
        // Each distinct name is stored once, as 2 bytes of length plus 2 per character: "ICON"
        // takes 10 bytes.
        for (key in tree.keys + tree.values.flatMap { it.keys }) {
            if (key is String && key !in strings) strings[key] = size.also { size += 2 + 2 * key.length }
        }
        // Blobs start on 8-byte boundaries: strings ending at 0x123 put the first blob at 0x128.
        val data = sorted.associateWith { res -> align(size, 8).also { size = it + res.data.size } }
        val out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        fun directory(at: Int, children: List<Pair<Any, Int>>) {
            out.position(at + 12)
            out.putShort(children.count { it.first is String }.toShort()).putShort(children.count { it.first !is String }.toShort())
            for ((key, offset) in children) out.putInt(if (key is String) strings.getValue(key) or Int.MIN_VALUE else key as Int).putInt(offset)
        }
        // Int.MIN_VALUE sets the high bit that marks a subdirectory; language entries point at
        // data entries without it.
        directory(0, tree.keys.map { it to (nameDirs.getValue(it) or Int.MIN_VALUE) })
        for ((type, names) in tree) {
            directory(nameDirs.getValue(type), names.keys.map { it to (languageDirs.getValue(type to it) or Int.MIN_VALUE) })
            for ((name, list) in names) directory(languageDirs.getValue(type to name), list.sortedBy { it.language }.map { it.language to dataEntries.getValue(it) })
        }
        for ((res, at) in dataEntries) out.putInt(at, rsrcRVA + data.getValue(res)).putInt(at + 4, res.data.size)
        for ((text, at) in strings) {
            out.position(at)
            out.putShort(text.length.toShort())
            out.put(text.toByteArray(Charsets.UTF_16LE))
        }
        for ((res, at) in data) {
            out.position(at)
            out.put(res.data)
        }
        return out.array()
    }

    /**
     * Rounds up to a multiple: align(0x123, 8) is 0x128.
     */
    private fun align(value: Int, alignment: Int) = (value + alignment - 1) / alignment * alignment

    companion object {
        const val RT_ICON = 3
        const val RT_GROUP_ICON = 14

        fun loadFrom(channel: FileChannel) = PEResourceEditor(channel.readToByteBuffer().array())
    }
}
