// Stand-in for the host web framework's indented text builder.
package webr.framework.textBuilder

class TBuilderContext {
    val text = StringBuilder()
    private var indent = 0
    fun append(s: String) { text.append(s) }
    fun appendIndent() { text.append("  ".repeat(indent)) }
    fun appendNewLine() { text.append('\n') }
    fun increaseIndent() { indent++ }
    fun decreaseIndent() { indent-- }
}
