/*
 * Declares a single-method contract that turns each HttpCall into an HttpReply.
 */
package app.json;

public interface RequestHandler {
  HttpReply handle(HttpCall c);
}
