/*
 * Fetches one route for RaceExecutor before deadline, an absolute System.nanoTime value.
 */
package app.support;

public interface RouteProbe {
    Object fetch(String route, long deadline) throws Exception;
}
