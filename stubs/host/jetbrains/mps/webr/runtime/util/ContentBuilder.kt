// Stand-in for the host web framework's text content builder.
package jetbrains.mps.webr.runtime.util

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import webr.framework.textBuilder.TBuilderContext

object ContentBuilder {
    @JvmStatic fun toString(body: (TBuilderContext) -> Unit, flag: Boolean, template: TemplateComponent): String =
        TBuilderContext().also(body).text.toString()
}
