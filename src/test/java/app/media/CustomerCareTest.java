/*
 * Drives the multimedia player through the customer-care documents the way a user would, against
 * the operator server's account. Each test reaches the card main menu with mainMenu, then moves
 * the focus, presses FIRE and types keys, waiting after every step for the expected document URL,
 * attribute or widget state. All helpers read the static player that test 1 and mainMenu set, so
 * none of them works before a start. The tests run in a fixed order because the server keeps each
 * change to the account, such as the contracted tariff, bank data and Mi Gente numbers, for the
 * next test.
 */
package app.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Customer care through the real player and controllers, with the documents of
 * stubs/content, against the operator's stand-in (account 600000001: prepaid, low balance, banners, Mi Gente).
 * Ordered because the stand-in keeps the account's changes while it runs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CustomerCareTest {
    /**
     * Reassigned on every start; find, text, value and attr read whichever document is current on
     * it at the moment of the call.
     */
    static MultimediaPlayer player;

    @Test
    @Order(1)
    void welcomeSetsTheCustomerTypeShowsTheBannerAndMakesTheCardMenuHome() throws Exception {
        player = PlayerHarness.start();
        // For a card customer the home document does not open the menu directly but forwards to
        // the promo banner.
        open(() -> player.navigate(PlayerHarness.base + "/res/generic/home.mcd"), "/res/generic/promo/promo.mcd");
        assertEquals("card", attr("customerType"));
        // homeUrl is the target that player.home returns to later in every test.
        assertTrue(player.homeUrl.endsWith("/res/generic/card_mainmenu.mcd"));
        assertEquals("Promoci\u00f3n", text("titulo"));
        // The banner's continuar runs this script; the relative link resolves from the promo
        // folder to /res/generic/card_mainmenu.mcd.
        assertEquals("player.link:../card_mainmenu.mcd", attr("nextAction"));
        go("continuar", "/res/generic/card_mainmenu.mcd");
        assertEquals("Bienvenido, Ana", text("titulo"));
        // open needs a different DocumentView than before, so this proves that player.home from
        // the menu loads the menu again instead of staying put.
        open(() -> run("player.home"), "/res/generic/card_mainmenu.mcd");
    }

    @Test
    @Order(2)
    void transactionsFireTheirResultEventsOnTheDocument() throws Exception {
        mainMenu();
        go("saldo", "/saldo.mcd");
        // Transaction results land as attributes named "transaction#<id>.<field>", and
        // lastTransactionId names the latest one.
        assertEquals("OK", attr("transaction#GetSaldo.result"));
        assertEquals("1.50", attr("transaction#GetSaldo.saldo"));
        assertEquals("GetSaldo", attr("lastTransactionId"));

        home();
        run("consult.transaction:GetBankData,30000,bankdata.do");
        // The account has no bank data, so the reply takes the document's onko:3 path, which
        // writes the estado text.
        PlayerHarness.waitUntil("onko:3", () -> "No hay datos bancarios".equals(text("estado")));
        // With a 2000 ms delay on the server, this request with 300 is expected to end in the
        // ontimeout handler.
        run("consult.transaction:GetSaldo,300,saldo.do,delayMs=2000");
        PlayerHarness.waitUntil("ontimeout:0", () -> "Servicio no disponible".equals(text("estado")));

        // the keep-alive timer started again replaces the running one, so the cancel stops every request
        run("consult.startLastAccessTimerTask:1,GetPointsInfo,puntos.do");
        // A puntos value of 1200 shows that the timer sent at least one keep-alive request.
        PlayerHarness.waitUntil("keep-alive sent", () -> "1200".equals(attr("transaction#GetPointsInfo.puntos")));
        run("consult.startLastAccessTimerTask:1,GetPointsInfo,puntos.do;consult.cancelLastAccessTimerTask");
        // Lets any reply already on its way arrive before the attribute is reset, so only a later
        // request could overwrite the "-".
        Thread.sleep(500);
        player.setAttribute("transaction#GetPointsInfo.puntos", "-");
        // Two seconds cover two ticks of a one-second timer; if either timer were still running, a
        // reply would put 1200 back.
        Thread.sleep(2000);
        assertEquals("-", attr("transaction#GetPointsInfo.puntos"));
    }

    @Test
    @Order(3)
    void theTariffBannerShowsOnceAndMiGenteOptionsSendTheirBillingMarks() throws Exception {
        mainMenu();
        // The first visit shows the "Tiempo Libre" banner and sets tarifasLaunched to "y", so the
        // second visit below goes straight to the tariffs menu.
        go("tarifas", "/promo/promo.mcd");
        assertEquals("Tiempo Libre", text("titulo"));
        assertEquals("y", attr("tarifasLaunched"));
        go("continuar", "/tarifas/menu_tarifas.mcd");
        home();
        go("tarifas", "/tarifas/menu_tarifas.mcd");

        go("op2", "/tarifas/common/menu_migente.mcd");
        // Entering the Mi Gente menu stores one billing mark per option as attributes.
        assertEquals("mi_gente:consult_list", attr("billingMark2"));
        assertEquals("end:transfer:modify_list:1004", attr("billingMark3"));
        go("op2", "/tarifas/common/insert.mcd");
        // Opening the insert screen sends a Billing transaction, whose OK reply arrives
        // asynchronously.
        PlayerHarness.waitUntil("Billing reply", () -> "OK".equals(attr("transaction#Billing.result")));
    }

    @Test
    @Order(4)
    void formHelpersDriveTheOperationCodeAndIdentificationScreens() throws Exception {
        mainMenu();
        go("opcode", "/opcode.mcd");
        type("codigo", "1234");
        // 1234 and 1235 differ, so aceptar takes the ondifferent path.
        type("confirmacion", "1235");
        fire("aceptar");
        PlayerHarness.waitUntil("ondifferent:", () -> "Los c\u00f3digos no coinciden".equals(text("mensaje")));
        // "<4" clears the last digit and types 4, turning 1235 into 1234, which now matches the
        // code.
        type("confirmacion", "<4");
        fire("aceptar");
        PlayerHarness.waitUntil("SetOpCode", () -> "C\u00f3digo de operaci\u00f3n activado".equals(text("mensaje")));
        home();
        // FIRE on opcode in the main menu stays on the same document; its events report the code
        // just set as active in estado.
        fire("opcode");
        PlayerHarness.waitUntil("onopcodeevents:y", () -> "C\u00f3digo de operaci\u00f3n activo".equals(text("estado")));

        go("identificacion", "/identificacion.mcd");
        // Aceptar with the field still empty shows the prompt to type the number.
        fire("aceptar");
        PlayerHarness.waitUntil("isEmpty true", () -> "Escriba el n\u00famero".equals(text("mensaje")));
        fire("nie");
        PlayerHarness.waitUntil("setPopupTR", () -> find("x_character").shown);
        // The nie button is expected to switch the field to state code 25 while the popup with
        // x_character shows.
        assertEquals(25, ((TextFieldBase) find("identificacion")).stateCode);
        type("identificacion", "1234567");
        fire("aceptar");
        // The seven typed digits come back after the X that the NIE mode adds.
        PlayerHarness.waitUntil("switchAndGo nie", () -> "NIE X1234567".equals(text("mensaje")));
    }

    @Test
    @Order(5)
    void accountScreensShowBalanceCardExpiryFavouriteAndPoints() throws Exception {
        mainMenu();
        go("saldo", "/saldo.mcd");
        // The 1.50 balance counts as low, so the menu clip is driven to frame 12 and the focus
        // starts on pos1.
        PlayerHarness.waitUntil("low balance notice played", () -> ((Clip) find("menu")).currentFrame == 12);
        assertTrue(find("pos1").focused);
        assertTrue(text("saldo").startsWith("1.50 "));
        assertEquals("31/12/2026", text("caducidad"));

        go("pos1", "/caducidad.mcd");
        // The expiry typed as MMYY, 1226, comes back as YYMM 2612 both on screen and in
        // recharge_expires_yymm.
        type("tarjeta_caducidad", "1226");
        fire("aceptar");
        PlayerHarness.waitUntil("expiry reformatted", () -> "Caducidad AAMM 2612".equals(text("resultado")));
        assertEquals("2612", attr("recharge_expires_yymm"));
        // Clearing one digit leaves three, which the length check rejects.
        type("tarjeta_caducidad", "<");
        fire("aceptar");
        PlayerHarness.waitUntil("bad length", () -> "Fecha no v\u00e1lida".equals(text("resultado")));

        home();
        go("favorito", "/mi_favorito.mcd");
        PlayerHarness.waitUntil("favourite shown", () -> "600111222".equals(value("mi_favorito")));
        // 600111222 loses its last digit: eight digits put aceptar on frame 37.
        type("mi_favorito", "<");
        assertEquals(37, ((Clip) find("aceptar")).currentFrame);
        // Typing 2 restores exactly 600111222, the stored favourite, so aceptar shows frame 36 and
        // stays disabled.
        type("mi_favorito", "2");
        assertEquals(36, ((Clip) find("aceptar")).currentFrame);
        assertTrue(find("aceptar").disabled);
        // "<3" gives 600111223, a real change, which enables aceptar.
        type("mi_favorito", "<3");
        assertFalse(find("aceptar").disabled);
        fire("aceptar");
        PlayerHarness.waitUntil("SetMiFavorito", () -> "N\u00famero favorito modificado".equals(text("mensaje")));

        home();
        go("puntos", "/puntos.mcd");
        // After initPuntos the first menu is shown with pos1_a focused, the expiry box stays
        // hidden and pos1_b is disabled.
        PlayerHarness.waitUntil("initPuntos", () -> find("menu_a").shown && find("pos1_a").focused);
        assertFalse(find("box_caduca_clip").shown);
        assertTrue(find("pos1_b").disabled);
    }

    @Test
    @Order(6)
    void bankDataIsCheckedWithTheCccDigitsBeforeItIsSent() throws Exception {
        mainMenu();
        // The contract main menu is reached by a link, because no button on the card menu leads
        // there.
        go(() -> run("player.link:cont_mainmenu.mcd"), "/cont_mainmenu.mcd");
        // Stores bank data on the account directly, so the form opens prefilled and the confirm
        // button starts disabled while nothing has changed.
        run("consult.transaction:SetBankData,30000,setbankdata.do,codBanco=2100,codSucursal=0418,digControl=45,codCuenta=0200051332");
        PlayerHarness.waitUntil("bank data stored", () -> "OK".equals(attr("transaction#SetBankData.result")));
        go("banco", "/datos_bancarios.mcd");
        PlayerHarness.waitUntil("fields filled", () -> "0200051332".equals(value("bank_account")));
        assertTrue(find("btn_aceptar").disabled);

        // The account becomes 0200051333 while the control digits stay 45, so the CCC check fails
        // and the stored codCuenta is unchanged.
        type("bank_account", "<3");
        assertEquals(62, ((Clip) find("btn_aceptar")).currentFrame);
        fire("btn_aceptar");
        PlayerHarness.waitUntil("oninvalid:", () -> "Cuenta no v\u00e1lida".equals(text("mensaje")));
        assertEquals("0200051332", attr("transaction#SetBankData.codCuenta"));

        // "<<41" replaces the control digits 45 with 41, which the check accepts for the new
        // account, so the transaction goes out.
        type("bank_cd", "<<41");
        fire("btn_aceptar");
        PlayerHarness.waitUntil("SetBankData", () -> "0200051333".equals(attr("transaction#SetBankData.codCuenta"))
            && "Datos bancarios modificados".equals(text("mensaje")));
    }

    @Test
    @Order(7)
    void tariffsMenuInformationConditionsAndSignIn() throws Exception {
        mainMenu();
        // Once the card side has been opened, the info panel and card title show, the contract
        // title stays hidden, and the current tariff is Mi Gente.
        openTariffs();
        assertTrue(find("info_tarifa").shown && find("sidetit_card").shown);
        assertFalse(find("sidetit_cont").shown);
        assertEquals("Mi Gente", text("nombre_tarifa"));
        assertEquals("Tarjeta Movistar", text("text_op1"));
        assertEquals("\u00danica 24", text("text_op4"));

        go("op1", "/tarifas/card/Movistar_info.mcd");
        assertEquals("t_movistar", attr("fareToContract"));
        go("condiciones", "/tarifas/card/legal_card.mcd");
        go("volver", "/tarifas/card/Movistar_info.mcd");
        // Contracting goes through the processing document; estado frame 1 together with "Tarifa
        // contratada" marks the SetTarifa success.
        go("contratar", "/common/processing.mcd");
        PlayerHarness.waitUntil("SetTarifa", () -> ((Clip) find("estado")).currentFrame == 1
            && "Tarifa contratada".equals(text("mensaje")));

        home();
        openTariffs();
        // After Movistar is contracted, op4 no longer shows in the rebuilt menu.
        assertFalse(find("op4").shown);
        go("op1", "/tarifas/card/Migente_info.mcd");
        go("contratar", "/tarifas/common/instrucciones_migente.mcd");
        go("continuar", "/tarifas/common/insert.mcd");
        // Reaching the insert screen through the Mi Gente instructions sets customerService to
        // mi_gente.
        assertEquals("mi_gente", attr("customerService"));
    }

    @Test
    @Order(8)
    void miGenteNumbersAreFilledCheckedAndSaved() throws Exception {
        mainMenu();
        openTariffs();
        go("op2", "/tarifas/common/menu_migente.mcd");
        assertEquals("A\u00f1adir n\u00fameros", text("text_op1"));
        // Kept to check that closing the popup returns to this same document instance, not a
        // reloaded one.
        DocumentView form = go("op1", "/tarifas/common/insert.mcd");
        assertEquals("../common/audios/change_calls1.amr", attr("playAudioAddress"));
        // Slots 1 and 2 come filled from the account, so the focus lands on the first free slot,
        // 3.
        PlayerHarness.waitUntil("focus on the first free number", () -> find("mi_gente_phone_3").focused);
        assertEquals("600000011", value("mi_gente_phone_1"));
        assertTrue(find("mi_gente_phone_1").disabled);
        assertFalse(find("mi_gente_phone_6").shown);
        // Only five slots show, each 16 pixels high: 5 × 16 = 80.
        assertEquals(5 * 16, find("mgContainer").height);

        type("mi_gente_phone_4", "123");
        assertFalse(find("botonAceptar").disabled);
        assertEquals(1, ((Clip) find("botonAceptar_images")).currentFrame);
        fire("botonAceptar");
        // The three-digit number earns a KO 2 reply, which opens the popup_num_no_valido document.
        PlayerHarness.waitUntil("KO 2 opens the popup", () -> "popup_num_no_valido".equals(player.getCurrentDocument().name));
        run("player.close");
        PlayerHarness.waitUntil("popup closed", () -> form == player.getCurrentDocument());
        // 123 plus 456789 gives 123456789, saved as list entry phone#3.
        type("mi_gente_phone_4", "456789");
        go("botonAceptar", "/tarifas/common/menu_migente.mcd");
        assertEquals("123456789", attr("transaction#TarifasInfo.customer.list.phone#3"));

        // another number after an empty slot: each number shows once, in order, the rest empty
        go("op1", "/tarifas/common/insert.mcd");
        assertEquals("123456789", value("mi_gente_phone_3"));
        // Slot 4 stays empty; after saving, the numbers are shown packed into slots 2 to 4 with
        // slot 5 empty.
        type("mi_gente_phone_5", "600000014");
        go("botonAceptar", "/tarifas/common/menu_migente.mcd");
        go("op1", "/tarifas/common/insert.mcd");
        assertEquals("600000012|123456789|600000014|", value("mi_gente_phone_2") + "|" + value("mi_gente_phone_3")
            + "|" + value("mi_gente_phone_4") + "|" + value("mi_gente_phone_5"));
        go("botonAceptar", "/tarifas/common/menu_migente.mcd");

        go("op3", "/tarifas/common/transferWithAgent.mcd");
        assertEquals("application.request:tel:1004", attr("nextAction"));
        // Cleared so the wait cannot be met by an earlier platform request.
        MicroEmuTestSupport.lastPlatformRequest = null;
        fire("llamar");
        PlayerHarness.waitUntil("call to the agent", () -> "tel:1004".equals(MicroEmuTestSupport.lastPlatformRequest));
        // cancelar leaves the transfer screen for the card main menu.
        go("cancelar", "/card_mainmenu.mcd");
    }

    @Test
    @Order(9)
    void loadingActionsReachTheDocumentNamedLoading() throws Exception {
        mainMenu();
        // Mi Gente is already contracted, so contracting it again must fail.
        run("player.setvar:fareToContract,mi_gente");
        DocumentView doc = open(() -> run("player.link:common/processing.mcd"), "/common/processing.mcd");
        // processing.mcd is a document named "loading", and its actions run through it.
        assertEquals("loading", doc.name);
        PlayerHarness.waitUntil("onko:3 through loading.document", () -> ((Clip) find("estado")).currentFrame == 2
            && "Ya tiene contratada esa tarifa".equals(text("mensaje")));
    }

    // ---- helpers: the user's path through the documents ----

    interface Step {
        /**
         * Lets open take both a FIRE on a widget and a script or navigate call as the step that
         * changes the document.
         */
        void run() throws Exception;
    }

    /** Home document, banner, then the card main menu. */
    static void mainMenu() throws Exception {
        // Every call restarts the player, and the promo banner shows again before the card main
        // menu.
        player = PlayerHarness.start();
        open(() -> player.navigate(PlayerHarness.base + "/res/generic/home.mcd"), "/promo/promo.mcd");
        go("continuar", "/card_mainmenu.mcd");
    }

    static void home() throws Exception {
        open(() -> run("player.home"), "/card_mainmenu.mcd");
    }

    /** The tariffs menu, through the "tarifas" banner if it is still to be shown. */
    static void openTariffs() throws Exception {
        // The ".mcd" suffix accepts either the banner or the tariffs menu, whichever comes up
        // first.
        go("tarifas", ".mcd");
        if (player.currentUrl.endsWith("/promo/promo.mcd")) {
            go("continuar", "/tarifas/menu_tarifas.mcd");
        }
        // The current URL is the failure message.
        assertTrue(player.currentUrl.endsWith("/tarifas/menu_tarifas.mcd"), player.currentUrl);
    }

    /** Runs a step and waits for a new document whose URL ends with the suffix. */
    static DocumentView open(Step step, String suffix) throws Exception {
        // Taken before the step, so the wait needs a new DocumentView; otherwise a URL that
        // already matched the suffix would end the wait at once.
        DocumentView before = player.getCurrentDocument();
        step.run();
        PlayerHarness.waitUntil(suffix, () -> player.getCurrentDocument() != before && player.currentUrl.endsWith(suffix));
        Thread.sleep(200); // the onLoad script runs after the document is current
        return player.getCurrentDocument();
    }

    static DocumentView go(String id, String suffix) throws Exception {
        return open(() -> fire(id), suffix);
    }

    static DocumentView go(Step step, String suffix) throws Exception {
        return open(step, suffix);
    }

    /** FIRE on the widget, as the user does after moving the focus to it. */
    static void fire(String id) throws Exception {
        // Moving the focus by script first lets the FIRE key reach a widget anywhere in the focus
        // order.
        run("document.gotoFocus:" + id);
        player.keyPressed(-5);
        player.keyReleased(-5);
    }

    /** Keys on a text field: digits, '<' for the clear key. */
    static void type(String id, String keys) throws Exception {
        InputWidget field = (InputWidget) find(id);
        run("document.gotoFocus:" + id);
        // The expected value starts from the field's current text and applies each key: '<' drops
        // the last character, anything else is appended. For example, 600111222 with "<3" becomes
        // 60011122 and then 600111223. A '<' needs at least one character left to remove.
        String expected = field.getValue();
        for (int i = 0; i < keys.length(); i++) {
            // Digits go as their character codes, and '<' maps to the clear key.
            int key = keys.charAt(i) == '<' ? KeyCodes.clearKey : keys.charAt(i);
            expected = key == KeyCodes.clearKey ? expected.substring(0, expected.length() - 1) : expected + keys.charAt(i);
            player.keyPressed(key);
            player.keyReleased(key);
        }
        String want = expected;
        // Waits for the widget to apply every key, which can happen after keyReleased returns.
        PlayerHarness.waitUntil(id + " = " + want, () -> want.equals(field.getValue()));
        // Gives the field's own change handlers time to run before the next assertion.
        Thread.sleep(100);
    }

    static boolean run(String script) throws ActionException {
        return PlayerHarness.run(script);
    }

    /**
     * The search runs in the document that is current at the time of the call, so results depend
     * on the last navigation.
     */
    static Widget find(String id) {
        return player.getCurrentDocument().findNode(id);
    }

    static String text(String id) {
        // The widget must be an InfoLabel; any other widget fails with a ClassCastException.
        return ((InfoLabel) find(id)).text;
    }

    static String value(String id) {
        return ((InputWidget) find(id)).getValue();
    }

    static String attr(String name) {
        // Player attributes are read as strings; an attribute that has not been set comes back as
        // null.
        return (String) player.getAttribute(name);
    }
}
