// Stand-in for the host's REST layer: the module's @Path beans under /api/, one transaction per request, callers from Basic or Bearer.
package jetbrains.youtrack.main

import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.charisma.authentication.IAuthenticationManager
import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import mu.KotlinLogging
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ContainerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.ApplicationContext
import webr.framework.controller.BaseApplication

object HostRest {
    private val logger = KotlinLogging.logger {}

    fun serve(context: ApplicationContext, port: Int): HttpServer {
        val config = ResourceConfig()
            .registerInstances(*context.getBeansWithAnnotation(Path::class.java).values.toTypedArray())
            .register(ContainerResponseFilter { _: ContainerRequestContext, _: ContainerResponseContext -> flush() })
            .register(object : ExceptionMapper<LocalizedBadRequestException> {
                override fun toResponse(e: LocalizedBadRequestException): Response = Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"${e.message.replace("\"", "'")}\"}").type("application/json").build()
            })
            .register(object : ExceptionMapper<RuntimeException> {
                override fun toResponse(e: RuntimeException): Response = (e as? WebApplicationException)?.response
                    ?: Response.serverError().also { logger.error(e) { "Request failed" } }.build()
            })
        val container = ContainerFactory.createContainer(JdkHttpHandlerContainer::class.java, config)
        container.applicationHandler.onStartup(container)
        return HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/api", container).filters.add(AuthFilter)
            executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            start()
        }
    }

    /** Runs the request in a transaction as the caller of its Authorization header (guest without one). */
    private object AuthFilter : Filter() {
        override fun description() = "transaction and caller"

        override fun doFilter(exchange: HttpExchange, chain: Chain) {
            val host = exchange.requestHeaders.getFirst("Host") ?: "localhost"
            BaseApplication.setRequestUri(URI("http://$host${exchange.requestURI}"))
            try {
                DnqUtils.getTransientStore().transactional {
                    val user = caller(exchange.requestHeaders.getFirst("Authorization"))
                    if (user == null) {
                        exchange.sendResponseHeaders(401, -1)
                        exchange.close()
                    } else {
                        principalManager.setTemporaryServerPrincipal(user)
                        chain.doFilter(exchange)
                    }
                }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
                BaseApplication.setRequestUri(null)
            }
        }

        private fun caller(header: String?): Entity? = try {
            when {
                header == null -> userService.guest
                header.startsWith("Basic ", true) -> String(Base64.getDecoder().decode(header.substring(6).trim())).split(":", limit = 2)
                    .let { (login, password) -> (context.getBean("hubAuthenticationManager") as IAuthenticationManager).authorize(LoginContext(login, password)) }
                header.startsWith("Bearer ", true) -> try { hubUuidResolver.resolveUserByAuthHeader(header) } catch (e: NotAuthorizedException) { userService.guest }
                else -> null
            }
        } catch (e: Exception) {
            logger.info { "Refused credentials: ${e.message}" }
            null
        }

        private val context get() = jetbrains.springframework.configuration.runtime.ServiceLocator.context
    }
}
