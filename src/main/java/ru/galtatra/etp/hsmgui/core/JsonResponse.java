package ru.galtatra.etp.hsmgui.core;

/**
 * JSON answer of a handler: success is "success" (or another result) when the operation went
 * through, null when it failed; message tells what happened.
 */
public class JsonResponse {
    private String success;
    private String message;

    public JsonResponse(String success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
