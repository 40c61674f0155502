package online.quanetix.cinemaclient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * One screen as seen by one client: its place, its shape, and what it should be playing.
 *
 * <p>Everything here is immutable except the playback state.</p>
 */
public final class ScreenState {

    /** Nudge the plane off the block face so it does not z-fight the wall behind it. */
    private static final double SURFACE_OFFSET = 0.01;

    public final String id;
    public final String world;
    public final String facing;

    public final int minX;
    public final int minY;
    public final int minZ;
    public final int maxX;
    public final int maxY;
    public final int maxZ;

    public String url = "";
    public long startedAt;
    public boolean paused;

    /**
     * a and b are two opposite corners in either order; the min/max split makes every size and
     * bounds method independent of which one came first.
     */
    private ScreenState(String id, String world, String facing, int[] a, int[] b) {
        this.id = id;
        this.world = world;
        this.facing = facing;
        this.minX = Math.min(a[0], b[0]);
        this.minY = Math.min(a[1], b[1]);
        this.minZ = Math.min(a[2], b[2]);
        this.maxX = Math.max(a[0], b[0]);
        this.maxY = Math.max(a[1], b[1]);
        this.maxZ = Math.max(a[2], b[2]);
    }

    /**
     * Decodes a screen packet. Returns null for anything that does not parse cleanly. The trailing
     * server timestamp is optional and reads as 0 when absent.
     */
    public static Parsed decode(byte[] payload) {
        // Payload layout: action, id, world, two "x,y,z" corner strings, facing, url, startedAt,
        // paused, then an optional serverNow. Each string is read with a two-byte length prefix.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // Action and id are lower-cased and facing upper-cased, so callers can compare them
            // against fixed strings.
            String action = in.readUTF().toLowerCase(Locale.ROOT);
            String id = in.readUTF().toLowerCase(Locale.ROOT);
            String world = in.readUTF();
            int[] a = vector(in.readUTF());
            int[] b = vector(in.readUTF());
            String facing = in.readUTF().toUpperCase(Locale.ROOT);
            String url = in.readUTF();
            long startedAt = in.readLong();
            boolean paused = in.readBoolean();
            // The stream reads from a byte array, so available() is exactly what is left. A
            // payload that ends after paused gives serverNow 0 instead of an EOF.
            long serverNow = in.available() >= Long.BYTES ? in.readLong() : 0;

            // Facing is checked here, so the default branches in corners() and normal() can only
            // ever mean WEST.
            if (a == null || b == null || !facing.matches("NORTH|SOUTH|EAST|WEST")) {
                return null;
            }
            ScreenState screen = new ScreenState(id, world, facing, a, b);
            screen.url = url;
            screen.startedAt = startedAt;
            screen.paused = paused;
            return new Parsed(action, screen, serverNow);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static int[] vector(String text) {
        // "1, 64,-3" parses to {1, 64, -3}. "1,2" and "1,2,3,4" give null, and so does "1,2,"
        // because split drops the trailing empty part.
        String[] parts = text.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int blocksWide() {
        // Bounds are inclusive block positions: minX 0, maxX 15 gives 16 blocks.
        return horizontal() ? maxX - minX + 1 : maxZ - minZ + 1;
    }

    public int blocksHigh() {
        return maxY - minY + 1;
    }

    /** True for a screen mounted on a wall running along the X axis. */
    public boolean horizontal() {
        return facing.equals("NORTH") || facing.equals("SOUTH");
    }

    /** Block-space centre of the whole screen. */
    public double centreX() {
        // The last block reaches maxX + 1, hence the +1: minX 0, maxX 15 gives 8.0.
        return (minX + maxX + 1) / 2.0;
    }

    public double centreY() {
        return (minY + maxY + 1) / 2.0;
    }

    public double centreZ() {
        return (minZ + maxZ + 1) / 2.0;
    }

    /** Distance from a point to the screen's block box; zero inside it. */
    public double distanceTo(double x, double y, double z) {
        // Each axis spans [min, max + 1]. With maxX 15 and x 20, dx is 4. For a point inside on an
        // axis, both terms are negative, so the axis adds 0.
        double dx = Math.max(Math.max(minX - x, 0), x - (maxX + 1));
        double dy = Math.max(Math.max(minY - y, 0), y - (maxY + 1));
        double dz = Math.max(Math.max(minZ - z, 0), z - (maxZ + 1));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The four corners of the screen face, in the order texture coordinates will be assigned: top-left,
     * bottom-left, bottom-right, top-right as seen from in front of the face.
     */
    public double[][] corners() {
        double x0 = minX;
        double x1 = maxX + 1.0;
        double y0 = minY;
        double y1 = maxY + 1.0;
        double z0 = minZ;
        double z1 = maxZ + 1.0;

        return switch (facing) {
            case "SOUTH" -> {
                // The left edge is the one on the viewer's left when facing the screen. From the
                // south, looking north, that is x0. From the north it is x1.
                double z = z1 + SURFACE_OFFSET;
                yield new double[][]{{x0, y1, z}, {x0, y0, z}, {x1, y0, z}, {x1, y1, z}};
            }
            case "NORTH" -> {
                double z = z0 - SURFACE_OFFSET;
                yield new double[][]{{x1, y1, z}, {x1, y0, z}, {x0, y0, z}, {x0, y1, z}};
            }
            case "EAST" -> {
                double x = x1 + SURFACE_OFFSET;
                yield new double[][]{{x, y1, z1}, {x, y0, z1}, {x, y0, z0}, {x, y1, z0}};
            }
            default -> {
                double x = x0 - SURFACE_OFFSET;
                yield new double[][]{{x, y1, z0}, {x, y0, z0}, {x, y0, z1}, {x, y1, z1}};
            }
        };
    }

    /** The direction the face points. */
    public float[] normal() {
        return switch (facing) {
            case "SOUTH" -> new float[]{0, 0, 1};
            case "NORTH" -> new float[]{0, 0, -1};
            case "EAST" -> new float[]{1, 0, 0};
            default -> new float[]{-1, 0, 0};
        };
    }

    /** Whether another snapshot describes the same surface: same bounds and same facing. */
    public boolean sameShape(ScreenState other) {
        // Only geometry is compared. url, startedAt, paused, id and world may differ.
        return other != null && minX == other.minX && minY == other.minY && minZ == other.minZ
                && maxX == other.maxX && maxY == other.maxY && maxZ == other.maxZ
                && facing.equals(other.facing);
    }

    public record Parsed(String action, ScreenState screen, long serverNow) {
    }
}
