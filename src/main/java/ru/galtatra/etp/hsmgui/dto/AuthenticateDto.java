package ru.galtatra.etp.hsmgui.dto;

import java.io.Serializable;

import ru.galtatra.etp.hsmgui.core.JsonResponse;

/**
 * DTO for user autentification
 */
public class AuthenticateDto extends JsonResponse implements Serializable {
    private boolean factor1Success;
    private boolean factor2Success;
    private boolean hasLinkedCard;

    public AuthenticateDto() {
        super("", "");
    }

    public boolean getFactor1Success() {
        return factor1Success;
    }

    public void setFactor1Success(boolean success) {
        this.factor1Success = success;
    }

    public boolean getFactor2Success() {
        return factor2Success;
    }

    public void setFactor2Success(boolean success) {
        this.factor2Success = success;
    }

    public boolean getHasLinkedCard() {
        return hasLinkedCard;
    }

    public void setHasLinkedCard(boolean success) {
        this.hasLinkedCard = success;
    }
}
