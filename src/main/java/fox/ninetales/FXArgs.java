package fox.ninetales;

import org.json.JSONArray;

/**
 * The arguments of a plugin call, as the page sent them.
 */
public class FXArgs {
    private JSONArray args;

    public FXArgs(JSONArray args) {
        this.args = args;
    }

    public int length() {
        return args.length();
    }

    /**
     * The argument at index as text; "" when there is none.
     */
    public String optString(int index) {
        return args.optString(index);
    }
}
