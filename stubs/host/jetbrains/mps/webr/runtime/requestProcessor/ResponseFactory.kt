// Stand-in for the host web framework's response factory.
package jetbrains.mps.webr.runtime.requestProcessor

import webr.framework.runtime.response.JsCommandResponse

object ResponseFactory {
    class JsResponseFactory {
        fun getEvalResponse(js: String): Any = JsCommandResponse(js)
    }

    @JvmStatic fun getJsResponseFactory() = JsResponseFactory()
}
