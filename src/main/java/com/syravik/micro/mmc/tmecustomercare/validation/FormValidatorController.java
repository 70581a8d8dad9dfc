/*
 * Handles "validation.*" actions on a form. The target is either the form itself or a widget whose
 * owner is the form. Only the bankAccount method checks anything: it reads four input fields by id
 * and verifies their lengths, digits and the two control digits with CheckDigit. On failure it
 * invokes "oninvalid:" on the form through the player set by setContext and returns false.
 */
package com.syravik.micro.mmc.tmecustomercare.validation;

import app.media.InputWidget;
import app.media.CheckDigit;
import app.media.DocumentView;
import app.media.MultimediaPlayer;
import app.media.ActionHandler;
import app.media.Widget;

/**
 * Validación de formularios (acciones "validation.*"). Una validación fallida
 * lanza el evento "oninvalid:" sobre el formulario y detiene las acciones.
 */
public class FormValidatorController implements ActionHandler {
    private MultimediaPlayer context;

    public void setContext(MultimediaPlayer context) {
        this.context = context;
    }

    public boolean handle(String prefix, String qualifier, String method, String[] params, Object target) {
        DocumentView form = (target instanceof DocumentView) ? (DocumentView) target : ((Widget) target).owner;
        boolean valid = true;
        // Any other method name leaves valid true and passes.
        if (method.equalsIgnoreCase("bankAccount")) {
            // CCC: entidad (4), oficina (4), dígitos de control (2), cuenta (10)
            String entity = fieldValue(form, "bank_entity");
            String branch = fieldValue(form, "bank_branch");
            String cd = fieldValue(form, "bank_cd");
            String account = fieldValue(form, "bank_account");
            // The digit checks run first, so parseLong never sees a non-digit. Example: with cd
            // "45", the combined digit from entity and branch must be 4 and the account's digit
            // must be 5.
            valid = isDigits(entity, 4) && isDigits(branch, 4) && isDigits(cd, 2) && isDigits(account, 10)
                    && CheckDigit.computeCombinedCheckDigit(Long.parseLong(entity), Long.parseLong(branch)) == cd.charAt(0) - '0'
                    && CheckDigit.computeCheckDigit(Long.parseLong(account)) == cd.charAt(1) - '0';
        }
        if (!valid) {
            context.invokeAction("oninvalid:", form);
        }
        return valid;
    }

    private static String fieldValue(DocumentView form, String id) {
        Widget field = form.findNode(id);
        // Returns null for a missing or non-input field, which isDigits rejects.
        return field instanceof InputWidget ? ((InputWidget) field).getValue() : null;
    }

    private static boolean isDigits(String value, int length) {
        if (value == null || value.length() != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
