/*
 * Opens each HTML panel of SAMP from its native-facing entry point, finds the WebView that loaded
 * the panel's page, and checks the JavaScript SAMP evaluated on it. The JavaScript bridge objects
 * are fetched from the WebView's registered interfaces and called directly. Because
 * ShadowSAMP.CALLS is emptied before each test, it must then hold exactly the native calls each
 * bridge makes. In most panels, calls with the wrong prefix or shape are dropped, and closing
 * sends the panel's own close command, if it has one, and hides the WebView.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrolio.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * G4 the in-game HTML panels and G5 the bank button. JavaScript doesn't run here: each test checks
 * the script SAMP hands the page and calls the page's bridge as the page does.
 */
public class PanelsTest extends HostedTest {

    private SAMP samp;

    @Before
    public void startGame() {
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
        // Start-up calls are dropped so that assertOnlyNative compares only what the test itself
        // causes.
        ShadowSAMP.CALLS.clear();
    }

    /** The panel's WebView, which must show the shipped page; its page is loaded on return. */
    private WebView page(String page) throws Exception {
        // Idles first so the panel's view is added and its URL loaded before the search.
        idle(100);
        // Searches the whole window instead of a known view id and matches the panel by its loaded
        // asset URL.
        WebView web = find(samp.getWindow().getDecorView(), "file:///android_asset/" + page);
        assertNotNull("no panel shows " + page, web);
        // Opening the asset throws if the page isn't packaged, so a missing file fails the test,
        // not only a wrong URL.
        app.getAssets().open(page).close();
        assertTrue(web.isShown());
        // Pages don't finish loading on their own here, so the client's onPageFinished is called
        // by hand, and the idle afterwards lets any work posted from it run.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle(300);
        return web;
    }

