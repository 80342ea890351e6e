/*
 * Contract for a job that runs a built request and reports through ApiCallback.
 */
package unnamed;

import android.content.Context;

/**
 * This interface defines the method that needs to be implemented by the connectors.
 */
public interface RequestJob {

    public void execute(Context context, ApiCallback callback);

}
