/*
 * Logs into the hub in two ways. For a browser user it sends a JavaScript command that posts the
 * given credentials to the hub's interactive OAuth2 login endpoint and then redirects. For the
 * service itself it runs an OAuth2 client-credentials flow. Both paths read the service id from
 * ringSettings, and the browser path also builds its redirect from the notifications base URL and
 * its endpoint from the hub URL in ringUrls.
 */
package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.internal.collections.runtime.ListSequence
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.mps.webr.runtime.util.ContentBuilder
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.config.ringUrls
import jetbrains.charisma.persistent.notificationsConfig
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.springframework.stereotype.Component
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.textBuilder.TBuilderContext

@Component("hubAuthenticationClient")
class HubAuthenticationClientImpl : HubAuthenticationClient {
  override fun doClientLogin(template: TemplateComponent, redirectUri: String, login: String, password: String) {
    // The service id and base URL are URL-encoded because they go into query parameters; the same
    // id serves as both client_id and scope.
    val id = URLEncoder.encode(ringSettings.serviceId, StandardCharsets.UTF_8.displayName())
    val uri = URLEncoder.encode(XdNotificationsConfig.wrap(notificationsConfig).baseUrl, StandardCharsets.UTF_8.displayName())
    val hubLoginUrl = "${ringUrls.hubUrl}/api/rest/oauth2/interactive/login?response_type=token&redirect_uri=$uri&client_id=$id&scope=$id"
    // The generated script defines a redirect function, a form data object and a jQuery POST.
    // Every user value passes through JsStringUtil.stringLiteral, so a quote inside a value cannot
    // end the string literal early.
    template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString({ builderContext: TBuilderContext ->
      LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(ArrayList<String>(), "Webr.Event", "jetbrains.mps.webr.jquery.jquery"))
      builderContext.appendIndent()
      builderContext.append("var redirect = function () {")
      builderContext.appendNewLine()
      builderContext.increaseIndent()
      builderContext.appendIndent()
      builderContext.append("Webr.Event.redirect(\"")
      builderContext.append(JsStringUtil.stringLiteral(redirectUri))
      builderContext.append("\");")
      builderContext.appendNewLine()
      builderContext.decreaseIndent()
      builderContext.appendIndent()
      builderContext.append("};")
      builderContext.appendNewLine()
      builderContext.appendIndent()
      builderContext.append("var data = {username: \"")
      builderContext.append(JsStringUtil.stringLiteral(login))
      builderContext.append("\", password: \"")
      builderContext.append(JsStringUtil.stringLiteral(password))
      builderContext.append("\", rememberMe: true, service: \"")
      builderContext.append(JsStringUtil.stringLiteral(redirectUri))
      builderContext.append("\"};")
      builderContext.appendNewLine()
      builderContext.appendIndent()
      builderContext.append("jQuery.ajax({url: \"")
      builderContext.append(JsStringUtil.stringLiteral(hubLoginUrl))
      // Both success and error call redirect, so the browser moves on to redirectUri whatever the
      // hub answers.
      builderContext.append("\", type: \"post\", contentType: \"application/x-www-form-urlencoded\", data: data, success: redirect, error: redirect});")
      builderContext.appendNewLine()
    }, false, template)) as JsCommandResponse)
  }

  override fun loginAsHubService(): AccessToken {
    // Builds a client-credentials token request with the stored service id and secret, adding one
    // scope per service that the hub API lists; an empty list adds no scope.
    val clientFlowBuilder = hubClientFactory.clients!!.oauthClient.clientFlow()
    clientFlowBuilder.clientId(ringSettings.serviceId)
    clientFlowBuilder.clientSecret(ringSettings.secret)
    for (service in ringApi.serviceDAO.allItems) {
      clientFlowBuilder.addScope(service.id)
    }
    return clientFlowBuilder.build().token
  }
}
