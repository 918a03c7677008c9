/*
 * Unchecked exception that carries an ErrorCode and a map of named details. The thrower fills the
 * map with putDetail, and getMessage builds a readable message from those details.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class NodeException extends RuntimeException {
    protected ErrorCode errorType;
    protected Map<String, Object> details;

    public NodeException(ErrorCode errorcode) {
        this.errorType = errorcode;
        details = new HashMap<>();
    }

    /**
     * The keys read by getMessage are "ID", "ACTION", "REASON" and "NAME", so details must be
     * added under these names before the message is read.
     */
    public void putDetail(String k, Object v) {
        details.put(k, v);
    }

    @Override
    public String getMessage() {
        // Each known code uses its template only when all of its keys are present. For example,
        // GENERAL_ERROR with ACTION "save" and REASON "Timed out." gives "Unable to save. Timed
        // out.".
        switch (this.errorType) {
            case NODE_NOT_FOUND_ERROR:
                if (details.containsKey("ID")) {
                    return String.format("Unable to find node with id of \"%s\". Navigate back to continue.", details.get("ID"));
                }
                break;
            case GENERAL_ERROR:
                if (details.containsKey("ACTION") && details.containsKey("REASON")) {
                    return String.format("Unable to %s. %s", details.get("ACTION"), details.get("REASON"));
                }
                break;
            case NODE_NO_LONGER_IN_NETWORK:
                if (details.containsKey("ACTION") && details.containsKey("NAME")) {
                    return String.format("Unable to %s. Node %s is no longer in the network. Navigate back to node list to continue.", details.get("ACTION"), details.get("NAME"));
                }
                break;
        }
        // Reached for any other code or when a required detail is missing, so a message is always
        // returned.
        return String.format("Exception occurred: %s. No further details.", this.errorType);
    }
}
