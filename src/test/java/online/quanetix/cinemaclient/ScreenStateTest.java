/*
 * Tests ScreenState.decode on packets laid out the way the server plugin writes them. It also
 * checks the four corners and the normal that a decoded screen gives for each horizontal facing.
 * The packet helper writes seven UTF strings, a start time and a flag, then an optional server
 * time, so each test can vary the corners, the facing, the URL or the length.
 */
package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ScreenStateTest {

    private static final String FILM = "http://films/one.mp4";

    /** A screen packet as the server plugin writes it. */
    static byte[] packet(String a, String b, String facing, String url, boolean withServerNow) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream packet = new DataOutputStream(body)) {
            // The action and the id are written with capitals and read back in lower case, and the
            // facing comes back upper case, as the assertions below show.
            for (String word : new String[]{"UPDATE", "Hall", "world", a, b, facing, url}) {
                packet.writeUTF(word);
            }
            // startedAt is 1000. The trailing server time of 5000 is optional, and decode reports
            // 0 when it is absent.
            packet.writeLong(1_000);
            packet.writeBoolean(true);
            if (withServerNow) {
                packet.writeLong(5_000);
            }
        }
        return body.toByteArray();
    }

    @Test
    void decodeReadsAScreenAndRefusesWhatDoesNotParse() throws IOException {
        // The corners are given max first and with spaces. Decode still yields the screen 0,64,0
        // to 15,72,0, so it trims each part and orders the two corners.
        byte[] valid = packet("15,72,0", " 0, 64, 0", "south", FILM, true);
        ScreenState.Parsed parsed = ScreenState.decode(valid);
        assertEquals("update", parsed.action());
        assertEquals("hall", parsed.screen().id);
        assertEquals("SOUTH", parsed.screen().facing);
        assertEquals("0,64,0 15,72,0", parsed.screen().minX + "," + parsed.screen().minY + "," + parsed.screen().minZ
                + " " + parsed.screen().maxX + "," + parsed.screen().maxY + "," + parsed.screen().maxZ);
        assertEquals(1_000, parsed.screen().startedAt);
        assertEquals(5_000, parsed.serverNow());
        assertEquals(0, ScreenState.decode(packet("0,64,0", "15,72,0", "SOUTH", FILM, false)).serverNow());

        // Refused packets, in order: a corner with only two parts, a part that is not a number, UP
        // as the facing, and a cut packet.
        assertNull(ScreenState.decode(packet("0,64", "15,72,0", "SOUTH", FILM, true)));
        assertNull(ScreenState.decode(packet("0,64,x", "15,72,0", "SOUTH", FILM, true)));
        assertNull(ScreenState.decode(packet("0,64,0", "15,72,0", "UP", FILM, true)));
        // Cutting 12 bytes removes the 8-byte server time, the 1-byte flag and 3 bytes of
        // startedAt, so the packet ends mid-field and decode must return null.
        assertNull(ScreenState.decode(Arrays.copyOf(valid, valid.length - 12)));
    }

    @Test
    void cornersRunTopLeftBottomLeftBottomRightTopRightSeenFromTheFront() throws IOException {
        for (String facing : new String[]{"NORTH", "SOUTH", "EAST", "WEST"}) {
            // The corners 15,72,15 make the box 16 blocks deep as well as wide, so every facing
            // sees a 16-wide face.
            ScreenState screen = ScreenState.decode(packet("0,64,0", "15,72,15", facing, FILM, true)).screen();
            double[][] c = screen.corners();
            float[] n = screen.normal();
            // This is the horizontal direction to the right as seen from the front; for example, a
            // normal of (0,0,1) gives (1,0,0).
            double[] right = {n[2], 0, -n[0]};
            // Just in front of the face: 0.01 past the block box along the normal.
            double face = n[0] + n[1] + n[2] > 0 ? 16.01 : 0.01;
            for (double[] corner : c) {
                assertEquals(face, corner[0] * n[0] + corner[1] * n[1] + corner[2] * n[2], 1e-9, facing);
            }
            // Blocks 64..72 span y 64 to 73, so corners 0 and 3 must be at the top and corners 1
            // and 2 at the bottom.
            assertArrayEquals(new double[]{73, 64, 64, 73}, new double[]{c[0][1], c[1][1], c[2][1], c[3][1]}, facing);
            // Both the bottom and the top edge run 16 blocks to the right, which pins the order as
            // left, left, right, right.
            assertEquals(16, dot(c[2], right) - dot(c[1], right), 1e-9, facing);
            assertEquals(16, dot(c[3], right) - dot(c[0], right), 1e-9, facing);
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
