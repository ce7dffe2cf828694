// Stands in for IntelliJ IDEA 7's ModalityStateEx: the class the API jar's ModalityState makes its NON_MODAL state of.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;

public class ModalityStateEx extends ModalityState {
    public boolean dominates(ModalityState anotherState) {
        throw new UnsupportedOperationException("not in the IDEA stand-in: ModalityStateEx.dominates");
    }

    public String toString() {
        return "NON_MODAL";
    }
}
