/*
 * Stand-in for the smart card facade of the maker's common library (ru.galtatra.common), which is
 * not served: it asks the stand-in reader whether its card is in.
 */
package ru.galtatra.common.smartcard;

import ru.galtatra.common.smartcard.reader.SmartCardReader;

public class SmartCardFacade {

    public static boolean IsCardInserted() {
        return new SmartCardReader().isCardInserted();
    }
}
