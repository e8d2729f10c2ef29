/*
 * Empty deprecated class with no fields, methods or behaviour.
 */
package ru.galtatra.etp.hsmgui.log4j;

@Deprecated
public class EncryptionEvent {
}
