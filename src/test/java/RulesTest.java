/*
 * Checks team balancing, zone visibility, zone id allocation and login message parsing directly on
 * RoamingWorld, ZoneManager, Zone and LoginValidation. The world, zones and validators are built
 * in the test instead of being reached through a server session.
 */
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.ClientSession;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on, on objects with no client attached. */
class RulesTest {
    private static RoamingPlayer player(String name) {
        RoamingPlayer p = new RoamingPlayer(name);
        // Registers the name with the password pw on the player's own validator, as a client's
        // REGISTER message would.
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
        // Trace: a and b fill teams 1 and 2, and c tips the count to team 1 and then captures. d
        // evens the teams at two each, e breaks that tie toward team 2 after team 1's capture, and
        // f evens them again at three.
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
        // Two zones added to the same manager start out blind to each other.
        assertFalse(a.isPlayerVisibleFromZone(q));
        zones.showZoneTwoWay("A", "B");
        assertTrue(a.isPlayerVisibleFromZone(q) && b.isPlayerVisibleFromZone(p));
        // Hiding one way takes B out of A's sight only, and showing is undone zone by zone.
        zones.hideZoneOneWay("A", "B");
        assertFalse(a.isPlayerVisibleFromZone(q));
        assertTrue(b.isPlayerVisibleFromZone(p));
        // an object placed in A is announced once to the player there, and is seen from B as p is
        int[] joins = {0};
        ZonedObject o = new ZonedObject() {
            public ByteBuffer[] onZoneJoin(ZonedObject zo) {
                // The counter is the only trace the test keeps of each onZoneJoin call.
                joins[0]++;
                return null;
            }

            public ByteBuffer[] onZoneLeave(ZonedObject zo) {
                return null;
            }

            public boolean receiveZoneMsg(Channel channel, ClientSession sender, String msg) {
                return false;
            }
        };
        zones.addObjectToZone("A", o);
        assertEquals(1, joins[0]);
        assertTrue(b.isObjectVisibleFromZone(o));
    }

    @Test
    void zoneIdsAreNotReused() {
        ZoneManager zones = new ZoneManager();
        Zone b = new Zone("B");
        Zone c = new Zone("C");
        zones.newZone("A");
        zones.addZone(b);
        // If ids were handed out from the current number of zones, removing A would leave one zone
        // and C would get the id that B already holds.
        zones.removeZone("A");
        zones.addZone(c);
        assertNotEquals(b.getZoneID(), c.getZoneID());
    }

    @Test
    void loginMessageRules() {
        LoginValidation v = new LoginValidation();
        // The refusals for null input, a missing account, another name and an unknown first word
        // all leave needsDisconnected false.
        assertFalse(v.parseMessage(null));
        assertFalse(v.parseMessage("LOGIN a pw"), "no account yet");
        assertTrue(v.parseMessage("REGISTER a my pw"));
        v.logout();
        assertFalse(v.parseMessage("LOGIN b my pw"), "another name");
        assertFalse(v.parseMessage("HELLO a my pw"));
        assertFalse(v.needsDisconnected());
        assertTrue(v.parseMessage("LOGIN a my pw"));
        // Only this refusal, a second LOGIN while already logged in, sets needsDisconnected.
        assertFalse(v.parseMessage("LOGIN a my pw"), "already logged in");
        assertTrue(v.needsDisconnected());
    }
}
