// Stand-in for the host's JavaScript string escaping.
package jetbrains.mps.webr.javascript.runtime.escape

object JsStringUtil {
    @JvmStatic fun stringLiteral(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("</", "<\\/")
}
