/*
 * Runs a tariff menu and a Mi Gente frequent-number form for a multimedia player. Documents call
 * handleCommand with a command name, and the controller answers by reading and writing player
 * attributes (customerService, customerType, fareToContract and others) and by navigating to .mcd
 * pages resolved through CacheManager. Between calls it keeps menuOptions, the entries of the menu
 * on screen, which the "opcion" and "miGenteOpcion" commands index by position. It also keeps
 * phoneNumbers (stored numbers) and editedPhoneNumbers (typed numbers), which loadPhoneNumbers
 * fills. A menu must therefore be built before one of its options is chosen, and the numbers must
 * be loaded before the Mi Gente menu or form reads them.
 */
package com.syravik.micro.mmc.tmecustomercare;

import java.util.Enumeration;
import java.util.Vector;

import app.media.BaseController;
import app.media.InputWidget;
import app.media.CacheManager;
import app.media.Clip;
import app.media.DocumentView;
import app.media.InfoLabel;
import app.media.MultimediaPlayer;
import app.media.Widget;

public class TarifasController extends BaseController {
    /**
     * Service codes used in customerService, fareToContract and menuOptions. Every comparison
     * against them ignores letter case, except the equals check in loadPhoneNumbers.
     */
    private static String movistarService = "t_movistar";
    private static String miGenteService = "mi_gente";
    private static String libreService = "t_libre";
    private static String unicaService = "unica";
    private static String unicoService = "unico";
    private static String bajaService = "baja";
    /**
     * Number of blank slots loadPhoneNumbers creates when the customer is not on mi_gente.
     */
    private int defaultPhoneSlots;
    /**
     * Filled by the static initializer with every service code except baja.
     */
    private static final Vector allServiceOptions;
    /**
     * Number of phone slots in use: customer.list.max for mi_gente customers, otherwise
     * defaultPhoneSlots. It bounds the loops over inputs, state clips and both phone arrays.
     */
    private int listSize;
    /**
     * Stored numbers, packed to the front by loadPhoneNumbers, with null or "" marking a free
     * slot. Its length always equals listSize.
     */
    private String[] phoneNumbers;
    /**
     * Numbers as the user types them, indexed like phoneNumbers. onPhoneChanged compares this
     * array with phoneNumbers to decide whether anything changed.
     */
    private String[] editedPhoneNumbers;
    /**
     * Tariff code last picked with "opcion". It starts as "", so a signIn before any pick goes to
     * the processing page.
     */
    private String selectedOption;
    /**
     * Codes or labels of the menu currently shown, in display order. Entry i belongs to widgets
     * text_op(i+1), text_sel_op(i+1)_fg/_bg and to the argument i of the choice commands.
     */
    private Vector menuOptions;
    /**
     * Messages that changeBadNumbers writes into labels n1 to n3.
     */
    private Vector notifications;

    public TarifasController() {
        super();
        this.defaultPhoneSlots = 5;
        this.selectedOption = "";
        this.menuOptions = new Vector();
        this.notifications = new Vector();
    }

    public final void setup(final MultimediaPlayer player) {
        super.setup(player);
    }

