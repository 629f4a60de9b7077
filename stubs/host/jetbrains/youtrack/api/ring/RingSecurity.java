// Stand-in for the host's marker interface of the Hub-backed security service.
package jetbrains.youtrack.api.ring;

public interface RingSecurity {
}
