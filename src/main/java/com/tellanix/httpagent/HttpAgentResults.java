package com.tellanix.httpagent;

/**
 * Base of the HTTP agent's result callbacks: each answer's body is handed to notify, and
 * errorMessage, once set, tells what went wrong.
 */
public abstract class HttpAgentResults {
    protected String errorMessage;

    protected abstract void notify(String jsonAsString);

    public boolean hasError() {
        return errorMessage != null;
    }
}
