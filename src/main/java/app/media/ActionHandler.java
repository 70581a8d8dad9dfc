/*
 * Contract for handling a named action with its prefix, qualifier, method, parameters and target;
 * returns a boolean.
 */
package app.media;

public interface ActionHandler {
    boolean handle(String prefix, String qualifier, String method, String[] params, Object target) throws ActionException;
}
