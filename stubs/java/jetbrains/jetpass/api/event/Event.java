// Stand-in for the Hub (sign-in service) client API: a change reported by Hub.
package jetbrains.jetpass.api.event;

public interface Event {
}
