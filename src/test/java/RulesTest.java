import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on, on objects with no client attached. */
class RulesTest {
    private static RoamingPlayer player(String name) {
        RoamingPlayer p = new RoamingPlayer(name);
        p.logVal.parseMessage("REGISTER " + name + " pw");
        return p;
    }

    @Test
    void teamsStayBalancedAndEqualTeamsGoByTheFlagsScores() {
        RoamingWorld world = new RoamingWorld();
        List<Integer> teams = new ArrayList<>();
        for (String name : List.of("a", "b", "c", "d", "e", "f")) {
            RoamingPlayer p = player(name);
            world.addPlayer(p);
            teams.add(p.getTeam());
            if (name.equals("c")) {
                // team 1 captures team 2's flag
                world.doFlagAction(p, "2G");
                world.doFlagAction(p, "2C");
            }
        }
        assertEquals(List.of(1, 2, 1, 2, 2, 1), teams);
    }

    @Test
    void zonesSeeOnlyTheZonesTheyAreShown() {
        ZoneManager zones = new ZoneManager();
        Zone a = new Zone("A");
        Zone b = new Zone("B");
        zones.addZone(a);
        zones.addZone(b);
        RoamingPlayer p = player("p");
        RoamingPlayer q = player("q");
        zones.addPlayerToZone("A", p);
        zones.addPlayerToZone("B", q);
        assertFalse(a.isPlayerVisibleFromZone(q));
        zones.showZoneTwoWay("A", "B");
        assertTrue(a.isPlayerVisibleFromZone(q) && b.isPlayerVisibleFromZone(p));
        zones.hideZoneOneWay("A", "B");
        assertFalse(a.isPlayerVisibleFromZone(q));
        assertTrue(b.isPlayerVisibleFromZone(p));
    }

    @Test
    void loginMessageRules() {
        LoginValidation v = new LoginValidation();
        assertFalse(v.parseMessage(null));
        assertFalse(v.parseMessage("LOGIN a pw"), "no account yet");
        assertTrue(v.parseMessage("REGISTER a my pw"));
        v.logout();
        assertFalse(v.parseMessage("LOGIN b my pw"), "another name");
        assertFalse(v.parseMessage("HELLO a my pw"));
        assertFalse(v.needsDisconnected());
        assertTrue(v.parseMessage("LOGIN a my pw"));
        assertFalse(v.parseMessage("LOGIN a my pw"), "already logged in");
        assertTrue(v.needsDisconnected());
    }
}
