package telvavio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void reachesMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        assertEquals("BEEzzz2D 1.0.0", phone.t(0));
        final Phone again = phone.restart();
        again.waitFor("menu", () -> again.mode() == 1);
        System.out.println("AFTER RESTART menu " + again.menu() + " lang " + again.option(2));
    }
}
