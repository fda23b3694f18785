/*
 * Turns a response string into a JSONArray for the subclass's onDone, reporting failure with null
 * instead.
 */
package com.tellanix.httpagent;

import org.json.JSONArray;

public abstract class JsonArrayCallback extends HttpAgentResults {

    @Override
    protected void notify(String jsonAsString) {
        if (hasError())
            onDone(false,null);
        else try
        {
            JSONArray jArr=new JSONArray(jsonAsString);
            onDone(!hasError(),jArr);
        }
        catch (Exception e)
        {
            // Keeps the parse error text in errorMessage before reporting failure.
            errorMessage=e.getMessage();
            onDone(false,null);
        }
    }
    protected abstract void onDone(boolean success, JSONArray result);
}
