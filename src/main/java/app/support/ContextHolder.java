/*
 * One untyped per-thread value; each thread reads only what it set itself.
 */
package app.support;

public abstract class ContextHolder {
    public static final ThreadLocal local = new ThreadLocal<>();
}