    /**
     * Dispatches on the command name, ignoring case. Every branch that completes returns true,
     * including changedNumberMG, whose handler also returns true. Unknown commands do nothing.
     */
    public final boolean handleCommand(final String prefix, final String qualifier, final String command, final String[] args, final Object source) {
        if (command.equalsIgnoreCase("setCustomerService")) {
            // A null customer.service attribute makes the comparisons below throw a
            // NullPointerException.
            final String customerService = (String) super.player.getAttribute("transaction#TarifasInfo.customer.service");
            // The chain matters only for the mi_gente branch, which loads the phone list. The
            // unconditional setAttribute after the chain then stores the transaction value exactly
            // as received, case included.
            if (customerService.equalsIgnoreCase("t_movistar")) {
                super.player.setAttribute("customerService", TarifasController.movistarService);
            } else if (customerService.equalsIgnoreCase("mi_gente")) {
                super.player.setAttribute("customerService", TarifasController.miGenteService);
                // At this point customerService holds the exact constant "mi_gente", so the
                // case-sensitive check inside loadPhoneNumbers takes the mi_gente branch.
                this.loadPhoneNumbers();
            } else if (customerService.equalsIgnoreCase("t_libre")) {
                super.player.setAttribute("customerService", TarifasController.libreService);
            } else if (customerService.equalsIgnoreCase("unica")) {
                super.player.setAttribute("customerService", TarifasController.unicaService);
            } else if (customerService.equalsIgnoreCase("unico")) {
                super.player.setAttribute("customerService", TarifasController.unicoService);
            } else if (customerService.equalsIgnoreCase("baja")) {
                super.player.setAttribute("customerService", TarifasController.bajaService);
            }
            super.player.setAttribute("customerService", customerService);
        } else if (command.equalsIgnoreCase("setFocusAtOnLoadMG")) {
            final DocumentView documentView = (DocumentView) source;
            // Move the focus past every phone input that already holds a number
            boolean foundEmptyNumber = false;
            // Visits inputs mi_gente_phone_1 to 10 and stops at the first empty one. For example,
            // with slots 1 and 2 filled, focus lands on whatever follows input 2. Each visited
            // input must exist, or getValue throws. Focus errors are swallowed.
            int index = 1;
            while (!foundEmptyNumber && index < 11) {
                final InputWidget mg_phone = (InputWidget) documentView.findNode("mi_gente_phone_" + index);
                final String phoneNumber = mg_phone.getValue();
                if (!phoneNumber.equals("")) {
                    try {
                        documentView.focusNode("mi_gente_phone_" + index);
                        documentView.focusNext();
                    } catch (Exception ex) {
                    }
                } else {
                    foundEmptyNumber = true;
                }
                ++index;
            }
        } else {
            if (command.equalsIgnoreCase("changedNumberMG")) {
                // args[0] is the 1-based slot of the input that changed.
                return this.onPhoneChanged(source, Integer.parseInt(args[0]));
            }
            if (command.equalsIgnoreCase("openErrorPopUpMG")) {
                // The parsed value is discarded, but a non-numeric argument still throws before
                // the popup opens.
                Integer.parseInt(args[0]);
                final CacheManager cache = CacheManager.getInstance();
                super.player.navigateWithFlags(cache.resolveUrl("/tarifas/common/popup_num_no_valido.mcd"), 2);
            } else if (command.equalsIgnoreCase("opcion")) {
                // opc is a 0-based index into menuOptions as built by initMenuOptions. An index
                // past the end throws.
                final int opc = Integer.parseInt(args[0]);
                this.selectedOption = (String) this.menuOptions.elementAt(opc);
                String toPage = "";
                if (this.selectedOption.equalsIgnoreCase(TarifasController.movistarService)) {
                    // For example, a card customer picking t_movistar goes to
                    // /tarifas/card/Movistar_info.mcd.
                    toPage = "/tarifas/" + super.player.getAttribute("customerType") + "/Movistar_info.mcd";
                } else if (this.selectedOption.equalsIgnoreCase(TarifasController.miGenteService)) {
                    // A customer already on mi_gente goes to the management menu instead of the
                    // description page.
                    if (((String) super.player.getAttribute("customerService")).equalsIgnoreCase(TarifasController.miGenteService)) {
                        toPage = "/tarifas/common/menu_migente.mcd";
                    } else {
                        toPage = "/tarifas/" + super.player.getAttribute("customerType") + "/Migente_info.mcd";
                    }
                } else if (this.selectedOption.equalsIgnoreCase(TarifasController.libreService)) {
                    toPage = "/tarifas/" + super.player.getAttribute("customerType") + "/Tiempolibre_info.mcd";
                } else if (this.selectedOption.equalsIgnoreCase(TarifasController.unicaService)) {
                    // unica picks a page by customer type. Any type other than card or cont leaves
                    // toPage empty.
                    if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("card")) {
                        toPage = "/tarifas/card/Unica24_info.mcd";
                    } else if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("cont")) {
                        toPage = "/tarifas/cont/Unico24_info.mcd";
                    }
                }
                // An empty toPage means no page matched. Then fareToContract stays unchanged and
                // no navigation happens.
                if (!toPage.equalsIgnoreCase("")) {
                    super.player.setAttribute("fareToContract", this.selectedOption);
                    final CacheManager cache = CacheManager.getInstance();
                    super.player.navigate(cache.resolveUrl(toPage));
                }
            } else if (command.equalsIgnoreCase("legal")) {
                if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("card")) {
                    // These paths are relative and are not resolved through CacheManager. Every
                    // type other than card gets the contract page.
                    super.player.navigate("../card/legal_card.mcd");
                } else {
                    super.player.navigate("../cont/legal_contract.mcd");
                }
            } else if (command.equalsIgnoreCase("signIn")) {
                String nextPage = null;
                // Only a prior mi_gente pick leads to the Mi Gente instructions; every other pick
                // leads to processing.
                if (this.selectedOption.equalsIgnoreCase(TarifasController.miGenteService)) {
                    nextPage = "/tarifas/common/instrucciones_migente.mcd";
                } else {
                    nextPage = "/common/processing.mcd";
                }
                final CacheManager cache = CacheManager.getInstance();
                super.player.navigate(cache.resolveUrl(nextPage));
            } else if (command.equalsIgnoreCase("initMenuOptions")) {
                this.buildMenuOptions((DocumentView) source);
            } else if (command.equalsIgnoreCase("initFormMG")) {
                this.populateMiGenteForm((DocumentView) source);
            } else if (command.equalsIgnoreCase("updateMiGenteOptions")) {
                this.updateMiGenteMenu(source);
            } else if (command.equalsIgnoreCase("miGenteOpcion")) {
                final int opc = Integer.parseInt(args[0]);
                // Here menuOptions must hold the Mi Gente labels from updateMiGenteOptions, and
                // they are matched by their literal text.
                final String miGenteMenuOption = (String) this.menuOptions.elementAt(opc);
                final CacheManager cache = CacheManager.getInstance();
                String nextPage = null;
                // Adding and consulting both open the insert page with fareToContract set to
                // mi_gente.
                if (miGenteMenuOption.equalsIgnoreCase("Añadir números")) {
                    super.player.setAttribute("fareToContract", TarifasController.miGenteService);
                    nextPage = cache.resolveUrl("/tarifas/common/insert.mcd");
                } else if (miGenteMenuOption.equalsIgnoreCase("Consultar números")) {
                    super.player.setAttribute("fareToContract", TarifasController.miGenteService);
                    nextPage = cache.resolveUrl("/tarifas/common/insert.mcd");
                } else if (miGenteMenuOption.equalsIgnoreCase("Modificar números")) {
                    // Modifying sets the message, the call action (a tel: request to the transfer
                    // phone) and the cancel action, then opens the agent-transfer page.
                    super.player.setAttribute("lastMsg", "Para hacer modificaciones sobre sus súmeros frecuntes hay que transferirle con un agente.");
                    super.player.setAttribute("nextAction", "application.request:tel:" + super.player.getAttribute("transaction#TarifasInfo.transfer.phone"));
                    super.player.setAttribute("cancelAction", "player.home");
                    nextPage = cache.resolveUrl("/tarifas/common/transferWithAgent.mcd");
                }
                // playAudioAddress is set before navigating, so the next page can read it.
                this.playChangeAudio();
                super.player.navigate(nextPage);
            } else if (command.equalsIgnoreCase("update")) {
                final String url = (String) super.player.getAttribute("updateUrl");
                // Copies updateUrl from the player into the midlet before starting the update.
                super.player.midlet.updateAppUrl = url;
                super.player.midlet.updateApp();
            } else if (command.equalsIgnoreCase("changeBadNumbers")) {
                this.showNotifications(source);
            } else if (command.equalsIgnoreCase("miGenteSetAudio")) {
                this.playChangeAudio();
            }
        }
        return true;
    }

    /**
     * Rebuilds the tariff menu. mi_gente is always offered, and every other option is offered
     * unless it is the current service, with unica and unico both counting as unica. Because one
     * service excludes at most one option, the menu holds three or four entries. For example,
     * customerService "t_libre" gives [t_movistar, mi_gente, unica], so row op4 is hidden.
     */
    private void buildMenuOptions(final DocumentView view) {
        this.menuOptions.removeAllElements();
        final String customerService = (String) super.player.getAttribute("customerService");
        // A service name from the transaction takes precedence over the built-in label.
        if (super.player.getAttribute("transaction#TarifasInfo.customer.serviceName") != null) {
            view.setProperty("fareNameLong", super.player.getAttribute("transaction#TarifasInfo.customer.serviceName"));
        } else {
            view.setProperty("fareNameLong", this.getServiceLabel(customerService));
        }
        view.findNode("info_tarifa").setShown(true);
        if (!TarifasController.movistarService.equalsIgnoreCase(customerService)) {
            this.menuOptions.addElement(TarifasController.movistarService);
        }
        this.menuOptions.addElement(TarifasController.miGenteService);
        if (!TarifasController.libreService.equalsIgnoreCase(customerService)) {
            this.menuOptions.addElement(TarifasController.libreService);
        }
        if (!TarifasController.unicoService.equalsIgnoreCase(customerService) && !TarifasController.unicaService.equalsIgnoreCase(customerService)) {
            this.menuOptions.addElement(TarifasController.unicaService);
        }
        for (int i = 0; i < this.menuOptions.size(); ++i) {
            final String option = (String) this.menuOptions.elementAt(i);
            final InfoLabel lbl_option = (InfoLabel) view.findNode("text_op" + (i + 1));
            final InfoLabel lbl_selected_fg = (InfoLabel) view.findNode("text_sel_op" + (i + 1) + "_fg");
            final InfoLabel lbl_selected_bg = (InfoLabel) view.findNode("text_sel_op" + (i + 1) + "_bg");
            // poppromoN records which code sits at row N for the pages.
            super.player.setAttribute("poppromo" + (i + 1), option);
            final String serviceOption = this.getServiceLabel(option);
            if (lbl_option != null) {
                lbl_option.setText(serviceOption);
            }
            if (lbl_selected_fg != null) {
                lbl_selected_fg.setText(serviceOption);
            }
            if (lbl_selected_bg != null) {
                lbl_selected_bg.setText(serviceOption);
            }
        }
        // Hides the unused rows up to the four the layout has.
        for (int i = this.menuOptions.size() + 1; i <= 4; ++i) {
            final Widget options_fg_notselected = view.findNode("op" + i);
            if (options_fg_notselected != null) {
                options_fg_notselected.disabled = true;
                options_fg_notselected.shown = false;
                options_fg_notselected.visible = false;
            }
        }
        Widget sidetitle = null;
        // Only card and cont have a side title. Any other type shows none.
        if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("card")) {
            sidetitle = view.findNode("sidetit_card");
        } else if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("cont")) {
            sidetitle = view.findNode("sidetit_cont");
        }
        if (sidetitle != null) {
            sidetitle.shown = true;
            sidetitle.visible = true;
        }
    }

    /**
     * Maps a code to its display text by customer type. unica and unico share one label per type,
     * spelled Única for card and Único for cont. An unknown code gives "Desconocida". A type other
     * than card or cont returns "".
     */
    private String getServiceLabel(final String option) {
        String serviceOption = "";
        if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("card")) {
            if (option.equalsIgnoreCase(TarifasController.movistarService)) {
                serviceOption = "Tarjeta Movistar";
            } else if (option.equalsIgnoreCase(TarifasController.miGenteService)) {
                serviceOption = "Mi Gente";
            } else if (option.equalsIgnoreCase(TarifasController.libreService)) {
                serviceOption = "Tiempo Libre";
            } else if (option.equalsIgnoreCase(TarifasController.unicaService)) {
                serviceOption = "Única 24";
            } else if (option.equalsIgnoreCase(TarifasController.unicoService)) {
                serviceOption = "Única 24";
            } else {
                serviceOption = "Desconocida";
            }
        } else if (((String) super.player.getAttribute("customerType")).equalsIgnoreCase("cont")) {
            if (option.equalsIgnoreCase(TarifasController.movistarService)) {
                serviceOption = "Contrato Movistar";
            } else if (option.equalsIgnoreCase(TarifasController.miGenteService)) {
                serviceOption = "Mi Gente";
            } else if (option.equalsIgnoreCase(TarifasController.libreService)) {
                serviceOption = "Tiempo Libre";
            } else if (option.equalsIgnoreCase(TarifasController.unicaService)) {
                serviceOption = "Único 24";
            } else if (option.equalsIgnoreCase(TarifasController.unicoService)) {
                serviceOption = "Único 24";
            } else {
                serviceOption = "Desconocida";
            }
        }
        return serviceOption;
    }

    private void loadPhoneNumbers() {
        // Uses the case-sensitive equals, so only the exact "mi_gente" loads the stored list.
        if (super.player.getAttribute("customerService").equals(TarifasController.miGenteService)) {
            // list.max must be a numeric string, or parseInt throws.
            this.listSize = Integer.parseInt((String) super.player.getAttribute("transaction#TarifasInfo.customer.list.max"));
            this.phoneNumbers = new String[this.listSize];
            this.editedPhoneNumbers = new String[this.listSize];
            int index = 0;
            // Reads phone#1 to phone#listSize and packs the non-null values to the front. For
            // example, with list.max 5 and only #1 and #3 present, the array is [p1, p3, null,
            // null, null].
            for (int i = 1; i <= this.listSize; ++i) {
                final String phoneNumber = (String) super.player.getAttribute("transaction#TarifasInfo.customer.list.phone#" + i);
                if (phoneNumber != null) {
                    this.phoneNumbers[index] = phoneNumber;
                    ++index;
                }
            }
        } else {
            // Customers not on mi_gente get defaultPhoneSlots empty slots. The matching phone#
            // attributes are also cleared to "".
            this.listSize = this.defaultPhoneSlots;
            this.phoneNumbers = new String[this.listSize];
            for (int i = 0; i < this.phoneNumbers.length; ++i) {
                this.phoneNumbers[i] = "";
                super.player.setAttribute("transaction#TarifasInfo.customer.list.phone#" + (i + 1), "");
            }
            this.editedPhoneNumbers = new String[this.listSize];
        }
        // Edits start equal to the stored numbers, so a fresh form shows no modification.
        for (int i = 0; i < this.phoneNumbers.length; ++i) {
            this.editedPhoneNumbers[i] = this.phoneNumbers[i];
        }
    }

    /**
     * Builds the Mi Gente management menu. "Añadir números" appears only if some slot is null or
     * empty. Consulting and modifying are always offered, so the list holds two or three entries.
     * The layout has three rows, and the extra one is hidden.
     */
    private void updateMiGenteMenu(final Object screen) {
        final DocumentView view = (DocumentView) screen;
        this.menuOptions.removeAllElements();
        boolean freeSlot = false;
        // The scan runs from the last slot backward and stops at the first free one. Because
        // loaded numbers are packed to the front, the last slot is usually the first one checked.
        for (int i = this.phoneNumbers.length - 1; !freeSlot && i >= 0; --i) {
            if (this.phoneNumbers[i] == null || this.phoneNumbers[i].equals("")) {
                freeSlot = true;
            }
        }
        if (freeSlot) {
            this.menuOptions.addElement("Añadir números");
        }
        this.menuOptions.addElement("Consultar números");
        this.menuOptions.addElement("Modificar números");
        for (int i = 0; i < this.menuOptions.size(); ++i) {
            final String option = (String) this.menuOptions.elementAt(i);
            final InfoLabel lbl_option = (InfoLabel) view.findNode("text_op" + (i + 1));
            final InfoLabel lbl_selected_fg = (InfoLabel) view.findNode("text_sel_op" + (i + 1) + "_fg");
            final InfoLabel lbl_selected_bg = (InfoLabel) view.findNode("text_sel_op" + (i + 1) + "_bg");
            // Only the consult and modify rows get a billingMark, keyed by position. With "Añadir"
            // present, consult is billingMark2; without it, consult is billingMark1.
            if ("Consultar números".equals(option)) {
                super.player.setAttribute("billingMark" + (i + 1), "mi_gente:consult_list");
            } else if ("Modificar números".equals(option)) {
                final String phone = (String) super.player.getAttribute("transaction#TarifasInfo.transfer.phone");
                super.player.setAttribute("billingMark" + (i + 1), "end:transfer:modify_list:" + phone);
            }
            if (lbl_option != null) {
                lbl_option.setText(option);
            }
            if (lbl_selected_fg != null) {
                lbl_selected_fg.setText(option);
            }
            if (lbl_selected_bg != null) {
                lbl_selected_bg.setText(option);
            }
        }
        for (int i = this.menuOptions.size() + 1; i <= 3; ++i) {
            final Widget options_fg_notselected = view.findNode("op" + i);
            if (options_fg_notselected != null) {
                options_fg_notselected.disabled = true;
                options_fg_notselected.shown = false;
                options_fg_notselected.visible = false;
            }
        }
    }

    /**
     * Reloads the numbers and then lays out the form. The container is sized to listSize rows,
     * state clips 1 to listSize and 11 are styled, and inputs are filled or hidden. The numbers
     * are mirrored into player attributes, and the locking is applied last.
     */
    private void populateMiGenteForm(final DocumentView view) {
        this.loadPhoneNumbers();
        final Clip mgContainer = (Clip) view.findNode("mgContainer");
        final int elementHeight = Integer.parseInt((String) super.player.getAttribute("mgContainerHeight"));
        // For example, mgContainerHeight "40", scaleFactor 1.5 and listSize 5 give rows of 60 and
        // a container height of 300. The cast truncates any fraction.
        final int scaledElementHeight = (int) (elementHeight * MultimediaPlayer.scaleFactor);
        mgContainer.height = this.listSize * scaledElementHeight;
        for (int slot = 1; slot <= 11; ++slot) {
            final Clip state = (Clip) view.findNode("state" + slot);
            // Besides the clips for slots in use, state clip 11 is always processed when it
            // exists.
            if (state != null && (slot <= this.listSize || slot == 11)) {
                for (int i = 1; i <= 10; ++i) {
                    // Positions within listSize keep their text, dimmed to alpha 60 when a number
                    // is stored at that position and left at 100 otherwise. Positions beyond
                    // listSize have their button, number and text widgets hidden and disabled.
                    if (i <= this.listSize) {
                        final Widget pos_text = state.findChild("pos" + i + "_txt");
                        if (pos_text != null) {
                            int alpha = 100;
                            if ((slot == 11 || this.phoneNumbers.length >= slot) && this.phoneNumbers[i - 1] != null && !this.phoneNumbers[i - 1].equals("")) {
                                alpha = 60;
                            }
                            ((InfoLabel) pos_text).setAlpha(alpha);
                        }
                    } else {
                        final Widget pos_no_selected_btn = state.findChild("pos" + i + "_no_selected_btn");
                        if (i > this.listSize && pos_no_selected_btn != null) {
                            pos_no_selected_btn.disabled = true;
                            pos_no_selected_btn.shown = false;
                            pos_no_selected_btn.visible = false;
                        }
                        final Widget pos_no_selected_num = state.findChild("pos" + i + "_no_selected_num");
                        if (i > this.listSize && pos_no_selected_num != null) {
                            pos_no_selected_num.disabled = true;
                            pos_no_selected_num.shown = false;
                            pos_no_selected_num.visible = false;
                        }
                        final Widget pos_text = state.findChild("pos" + i + "_txt");
                        if (i > this.listSize && pos_text != null) {
                            pos_text.disabled = true;
                            pos_text.shown = false;
                            pos_text.visible = false;
                        }
                    }
                }
            }
            final InputWidget mg_phone = (InputWidget) view.findNode("mi_gente_phone_" + slot);
            if (mg_phone != null) {
                if (slot > this.listSize) {
                    mg_phone.disabled = true;
                    mg_phone.shown = false;
                    mg_phone.visible = false;
                } else {
                    final String phoneNumber = (this.phoneNumbers.length < slot || this.phoneNumbers[slot - 1] == null || this.phoneNumbers[slot - 1].equals("")) ? "" : this.phoneNumbers[slot - 1];
                    mg_phone.setValue(phoneNumber);
                    mg_phone.setText(phoneNumber);
                    // The last input in use hands focus to botonCancelar, and botonCancelar points
                    // back to it, so focus skips the hidden inputs.
                    if (slot == this.listSize) {
                        mg_phone.nextFocus = "botonCancelar";
                        final Widget buttonCancelar = view.findNode("botonCancelar");
                        if (buttonCancelar != null) {
                            buttonCancelar.prevFocus = "mi_gente_phone_" + slot;
                        }
                    }
                }
            }
            // Attributes mi_gente_phone_1 to 10 always get a value, "" for a slot beyond the list
            // or without a number.
            if (slot > 0 && slot <= 10) {
                final String phoneNumber = (slot <= this.phoneNumbers.length) ? this.phoneNumbers[slot - 1] : null;
                super.player.setAttribute("mi_gente_phone_" + slot, (phoneNumber == null) ? "" : phoneNumber);
            }
        }
        this.refreshPhoneInputs(view);
    }

    /**
     * Chooses the audio by how many of the listSize slots hold a number. None plays new_calls,
     * some play change_calls1 and all play change_calls. For example, 2 numbers out of 5 plays
     * change_calls1.
     */
    private void playChangeAudio() {
        int realPhoneNumbers = 0;
        for (int i = 0; i <= this.listSize - 1; ++i) {
            if (this.phoneNumbers[i] != null && !this.phoneNumbers[i].equals("")) {
                ++realPhoneNumbers;
            }
        }
        if (realPhoneNumbers == 0) {
            super.player.setAttribute("playAudioAddress", "../common/audios/new_calls.amr");
        } else if (realPhoneNumbers < this.listSize) {
            super.player.setAttribute("playAudioAddress", "../common/audios/change_calls1.amr");
        } else {
            super.player.setAttribute("playAudioAddress", "../common/audios/change_calls.amr");
        }
    }

    /**
     * Records the value typed into the input numbered item (1-based) and reapplies the locking. It
     * then enables botonAceptar, showing frame 1 of its images, only if some edited value is
     * non-empty and differs from the stored one. Clearing a field alone does not count. For
     * example, stored [a, null] with edited [a, "b"] enables the button.
     */
    private boolean onPhoneChanged(final Object source, final int item) {
        final Widget w = (Widget) source;
        final DocumentView view = w.owner;
        final InputWidget aPhoneInput = (InputWidget) view.findNode("mi_gente_phone_" + item);
        final String newPhoneNumber = aPhoneInput.getValue();
        this.editedPhoneNumbers[item - 1] = newPhoneNumber;
        this.refreshPhoneInputs(view);
        // The accept button is only active when some entered number differs from the stored one
        boolean foundModification = false;
        int i = 0;
        while (i <= this.editedPhoneNumbers.length - 1 && !foundModification) {
            if (this.editedPhoneNumbers[i] != null && !this.editedPhoneNumbers[i].equals("") && (this.phoneNumbers[i] == null || !this.editedPhoneNumbers[i].equals(this.phoneNumbers[i]))) {
                foundModification = true;
            }
            ++i;
        }
        if (foundModification) {
            view.findNode("botonAceptar").disabled = false;
            view.findNode("botonAceptar").focusable = true;
            ((Clip) view.findNode("botonAceptar_images")).gotoFrame(1);
        } else {
            view.findNode("botonAceptar").disabled = true;
            view.findNode("botonAceptar").focusable = false;
            ((Clip) view.findNode("botonAceptar_images")).gotoFrame(0);
        }
        return true;
    }

    /**
     * Walks slots listSize down to 1. Slots with a stored number are disabled, dimmed to alpha 80
     * and get their input_bg shown. Empty slots stay editable. The check reads phoneNumbers, not
     * the edits, so typing never locks a field.
     */
    private void refreshPhoneInputs(final DocumentView view) {
        for (int i = this.listSize; i > 0; --i) {
            final InputWidget phoneField = (InputWidget) view.findNode("mi_gente_phone_" + i);
            view.findNode("mi_gente_phone_" + (i - 1));
            if (this.phoneNumbers[i - 1] != null && !this.phoneNumbers[i - 1].equals("")) {
                phoneField.disabled = true;
                phoneField.setAlpha(80);
                final Widget inputBackground = view.findNode("input_bg" + i);
                if (inputBackground != null) {
                    inputBackground.visible = true;
                    inputBackground.disabled = false;
                }
            } else {
                phoneField.disabled = false;
            }
        }
    }

    /**
     * Writes the notifications in order into labels n1, n2 and n3 and stops after the third. A
     * null or empty vector leaves the labels untouched. Each label used must exist.
     */
    private void showNotifications(final Object source) {
        final DocumentView view = (DocumentView) source;
        if (this.notifications == null || this.notifications.isEmpty()) {
            return;
        }
        final Enumeration e = this.notifications.elements();
        int noti_num = 0;
        while (e.hasMoreElements()) {
            ++noti_num;
            final InfoLabel notiText = (InfoLabel) view.findNode("n" + noti_num);
            notiText.setText((String) e.nextElement());
            if (noti_num >= 3) {
                return;
            }
        }
    }

    static {
        // Fills the list in the order mi_gente, t_libre, t_movistar, unica, unico.
        allServiceOptions = new Vector();
        TarifasController.allServiceOptions.addElement(TarifasController.miGenteService);
        TarifasController.allServiceOptions.addElement(TarifasController.libreService);
        TarifasController.allServiceOptions.addElement(TarifasController.movistarService);
        TarifasController.allServiceOptions.addElement(TarifasController.unicaService);
        TarifasController.allServiceOptions.addElement(TarifasController.unicoService);
    }
}
