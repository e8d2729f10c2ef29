/*
 * Carries the outcome of a two-step login: factor1Success for the password check, factor2Success
 * for the smart-card check and hasLinkedCard for whether the user has card key data.
 * SmartCardAuthenticationProvider fills it and SmartCardAuthenticationToken carries it; all flags
 * start false.
 */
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

    public void setFactor1Success(boolean factor1Success) {
        this.factor1Success = factor1Success;
    }

    public boolean getFactor2Success() {
        return factor2Success;
    }

    public void setFactor2Success(boolean factor2Success) {
        this.factor2Success = factor2Success;
    }

    public boolean getHasLinkedCard() {
        return hasLinkedCard;
    }

    public void setHasLinkedCard(boolean hasLinkedCard) {
        this.hasLinkedCard = hasLinkedCard;
    }
}
