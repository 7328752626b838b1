/*
 * Pairs text with its MIME type; toString yields the bare text, so string templates drop the type.
 */
package dev.hydraulic.types.mimetyped

data class MimeTypedString(val mimeType: String, val text: String) {
    override fun toString() = text

    companion object {
        fun markdown(text: String) = MimeTypedString("text/markdown", text)
    }
}
