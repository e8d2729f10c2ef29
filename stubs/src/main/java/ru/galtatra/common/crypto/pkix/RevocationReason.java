/*
 * Stand-in for the revocation reasons of the maker's common library (ru.galtatra.common), which is
 * not served: the reasons of RFC 5280, each with its CRL reason code and a title.
 */
package ru.galtatra.common.crypto.pkix;

public enum RevocationReason {
    UNSPECIFIED(0, "Причина не указана"),
    KEY_COMPROMISE(1, "Компрометация ключа"),
    CA_COMPROMISE(2, "Компрометация ключа ЦС"),
    AFFILIATION_CHANGED(3, "Изменение принадлежности"),
    SUPERSEDED(4, "Сертификат заменен"),
    CESSATION_OF_OPERATION(5, "Прекращение деятельности"),
    CERTIFICATE_HOLD(6, "Приостановление действия"),
    REMOVE_FROM_CRL(8, "Исключение из CRL"),
    PRIVILEGE_WITHDRAWN(9, "Отзыв полномочий"),
    AA_COMPROMISE(10, "Компрометация ключа AA");

    private final int code;
    private final String title;

    RevocationReason(int code, String title) {
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
