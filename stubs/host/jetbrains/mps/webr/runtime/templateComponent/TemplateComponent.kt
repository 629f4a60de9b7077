// Stand-in for the host web framework's template component and its errors.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.textBuilder.TBuilderContext

open class TemplateComponent {
    val commandResponses = ArrayList<JsCommandResponse>()
    fun addCommandResponse(r: JsCommandResponse) { commandResponses.add(r) }
}

class LocalizedLogicException(val localizationObject: LocalizationObject) : RuntimeException(localizationObject.toString())

object LinkUtil {
    @JvmStatic fun addScriptDependencies(ctx: TBuilderContext, deps: List<String>) {
        deps.forEach { ctx.append("// requires $it\n") }
    }
}
