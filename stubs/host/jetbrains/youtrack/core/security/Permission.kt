// Stand-in for the host's permission constants (a class, not an enum: callers use both `name` and `name()`).
package jetbrains.youtrack.core.security

class Permission private constructor(
    val name: String, val key: String, val visibleName: String, val operation: Operation,
    val persistentClass: String, val isGlobal: Boolean
) {
    enum class Operation { READ, CREATE, UPDATE, DELETE }

    val humanizedDescription: String get() = "Allows to ${operation.name.lowercase()} ${persistentClass.lowercase()}"
    fun name() = name
    override fun toString() = name

    companion object {
        private val all = ArrayList<Permission>()
        private fun p(name: String, op: Operation, cls: String, global: Boolean = false, visible: String) =
            Permission(name, "jetbrains.youtrack.${name.lowercase()}", visible, op, cls, global).also { all.add(it) }

        @JvmField val ADMIN_READ_APP = p("ADMIN_READ_APP", Operation.READ, "Application", true, "Low-level Admin Read")
        @JvmField val ADMIN_UPDATE_APP = p("ADMIN_UPDATE_APP", Operation.UPDATE, "Application", true, "Low-level Admin Write")
        @JvmField val READ_PROJECT = p("READ_PROJECT", Operation.READ, "Project", visible = "Read Project")
        @JvmField val UPDATE_PROJECT = p("UPDATE_PROJECT", Operation.UPDATE, "Project", visible = "Update Project")
        @JvmField val READ_ISSUE = p("READ_ISSUE", Operation.READ, "Issue", visible = "Read Issue")
        @JvmField val CREATE_ISSUE = p("CREATE_ISSUE", Operation.CREATE, "Issue", visible = "Create Issue")
        @JvmField val UPDATE_ISSUE = p("UPDATE_ISSUE", Operation.UPDATE, "Issue", visible = "Update Issue")
        @JvmField val DELETE_ISSUE = p("DELETE_ISSUE", Operation.DELETE, "Issue", visible = "Delete Issue")
        @JvmField val CREATE_COMMENT = p("CREATE_COMMENT", Operation.CREATE, "Comment", visible = "Create Comment")
        @JvmField val DELETE_NOT_OWN_COMMENT = p("DELETE_NOT_OWN_COMMENT", Operation.DELETE, "Comment", visible = "Delete Not Own Comment")
        @JvmField val READ_HIDDEN_STUFF = p("READ_HIDDEN_STUFF", Operation.READ, "Issue", visible = "Read Hidden Issues, Comments and Attachments")

        @JvmStatic fun values(): List<Permission> = all
        fun byName(name: String?): Permission? = all.firstOrNull { it.name == name }
    }
}

enum class DefaultRole(val description: String?, val hubRoleKey: String, val permissions: Iterable<Permission>) {
    SYSTEM_ADMIN("Can do everything", "system-admin", Permission.values()),
    PROJECT_ADMIN("Administers projects", "project-admin", Permission.values().filter { !it.isGlobal }),
    DEVELOPER("Works on issues", "developer", with(Permission) { listOf(READ_PROJECT, READ_ISSUE, CREATE_ISSUE, UPDATE_ISSUE, CREATE_COMMENT) }),
    OBSERVER("Reads issues", "observer", with(Permission) { listOf(READ_PROJECT, READ_ISSUE, CREATE_COMMENT) })
}
