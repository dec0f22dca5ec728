/*
 * Checked exception whose message states the only scope a method call applies to.
 */
package sellatix.version;

public class InvalidScopeException extends Exception {

    private String scope = "";

    public InvalidScopeException(String scope) {
        this.scope = scope;
    }

    public String getMessage() {
        return "Method calls only apply to the " + scope + " scope.";
    }
}
