// Stand-in for the host web framework's JavaScript command response.
package webr.framework.runtime.response

class JsCommandResponse(val script: String)