    /**
     * Depth-first search that returns the first WebView whose last loaded URL equals url, or null
     * if none does.
     */
    private static WebView find(View view, String url) {
        if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(WebView web, String name) {
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    private static String script(WebView web) {
        // Only the last evaluated script is kept, so each check must come right after the call it
        // checks.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static void assertNative(String call) {
        assertTrue(call + " did not reach native: " + ShadowSAMP.CALLS, ShadowSAMP.CALLS.contains(call));
    }

    private static void assertOnlyNative(String... calls) {
        // The list must equal the recorded calls in the order they reached native, with nothing
        // else.
        assertEquals(java.util.Arrays.asList(calls), ShadowSAMP.CALLS);
    }

    @Test
    public void bank() throws Exception {
        // The page gets the JSON re-serialised without spaces, so "saldo": 150 becomes
        // "saldo":150.
        samp.showBank("{\"saldo\": 150}");
        WebView web = page("bank/index.html");
        assertEquals("BankApp.openFromNative({\"saldo\":150});", script(web));
        samp.updateBank("{\"saldo\": 90}");
        idle(200);
        assertEquals("BankApp.onUpdateFromNative({\"saldo\":90});", script(web));
        SAMP.BankBridge bank = bridge(web, "SampBank");
        // From this bridge the bank action carries 0 as its last argument, while the phone's
        // sendBankAction carries 1.
        bank.action("depositar", "{\"valor\":60}");
        bank.close();
        assertOnlyNative("nativeOnBankAction(depositar, {\"valor\":60}, 0)", "nativeOnBankClose()");
        // hideBank both runs closeFromNative on the page and hides the WebView.
        samp.hideBank();
        idle(200);
        assertEquals("BankApp.closeFromNative();", script(web));
        assertFalse(web.isShown());
    }

    @Test
    public void bankButtonShowsAccessAndATapReachesNative() throws Exception {
        // The button is found by its label text. Its parent holds an icon first and is fully
        // opaque after the 400 of idling.
        samp.showBankInteract(255);
        idle(400);
        View label = viewWithText(samp.getWindow().getDecorView(), "Acessar");
        LinearLayout button = (LinearLayout) label.getParent();
        assertTrue(button.getChildAt(0) instanceof ImageView);
        assertEquals(1f, button.getAlpha(), 0f);
        // A tap sends exactly one native call and nothing else.
        button.performClick();
        assertOnlyNative("nativeOnBankInteract()");
        samp.hideBankInteract();
        idle(400);
        assertFalse(button.isShown());
    }

    @Test
    public void bike() throws Exception {
        // As with the bank, the payload reaches the page compacted.
        samp.showBikeRental("{\"price\": 25}");
        WebView web = page("bike/index.html");
        assertEquals("BikeRental.openFromServer({\"price\":25});", script(web));
        samp.updateBikeRental("{\"ok\": true}");
        idle(200);
        assertEquals("BikeRental.onServerUpdate({\"ok\":true});", script(web));
        SAMP.BikeRentalBridge bike = bridge(web, "BikeRentalBridge");
        // select rents at once through nativeRentBike, and close only hides the page, since the
        // single recorded call is the rental.
        bike.select();
        assertOnlyNative("nativeRentBike()");
        bike.close();
        assertFalse(web.isShown());
    }

    @Test
    public void garage() throws Exception {
        // Each event is passed whole to GarageApp.onServer, and this first one also brings the
        // panel up.
        samp.garageEventFromNative("{\"op\":\"list\",\"cars\":[1]}");
        WebView web = page("garage/index.html");
        assertEquals("GarageApp.onServer({\"op\":\"list\",\"cars\":[1]});", script(web));
        SAMP.GarageBridge garage = bridge(web, "GarageBridge");
        // Only /garx commands pass, so "/invx 1" is dropped, and close sends "/garx c" before
        // hiding.
        garage.command("/garx s 1");
        garage.command("/invx 1");
        garage.close();
        assertOnlyNative("nativeGarageCommand(/garx s 1)", "nativeGarageCommand(/garx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void gps() throws Exception {
        // The first event's data is kept and later passed inside an array. The last two arguments
        // of sendGameDataToFlutter become the script's last two arguments, 100.5 and -20.0, while
        // its first two don't appear in the script.
        samp.gpsEventFromNative("{\"g\":1,\"o\":0,\"pts\":[]}");
        samp.sendGameDataToFlutter("Los Santos", "12:00", 100.5f, -20f);
        samp.gpsEventFromNative("{\"op\":\"open\"}");
        WebView web = page("gps/index.html");
        assertEquals("GpsApp.openWith([{\"g\":1,\"o\":0,\"pts\":[]}],null,100.5,-20.0);", script(web));
        SAMP.GpsBridge gps = bridge(web, "GpsBridge");
        // route, routeTo and clear each map to their own native call, in the order made.
        gps.route(10f, 20f);
        gps.routeTo(1f, 2f, 3f, "Banco");
        gps.clear();
        assertOnlyNative("nativeGpsRoute(10.0, 20.0)", "nativeGpsRouteEx(1.0, 2.0, 3.0, Banco)", "nativeGpsClear()");
        gps.close();
        assertFalse(web.isShown());
    }

    @Test
    public void anim() throws Exception {
        samp.animEventFromNative("{\"op\":\"open\",\"list\":[]}");
        WebView web = page("anim/index.html");
        assertEquals("AnimApp.onServer({\"op\":\"open\",\"list\":[]});", script(web));
        SAMP.AnimBridge anim = bridge(web, "AnimBridge");
        // "/animx 15" is sent but 201 is refused, so the number is checked before anything reaches
        // native.
        anim.play(15);
        anim.play(201);
        assertOnlyNative("nativeGarageCommand(/animx 15)");
        anim.close();
        assertFalse(web.isShown());
    }

    @Test
    public void casa() throws Exception {
        samp.casaEventFromNative("{\"op\":\"open\",\"precio\":500}");
        WebView web = page("casa/index.html");
        assertEquals("CasaApp.onServer({\"op\":\"open\",\"precio\":500});", script(web));
        SAMP.CasaBridge casa = bridge(web, "CasaBridge");
        // Only known actions pass: "b" with 500 sends "/casax b 500", "z" is dropped, and close
        // sends "/casax c".
        casa.command("b", 500);
        casa.command("z", 1);
        casa.close();
        assertOnlyNative("nativeGarageCommand(/casax b 500)", "nativeGarageCommand(/casax c)");
        assertFalse(web.isShown());
    }

    @Test
    public void banco() throws Exception {
        samp.bancoEventFromNative("{\"op\":\"open\",\"saldo\":10}");
        WebView web = page("banco/index.html");
        assertEquals("BancoApp.onServer({\"op\":\"open\",\"saldo\":10});", script(web));
        SAMP.BancoBridge banco = bridge(web, "BancoBridge");
        // The third argument doesn't appear in the command, so ("fi", 10, -1) becomes "/bcox fi
        // 10", and the unknown "zz" is dropped.
        banco.command("fi", 10, -1);
        banco.command("zz", 1, 1);
        banco.close();
        assertOnlyNative("nativeGarageCommand(/bcox fi 10)", "nativeGarageCommand(/bcox c)");
        assertFalse(web.isShown());
    }

    @Test
    public void pcGetsJsonStringsClosingIncluded() throws Exception {
        // Unlike the panels above, the pc page receives the JSON as an escaped string literal, not
        // as an object.
        samp.pcEventFromNative("{\"op\":\"open\",\"user\":\"ana\"}");
        WebView web = page("pc/index.html");
        assertEquals("PcApp.onServer(\"{\\\"op\\\":\\\"open\\\",\\\"user\\\":\\\"ana\\\"}\");", script(web));
        SAMP.PcBridge pc = bridge(web, "PcBridge");
        // Accents are stripped before sending, so "Ação 1!" becomes "Acao 1!", and the unknown
        // "zz" is dropped.
        pc.command("fp", "Ação 1!");
        pc.command("zz", "1");
        assertOnlyNative("nativeGarageCommand(/pcx fp Acao 1!)");

        // A close event from native is still delivered to the page first, and the WebView is
        // hidden only after the next 300 of idling.
        samp.pcEventFromNative("{\"op\":\"close\"}");
        idle(100);
        assertEquals("PcApp.onServer(\"{\\\"op\\\":\\\"close\\\"}\");", script(web));
        idle(300);
        assertFalse(web.isShown());
    }

    @Test
    public void fac() throws Exception {
        samp.facEventFromNative("{\"op\":\"open\"}");
        WebView web = page("fac/index.html");
        assertEquals("FacApp.onServer(\"{\\\"op\\\":\\\"open\\\"}\");", script(web));
        SAMP.FacBridge fac = bridge(web, "FacBridge");
        // "Força-2" is sent as "Forca-2". Command "c" is the close action, which both sends "/facx
        // c" and hides the page.
        fac.command("rn", "Força-2");
        fac.command("zz", "1");
        fac.command("c", "");
        assertOnlyNative("nativeGarageCommand(/facx rn Forca-2)", "nativeGarageCommand(/facx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void radio() throws Exception {
        samp.radioEventFromNative("{\"op\":\"open\"}");
        WebView web = page("radio/index.html");
        assertEquals("RadioApp.onServer(\"{\\\"op\\\":\\\"open\\\"}\");", script(web));
        SAMP.RadioBridge radio = bridge(web, "RadioBridge");
        // The frequency keeps only its digits, so "104.5 MHz" becomes 1045, and the unknown "q" is
        // dropped.
        radio.command("f", "104.5 MHz");
        radio.command("q", "1");
        radio.command("c", "");
        assertOnlyNative("nativeGarageCommand(/radx f 1045)", "nativeGarageCommand(/radx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void persona() throws Exception {
        samp.personaEventFromNative("{\"op\":\"open\"}");
        WebView web = page("persona/index.html");
        assertEquals("PersonaApp.onServer(\"{\\\"op\\\":\\\"open\\\"}\");", script(web));
        SAMP.PersonaBridge persona = bridge(web, "PersonaBridge");
        // "Juan_2!" is sent as "Juan2", with the underscore and the "!" removed.
        persona.command("v", "Juan_2!");
        persona.command("x", "1");
        persona.command("c", "");
        assertOnlyNative("nativeGarageCommand(/pplx v Juan2)", "nativeGarageCommand(/pplx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void registro() throws Exception {
        samp.registroEventFromNative("{\"op\":\"card\",\"n\":1}");
        WebView web = page("registro/index.html");
        assertEquals("RegApp.onServer(\"{\\\"op\\\":\\\"card\\\",\\\"n\\\":1}\");", script(web));
        SAMP.RegBridge reg = bridge(web, "RegBridge");
        // The ten-digit value passes unchanged while "0123" is refused, and close sends "/regx q".
        reg.command("/regx x 0120120210");
        reg.command("/regx x 0123");
        reg.close();
        assertOnlyNative("nativeGarageCommand(/regx x 0120120210)", "nativeGarageCommand(/regx q)");
        assertFalse(web.isShown());
    }

    @Test
    public void help() throws Exception {
        samp.helpEventFromNative("{\"op\":\"open\"}");
        WebView web = page("help/index.html");
        assertEquals("HelpApp.onServer({\"op\":\"open\"});", script(web));
        SAMP.HelpBridge help = bridge(web, "HelpBridge");
        // "/taxi" passes but "/taxi 2" doesn't, and closing help sends no command at all.
        help.command("/taxi");
        help.command("/taxi 2");
        help.close();
        assertOnlyNative("nativeGarageCommand(/taxi)");
        assertFalse(web.isShown());
    }

    @Test
    public void dealer() throws Exception {
        samp.dealerEventFromNative("{\"op\":\"open\"}");
        WebView web = page("dealer/index.html");
        assertEquals("DealerApp.onServer({\"op\":\"open\"});", script(web));
        SAMP.DealerBridge dealer = bridge(web, "DealerBridge");
        // Only /conx commands pass, so "/garx 3" is dropped, and close sends "/conx x".
        dealer.command("/conx comprar 3");
        dealer.command("/garx 3");
        dealer.close();
        assertOnlyNative("nativeGarageCommand(/conx comprar 3)", "nativeGarageCommand(/conx x)");
        assertFalse(web.isShown());
    }

    @Test
    public void butcher() throws Exception {
        samp.butcherEventFromNative("{\"op\":\"open\"}");
        WebView web = page("butcher/index.html");
        assertEquals("ButcherApp.onServer({\"op\":\"open\"});", script(web));
        SAMP.ButcherBridge butcher = bridge(web, "ButcherBridge");
        butcher.command("/carx v 2");
        // "/carx vender 123456789" is refused while "/carx v 2" passes, and close sends "/carx s".
        butcher.command("/carx vender 123456789");
        butcher.close();
        assertOnlyNative("nativeGarageCommand(/carx v 2)", "nativeGarageCommand(/carx s)");
        assertFalse(web.isShown());
    }

    @Test
    public void inventory() throws Exception {
        samp.invEventFromNative("{\"op\":\"inv\",\"items\":[]}");
        WebView web = page("inventory/index.html");
        assertEquals("InvApp.onServer({\"op\":\"inv\",\"items\":[]});", script(web));
        SAMP.InvBridge inv = bridge(web, "InvBridge");
        // "/inv 1" lacks the /invx prefix and is dropped, and close sends "/invx c".
        inv.command("/invx usar 1");
        inv.command("/inv 1");
        inv.close();
        assertOnlyNative("nativeGarageCommand(/invx usar 1)", "nativeGarageCommand(/invx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void admin() throws Exception {
        samp.adminEventFromNative("{\"op\":\"me\",\"nivel\":3}");
        WebView web = page("admin/index.html");
        assertEquals("AdmApp.onServer({\"op\":\"me\",\"nivel\":3});", script(web));
        SAMP.AdmBridge adm = bridge(web, "AdmBridge");
        // "Olá" reaches native as "Ola", and "/adm msg" is dropped.
        adm.command("/admx msg Olá");
        adm.command("/adm msg");
        adm.close();
        assertOnlyNative("nativeGarageCommand(/admx msg Ola)", "nativeGarageCommand(/admx c)");
        assertFalse(web.isShown());
    }

    @Test
    public void jobs() throws Exception {
        samp.jobsEventFromNative("{\"op\":\"open\"}");
        WebView web = page("jobs/index.html");
        assertEquals("JobsApp.onServer({\"op\":\"open\"});", script(web));
        SAMP.JobsBridge jobs = bridge(web, "JobsBridge");
        // "/job tomar" is dropped because only /jobx commands pass, and close sends "/jobx c".
        jobs.command("/jobx tomar 1");
        jobs.command("/job tomar");
        jobs.close();
        assertOnlyNative("nativeGarageCommand(/jobx tomar 1)", "nativeGarageCommand(/jobx c)");
        assertFalse(web.isShown());
    }
}
