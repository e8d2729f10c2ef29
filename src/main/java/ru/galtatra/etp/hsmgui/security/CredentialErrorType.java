/*
 * Lists the login outcomes, from success through wrong password, expired password, missing or
 * wrong smart card, card-check error and blocked user, each bound to the Russian message text
 * returned by getMsg for showing to the user.
 */
package ru.galtatra.etp.hsmgui.security;

/**
 * Mapping of user authorization error type and message
 */
public enum CredentialErrorType {
    OK("Пользователь авторизован"),
    WRONG_CREDENTIAL("Логин или пароль введен неверно"),
    PASSWORD_EXPIRED("Срок действия пароля пользователя истек, необходимо войти в систему и сменить пароль"),
    NO_LINKED_SMART_CARD("У пользователя нет привязанной смарт-карты."),
    WRONG_SMART_CARD("Смарт-карта не предъявлена, либо предьявлена не та карта! Вставьте карту пользователя в ридер и повторите попытку."),
    ERROR_CHECK_SMART_CARD("Ошибка в процессе проверки смарт-карты."),
    USER_BLOCKED("Пользователь заблокирован.");

    private String msg;

    CredentialErrorType(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
