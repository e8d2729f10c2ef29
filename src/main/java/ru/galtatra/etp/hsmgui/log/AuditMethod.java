package ru.galtatra.etp.hsmgui.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

/**
 * Аннотация для записи лога в БД при вызове метода
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditMethod {

    LogAction action();

    String officers() default "officers";
}
